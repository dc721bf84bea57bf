package im.getsocial.sdk.resources;

/**
 * The user data that list rows (such as an activity's owner) carry; parsed like {@link UserBasic}.
 */
public class UserBasicForLists extends UserBasic {
}
