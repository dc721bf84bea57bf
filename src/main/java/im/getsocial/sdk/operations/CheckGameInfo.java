/*
 * Reads game/info for the game the session is signed with and splits its data into game,
 * inviteProviders and pushNotificationsSummary, which the caller reads after success. The
 * constructor's flag decides whether a cached answer may be used before the network.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.GameBasic;
import im.getsocial.sdk.resources.InviteProvider;
import im.getsocial.sdk.resources.PushNotificationsSummary;

import org.json.JSONObject;

/**
 * Fetches the info of the game the Session's GAME entity names: the game itself, the invite
 * providers the server enables for it and its push notification settings. The answer is not
 * cached here; ManageGameCache does that once the game is known to be enabled.
 */
public class CheckGameInfo extends ApiOperation {

  public GameBasic game;
  /**
   * Never null after success; may be empty.
   */
  public ResourceFactory<InviteProvider> inviteProviders;
  /**
   * Null when the server gives no push settings.
   */
  public PushNotificationsSummary pushNotificationsSummary;

  private final boolean preferCache;

  public CheckGameInfo() {
    this(false);
  }

  /**
   * @param preferCache whether a cached answer is taken first, as for a game that was already
   *                    authenticated
   */
  public CheckGameInfo(boolean preferCache) {
    this.preferCache = preferCache;
  }

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication(READ, "game/info");
    communication.setPreferCache(preferCache);
    // With writing off, even a successful answer leaves the cache as it was.
    communication.setUseCacheWrite(false);
    send(communication, body -> {
      JSONObject data = body.getJSONObject("data");
      // getJSONObject throws when data or game is missing, and that answer is then reported as a
      // failure.
      game = new ResourceFactory<>(GameBasic.class, data.getJSONObject("game")).get(0);
      // The whole factory is kept here, unlike game, which takes only element 0.
      inviteProviders = new ResourceFactory<>(InviteProvider.class, data.getJSONObject("inviteProviders"));
      JSONObject push = data.optJSONObject("pushNotificationsSummary");
      // optJSONObject gives null when the key is absent or not an object, and
      // pushNotificationsSummary is then null.
      pushNotificationsSummary = push == null ? null : new ResourceFactory<>(PushNotificationsSummary.class, push).get(0);
    });
  }
}
