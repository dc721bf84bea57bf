/*
 * Registers and logs in a new account from the public fields. The request is kept in
 * communication, so the caller can inspect the server's answer after either callback.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Registers an account and logs it in. Every answer counts as success, refusals included: the
 * caller reads responseCode and data.errorCode from communication. Only no answer is a failure.
 */
public class AuthenticateUserWithRegistration extends AuthenticateUser {

  public String username;
  public String email;
  public String password;
  public String passwordRepeated;
  public GetSocialCommunication communication;

  @Override
  public void execute() {
    final GetSocialCommunication communication = new GetSocialCommunication(CREATE, "users", "username", username,
        "email", email, "password", password, "password_repeated", passwordRepeated);
    this.communication = communication;
    logIn(communication, () -> {
      // A non-zero body response code means the server did answer, with a refusal, so it counts as
      // success; zero means no answer came.
      if (communication.getBodyResponseCode() != 0) {
        callObserversOnSuccess();
      } else {
        callObserversOnFailure();
      }
    });
  }
}
