/*
 * Sends an UPDATE to users/me/providers/<provider> whose "info" is the map turned into a
 * JSONObject, ignoring the answer. Its inputs are final and set only through the constructor.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.UPDATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

import java.util.Map;

import org.json.JSONObject;

/**
 * Replaces the verified user's stored credentials for the provider, e.g. with a new token.
 */
public class UpdateAuthenticationInfo extends ApiOperation {

  private final String provider;
  private final Map<String, String> info;

  public UpdateAuthenticationInfo(String provider, Map<String, String> info) {
    this.provider = provider;
    this.info = info;
  }

  @Override
  public void execute() {
    // The map is read here, at execute time, so changes made to it after construction are still
    // sent.
    send(new GetSocialCommunication(UPDATE, "users/me/providers/" + provider, "info", new JSONObject(info)), body -> {});
  }
}
