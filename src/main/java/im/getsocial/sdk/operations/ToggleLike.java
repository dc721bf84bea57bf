/*
 * Flips a like on an activity with one request whose answer is dropped.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;
import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.DELETE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Likes the activity id when it is not liked yet, otherwise takes the like back. The caller changes
 * its local state itself, so the answer is not parsed.
 */
public class ToggleLike extends ApiOperation {

  public String id;
  /**
   * The state before the toggle.
   */
  public boolean liked;

  @Override
  public void execute() {
    // With liked true the request is a DELETE on activities/<id>/likes, with false a CREATE, so
    // liked must hold the state from before the tap.
    send(new GetSocialCommunication(liked ? DELETE : CREATE, "activities/" + id + "/likes"), body -> {});
  }
}
