/*
 * Holds one process-wide pending action that must wait for a signed-in user.
 * ensureAuthenticatedUser runs the action at once if the session already has a user. Otherwise it
 * stores the action with a timestamp and fires the registered login-request listener. A session
 * observer, registered when the singleton is built, runs the stored action when a user first
 * appears, provided this happens within the allowed delay of the request.
 */
package im.getsocial.sdk.util;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.observers.EntityChangedObserver;

public class Authenticator {

    private static final String LOG = Authenticator.class.getCanonicalName();

    /**
     * Sixty seconds in milliseconds; a pending callback older than this is dropped when a user
     * appears.
     */
    private static final long LOGIN_REQUEST_ALLOWED_DELAY = 60 * 1000;

    private static Authenticator singleton;

    private GetSocial.OnLoginRequestListener onLoginRequestListener;
    private Authenticator.OnAuthenticatedUserCallback onAuthenticatedUserCallback;
    /**
     * Stamped only when a callback is stored.
     */
    private long loginRequestTimestamp = 0;

    public static Authenticator getInstance() {
        // Created lazily on first use, which also registers the session observer.
        if (singleton == null) {
            singleton = new Authenticator();
        }

        return singleton;
    }

    private Authenticator() {
        Session.addEntityChangedObserver(new EntityChangedObserver(true) {
            @Override
            protected void onEntityChanged(Session.Entity.Type entityType, Session.Entity oldEntity, Session.Entity newEntity) {
                if (entityType == Session.Entity.Type.USER) {
                    // Only a change from no user to a user triggers the callback; swapping one
                    // user for another or signing out does not.
                    if (oldEntity == null && newEntity != null) {
                        Authenticator.getInstance().tryToCallAuthenticatedUserCallback();
                    }
                }
            }
        });
    }

    public void setOnLoginRequestListener(GetSocial.OnLoginRequestListener onLoginRequestListener) {
        Log.v(LOG, "New OnLoginRequestListener registered.");
        this.onLoginRequestListener = onLoginRequestListener;
    }

    public GetSocial.OnLoginRequestListener getOnLoginRequestListener() {
        return onLoginRequestListener;
    }

    public void tryToCallAuthenticatedUserCallback() {
        if (onAuthenticatedUserCallback != null) {
            // Example: request at 0 ms, user at 60001 ms gives 60000 < 60001, so it is dropped; at
            // exactly 60000 ms it still runs. The callback is cleared before running, so it runs
            // once.
            if (this.loginRequestTimestamp + LOGIN_REQUEST_ALLOWED_DELAY < System.currentTimeMillis()) {
                Log.d(LOG, "Authenticated user callback expires.");
                // The expired callback is not cleared; it stays stored until the next request
                // without a user overwrites it and its timestamp.
                return;
            }

            Log.v(LOG, "Running authenticated user callback.");
            Authenticator.OnAuthenticatedUserCallback callback = onAuthenticatedUserCallback;
            onAuthenticatedUserCallback = null;
            callback.onAuthenticatedUser();
        } else {
            Log.d(LOG, "No authenticated user callback registered.");
        }
    }

    public void ensureAuthenticatedUser(Authenticator.OnAuthenticatedUserCallback onAuthenticatedUserCallback) {
        Log.v(LOG, "An authenticated user is requested.");
        if (Session.getInstance().has(Session.Entity.Type.USER)) {
            Log.v(LOG, "An authenticated user was found in the session.");
            // With a user present, the callback runs synchronously and nothing is stored, so a
            // callback pending from an earlier request is left as it was.
            if (onAuthenticatedUserCallback != null) {
                onAuthenticatedUserCallback.onAuthenticatedUser();
            }
        } else {
            // Only one callback is pending at a time: a new request replaces the previous one and
            // restarts its 60-second window.
            this.onAuthenticatedUserCallback = onAuthenticatedUserCallback;
            this.loginRequestTimestamp = System.currentTimeMillis();

            if (onLoginRequestListener != null) {
                Log.d(LOG, "A custom login request was fired.");
                onLoginRequestListener.onLoginRequest();
            } else {
                Log.d(LOG, "Nothing to show.");
            }
        }
    }

    public interface OnAuthenticatedUserCallback {
        void onAuthenticatedUser();
    }
}
