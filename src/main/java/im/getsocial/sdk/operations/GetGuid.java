/*
 * Queries the provider's users by id and leaves the matching user's guid in guid for the caller.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;

import org.json.JSONObject;

/**
 * Looks up the guid of the user with the given id on the provider (for example a Facebook id).
 * guid is null after success when no user has that id.
 */
public class GetGuid extends ApiOperation {

  public String provider;
  public String id;
  public String guid;

  @Override
  public void execute() {
    send(new GetSocialCommunication(READ, query("providers/" + provider + "/users", "id", id)), body -> {
      JSONObject data = body.getJSONObject("data");
      // isNull is true both for a missing key and for JSON null, so either gives a null guid
      // instead of throwing.
      guid = data.isNull("guid") ? null : data.getString("guid");
    });
  }
}
