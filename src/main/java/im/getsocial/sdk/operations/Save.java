/*
 * Queues a save of the player's state: execute sends one CREATE to "saves" carrying id and data,
 * and the empty callback drops the answer.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Stores the player's state string under id, for the user (or, without one, the session).
 */
public class Save extends QueueableApiOperation {

  public String id;
  public String data;

  @Override
  public int getOperationType() {
    return SAVE;
  }

  @Override
  public void execute() {
    send(new GetSocialCommunication(CREATE, "saves", "id", id, "data", data), body -> {});
  }
}
