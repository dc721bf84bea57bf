package im.getsocial.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Controller;
import im.getsocial.sdk.UI.content.Activities;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ChatList;
import im.getsocial.sdk.UI.content.Notifications;
import im.getsocial.sdk.UI.content.PostView;
import im.getsocial.sdk.UI.content.SmartInvite;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.chat.ChatInterface;
import im.getsocial.sdk.chat.Dialog;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.gcm.GcmRegistrar;
import im.getsocial.sdk.gcm.GetSocialGcmBroadcastObserver;
import im.getsocial.sdk.gms.AdvertisingIdClient;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operation.Queue;
import im.getsocial.sdk.operations.AuthenticateUserWithProvider;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.operations.DeleteSession;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.operations.GetGuid;
import im.getsocial.sdk.operations.GetSave;
import im.getsocial.sdk.operations.ManageGameCache;
import im.getsocial.sdk.operations.ManageUserCache;
import im.getsocial.sdk.operations.Save;
import im.getsocial.sdk.operations.TrackInvitesReceived;
import im.getsocial.sdk.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.operations.UploadActivityWithImage;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.Plugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.plugins.utils.InvitePluginUtils;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.ConfigurationHelper;
import im.getsocial.sdk.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The main interface to use GetSocial UI Module
 *
 * Always use the singleton instance of this class.
 *
 * <code>GetSocial.getInstance(context)</code>
 *
 * Where context is a valid Application
 *
 * Use identifiers below to define which content you'd like to open.
 *
 */
public class GetSocial {

  /**
   * Current view. Restores the last content view if it can be restored.
   */
  public static final int VIEW_CURRENT = 1;

  /**
   * Newsfeed view
   */
  public static final int VIEW_ACTIVITIES = 2;

  /**
   * Chat view
   */
  public static final int VIEW_CHAT = 3;

  /**
   * Notifications view
   */
  public static final int VIEW_NOTIFICATIONS = 6;

  /**
   * InviteFriends view
   */
  public static final int VIEW_INVITE = 8;


  /**
   * Property for defining user. Can be used with VIEW_CHAT argument to start a chat with person.
   */
  public static final String PROPERTY_USER_ID = "userId";

  /**
   * Property for defining conversation. Can be used with VIEW_CHAT argument to show chat window to existing conversation.
   */
  public static final String PROPERTY_CONVERSATION_ID = "conversationId";

  /**
   * Property for defining chat room name. Can be used with VIEW_CHAT to open chat room for given name.
   */
  public static final String PROPERTY_ROOM_NAME = "roomName";

  /**
   * Property for defining title. Can be used with several views.
   */
  public static final String PROPERTY_TITLE = "title";

  /**
   * Property for defining newsfeed group. Can be used with VIEW_ACTIVITIES
   */
  public static final String PROPERTY_GROUP = "group";

  /**
   * Property for defining additional tags. Can be used with some views to tag the activity or message.
   */
  public static final String PROPERTY_TAGS = "tags";

  /**
   * Property for defining provider id. Can be used with VIEW_CHAT together with the user id from that provider.
   *
   * @see #PROPERTY_USER_ID
   */
  public static final String PROPERTY_PROVIDER_ID = "providerId";

  /**
   * Property for defining leaderboard id.
   */
  public static final String PROPERTY_LEADERBOARD_ID = "leaderboardId";

  /**
   * Scale mode for UI module.
   */
  public static final int SCALE_MODE_PIXEL_PERFECT = 1;

  /**
   * Scale mode for UI module.
   */
  public static final int SCALE_MODE_FIXED_RATIO = 2;

  /**
   * LayerType when GetSocial layer is a view
   */
  public static final int LAYER_TYPE_VIEW = 1;

  /**
   * LayerType when GetSocial layer is a dialog
   */
  public static final int LAYER_TYPE_DIALOG = 2;

  /**
   * LayerType when GetSocial layer is pop up window
   */
  public static final int LAYER_TYPE_POP_UP_WINDOW = 3;

  /**
   * Setup GetSocial UI animation when opening or closing a view
   */
  public static final int ANIMATION_SCALE = 1;

  /**
   * Setup GetSocial UI animation when opening or closing a view
   */
  public static final int ANIMATION_FADE = 2;

  /**
   * Setup GetSocial UI animation when opening or closing a view
   */
  public static final int ANIMATION_FADE_AND_SCALE = 3;

  public final static String VERSION = GetSocialBuildConfig.VERSION_NAME;

  /**
   * On the master environment the host starts with "api2." followed directly by the rest. In any
   * other environment, ENVIRONMENT and a dot are inserted after "api2.". The path ends with
   * API_PREFIX and a trailing slash.
   */
  public final static String API = System.getProperty("getsocial.api", "https://api2." + (GetSocialBuildConfig.isMasterEnvironment() ? "" : GetSocialBuildConfig.ENVIRONMENT + ".") + "service.example/api/" + GetSocialBuildConfig.API_PREFIX + "/");

  /**
   * Listener for changes of the unread notifications and conversations counters
   */
  public static interface OnNotificationsChangeListener {
      /**
       * Will be triggered when notifications or conversation counters are changed.
       * This listener can be used to implement custom style indicators that display the number of unread messages.
       *
       * @param numberOfUnreadNotifications number of unread notifications
       * @param numberOfUnreadConversations number of unread conversations
       */
      void onNotificationsChange(int numberOfUnreadNotifications, int numberOfUnreadConversations);
  }

  private static GetSocial singleton = null;


