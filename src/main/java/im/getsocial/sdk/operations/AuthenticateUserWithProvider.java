/*
 * Logs in with a provider's credential map, which is sent as the JSON object info. A refusal
 * copies the server's error object into error before observers hear of the failure, so
 * getErrorMessage and getErrorCode describe this attempt from onFailure onward.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

import java.util.Map;

import org.json.JSONObject;

/**
 * Logs the user in, or signs them up, with the credentials of a provider (AuthPluginUtils keys).
 */
public class AuthenticateUserWithProvider extends AuthenticateUser {

  private final String provider;
  private final Map<String, String> info;
  /**
   * Starts empty, so both getters give their defaults until a refusal has been recorded.
   */
  private JSONObject error = new JSONObject();

  public AuthenticateUserWithProvider(String provider, Map<String, String> info) {
    this.provider = provider;
    this.info = info;
  }

  /**
   * The server's message of the last refusal.
   */
  public String getErrorMessage() {
    return error.optString("message", "No answer from the server");
  }

  /**
   * The server's error code of the last refusal, -1 when there was no answer.
   */
  public int getErrorCode() {
    return error.optInt("errorCode", -1);
  }

  @Override
  public void execute() {
    final GetSocialCommunication communication = new GetSocialCommunication(CREATE, "users/authenticate",
        "provider", provider, "info", new JSONObject(info));
    logIn(communication, () -> {
      // Copied before callObserversOnFailure so observers read this attempt's error, not an
      // earlier one.
      error = communication.getError();
      callObserversOnFailure();
    });
  }
}
