/*
 * Queues one CREATE to "invites" with the provider, the single invite id and the recipients'
 * provider ids, parsing nothing from the answer.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

import org.json.JSONArray;

/**
 * Reports that the invite inviteId was sent through provider to the users with these provider ids.
 */
public class TrackInvitesSent extends QueueableApiOperation {

  public String provider;
  public String inviteId;
  /**
   * One array for all recipients, so a whole invite is reported in one request however many
   * friends it reached.
   */
  public JSONArray inviteUserProviderIds;

  @Override
  public int getOperationType() {
    return TRACK_INVITES_SENT;
  }

  @Override
  public void execute() {
    send(new GetSocialCommunication(CREATE, "invites", "provider", provider, "invite_id", inviteId,
        "user_provider_ids", inviteUserProviderIds), body -> {});
  }
}
