/*
 * Sets a view's background with setBackground on JELLY_BEAN and newer and with the deprecated
 * setBackgroundDrawable below that; the annotation silences the deprecation warning for the old
 * branch.
 */
package im.getsocial.sdk.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls that differ between Android API levels.
 */
public class CompatibilityManager {

  @SuppressWarnings("deprecation")
  public static void viewSetBackground(View view, Drawable drawable) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackground(drawable);
    } else {
      view.setBackgroundDrawable(drawable);
    }
  }
}
