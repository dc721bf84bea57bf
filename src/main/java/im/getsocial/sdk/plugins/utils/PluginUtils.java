/*
 * Holds the Source enum naming where an invite was started, and checks whether a package is
 * installed.
 */
package im.getsocial.sdk.plugins.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Utility methods for the Plugins.
 */
public class PluginUtils {

  public enum Source {
    Menu, Leaderboard, Profile, Developer, ConversationList, FriendList
  }

  /**
   * Any package the PackageManager reports counts as installed. Only NameNotFoundException maps to
   * false.
   */
  public static boolean isPackageInstalled(String packagename, Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

}
