/*
 * Queues one CREATE to "invites/received" naming the provider and the array of invite ids, and
 * ignores the answer.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

import org.json.JSONArray;

/**
 * Reports the invites (provider request ids) the app was opened with.
 */
public class TrackInvitesReceived extends QueueableApiOperation {

  public String provider;
  /**
   * Sent as given, so an empty array still produces a request.
   */
  public JSONArray inviteIds;

  @Override
  public int getOperationType() {
    return TRACK_INVITES_RECEIVED;
  }

  @Override
  public void execute() {
    send(new GetSocialCommunication(CREATE, "invites/received", "provider", provider, "invite_ids", inviteIds), body -> {});
  }
}
