/*
 * Loads the device's advertising id and limit-ad-tracking flag once on a background thread and
 * hands the result to waiting listeners. getReady starts the load, and callWhenReady either queues
 * a listener until then or calls it at once. Both use the ready flag as a shared lock, so no
 * listener added during the hand-off is missed. getAdvertisingIdInfo() returns null until the load
 * has stored its result.
 */
package im.getsocial.sdk.gms;

import android.content.Context;

import im.getsocial.sdk.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdClient {
    private static final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Listeners stay in the list after being called, and only the load's loop reads it.
     */
    private static final ArrayList<OnReadyListener> onReadyListeners = new ArrayList<OnReadyListener>();

    private static Info info;

    public static void getReady(final Context context) {
        new Thread() {
            @Override
            public void run() {
                // info is stored before the lock is taken, so any listener called afterwards sees
                // it.
                info = getAdvertisingIdInfo(context);

                synchronized (ready) {
                    ready.set(true);
                    for (OnReadyListener onReadyListener : onReadyListeners) {
                        // Queued listeners run on this background thread while the lock is held.
                        onReadyListener.onReady(info);
                    }
                }
            }
        }.start();
    }

    public static void callWhenReady(OnReadyListener callback) {
        synchronized (ready) {
            if (!ready.get()) {
                onReadyListeners.add(callback);
            } else {
                // After the load, the callback runs at once on the caller's thread.
                callback.onReady(info);
            }
        }
    }

    public static Info getAdvertisingIdInfo() {
        return info;
    }

    // Reads the advertising id through reflection so Google Play Services stays optional.
    private static Info getAdvertisingIdInfo(Context context) {
        // A fresh Info keeps its defaults, an empty id and tracking not limited, when any of the
        // four caught reflection failures occurs, such as the Play Services class being absent.
        Info info = new Info();

        try {
            Class<?> gmsAdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfo = gmsAdvertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);

            Object advertisingIdInfo = getAdvertisingIdInfo.invoke(null, context.getApplicationContext());
            info.id = (String) advertisingIdInfo.getClass().getMethod("getId").invoke(advertisingIdInfo);
            info.isLAT = (Boolean) advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke(advertisingIdInfo);
        } catch (InvocationTargetException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e, "");
        } catch (IllegalAccessException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e, "");
        } catch (ClassNotFoundException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e, "");
        } catch (NoSuchMethodException e) {
            Log.e(AdvertisingIdClient.class.getSimpleName(), e, "");
        }

        return info;
    }

    public interface OnReadyListener {
        void onReady(Info info);
    }

    public static class Info {
        String id = "";
        boolean isLAT = false;

        /**
         * Package-private so only code in this package creates instances.
         */
        Info() {
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return isLAT;
        }

        @Override
        public String toString() {
            return "{id: \"" + id + "\", isLAT: " + isLAT + "}";
        }
    }
}
