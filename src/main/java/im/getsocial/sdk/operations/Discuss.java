/*
 * Posts text and tags to target through the activities resource; observers learn only success or
 * failure.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Posts comment as an activity on the target's feed when the target is the game, or as a comment
 * when the target is an activity.
 */
public class Discuss extends ApiOperation {

  public String target;
  public String comment;
  /**
   * May be null.
   */
  public String tags;

  @Override
  public void execute() {
    // The empty Answer takes nothing from the body; success just means the server accepted the
    // post.
    send(new GetSocialCommunication(CREATE, "activities", "target", target, "text", comment, "tags", tags), body -> {});
  }
}
