/*
 * Reads saves?id=<id> and keeps the request in communication, from which the caller takes the
 * result.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.READ;

import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Reads the state string saved under id; the caller takes it from communication's "data".
 */
public class GetSave extends ApiOperation {

  public String id;
  public GetSocialCommunication communication;

  @Override
  public void execute() {
    communication = new GetSocialCommunication(READ, query("saves", "id", id));
    // The Answer only checks data; getString throws when it is missing, and the operation then
    // fails.
    send(communication, body -> body.getString("data"));
  }
}
