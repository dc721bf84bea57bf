/*
 * Base for invite providers: subclasses implement inviteFriends, while enabled state, title and
 * image url all come from the package-private inviteProvider field that PluginManager writes.
 */
package im.getsocial.sdk.plugins;

import android.content.Context;
import android.graphics.Bitmap;

import im.getsocial.sdk.resources.InviteProvider;

import java.util.List;

/**
 * A provider through which the user invites friends. Its title, image and enabled state come from
 * the provider the server lists for the game under the same key; PluginManager attaches it.
 */
public abstract class InvitePlugin extends Plugin {

  public interface InviteFriendsObserver {
    void onClicked();

    void onError(Exception exception);

    void onCancel();

    void onComplete(String inviteId, List<String> invitedUserIds);
  }

  /**
   * Null while the server does not enable this provider for the game.
   */
  InviteProvider inviteProvider;

  public abstract void inviteFriends(Context context, String subject, String text, Bitmap image, InviteFriendsObserver observer);

  public boolean isEnabled() {
    return inviteProvider != null;
  }

  public String getTitle() {
    // Title and image url read as null rather than failing while the plugin is disabled, so
    // callers must handle null text.
    return inviteProvider == null ? null : inviteProvider.title;
  }

  public String getImageUrl() {
    return inviteProvider == null ? null : inviteProvider.imageUrl;
  }
}
