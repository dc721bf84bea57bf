/*
 * Invite plugin that opens the device's SMS app with the invite message. With an image, it first
 * tries a send intent carrying the image to the default SMS app. If that cannot start, or there is
 * no image, it falls back to a chooser over a text-only SMS view intent. The observer only ever
 * gets onClicked or onError.
 */
package im.getsocial.sdk.plugins.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony.Sms;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.plugins.InvitePlugin;

public class SMSInvitePlugin extends InvitePlugin {

  /**
   * Only set on KitKat and later; on older versions it stays null and the image path targets the
   * stock MMS compose activity.
   */
  private String defaultPackage;

  @SuppressLint("NewApi")
  @Override
  public boolean isAvailableForDevice(final Context context) {
    // getDefaultSmsPackage exists only from KitKat on; before that, telephony support alone
    // decides availability.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return isEnabled() && context.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && Sms
            .getDefaultSmsPackage(context) != null;
    }
    return isEnabled() && context.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  @SuppressLint("NewApi")
  @Override
  public void inviteFriends(
    final Context context, final String caption, final String message,
    final Bitmap includeImage,
    InviteFriendsObserver callback) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      defaultPackage = Sms.getDefaultSmsPackage(context);
    }

    if (includeImage != null) {
      final Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:"));
      sendIntent.putExtra("sms_body", message);
      sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, message);
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      sendIntent
          .putExtra(Intent.EXTRA_STREAM, Utilities.getUriForBitmap(context, includeImage));
      sendIntent.setType("image/*");

      if (defaultPackage != null) {
        sendIntent.setPackage(defaultPackage);
      } else {
        sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
      }

      try {
        context.startActivity(sendIntent);
        if (callback != null) {
          callback.onClicked();
        }

        // Returning skips the text-only fallback, while an exception from startActivity falls
        // through to it without reporting an error.
        return;
      } catch (Exception e) {
        // message wasn't sent
      }
    }

    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    sendIntent.putExtra("sms_body", message);
    sendIntent.setType("vnd.android-dir/mms-sms");

    try {
      final Intent intent = Intent.createChooser(sendIntent, getTitle());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception ex) {
      if (callback != null) {
        callback.onError(ex);
      }
    } finally {
      // Runs after onError too, so a failed chooser reports onError and then onClicked.
      if (callback != null) {
        callback.onClicked();
      }
    }
  }
}
