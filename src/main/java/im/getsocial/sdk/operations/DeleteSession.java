/*
 * Logs the user out. It marks UserSession as cleaning when that is allowed and sends the delete
 * request. Then done clears the USER entity and posts the result to the main thread.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.DELETE;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Ends the user's login on the server and removes the USER entity, keeping the session and the
 * game. UserSession is cleaning meanwhile.
 */
public class DeleteSession extends ApiOperation {

  @Override
  public void execute() {
    UserSession userSession = UserSession.getInstance();
    // When canClean is false the state is left as it is, but the request and the local removal
    // still happen.
    if (userSession.canClean()) {
      userSession.update(UserSession.State.cleaning, userSession.getUser());
    }
    // The answer body is ignored; both outcomes go to done, which differs only in the observer
    // callback it posts.
    new GetSocialCommunication(DELETE, "sessions/user").send(communicator, body -> {}, () -> done(true), () -> done(false));
  }

  /**
   * The user is removed locally whether or not the server answered, so a logout also works
   * offline. UserSession hears of the removal on the main looper; the result is reported after it
   * on the same looper, so a login that follows is not overtaken by the change to unidentified.
   */
  private void done(boolean success) {
    session.put(Session.Entity.Type.USER, null, null);
    new Handler(Looper.getMainLooper()).post(success ? this::callObserversOnSuccess : this::callObserversOnFailure);
  }
}
