/*
 * Fetches raw bytes with a BasicCommunication instead of an API request, then decodes them into
 * bitmap inside the communication observer. Success is reported only when a Bitmap came out.
 */
package im.getsocial.sdk.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;

import im.getsocial.sdk.communication.BasicCommunication;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

/**
 * Downloads the image at an absolute URL (the cache answers when offline) and decodes it, scaled to
 * width x height when both are greater than 0.
 */
public class GetImage extends Operation {

  public Bitmap bitmap;

  private final String url;
  private final int width;
  private final int height;

  public GetImage(String url, int width, int height) {
    this.url = url;
    this.width = width;
    this.height = height;
  }

  @Override
  public void execute() {
    BasicCommunication communication = new BasicCommunication(url);
    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        // Any status other than 200 is handled the same as a body that cannot be decoded.
        byte[] bytes = communication.getResponseCode() == HttpURLConnection.HTTP_OK ? communication.getResponseBody() : null;
        // decodeByteArray returns null for data it cannot decode, and that turns into a failure.
        Bitmap decoded = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null) {
          callObserversOnFailure();
          return;
        }
        // Both sizes are applied as given, so the aspect ratio is not kept; e.g. 64 by 0 keeps the
        // decoded bitmap at its own size.
        bitmap = width > 0 && height > 0 ? Bitmap.createScaledBitmap(decoded, width, height, true) : decoded;
        callObserversOnSuccess();
      }

      @Override
      protected void onFailure(Communication communication) {
        callObserversOnFailure();
      }
    });
    communicator.execute(communication);
  }
}
