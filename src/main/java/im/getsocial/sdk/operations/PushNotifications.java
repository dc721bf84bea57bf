/*
 * Sends dialog_id, the message and the recipient guids, as a JSON array, to push-notifications.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;

import java.util.List;

import org.json.JSONArray;

/**
 * Asks the server to send the users (guids) a push notification about a new chat message in the
 * dialog.
 */
public class PushNotifications extends ApiOperation {

  public String dialogId;
  public String message;
  public List<String> users;

  @Override
  public void execute() {
    // The answer body is ignored; observers learn only whether the server accepted the request.
    send(new GetSocialCommunication(CREATE, "push-notifications", "dialog_id", dialogId, "message", message, "users", new JSONArray(users)),
        body -> {});
  }
}
