/*
 * Registers the device for push messages in two steps. registerAsync fetches the game info and,
 * only if push is enabled with a sender id, sends a REGISTER intent to the push service. The
 * service answers with a broadcast that GcmBroadcastReceiver routes to onRegistration, which
 * uploads the id as a UserPushNotificationsCreate operation. RECEIVE broadcasts become
 * notifications that reopen the host's launch activity with the payload extras.
 */
package im.getsocial.sdk.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.operations.UserPushNotificationsCreate;
import im.getsocial.sdk.resources.PushNotificationsSummary;
import im.getsocial.sdk.util.Log;

/**
 * Registers the device with the push service (GCM) under the game's sender id and uploads the
 * registration id for the current user. Its receiver also turns GetSocial push messages into
 * system notifications.
 */
public class GcmRegistrar {

    private static final String TAG = GcmRegistrar.class.getSimpleName();

    /**
     * Intent actions of the push service's registration protocol. The receiver routes on the last
     * two.
     */
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * The REGISTER intent is addressed to this package, so only the push service receives it.
     */
    public static final String PUSH_SERVICE_PACKAGE = "com.google.android.gms";

    /**
     * Channel used on API level O and later, named after the app's label.
     */
    private static final String CHANNEL_ID = "getsocial";
    /**
     * Extras copied from the push message into the launch intent. Only these reach the host.
     */
    private static final String[] PAYLOAD_EXTRAS = {"g_nid", "message", "uid", "a"};

    /**
     * Reads the game's push settings from the server and, when push is enabled for the game, asks
     * the push service for a registration id. The id arrives later as a REGISTRATION broadcast.
     */
    public static void registerAsync(final Context context) {
        CheckGameInfo checkGameInfo = new CheckGameInfo();
        checkGameInfo.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                PushNotificationsSummary summary = ((CheckGameInfo) operation).pushNotificationsSummary;
                // Needs a summary, push enabled and a non-empty sender id. Otherwise nothing
                // registers and the skip is only logged.
                if (summary != null && summary.getEnabled() && !summary.getSenderId().isEmpty()) {
                    register(context, summary.getSenderId());
                } else {
                    Log.d(TAG, "Push notifications are not enabled for this game.");
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.e(TAG, "Game info unavailable, push registration skipped.");
            }
        });
        // The operation runs asynchronously. Its observer decides whether to register.
        OperationHandler.getInstance().sendOperation(checkGameInfo);
    }

    private static void register(Context context, String senderId) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(PUSH_SERVICE_PACKAGE);
        // The push service identifies the app by the package of this PendingIntent.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // The push service issues the registration id for this sender.
        intent.putExtra("sender", senderId);
        // Started as a service. The answer arrives only later, as a REGISTRATION broadcast to the
        // receiver.
        context.startService(intent);
    }

    /**
     * Declared in the host's manifest for the REGISTRATION and RECEIVE actions, with the push
     * service's SEND permission and the app package as category.
     */
    public static class GcmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (ACTION_REGISTRATION.equals(intent.getAction())) {
                onRegistration(context, intent);
            } else if (ACTION_RECEIVE.equals(intent.getAction())) {
                showNotification(context, intent);
            }
        }
    }

    private static void onRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        // Without an id the push service has reported a failure in the error extra, and nothing is
        // uploaded.
        if (registrationId == null) {
            Log.e(TAG, "Push registration failed: " + intent.getStringExtra("error"));
            return;
        }
        // The receiver may run in a process where the SDK has not been created yet.
        GetSocial.getInstance(context);
        // Every REGISTRATION broadcast with an id sends a new upload carrying that id as the
        // token.
        UserPushNotificationsCreate userPushNotificationsCreate = new UserPushNotificationsCreate();
        userPushNotificationsCreate.token = registrationId;
        OperationHandler.getInstance().sendOperation(userPushNotificationsCreate);
    }

    /**
     * Shows the message of a GetSocial payload. Tapping it starts the host's launch activity with the
     * payload extras, so the host passes them to GetSocial.onNewIntent. Other messages are ignored.
     */
    private static void showNotification(Context context, Intent intent) {
        NotificationObject notificationObject = new NotificationObject(intent);
        // Null when the host has no launcher activity. Then there is nothing to open, so the
        // message is dropped.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (!notificationObject.isValid() || launchIntent == null) {
            Log.d(TAG, "Push message ignored.");
            return;
        }
        for (String extra : PAYLOAD_EXTRAS) {
            // A missing extra is copied as a null value.
            launchIntent.putExtra(extra, intent.getStringExtra(extra));
        }
        // A running launch activity gets the intent through onNewIntent instead of a new instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Keyed on the payload guid. A second message with the same guid replaces the shown
        // notification and its PendingIntent, while different guids stack.
        int notificationId = notificationObject.getGuid().hashCode();
        // FLAG_UPDATE_CURRENT puts the latest extras into an existing PendingIntent with this
        // request code. FLAG_IMMUTABLE fixes its contents as built here.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves its importance as it was, so this
            // can run for every message.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Below API level O there are no channels.
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // Falls back to a system chat icon when the app declares none, because a notification
        // needs a small icon.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(notificationObject.getMessage())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Posted under the guid's hash. Auto-cancel removes it once tapped.
        notificationManager.notify(notificationId, builder.build());
    }
}
