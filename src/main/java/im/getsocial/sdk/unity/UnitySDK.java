/*
 * Bridges Unity script calls and activity lifecycle events to one GetSocial instance held by a
 * process-wide singleton. Almost every call is wrapped in a Runnable and posted to a main-looper
 * Handler, so it runs later on the main thread in posting order, never inline. Only the getters
 * and registerInvitePlugin use the instance directly on the caller's thread. The instance is
 * created in _onCreate; the pause, resume and new-intent forwards skip while it is still null, and
 * the other members use it without that check. authenticateGame is guarded by a flag and, once it
 * runs, re-applies the dialog layer and replays the activity's current intent.
 */
package im.getsocial.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.InvitePlugin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySDK {

    /**
     * Set once by setupGetSocialInstance during _onCreate, and read mostly from runnables on the
     * main thread.
     */
    private GetSocial getSocialInstance;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UnitySDK instance;
    /**
     * Set only inside the runnable posted by authenticateGame, not at the moment the call is made.
     */
    private boolean wasAuthenticateGameCalled;
    private Handler uiHandler;

    static {
        instance = new UnitySDK();
    }

    private UnitySDK() {
        // Bound to the main looper whichever thread loads the class, so every post lands on the
        // main thread.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public static UnitySDK getInstance() {
        return instance;
    }

    public static void main(String[] args) {
    }

    public static void onCreate(Bundle savedInstanceState) {
        getInstance()._onCreate(savedInstanceState);
    }

    public static void onPause() {
        getInstance()._onPause();
    }

    public static void onResume() {
        // The activity Unity currently tracks is read here at call time, not when the posted work
        // later runs.
        getInstance()._onResume(UnityPlayer.currentActivity);
    }

    public static void onNewIntent(Intent intent) {
        getInstance()._onNewIntent(intent);
    }

    protected void _onCreate(Bundle savedInstanceState) {
        // Although it comes first, the layout setup is only posted. It runs after this lifecycle
        // callback returns on the main thread, and by then the next line has already assigned
        // getSocialInstance.
        setupGetSocialLayout();
        setupGetSocialInstance();
    }

    protected void _onPause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while the instance is still null; the same check guards the resume and
                // new-intent forwards.
                if (getSocialInstance != null) {
                    getSocialInstance.onPause();
                }
            }
        });
    }

    protected void _onResume(final Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSocialInstance != null) {
                    getSocialInstance.onResume(activity);
                }
            }
        });
    }

    protected void _onNewIntent(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSocialInstance != null) {
                    getSocialInstance.onNewIntent(intent);
                }
            }
        });
    }

    public void authenticateGame(final String key, final GetSocial.OperationObserver observer) {
        // The flag is read on the caller's thread but set only when the posted work runs, so it
        // stops calls made after that work, not ones queued before it.
        if (wasAuthenticateGameCalled) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.authenticateGame(key, observer);
                // Posts another dialog-layer setup, which runs after the authentication call above
                // has been made.
                setupGetSocialLayout();
                wasAuthenticateGameCalled = true;
                // Pass the current activity intent on once the game is authenticated
                _onNewIntent(UnityPlayer.currentActivity.getIntent());
            }
        });
    }

    public void getLastSave(final GetSocial.OperationObserver observer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wraps the caller's observer: the raw response is parsed as JSON and only its
                // "data" string is passed on. For example {"data":"abc"} yields onSuccess("abc"),
                // while malformed JSON or a missing "data" key yields onFailure().
                getSocialInstance.getLastSave(new GetSocial.OperationObserver() {
                    @Override
                    public void onSuccess(String response) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            observer.onSuccess(jsonObject.getString("data"));
                        } catch (JSONException e) {
                            observer.onFailure();
                        }
                    }

                    @Override
                    public void onFailure() {
                        observer.onFailure();
                    }
                });
            }
        });
    }

    /**
     * Like the setters and open/close below, this only queues the call: nothing is returned to the
     * caller, and an exception is thrown on the main thread.
     */
    public void save(final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.save(data);
            }
        });
    }

    public void setOnLayerStateChangeListener(final GetSocial.OnLayerStateChangeListener onLayerStateChangeListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.setOnLayerStateChangeListener(onLayerStateChangeListener);
            }
        });
    }

    public void setOnInviteFriendsListener(final GetSocial.InviteFriendsListener inviteFriendsListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.setInviteFriendsListener(inviteFriendsListener);
            }
        });
    }

    public void setOnNotificationsChangeListener(final GetSocial.OnNotificationsChangeListener onNotificationsChangeListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.setOnNotificationsChangeListener(onNotificationsChangeListener);
            }
        });
    }

    public void setOnLoginRequestListener(final GetSocial.OnLoginRequestListener onLoginRequestListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.setOnLoginRequestListener(onLoginRequestListener);
            }
        });
    }

    public void open(final int viewType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.open(viewType);
            }
        });
    }

    public void open(final int viewType, final Map<String, String> data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.open(viewType, data);
            }
        });
    }

    public void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.close();
            }
        });
    }

    /**
     * Unlike most members, these getters call the instance directly on the caller's thread. They
     * do not wait for queued runnables such as a pending authenticateGame.
     */
    public boolean isUserAuthenticated() {
        return getSocialInstance.isUserAuthenticated();
    }

    public boolean isGameAuthenticated() {
        return getSocialInstance.isGameAuthenticated();
    }

    /**
     * The image bytes and tags are handed over unchanged, and the array is captured by reference,
     * so changing it before the runnable runs changes what is passed on.
     */
    public void postActivity(final String text, final byte[] image, final String tags, final GetSocial.OperationObserver operationObserver) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.postActivity(text, image, tags, operationObserver);
            }
        });
    }

    public void setOnUserAvatarClickHandler(final GetSocial.OnUserAvatarClickHandler OnUserAvatarClickHandler) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.setOnUserAvatarClickHandler(OnUserAvatarClickHandler);
            }
        });
    }

    /**
     * Registered at once on the caller's thread, not posted. The adapter below turns GetSocial's
     * Bitmap-based invite calls into the string-based UnityInvitePlugin calls.
     */
    public void registerInvitePlugin(String provider, UnityInvitePlugin unityInvitePlugin) {
        getSocialInstance.registerPlugin(provider, new InvitePluginAdapter(unityInvitePlugin));
    }

    public void verifyUserIdentity(final String provider, final Map<String, String> tokenMap, final AuthPlugin.VerifyIdentityObserver callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.verifyUserIdentity(provider, tokenMap, callback);
            }
        });
    }

    public void clearUserIdentity(final String provider, final Map<String, String> tokenMap, final AuthPlugin.ClearIdentityObserver callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.clearUserIdentity(provider, tokenMap, callback);
            }
        });
    }

    /**
     * Also read synchronously on the caller's thread, like the other getters.
     */
    public GetSocial.UserIdentityObserver.UserIdentity getAuthenticatedUser() {
        return getSocialInstance.getUserIdentity();
    }

    public void setLanguage(final String languageCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSocialInstance.setLanguage(languageCode);
            }
        });
    }

    public Configuration getConfiguration() {
        return getSocialInstance.getConfiguration();
    }

    private void setupGetSocialInstance() {
        // The analytics marker is set before the instance is obtained from the activity Unity
        // currently tracks.
        AnalyticsProvider.sdk = AnalyticsProvider.Sdk.Unity;
        getSocialInstance = GetSocial.getInstance(UnityPlayer.currentActivity);
    }

    private void setupGetSocialLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches the GetSocial UI to the dialog layer type; this runs at startup and
                // again after game authentication.
                getSocialInstance.getConfiguration().setLayerType(GetSocial.LAYER_TYPE_DIALOG);
            }
        });
    }

    /**
     * Always posts, even when already on the main thread, so work never runs inline and queued
     * work keeps its posting order.
     */
    private void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Adapts a UnityInvitePlugin to GetSocial's InvitePlugin so that Unity code can serve invites
     * without handling Bitmaps.
     */
    private class InvitePluginAdapter extends InvitePlugin {
        private UnityInvitePlugin unityInvitePlugin;

        public InvitePluginAdapter(UnityInvitePlugin unityInvitePlugin) {
            this.unityInvitePlugin = unityInvitePlugin;
        }

        @Override
        public void inviteFriends(final Context context, final String subject, final String text, final Bitmap image, final InviteFriendsObserver callback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null image becomes the empty string that the UnityInvitePlugin contract
                    // expects. Otherwise the bitmap is encoded as PNG at quality 100 on the main
                    // thread before the plugin is called.
                    String base64Image = image != null ? Utilities.encodeBitmapToBase64(image, Bitmap.CompressFormat.PNG, 100) : "";
                    unityInvitePlugin.inviteFriends(context, subject, text, base64Image, callback);
                }
            });
        }

        @Override
        public boolean isAvailableForDevice(Context context) {
            // Answered synchronously, on whichever thread asks.
            return unityInvitePlugin.isAvailableForDevice(context);
        }
    }
}
