/*
 * Turns an intent delivered to the host activity into the actions of a GetSocial push
 * notification. processReceivedIntent wraps the intent in a NotificationObject and runs its
 * actions only when that payload is valid; any other intent passes through untouched.
 */
package im.getsocial.sdk.gcm;

import android.content.Context;
import android.content.Intent;

import im.getsocial.sdk.util.Log;

/**
 * Handles an intent that reached the host activity, such as the tap on a GetSocial push
 * notification, by performing the actions of its payload.
 */
public class GetSocialGcmBroadcastObserver {

    private static final String TAG = GetSocialGcmBroadcastObserver.class.getSimpleName();

    /**
     * Intents without a GetSocial payload (g_nid, message and uid extras), such as a plain launch
     * intent, are ignored.
     */
    public static void processReceivedIntent(Context context, Intent intent) {
        NotificationObject notificationObject = new NotificationObject(intent);
        if (notificationObject.isValid()) {
            // Logged before the actions run, so the guid appears in the log even when an action
            // then fails.
            Log.d(TAG, "Push notification " + notificationObject.getGuid() + " opened.");
            notificationObject.performActions();
        }
    }
}
