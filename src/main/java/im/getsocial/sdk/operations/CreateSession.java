/*
 * Sends this device's system info to the sessions resource and records the returned guid and
 * secret as the SESSION entity. Later requests need that entity before they can be signed.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.util.Log;
import im.getsocial.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an anonymous session for this device and stores it as the SESSION entity. The request
 * goes out unsigned, as there is nothing to sign with yet. It runs on the calling thread, which
 * holds the Session lock (Session.ensureSession), so the entity is in place when execute returns.
 */
public class CreateSession extends ApiOperation {

  @Override
  public void execute() {
    JSONObject device = new JSONObject();
    try {
      SystemInfo.mergeIntoJSONObject(handler.getApplicationContext(), device);
    } catch (JSONException e) {
      // Only a warning is logged and the partial device object is still sent, so missing device
      // info does not stop the session from being created.
      Log.w("CreateSession", e, "Device info incomplete");
    }
    // The Answer writes the entity before the success callback, and Runnable::run keeps the whole
    // exchange on the calling thread.
    new GetSocialCommunication(CREATE, "sessions", "device", device).send(Runnable::run, body -> {
      JSONObject data = body.getJSONObject("data");
      session.put(Session.Entity.Type.SESSION, data.getString("guid"), data.getString("secret"));
    }, this::callObserversOnSuccess, this::callObserversOnFailure);
  }
}
