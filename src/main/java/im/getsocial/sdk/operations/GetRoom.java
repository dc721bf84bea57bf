/*
 * Reads rooms?name=<name> and stores data.dialog_id in dialogId; an answer without dialog_id makes
 * getString throw, and the operation fails.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Looks up the chat dialog id of the room name. The callbacks come on a network thread.
 */
public class GetRoom extends ApiOperation {

  public String name;
  public String dialogId;

  @Override
  public void execute() {
    send(new GetSocialCommunication(READ, query("rooms", "name", name)),
        body -> dialogId = body.getJSONObject("data").getString("dialog_id"));
  }
}
