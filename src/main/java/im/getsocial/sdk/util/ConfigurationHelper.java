/*
 * Inspects the app's own package through PackageManager and only logs what it finds.
 * checkPushConfiguration looks for broadcast receivers of both push actions and for three
 * requested permissions. checkProxyActivityConfiguration looks for a launch intent. Neither method
 * throws or changes anything, so a wrong manifest shows up only as a warning in the log.
 */
package im.getsocial.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import im.getsocial.sdk.gcm.GcmRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the host's manifest for what the SDK's features need and logs what is missing.
 */
public class ConfigurationHelper {

  private static final String TAG = "ConfigurationHelper";

  /**
   * Both actions need a receiver, and each absent one is reported on its own.
   */
  private static final String[] PUSH_ACTIONS = {GcmRegistrar.ACTION_RECEIVE, GcmRegistrar.ACTION_REGISTRATION};

  /**
   * Push needs a receiver for both push actions (category = app package) and three permissions.
   */
  public static void checkPushConfiguration(Context context) {
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();
    List<String> missing = new ArrayList<String>();

    for (String action : PUSH_ACTIONS) {
      // Limiting the intent to the app's package and category counts only the app's own receivers.
      Intent intent = new Intent(action).addCategory(packageName).setPackage(packageName);
      if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
        missing.add("a receiver for " + action);
      }
    }

    List<String> requested = new ArrayList<String>();
    try {
      // requestedPermissions is null when the manifest asks for none, and an unknown package name
      // is swallowed; either way the list stays empty and every permission is reported.
      String[] permissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
      if (permissions != null) {
        requested = Arrays.asList(permissions);
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    // The third name is built from the package name, so each app must declare its own.
    for (String permission : new String[]{"com.google.android.c2dm.permission.RECEIVE", "android.permission.WAKE_LOCK", packageName + ".permission.C2D_MESSAGE"}) {
      if (!requested.contains(permission)) {
        missing.add("the permission " + permission);
      }
    }

    if (missing.isEmpty()) {
      Log.i(TAG, "Push notifications are configured.");
    } else {
      // All absent items go into one warning, e.g. [the permission android.permission.WAKE_LOCK].
      Log.w(TAG, "Push notifications will not work, the manifest lacks: %s", missing);
    }
  }

  /**
   * A push tap starts the app's launch activity, which passes the intent to GetSocial.onNewIntent.
   */
  public static void checkProxyActivityConfiguration(Context context) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent == null) {
      Log.w(TAG, "No launcher activity is declared, so a tapped push notification cannot open the game.");
    } else {
      Log.i(TAG, "Tapped push notifications open %s.", intent.getComponent().getClassName());
    }
  }
}