  /**
   * Get current singleton instance
   *
   * @param applicationContext instance of current application
   *
   * @return instance of GetSocial
   */
  public static GetSocial getInstance(Context applicationContext) {
    // The first call with a context creates the instance, and the context passed to later calls is
    // ignored.
    if (singleton == null) {
      synchronized (GetSocial.class) {
        if (singleton == null) {
          singleton = new GetSocial(applicationContext);
        }
      }
    }
    return singleton;
  }

  /**
   * Get current singleton instance.
   * Make sure GetSocial has been initialized first.
   * @see #getInstance(Context)
   *
   * @return instance of GetSocial
   *
   * @exception NullPointerException exception is thrown if UI module was not properly initialized first
   */
  public static GetSocial getInstance() {
    // Throws if neither getInstance(Context) nor the constructor has set the instance yet.
    if (singleton == null) {
      synchronized (GetSocial.class) {
        if (singleton == null) {
          throw new NullPointerException();
        }
      }
    }
    return singleton;
  }

  public static Controller getController() {
    return getInstance().controller;
  }


  private static final String GET_SOCIAL_MAIN_THREAD = "GetSocial Main";

  private Context applicationContext;

  private Configuration configuration;

  private Bitmap screenshotBitmap;



  /**
   * GetSocial application key
   *
   * @see #authenticateGame(String)
   * @see #authenticateGame(String, OperationObserver)
   */
  private String key;

  private Controller controller;

  private boolean isGameAuthenticated = false;

  private OperationObserver gameAuthenticationObserver;

  private OperationHandler operationHandler;

  private Intent lastIntent;

  private GetSocial(Context context) {
    Log.i("GetSocial SDK version " + VERSION + " initialized");
    Log.i("GetSocial API endpoint: " + API);
    // The instance is published here, before the rest of construction, so code reached from this
    // constructor that calls getInstance() or getController() gets this partly built object
    // instead of a NullPointerException. The later assignment in getInstance(Context) stores the
    // same object again.
    singleton = this;
    // Only the application context is kept, so the long-lived singleton does not hold a reference
    // to an Activity.
    applicationContext = context.getApplicationContext();
    controller = new Controller();
    configuration = new Configuration();
    configuration.clear();

    Session.getInstance(applicationContext); // ensure session exists
    AdvertisingIdClient.getReady(applicationContext);

    NotificationCenter.getInstance();
    ChatInterface.getInstance();
    AnalyticsProvider.getInstance(applicationContext);

    // Operations are processed on this dedicated looper, away from the UI thread.
    HandlerThread handlerThread = new HandlerThread(GET_SOCIAL_MAIN_THREAD);
    handlerThread.start();
    operationHandler = OperationHandler.getInstance(handlerThread.getLooper(), applicationContext);

    UserSession.getInstance().addUserSessionObserver(new UserSession.UserSessionObserver() {

      @Override
      public void onUserSessionUpdated(UserSession userSession) {
        UserSession.State current = userSession.getState();
        // A verified user triggers push registration and a fresh identity from the user's guid and
        // display name. An unidentified user clears the identity, and other states keep the
        // previous one.
        if (current == UserSession.State.verified) {
          GcmRegistrar.registerAsync(applicationContext);

          userIdentity = new UserIdentityObserver.UserIdentity();
          userIdentity.guid = userSession.getUser().getEntityBasic().getGuid();
          userIdentity.displayName = userSession.getUser().getEntityBasic().getDisplayName();
        } else if (current == UserSession.State.unidentified) {
          userIdentity = null;
        }
        // The observer is not told about the transient verifying and cleaning states. In every
        // other state it gets the current identity, which may be null.
        if (current != UserSession.State.verifying && current != UserSession.State.cleaning) {
          if (userIdentityObserver != null) {
            userIdentityObserver.onUserIdentityUpdated(userIdentity);
          }
        }
      }
    });

    Session.addEntityChangedObserver(new EntityChangedObserver(true) {
      @Override
      protected void onEntityChanged(Session.Entity.Type entityType, Session.Entity before, Session.Entity after) {
        switch (entityType) {
          case USER:
            OperationHandler.getInstance().sendOperation(new ManageUserCache());
            break;
          case GAME:
            // The game check runs only after authenticateGame has stored a key.
            if (key != null) {
              CheckGameInfo checkGameInfo = new CheckGameInfo(isGameAuthenticated);
              checkGameInfo.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
                @Override
                protected void onSuccess(OperationBase operation) {
                  CheckGameInfo checkGameInfo = (CheckGameInfo) operation;
                  // A disabled SDK fails the pending authentication callback, and game info is not
                  // cached or plugins registered.
                  if (checkGameInfo.game.isSdkDisabled()) {
                    Log.e("This app was disabled.");
                    if (gameAuthenticationObserver != null) {
                      gameAuthenticationObserver.onFailure();
                      gameAuthenticationObserver = null;
                    }

                  } else {
                    // Only the first successful check marks the game authenticated and reports
                    // success. The observer is cleared so each caller's callback fires at most
                    // once, with an empty response.
                    if (!isGameAuthenticated) {
                      isGameAuthenticated = true;
                      if (gameAuthenticationObserver != null) {
                        gameAuthenticationObserver.onSuccess("");
                        gameAuthenticationObserver = null;
                      }
                    }
                    // A JSON error while registering invite plugins is only printed. The game
                    // cache is still managed afterwards.
                    try {
                      PluginManager.getInstance().registerInvitePlugins(checkGameInfo);
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                    OperationHandler.getInstance().sendOperation(new ManageGameCache());
                  }
                }

                @Override
                protected void onFailure(OperationBase operation) {}
              });
              OperationHandler.getInstance().sendOperation(checkGameInfo);
            }
            break;
          default:
            break;
        }
        // Runs after every entity change of any type, so queued operations are retried once the
        // user or game entity changes.
        Queue.getInstance().flush();
      }
    });

    broadcastReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        // The old value is read before handleConnectivityBroadcast updates the static flag, so a
        // change from offline to online can be detected below.
        boolean previousConnectivity = OperationHandler.connectivity;
        operationHandler.handleConnectivityBroadcast(intent);
        // Once online, an unauthenticated game is retried. A stored game entity is put again with
        // its own guid and secret, and without one the full key authentication is started again,
        // which needs a key.
        if (OperationHandler.connectivity && !isGameAuthenticated) {
          Session session = Session.getInstance();
          if (session.has(Session.Entity.Type.GAME)) {
            session.put(Session.Entity.Type.GAME,
                session.get(Session.Entity.Type.GAME).getGuid(),
                session.get(Session.Entity.Type.GAME).getSecret());
          } else if (key != null) {
            authenticateGame();
          }
        }
        // The queue is flushed only on the change from offline to online, not on every
        // connectivity broadcast.
        if (OperationHandler.connectivity && !previousConnectivity) {
          Queue.getInstance().flush();
        }

        ChatInterface.getInstance().onConnectivityChanged(OperationHandler.connectivity);
        getController().onNetworkStateChanged(OperationHandler.connectivity);
      }
    };

    NotificationCenter.getInstance().addOnNumbersChangedListener(new NotificationCenter.OnNumbersChangedListener() {
      @Override
      public void onNumbersChanged(int numberOfUnreadNotifications, int numberOfUnreadConversations) {
        // The listener field is read at callback time, so a listener set later still receives the
        // counts.
        if (onNotificationsChangeListener != null) {
          onNotificationsChangeListener.onNotificationsChange(numberOfUnreadNotifications, numberOfUnreadConversations);
        }
      }
    });

    ConfigurationHelper.checkPushConfiguration(applicationContext);
    ConfigurationHelper.checkProxyActivityConfiguration(applicationContext);

  }

  /**
   * Get Application context
   *
   * @return Application context
   */
  public Context getApplicationContext() {
    return applicationContext;
  }

  /**
   * Get Configuration
   * <p/>
   * @return configuration instance
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Handle the onResume event. It is required to put this in your Activity's onResume event so GetSocial can capture the Activity.
   *
   * @param activity Activity to capture
   */
  public void onResume(Activity activity) {
    // The activity is attached before the resume event fires and before intents are handled, so
    // handlers can reach it through the controller.
    controller.addToActivity(activity);
    Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_RESUME);

    // Registered on every resume and unregistered in onPause, so onResume and onPause must be
    // paired. Unregistering a receiver that is not registered throws IllegalArgumentException.
    applicationContext.registerReceiver(broadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    onNewIntent(activity.getIntent());
  }

  /**
   * Handle the onNewIntent event. It is required to put this in your Activity's onNewIntent event so GetSocial can capture the Activity.
   *
   * @param intent Intent to capture
   */
  public void onNewIntent(Intent intent) {
      // Comparison is by identity, so the same Intent handed in again on every onResume is
      // processed only once. Intents that are equal but distinct objects are processed again.
      if (intent != null && lastIntent != intent) {
          lastIntent = intent;
          Uri intentUri;
          String requestIds;
          // isHierarchical is checked first because Uri.getQueryParameter throws
          // UnsupportedOperationException on opaque URIs such as "mailto:" ones.
          if ((intentUri = intent.getData()) != null && intentUri.isHierarchical() && (requestIds = intentUri.getQueryParameter("request_ids")) != null) {

              // Trailing empty strings are dropped by split, so "1,2" gives two ids while ","
              // gives an empty array and nothing is tracked.
              final String[] array = requestIds.split(",");

              if (array != null && array.length > 0) {
                  Log.d("Facebook invite detected %s", requestIds);
                  TrackInvitesReceived operation = new TrackInvitesReceived();
                  operation.provider = "facebook";
                  operation.inviteIds = new JSONArray(Arrays.asList(array));
                  OperationHandler.getInstance().sendOperation(operation);
              }
          } else {
              // Push intents are processed now only if the game is stored and authenticated.
              // Otherwise they wait for the game entity.
              if (Session.getInstance().has(Session.Entity.Type.GAME) && isGameAuthenticated) {
                  GetSocialGcmBroadcastObserver.processReceivedIntent(applicationContext, lastIntent);
              } else {
                  // One-shot observer: it removes itself on the first GAME entity that is set,
                  // then handles the intent. It reads lastIntent at that moment, which may be a
                  // newer intent than the one that queued it.
                  Session.addEntityChangedObserver(new EntityChangedObserver(true) {
                      @Override
                      protected void onEntityChanged(Session.Entity.Type entityType, Session.Entity before, Session.Entity after) {
                          if (entityType == Session.Entity.Type.GAME && after != null) {
                              Session.removeOnEntityChangedObserver(this);
                              GetSocialGcmBroadcastObserver.processReceivedIntent(applicationContext, lastIntent);
                          }
                      }
                  });
              }
          }
      }
  }

  public void onInvalidSession() {
      Session session = Session.getInstance();
      // The session is cleared and recreated under its lock. The game is re-authenticated only if
      // it had been authenticated before and a key is known.
      session.getLock().lock("onInvalidSession");
      session.clear();
      session.ensureSession();
      if (isGameAuthenticated && key != null) {
          authenticateGame();
      }
      session.getLock().unlock("onInvalidSession");
  }

  /**
   * Handle the onPause event. It is required to put this in your Activity's onPause event so GetSocial can release the Activity.
   */
  public void onPause() {
    Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_PAUSE);
    applicationContext.unregisterReceiver(broadcastReceiver);
  }

  /**
   * Call this from Activity.onBackPressed to let GetSocial close its current content view.
   *
   * @return whether event was handled by GetSocial or not
   */
  public boolean handleBackButtonPressed() {
    return getController().removeContentView();
  }

  /**
   * Authenticates the game with your GetSocial key.
   *
   * @param key Your GetSocial key, 40 characters long.
   * @see #authenticateGame(String, OperationObserver)
   */
  public void authenticateGame(String key) {
    authenticateGame(key, null);
  }

  /**
   * Authenticates the game with your GetSocial key.
   *
   * @param key Your GetSocial key, 40 characters long.
   * @param observer callback for when your key has been authenticated.
   */
  public void authenticateGame(String key, final OperationObserver observer) {
    // A new call replaces the pending observer. An earlier observer that has not fired yet is
    // dropped without being called.
    this.key = key;
    this.gameAuthenticationObserver = observer;
    authenticateGame();
  }

  private void authenticateGame() {
    // Checked synchronously, before the advertising id wait, so a bad key throws to the caller of
    // authenticateGame. The bad key is not kept, so the reconnect and invalid-session retries,
    // which need a key, are skipped.
    if (key == null || key.length() != 40) {
      key = null;
      throw new IllegalArgumentException("Your GetSocial key must be 40 characters long.");
    }

    AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
      @Override
      public void onReady(AdvertisingIdClient.Info advertisingId) {
        // the key holds the secret in its first half and the game id in its second half
        String guid = key.substring(20, 40);
        String secret = key.substring(0, 20);
        Session session = Session.getInstance();
        // The session must exist before the game is stored, and the user session is restored only
        // after the game is in place.
        session.ensureSession();
        session.ensureGame(guid, secret);
        UserSession.getInstance().restore();
      }
    });


  }

  /**
   * Returns true if game is already authenticated.
   *
   * @return Boolean
   */
  public boolean isGameAuthenticated() {
    return isGameAuthenticated;
  }

  /**
   * Defines user language.
   *
   * @param languageCode code of the language to use
   */
  public void setLanguage(String languageCode) {
    Localisation.setUserLanguageCode(languageCode);
  }

  /**
   * @return code of the user's language
   */
  public String getLanguage() {
    return Localisation.getUserLanguageCode();
  }

  /**
   * Whether current user is authenticated an is verified on server or not
   *
   * @return true if user is authenticated, false if not
   */
  public boolean isUserAuthenticated() {
    return UserSession.getInstance().getState() == UserSession.State.verified;
  }

  /**
   * Use this method to save the state of your user. Typically it is your user level etc.
   *
   * @param state A JSON string (so make sure your string is escaped if needed) that represents the state of your user.
   */
  public void save(String state) {
    // the default save uses an empty string as id
    Save saveOperation = new Save();
    saveOperation.id = "";
    saveOperation.data = state;
    operationHandler.sendOperation(saveOperation);
  }

  /**
   * Use this method to get the last saved state of your user. It will return the latest JSON that was passed in as a string to save().
   *
   * @param observer callback that will be called after the operation has completed
   */
  public void getLastSave(final OperationObserver observer) {
    // The empty id matches the one save uses, so this returns the state written by save.
    getSave("", observer);
  }

  void getSave(String id, final OperationObserver observer) {
    GetSave getSave = new GetSave();
    getSave.id = id;
    getSave.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
      @Override
      protected void onSuccess(OperationBase operation) {
        if (observer != null) {
          try {
            // Only the "data" field is passed on. If parsing fails, the error is logged and the
            // observer is told of a failure.
            observer.onSuccess(((GetSave) operation).communication.getResponseBodyAsJSONObject().getString("data"));
          } catch (JSONException exc) {
            Log.e("GetSocial Exception", exc, "");
            observer.onFailure();
          }
        }
      }

      @Override
      protected void onFailure(OperationBase operation) {
        if (observer != null) {
          observer.onFailure();
        }
      }
    });

    operationHandler.sendOperation(getSave);
  }
  /**
   * Lets get informed through a callback every time GetSocial is visible or hidden from the end user.
   *
   * @param onLayerStateChangeListener called when Social is visible or hidden from the end user.
   */
  public void setOnLayerStateChangeListener(OnLayerStateChangeListener onLayerStateChangeListener) {
    // The previous listener is removed from the controller first, so at most one listener set
    // through this method stays registered.
    if (this.onLayerStateChangeListener != null) {
      controller.removeOnLayerStateChangeListener(this.onLayerStateChangeListener);
    }
    controller.addOnLayerStateChangeListener(onLayerStateChangeListener);
    this.onLayerStateChangeListener = onLayerStateChangeListener;
  }

  /**
   * Sets up the handler for the screenshot. If there is no handler setup - SDK will use the visible views of the current Activity to get the screenshot.
   *
   * @param onTakeScreenshotListener handler for the screenshot
   */
  public void setOnTakeScreenshotListener(final OnTakeScreenshotListener onTakeScreenshotListener) {
    this.onTakeScreenShotListener = onTakeScreenshotListener;
  }

  public OnTakeScreenshotListener getOnTakeScreenShotListener() {
    return onTakeScreenShotListener;
  }


  /**
   * Takes a screenshot of the current view.
   */
  public void takeScreenshot() {
    takeScreenshot(new OnScreenshotTakenListener() {
      public void onScreenshotTaken(Bitmap screenshot) {
        Log.d("Screenshot taken");
      }
    });
  }

  /**
   * The method gets the screenshot from the current view and calls callback with that screenshot.
   *
   * @param onScreenShotTakenListener callback for obtained screenshot
   */
  public void takeScreenshot(final OnScreenshotTakenListener onScreenShotTakenListener) {
    if (onTakeScreenShotListener == null) {
      // The default path is synchronous and needs a current activity from the controller. It draws
      // the window's children into a bitmap of the decor view's size, skipping the SDK's own layer
      // views so the overlay is left out.
      ViewGroup decorView = (ViewGroup) controller.getActivity().getWindow().getDecorView();
      screenshotBitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(screenshotBitmap);
      final int N = decorView.getChildCount();
      for (int i = 0; i < N; i++) {
        final View view = decorView.getChildAt(i);
        if (!controller.isOurLayerView(view)) {
          view.draw(c);
        }
      }
      onScreenShotTakenListener.onScreenshotTaken(screenshotBitmap);
    } else {
      onTakeScreenShotListener.onTakescreenshot(new OnScreenshotTakenListener() {
        @Override
        public void onScreenshotTaken(Bitmap bitmap) {
          // The supplied bitmap is copied into a new one of the same size and config, so the
          // stored screenshot does not depend on the caller's bitmap. The result is then delivered
          // through the controller's post.
          screenshotBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
          Canvas c = new Canvas(screenshotBitmap);
          c.drawBitmap(bitmap, 0, 0, null);

          controller.post(new Runnable() {

            @Override
            public void run() {
              onScreenShotTakenListener.onScreenshotTaken(screenshotBitmap);
            }
          });
        }
      });
    }
  }

  /**
   * The method posts an activity to newsfeed. If a byte array isn't <code>null</code>
   * {@link im.getsocial.sdk.operations.UploadActivityWithImage} occurs, otherwise
   * a {@link im.getsocial.sdk.operations.Discuss} operation occurs.
   * 
   * @param text text of the activity
   * @param image activity's image
   * @param tags activity's tags
   * @param operationObserver is used to catch operation responses
   */
  public void postActivity(String text, byte[] image, String tags, OperationObserver operationObserver) {
    // Without a user entity the call fails immediately and nothing is sent.
    if (!Session.getInstance().has(Session.Entity.Type.USER)) {
      if (operationObserver != null) {
        operationObserver.onFailure();
      }
    } else {
      Operation operation = null;
      // With an image, the bytes are decoded into a bitmap and uploaded. Without one, a text
      // discussion is posted with the game's guid as its target.
      if (image != null) {
        UploadActivityWithImage uploadActivityWithImage = new UploadActivityWithImage();
        uploadActivityWithImage.text = text;
        uploadActivityWithImage.bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        uploadActivityWithImage.tags = tags;
        operation = uploadActivityWithImage;
      } else {
        Discuss discuss = new Discuss();
        discuss.target = Session.getInstance().get(Session.Entity.Type.GAME).getGuid();
        discuss.comment = text;
        discuss.tags = tags;
        operation = discuss;
      }

      if (operationObserver != null) {
        operation.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
          @Override
          protected void onSuccess(OperationBase operation) {
            // Success is reported with a null response, never the server body.
            operationObserver.onSuccess(null);
          }

          @Override
          protected void onFailure(OperationBase operation) {
            operationObserver.onFailure();
          }
        });
      }
      OperationHandler.getInstance().sendOperation(operation);
    }
  }

  /**
   * Opens the newsfeed with a post view that has the last taken screenshot attached.
   *
   * @see #postScreenshot(Map)
   * @see #takeScreenshot(OnScreenshotTakenListener)
   */
  public void postScreenshot() {
    postScreenshot(screenshotBitmap, null);
  }

  /**
   * Opens the newsfeed with a post view that has the last taken screenshot attached.
   *
   * @param properties Map of properties. You can use {@link #PROPERTY_GROUP} to setup custom group where it will be posted. You can provide {@link #PROPERTY_TAGS} for custom tags and {@link #PROPERTY_TITLE} for the title
   * @see #postScreenshot()
   * @see #takeScreenshot(OnScreenshotTakenListener)
   */
  public void postScreenshot(Map<String, String> properties) {
    postScreenshot(screenshotBitmap, properties);
  }

  private void postScreenshot(final Bitmap bitmap, final Map<String, String> properties) {
    // With no screenshot, only an error is logged and nothing is opened.
    if (bitmap == null) {
      Log.e("GetSocial Exception", "Failed to post Screenshot because Screenshot was null");
      return;
    }

    // The current view is restored first. The posted runnable then shows the newsfeed and pushes
    // the post view on top of it, so the post view's tags match the feed's.
    open(VIEW_CURRENT);
    controller.post(new Runnable() {
      @Override
      public void run() {
        String title = null;
        String group = null;
        String tags = null;
        if (properties != null && !properties.isEmpty()) {
          title = properties.get(PROPERTY_TITLE);
          group = properties.get(PROPERTY_GROUP);
          tags = properties.get(PROPERTY_TAGS);
        }
        Activities activities = new Activities(controller.getActivity(), group, tags);
        if (title != null) {
          activities.setTitle(title);
        }
        controller.showContentView(activities);

        PostView postView = new PostView(controller.getActivity(), tags);
        postView.setImageBitmap(bitmap);
        controller.showContentView(postView);

      }
    });

  }

  /**
   * Sets the screenshot image from a copy of the given bitmap
   *
   * @param image The image
   */
  public void setScreenshotImage(Bitmap image) {
      // A copy is stored, so later changes to the caller's bitmap do not affect postScreenshot.
      screenshotBitmap = Bitmap.createBitmap(image);
  }

  /**
   * Plugin registration method
   *
   * @param provider Name of the provider to register
   * @param plugin implementation of {@link Plugin} of the provider that was passed
   */
  public void registerPlugin(String provider, Plugin plugin) {
    PluginManager.getInstance().registerPlugin(provider, plugin);
  }

  /**
   * High-level method to get all invite providers that are currently allowed for your app.
   *
   * @return Array of invite provider keys.
   */
  public String[] getSupportedInviteProviders() {
    return PluginManager.getInstance().getPluginProvidersForType(applicationContext, InvitePlugin.class);
  }

  /**
   * The method used to call a registered invite provider using parameters passed to the method.
   *
   * @param provider provider id
   * @param subject subject of the invite, it might be ignored by some providers
   * @param text invite message
   * @param image optional image, might not be supported by the provider
   */
  public void inviteFriendsUsingProvider(String provider, String subject, String text, Bitmap image) {
    InvitePlugin provideInstance = PluginManager.getInstance().findPluginForProvider(provider, InvitePlugin.class);
    // An unknown provider, or one that is not an invite plugin, is silently ignored.
    if (provideInstance != null) {
      InvitePlugin.InviteFriendsObserver observer = InvitePluginUtils.createInviteFriendsObserverForProvider(provideInstance, PluginUtils.Source.Developer);
      PluginManager.getInstance().sendInvite(applicationContext, provideInstance, subject, text, image, observer);
    }
  }

  /**
   * Use this method to verify identity of the user that uses social features.
   *
   * @param provider specify the provider
   * @param info parameters used for user identification
   * @param callback used to inform developer about login process
   */
  public void verifyUserIdentity(final String provider, final Map<String, String> info, final AuthPlugin.VerifyIdentityObserver callback) {
    final AuthenticateUserWithProvider authenticateUserWithProvider = new AuthenticateUserWithProvider(provider, info);
    authenticateUserWithProvider.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase operation) {
        // The provider info is saved only after the server accepts it, so a later call with the
        // same info takes the update path.
        UserSession.getInstance().saveAuthenticationInfoForProvider(provider, info);
        if (callback != null) {
          callback.onComplete();
        }
      }

      @Override
      protected void onFailure(OperationBase operation) {
        if (callback != null) {
          callback.onError(new GetSocialApiException(((AuthenticateUserWithProvider) operation).getErrorMessage(), ((AuthenticateUserWithProvider) operation).getErrorCode()));
        }
      }
    });

    final UserSession userSession = UserSession.getInstance();
    UserSession.State userSessionState = userSession.getState();

    // A request made while verifying or cleaning is rejected at once rather than queued.
    if (userSessionState == UserSession.State.verifying || userSessionState == UserSession.State.cleaning) {
      if (callback != null) {
        callback.onError(new Exception("Illegal state exception"));
      }
    } else if (userSessionState == UserSession.State.verified) {
      // The same provider info is already stored, so only an update is sent. The callback
      // completes without waiting for the update's result.
      if (userSession.hasAuthenticationInfoForProvider(provider, info)) {
        UpdateAuthenticationInfo updateAuthenticationInfo = new UpdateAuthenticationInfo(provider, info);
        OperationHandler.getInstance().sendOperation(updateAuthenticationInfo);

        UserSession.getInstance().saveAuthenticationInfoForProvider(provider, info);
        if (callback != null) {
          callback.onComplete();
        }
      } else {
        // Different credentials on a verified user end the current session first. Authentication
        // follows whether the delete succeeded or failed.
        DeleteSession deleteSession = new DeleteSession();
        deleteSession.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
          @Override
          protected void onSuccess(OperationBase operation) {
            OperationHandler.getInstance().sendOperation(authenticateUserWithProvider);
          }

          @Override
          protected void onFailure(OperationBase operation) {
            OperationHandler.getInstance().sendOperation(authenticateUserWithProvider);
          }
        });
        OperationHandler.getInstance().sendOperation(deleteSession);
      }
    } else if (userSessionState == UserSession.State.unidentified) {
      OperationHandler.getInstance().sendOperation(authenticateUserWithProvider);
    }
  }

  /**
   * Method used for logout
   *
   * @param provider specify the provider
   * @param info this param is ignored
   * @param callback callback used to inform developer about execution status
   */
  public void clearUserIdentity(final String provider, final Map<String, String> info, final AuthPlugin.ClearIdentityObserver callback) {
    DeleteSession deleteSession = new DeleteSession();
    deleteSession.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
      @Override
      protected void onSuccess(OperationBase operation) {
        PluginManager.getInstance().clearIdentity(applicationContext, callback);
      }

      @Override
      protected void onFailure(OperationBase operation) {
        PluginManager.getInstance().clearIdentity(applicationContext, callback);
      }
    });
    OperationHandler.getInstance().sendOperation(deleteSession);
  }

  /**
   * Sets the observer that is notified when the user identity changes
   *
   * @param userIdentityObserver user identity observer
   */
  public void setUserIdentityObserver(UserIdentityObserver userIdentityObserver) {
    this.userIdentityObserver = userIdentityObserver;
  }

  /**
   * Current user identity
   *
   * @return Current user identity or null if user identity is not set
   */
  public UserIdentityObserver.UserIdentity getUserIdentity() {
    return userIdentity;
  }

  /**
   * The method opens the SocialBar.
   *
   * @param socialBarView Provide the right ID so controller will know which view to open for the user:
   * <p><strong>VIEW_CURRENT</strong> - restores the last view if possible</p>
   * <p><strong>VIEW_ACTIVITIES</strong> - open activities newsfeed</p>
   * <p><strong>VIEW_CHAT</strong> - open either chat list or chat room depending on properties</p>
   * <p><strong>VIEW_NOTIFICATIONS</strong> - open notifications</p>
   * <p><strong>VIEW_INVITE</strong> - open invite view</p>
   * @see #open(int, Map)
   */
  public void open(int socialBarView) {
    open(socialBarView, null);
  }

  /**
   * The method opens the SocialBar.
   *
   * @param socialBarView Provide the right ID so controller will know which view to open for the user:
   * <p><strong>VIEW_CURRENT</strong> - restores the last view if possible</p>
   * <p><strong>VIEW_ACTIVITIES</strong> - open activities newsfeed</p>
   * <p><strong>VIEW_CHAT</strong> - open either chat list or chat room depending on properties</p>
   * <p><strong>VIEW_NOTIFICATIONS</strong> - open notifications</p>
   * <p><strong>VIEW_INVITE</strong> - open invite view</p>
   *
   * @param properties provide custom properties (optional) for the method:
   * <p>{@link #PROPERTY_GROUP} - custom group of newsfeed activities like events/organizations, etc.</p>
   * <p>{@link #PROPERTY_USER_ID} - this property should be used with VIEW_CHAT</p>
   *
   */
  public void open(final int socialBarView, final Map<String, String> properties) {
    // All view work is posted to the controller, so open returns before anything is shown.
    controller.post(new Runnable() {
      @Override
      public void run() {
        final Context context = controller.getActivity();
        // View ids other than the five constants fall through and open nothing. Chat and
        // notifications wait for an authenticated user, while the newsfeed and invite views do
        // not.
        switch (socialBarView) {
          case VIEW_CURRENT:
            if (controller.canRestore()) {
              controller.restoreScreen();
            }
            break;
          case VIEW_ACTIVITIES: {
            Activities activities = null;
            // Group and tags are read only from a non-empty map. The title is checked separately,
            // so a map holding just a title still uses the default newsfeed.
            if (properties != null && !properties.isEmpty()) {
              activities = new Activities(context, properties.get(PROPERTY_GROUP), properties.get(PROPERTY_TAGS));
            } else {
              activities = new Activities(context);
            }
            if (properties != null && properties.containsKey(PROPERTY_TITLE)) {
              activities.setTitle(properties.get(PROPERTY_TITLE));
            }
            controller.showContentView(activities);
            break;
          }
          case VIEW_CHAT: {
            Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
              @Override
              public void onAuthenticatedUser() {
                // A user id takes priority over a conversation id, which takes priority over a
                // room name. A non-empty map with none of these keys opens nothing. An empty or
                // null map opens the chat list.
                if (properties != null && !properties.isEmpty()) {
                  if (properties.containsKey(PROPERTY_USER_ID)) {
                    if (properties.containsKey(PROPERTY_PROVIDER_ID)) {
                      GetGuid getGuid = new GetGuid();
                      getGuid.provider = properties.get(PROPERTY_PROVIDER_ID);
                      getGuid.id = properties.get(PROPERTY_USER_ID);
                      getGuid.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
                        @Override
                        protected void onSuccess(final OperationBase operation) {
                          Session session = Session.getInstance();
                          String guid = ((GetGuid) operation).guid;
                          // The chat is not opened when the resolved guid is the current user's
                          // own (compared case-insensitively). A null guid opens a chat with a
                          // null dialog instead.
                          if (guid == null || !session.has(Session.Entity.Type.USER) || !guid.equalsIgnoreCase(session.get(Session.Entity.Type.USER).getGuid())) {
                            Chat chat = guid == null ? Chat.getInstanceForDialog(context, null) : Chat.getInstanceForGuid(context, guid);
                            if (properties.containsKey(PROPERTY_TITLE)) {
                              chat.setTitle(properties.get(PROPERTY_TITLE));
                            }
                            controller.showContentView(chat);
                          }
                        }

                        @Override
                        protected void onFailure(OperationBase operation) {}
                      });
                      OperationHandler.getInstance().sendOperation(getGuid);
                    } else {
                      // Without a provider id, the user id is used directly as the guid.
                      Session session = Session.getInstance();
                      String guid = properties.get(PROPERTY_USER_ID);
                      if (!session.has(Session.Entity.Type.USER) || !guid.equalsIgnoreCase(session.get(Session.Entity.Type.USER).getGuid())) {
                        controller.showContentView(Chat.getInstanceForGuid(context, guid));
                      }
                    }
                  } else if (properties.containsKey(PROPERTY_CONVERSATION_ID)) {
                    ChatInterface.getInstance().getDialogByDialogId(properties.get(PROPERTY_CONVERSATION_ID), new ChatInterface.OnDialogListener() {
                      @Override
                      public void onDialog(final Dialog dialog) {
                        if (dialog != null) {
                          controller.showContentView(Chat.getInstanceForDialog(context, dialog));
                        }
                      }
                    });
                  } else if (properties.containsKey(PROPERTY_ROOM_NAME)) {
                    Chat chat = Chat.getInstanceForRoomName(context, properties.get(PROPERTY_ROOM_NAME));
                    controller.showContentView(chat);
                    // Here the title is set after the view is shown, unlike the user chat branch.
                    if (properties.containsKey(PROPERTY_TITLE)) {
                      chat.setTitle(properties.get(PROPERTY_TITLE));
                    }
                  }
                } else {
                  controller.showContentView(new ChatList(context));
                }
              }
            });
            break;
          }
          case VIEW_NOTIFICATIONS: {
            Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
              @Override
              public void onAuthenticatedUser() {
                controller.showContentView(new Notifications(context));
              }
            });
            break;
          }
          case VIEW_INVITE: {
            controller.showContentView(new SmartInvite(context, PluginUtils.Source.Developer));
            break;
          }
        }
      }
    });
  }

  /**
   * Closes all opened GetSocial views except SocialBar
   */
  public void close() {
    controller.close(false);
  }

  /**
   * Interface determines actions to do when the identity of the user changes
   */
  public static interface UserIdentityObserver {

    /**
     * Identity of the verified user
     */
    static public class UserIdentity {
            /**
             * Package-private fields, filled by the user session observer in the constructor.
             */
            String guid;
            String displayName;

            public String getGuid() {
                return guid;
            }

            public String getDisplayName() {
                return displayName;
            }
        }

    /**
     * Called when the user identity is updated
     *
     * @param userIdentity can be null -- this means user isn't verified
     */
    void onUserIdentityUpdated(UserIdentity userIdentity);
  }

  /**
   * Interface determines operation result.
   */
  public static interface OperationObserver {

    /**
     * called when operation was successful
     *
     * @param response response from server
     */
    void onSuccess(String response);

    /**
     * called when operation was not successful
     */
    void onFailure();
  }

  /**
   * Interface determines actions to take after the screenshot is taken
   */
  public static interface OnScreenshotTakenListener {
    /**
     * callback to report that screenshot is finished
     *
     * @param bitmap requested screenshot as a {@link android.graphics.Bitmap Bitmap}
     */
    void onScreenshotTaken(Bitmap bitmap);
  }

  /**
   * Interface determines actions to take when screenshot is to be performed
   */
  public static interface OnTakeScreenshotListener {

    /**
     * called when SDK screenshot has to be performed
     *
     * @param callback when screenshot is finished call {@link GetSocial.OnScreenshotTakenListener OnScreenshotTakenListener}.onScreenshotTaken(Bitmap)
     */
    void onTakescreenshot(OnScreenshotTakenListener callback);
  }

  /**
   * Interface determines actions to take when user browses between SDK content views
   */
  public static interface OnLayerStateChangeListener {
    /**
     * called when GetSocial layer is open
     */
    void onOpen();

    /**
     * called when GetSocial layer is closed
     */
    void onClose();
  }


  public interface InviteFriendsListener {
      /**
       * The handler to call when the user puts invite friends intent on the screen
       */
      void onInviteFriendsIntent();

      /**
       * The handler to call when the user invites some friends
       *
       * @param invitedFriendsCount number of friends invited
       */
      void onInvitedFriends(final int invitedFriendsCount);
  }

  public interface OnLoginRequestListener {
    void onLoginRequest();
  }

  public interface OnUserAvatarClickHandler {
    /**
     *  SDK calls this callback when the user clicks on some avatar
     *
     * @param guid id of the user who owns the avatar
     * @return
     *    true means that your own code is processing the avatar click and SDK should skip its own processing
     *    false means that avatar click wasn't processed and SDK will do its own processing
     */
    boolean onUserAvatarClick(String guid);
  }

  /**
   * Field initializers run before the constructor body whatever their position in the file, so
   * this null is set before the observers registered in the constructor can write userIdentity.
   */
  protected UserIdentityObserver.UserIdentity userIdentity = null;
  protected UserIdentityObserver userIdentityObserver;
  private InviteFriendsListener inviteFriendsListener;
  private OnUserAvatarClickHandler onUserAvatarClickHandler;
  protected OnLayerStateChangeListener onLayerStateChangeListener;

  private BroadcastReceiver broadcastReceiver;
  private OnTakeScreenshotListener onTakeScreenShotListener;
  private OnNotificationsChangeListener onNotificationsChangeListener;

  public void setInviteFriendsListener(InviteFriendsListener inviteFriendsListener) {
    this.inviteFriendsListener = inviteFriendsListener;
  }

  public InviteFriendsListener getInviteFriendsListener() {
    return inviteFriendsListener;
  }

  public void setOnUserAvatarClickHandler(OnUserAvatarClickHandler onUserAvatarClickHandler) {
    this.onUserAvatarClickHandler = onUserAvatarClickHandler;
  }

  public void onUserAvatarClickIntent(final String guid) {
    // A handler returning true takes over the click. Otherwise, once a user is authenticated, a
    // chat with that guid is opened.
    if (onUserAvatarClickHandler == null || !onUserAvatarClickHandler.onUserAvatarClick(guid)) {
      Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
        @Override
        public void onAuthenticatedUser() {
          Map<String, String> properties = new HashMap<String, String>();
          properties.put(PROPERTY_USER_ID, guid);
          GetSocial.getInstance().open(VIEW_CHAT, properties);
        }
      });
    }
  }

  public void setOnLoginRequestListener(OnLoginRequestListener onLoginRequestListener) {
    // The listener is held by Authenticator, not by this class.
    Authenticator.getInstance().setOnLoginRequestListener(onLoginRequestListener);
  }

  public OnLoginRequestListener getOnLoginRequestListener() {
    return Authenticator.getInstance().getOnLoginRequestListener();
  }

  public void setOnNotificationsChangeListener(OnNotificationsChangeListener onNotificationsChangeListener) {
    this.onNotificationsChangeListener = onNotificationsChangeListener;
  }

}
