/*
 * Shared login step for the user authentication operations. logIn marks UserSession as verifying
 * and sends the request. On acceptance it stores the credentials and the user; subclasses decide
 * through onError how a refusal or a missing answer is reported.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

import org.json.JSONObject;

/**
 * A user login. An accepted login answers the user as an Entity and, in "credentials", the guid,
 * secret and chat password of the USER entity.
 */
abstract class AuthenticateUser extends ApiOperation {

  /**
   * UserSession is verifying while the request runs. An accepted login stores the USER entity and
   * then makes UserSession verified with the user; otherwise UserSession goes back to how it was
   * and onError runs instead of the observer's onFailure.
   */
  protected void logIn(GetSocialCommunication communication, final Runnable onError) {
    final UserSession userSession = UserSession.getInstance();
    // State and user are captured before verifying is set, so a failed login can restore exactly
    // what was there.
    final UserSession.State state = userSession.getState();
    final Entity user = userSession.getUser();
    userSession.update(UserSession.State.verifying);
    communication.send(communicator, body -> {
      Entity entity = new ResourceFactory<>(Entity.class, body).get(0);
      JSONObject credentials = body.getJSONObject("credentials");
      // The USER entity is stored before UserSession turns verified, so anything reading the
      // session once the user is verified finds the credentials already in place.
      session.put(Session.Entity.Type.USER, credentials.getString("guid"), credentials.getString("secret"),
          credentials.getString("chat_password"), null);
      userSession.update(UserSession.State.verified, entity);
    }, this::callObserversOnSuccess, () -> {
      userSession.update(state, user);
      onError.run();
    });
  }
}
