/*
 * Queues one CREATE to "push-tokens" carrying the token, ignores the answer and reports its type
 * as PUSH_NOTIFICATIONS.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Registers this device's push token for the current user.
 */
public class UserPushNotificationsCreate extends QueueableApiOperation {

  /**
   * The push registration id.
   */
  public String token;

  @Override
  public int getOperationType() {
    return PUSH_NOTIFICATIONS;
  }

  @Override
  public void execute() {
    send(new GetSocialCommunication(CREATE, "push-tokens", "token", token), body -> {});
  }
}
