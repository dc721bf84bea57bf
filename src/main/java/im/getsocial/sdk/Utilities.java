/*
 * Static helpers for the SDK's UI and I/O. A Scaler converts design units into pixels from the
 * configured scale mode, and setTextStyle uses one to style a TextView. The bitmap helpers load
 * from classpath assets, files or byte arrays with down-scaling and centre-cropping, then save or
 * Base64-encode the results. The rest format relative timestamps, compute SHA-1 hex digests and
 * read or write whole streams, always closing them. The methods share no state; each Scaler reads
 * the Configuration when it is built.
 */
package im.getsocial.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {

  /**
   * Turns design units into pixels. The design screen is 540x960, so with pixel-perfect or fixed
   * ratio mode a 1080x1920 display gives a ratio of 2: scale(20f)=40, scale(600f)=1200.
   */
  public static class Scaler {
    private static final float DESIGN_SHORT_SIDE = 540f;
    private static final float DESIGN_LONG_SIDE = 960f;

    /**
     * Display ratio times the configured scale factor, fixed at construction; a Scaler does not
     * follow later Configuration changes.
     */
    private final float factor;

    /**
     * Mode and factor are read from the Configuration once, here. Mode 0 applies only the scale
     * factor, 1 (pixel-perfect) a whole-number display ratio of at least 1, 2 (fixed ratio) the
     * exact display ratio.
     */
    public Scaler(Context context) {
      Configuration configuration = GetSocial.getInstance().getConfiguration();
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      // The tighter side wins, so the design fits the screen: 1080x2400 gives min(1080/540,
      // 2400/960) = min(2, 2.5) = 2.
      float ratio = Math.min(Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_SHORT_SIDE,
          Math.max(dm.widthPixels, dm.heightPixels) / DESIGN_LONG_SIDE);
      switch (configuration.getScaleMode()) {
        case GetSocial.SCALE_MODE_PIXEL_PERFECT:
          // Truncated and never below 1: 1.9 becomes 1, and 0.8 becomes max(1, 0) = 1, so
          // pixel-perfect mode never shrinks.
          ratio = Math.max(1, (int) ratio);
          break;
        case GetSocial.SCALE_MODE_FIXED_RATIO:
          break;
        default:
          // Any other mode ignores the screen size entirely.
          ratio = 1;
      }
      factor = ratio * configuration.getScaleFactor();
    }

    public int scale(float value) {
      // Rounds to the nearest pixel: with factor 2, scale(0.2f) = round(0.4) = 0, so very small
      // values can vanish.
      return Math.round(value * factor);
    }
  }

  public static void setTextStyle(TextView textView, TextStyle textStyle) {
    // A new Scaler per call, so the current Configuration is read each time a style is applied.
    Scaler scaler = new Scaler(textView.getContext());
    textView.setTypeface(textStyle.getTypeface());
    // The size is already in pixels from the scaler, so the unit is PX; the default SP unit would
    // apply the user's font scale a second time.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getTextSize(scaler));
    textView.setTextColor(textStyle.getTextColor());
    // A TextView has no outline, so the stroke is drawn as a shadow of the stroke's size and offset.
    if (textStyle.getStrokeSize(scaler) > 0) {
      textView.setShadowLayer(textStyle.getStrokeSize(scaler), textStyle.getStrokeXOffset(scaler), textStyle.getStrokeYOffset(scaler), textStyle.getStrokeColor());
    }
  }

  /**
   * Loads a classpath resource such as /assets/getsocial/defaultAvatar.png; null when absent.
   */
  public static Bitmap getBitmapFromAsset(String path) {
    // A leading slash makes the path absolute on the classpath rather than relative to this
    // class's package.
    InputStream inputStream = Utilities.class.getResourceAsStream(path);
    if (inputStream == null) {
      return null;
    }
    try {
      // decodeStream returns null for undecodable data; the finally block closes the stream in
      // every case.
      return BitmapFactory.decodeStream(inputStream);
    } finally {
      try {
        inputStream.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static Bitmap getBitmapFromPath(String path, int width, int height, boolean crop) {
    try {
      // readStream closes the file stream; a missing file raises FileNotFoundException, an
      // IOException, so it is logged and null is returned.
      return getBitmapFromBlob(readStream(new FileInputStream(path)), width, height, crop);
    } catch (IOException exc) {
      Log.w(exc, "Unable to read image %s", path);
      return null;
    }
  }

  /**
   * Scales down only. crop=true fills width x height and cuts the overflow from the centre
   * (square thumbnails); crop=false fits inside width x height keeping the aspect ratio.
   */
  public static Bitmap getBitmapFromBlob(byte[] data, int width, int height, boolean crop) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // A bounds-only pass fills outWidth and outHeight without allocating pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, options);
    int sourceWidth = options.outWidth;
    int sourceHeight = options.outHeight;
    // Data that cannot be decoded leaves non-positive sizes, so null is returned before any full
    // decode.
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      return null;
    }
    float wRatio = (float) width / sourceWidth;
    float hRatio = (float) height / sourceHeight;
    // For 400x300 into 100x100, the ratios are 0.25 and 0.333; crop takes 0.333 giving 133x100,
    // fit takes 0.25 giving 100x75. The cap at 1 keeps small images from being enlarged.
    float ratio = Math.min(1f, crop ? Math.max(wRatio, hRatio) : Math.min(wRatio, hRatio));

    // At least one pixel each way, even for extreme aspect ratios.
    int scaledWidth = Math.max(1, Math.round(sourceWidth * ratio));
    int scaledHeight = Math.max(1, Math.round(sourceHeight * ratio));

    // Decode at the largest power-of-two reduction that still keeps enough pixels.
    options.inJustDecodeBounds = false;
    options.inSampleSize = 1;
    // For 400x300 down to 133x100: 200>=133 and 150>=100 give 2; then 100<133 stops, so decoding
    // at half size gives 200x150 before the exact scale.
    while (sourceWidth / (options.inSampleSize * 2) >= scaledWidth && sourceHeight / (options.inSampleSize * 2) >= scaledHeight) {
      options.inSampleSize *= 2;
    }
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    if (bitmap == null) {
      return null;
    }
    // Skipped when the decoded size already matches, for example when no scaling was needed.
    if (scaledWidth != bitmap.getWidth() || scaledHeight != bitmap.getHeight()) {
      bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
    if (crop && (scaledWidth > width || scaledHeight > height)) {
      int cropWidth = Math.min(width, scaledWidth);
      int cropHeight = Math.min(height, scaledHeight);
      // Centre offsets: from 133x100 into 100x100 the cut starts at x=(133-100)/2=16, y=0.
      bitmap = Bitmap.createBitmap(bitmap, (scaledWidth - cropWidth) / 2, (scaledHeight - cropHeight) / 2, cropWidth, cropHeight);
    }
    return bitmap;
  }

  /**
   * Writes the bitmap as a PNG into the app's cache dir, replacing the previous one.
   */
  public static Uri getUriForBitmap(Context context, Bitmap bitmap) {
    // A fixed name, so each call overwrites the previous image and returns the same Uri.
    File file = new File(context.getCacheDir(), "getsocial-image.png");
    try {
      FileOutputStream outputStream = new FileOutputStream(file);
      // Android ignores the quality value for PNG, which is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
      outputStream.close();
    } catch (IOException exc) {
      Log.w(exc, "Unable to write image %s", file);
      return null;
    }
    return Uri.fromFile(file);
  }

  public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    bitmap.compress(format, quality, outputStream);
    // NO_WRAP gives one line with no line breaks.
    return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
  }

  /**
   * "just now", "5 minutes ago", "3 hours ago", yesterday's text, then a date such as "3 Mar".
   */
  public static String getRelativeTime(long then, long now) {
    // Integer division floors: 119 minutes is "1 hour ago" and 150 is "2 hours ago". A time in the
    // future gives a negative value and "just now".
    long minutes = (now - then) / 60000L;
    if (minutes < 1) {
      return "just now";
    } else if (minutes < 60) {
      return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
    } else if (minutes < 24 * 60) {
      return minutes < 120 ? "1 hour ago" : minutes / 60 + " hours ago";
    } else if (minutes < 48 * 60) {
      // Between 24 and 48 hours ago, whatever the calendar day.
      return Localisation.getStrings().TimestampYesterday;
    }
    // Locale.ENGLISH fixes the month names; the date is in the device's default time zone.
    return new SimpleDateFormat("d MMM", Locale.ENGLISH).format(new Date(then));
  }

  /**
   * Lower-case hex SHA-1 of the UTF-8 bytes.
   */
  public static String sha1(String string) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(string.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // %02x on a byte prints it as unsigned two-digit hex, so the result is always 40
        // characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception exc) {
      // Checked exceptions from the digest or encoding lookup are rethrown unchecked, so callers
      // need no try.
      throw new RuntimeException(exc);
    }
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public static byte[] readStream(InputStream inputStream) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    try {
      while ((read = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, read);
      }
    } finally {
      // Closed even when a read fails.
      inputStream.close();
    }
    return outputStream.toByteArray();
  }

  /**
   * Writes all bytes and closes the stream.
   */
  public static void writeStream(OutputStream outputStream, byte[] data) throws IOException {
    writeStream(outputStream, data, data.length);
  }

  /**
   * Writes the string's bytes (default charset, as the callers count them) in pieces of
   * bufferSize and closes the stream.
   */
  public static void writeStream(OutputStream outputStream, String data, int bufferSize) throws IOException {
    writeStream(outputStream, data.getBytes(), bufferSize);
  }

  private static void writeStream(OutputStream outputStream, byte[] data, int bufferSize) throws IOException {
    try {
      // With 10 bytes and bufferSize 4 the writes are 4, 4 and 2; empty data writes nothing but is
      // still flushed and closed.
      for (int offset = 0; offset < data.length; offset += bufferSize) {
        outputStream.write(data, offset, Math.min(bufferSize, data.length - offset));
      }
      outputStream.flush();
    } finally {
      outputStream.close();
    }
  }
}
