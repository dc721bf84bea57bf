/*
 * Queues an install report: execute builds one JSON body from the referrer plus what SystemInfo
 * merges in, sets it as the raw request body and sends a CREATE to "installs", ignoring the
 * answer.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the install with its Play Store referrer, together with the device info and the
 * advertising id (SystemInfo) read when it is sent.
 */
public class TrackInstall extends QueueableApiOperation {

  public String referrer;

  @Override
  public int getOperationType() {
    return TRACK_INSTALL;
  }

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication(CREATE, "installs");
    try {
      JSONObject body = new JSONObject().put("referrer", referrer);
      SystemInfo.mergeIntoJSONObject(handler.getApplicationContext(), body);
      communication.setRequestBody(body.toString());
    } catch (JSONException e) {
      callObserversOnFailure();
      return;
    }
    send(communication, body -> {});
  }
}
