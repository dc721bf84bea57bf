/*
 * Mirrors the USER entity into the cache under users/<guid>. With a user, it fetches the record
 * and writes the data object's JSON text. Without one, it purges the copy this process wrote last
 * and succeeds at once.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Keeps the cached copy of the current user, which UserSession.restore() reads at the next start,
 * in step with the USER entity: the user is fetched and its data stored under "users/<guid>"; with
 * no USER entity the copy written last is removed.
 */
public class ManageUserCache extends ApiOperation {

  /**
   * Static, so it is shared by every instance; it starts null in each process, so only a copy
   * written in this process gets purged.
   */
  private static String cachedGuid;

  @Override
  public void execute() {
    final Session.Entity user = session.get(Session.Entity.Type.USER);
    if (user == null) {
      if (cachedGuid != null) {
        Cache.getInstance().purge("users/" + cachedGuid, null);
        cachedGuid = null;
      }
      callObserversOnSuccess();
      return;
    }
    send(new GetSocialCommunication(READ, "users/" + user.getGuid()), body -> {
      // The parsed Entity is not kept; the cache receives the raw data object's text.
      new ResourceFactory<>(Entity.class, body);
      Cache.getInstance().cache("users/" + user.getGuid(), null, body.getJSONObject("data").toString().getBytes());
      // Recorded only after the write, so cachedGuid always names a copy that was stored.
      cachedGuid = user.getGuid();
    });
  }
}
