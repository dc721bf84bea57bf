/*
 * Logs in an existing account from usernameOrEmail and password, keeping the request in
 * communication for the caller.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Logs in an account by username or e-mail and password. The caller reads the answer from
 * communication: a refusal fails with responseCode 401 in the body.
 */
public class AuthenticateUserWithUsernameOrEmail extends AuthenticateUser {

  public String usernameOrEmail;
  public String password;
  public GetSocialCommunication communication;

  @Override
  public void execute() {
    communication = new GetSocialCommunication(CREATE, "users/login", "username_or_email", usernameOrEmail, "password", password);
    // A refusal or a missing answer goes straight to the observers' onFailure, after UserSession
    // has been restored.
    logIn(communication, this::callObserversOnFailure);
  }
}
