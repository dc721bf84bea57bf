package im.getsocial.sdk.unity;

import android.content.Context;

import im.getsocial.sdk.plugins.InvitePlugin;

/**
 * Invite provider implemented on the Unity side. UnitySDK wraps it in an InvitePlugin adapter that
 * Base64-encodes the image as PNG and posts each invite to the main thread.
 */
public interface UnityInvitePlugin {

    /**
     * Invites friends with the given content.
     *
     * @param context Current context
     * @param subject A suggested subject to be used if the user selects an e-mail client to send the invitation
     * @param text    invitation message
     * @param pngImageBase64 PNG image encoded in Base64, or an empty string if there is no image
     * @param callback callback to call with result
     */
    void inviteFriends(Context context, String subject, String text, String pngImageBase64, InvitePlugin.InviteFriendsObserver callback);

    /**
     * Determine if this invite plugin is available for the provided context
     *
     * @param context current context
     *
     * @return true if the plugin is available, otherwise false
     */
    boolean isAvailableForDevice(Context context);

}
