/*
 * Sends one UPDATE to notifications/<id> with status passed through as given, unchecked, and drops
 * the answer.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.UPDATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Sets the status of the notification id: "1" read, "0" unread.
 */
public class ToggleRead extends ApiOperation {

  public String id;
  /**
   * The new status.
   */
  public String status;

  @Override
  public void execute() {
    send(new GetSocialCommunication(UPDATE, "notifications/" + id, "status", status), body -> {});
  }
}
