/*
 * Receives the install referrer broadcast and reports the referrer as a TrackInstall operation
 * once the advertising id load has finished. The static onReceive_ holds the logic so it can be
 * called with an intent outside the broadcast path.
 */
package im.getsocial.sdk.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.TrackInstall;
import im.getsocial.sdk.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String LOG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceive_(context, intent);
    }

    public static void onReceive_(Context context, Intent intent) {
        Bundle data;
        // Does nothing but log when the intent has no extras or no "referrer" key.
        if ((data = intent.getExtras()) != null && data.containsKey("referrer")) {
            final String referrerString = data.getString("referrer");
            Log.d(LOG, "Referrer found " + referrerString);

            // GetSocial.getInstance is called with the receiver's context before any operation is
            // queued.
            GetSocial.getInstance(context);

            // The operation waits for AdvertisingIdClient's load. If getReady never runs, this
            // listener stays queued and nothing is sent.
            AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
                @Override
                public void onReady(AdvertisingIdClient.Info info) {
                    TrackInstall reportInstallReferrer = new TrackInstall();
                    reportInstallReferrer.referrer = referrerString;
                    OperationHandler.getInstance().sendOperation(reportInstallReferrer);
                }
            });

        } else {
            Log.d(LOG, "No referrer found");
        }
    }
}
