package im.getsocial.sdk.resources;

/**
 * A user's guid, display name, avatar and properties, as parsed by {@link EntityBasic}. The type
 * tells users apart from games and other entities.
 */
public class UserBasic extends EntityBasic {
}
