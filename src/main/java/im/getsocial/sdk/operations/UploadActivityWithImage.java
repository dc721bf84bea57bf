/*
 * Sends one CREATE to "activities" whose target is the guid of the session's game entity, and
 * drops the answer.
 */
package im.getsocial.sdk.operations;

import static im.getsocial.sdk.communication.GetSocialCommunication.Operation.CREATE;

import android.graphics.Bitmap;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.communication.GetSocialCommunication;

/**
 * Posts the bitmap, with text, as an activity on the game's feed. The image travels as Base64 PNG
 * in the request. It is a plain operation with no queue code, so it fails when it cannot be sent;
 * a QueueableOperationObserver is accepted like any other observer.
 */
public class UploadActivityWithImage extends ApiOperation {

  public String text;
  public Bitmap bitmap;
  /**
   * May be null.
   */
  public String tags;

  @Override
  public void execute() {
    // The bitmap is encoded here on execute, passing PNG and 100 to
    // Utilities.encodeBitmapToBase64; null tags go into the request unchanged.
    send(new GetSocialCommunication(CREATE, "activities", "target", session.get(Session.Entity.Type.GAME).getGuid(),
        "text", text, "tags", tags, "image", Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100)), body -> {});
  }
}
