package im.getsocial.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import apiserver.SocialApi;
import apiserver.Store;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.unity.GetSocialUnityActivity;
import im.getsocial.sdk.unity.GetSocialUnityNativeActivity;
import im.getsocial.sdk.unity.UnityInvitePlugin;
import im.getsocial.sdk.unity.UnitySDK;
import im.getsocial.sdk.util.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Unity game: GetSocialUnityActivity as its activity, its scripts calling UnitySDK.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySDKTest {

  private static final Store STORE = TestSdk.SERVER.store;
  /**
   * Taken once, at class load, so every test drives the same UnitySDK instance.
   */
  private static final UnitySDK UNITY = UnitySDK.getInstance();
  /** The result the observer of the game's first authenticateGame got. */
  private static String firstAuthentication;

  /** A new Unity activity, resumed, with the game authenticated through UnitySDK. */
  private static ActivityController<GetSocialUnityActivity> unityGame() {
    // setup() takes the Unity activity through create and resume, which it forwards to the SDK, as
    // the first test checks.
    ActivityController<GetSocialUnityActivity> game = Robolectric.buildActivity(GetSocialUnityActivity.class).setup();
    // Only the first authentication in the JVM calls its observer; later ones are skipped without
    // a callback, so firstAuthentication keeps the first result. The observer's own array is
    // thrown away.
    UNITY.authenticateGame(TestSdk.KEY, observer(new String[1], r -> firstAuthentication = r));
    // After the first authentication this holds already and the wait ends after one looper step.
    TestSdk.await(() -> UNITY.isGameAuthenticated());
    return game;
  }

  /** Verifies a new user through UnitySDK and returns the user's facebook user_id. */
  private static String verifiedUser() {
    // A fresh facebook user_id, so every call creates a new user instead of signing in one an
    // earlier test made.
    String userId = "unity-" + Store.guid();
    final Object[] result = {null};
    UNITY.verifyUserIdentity("facebook", TestSdk.info(userId, "token-" + userId), TestSdk.verifyObserver(result));
    // Both the observer's "ok" and isUserAuthenticated must hold before the user is used.
    TestSdk.await(() -> "ok".equals(result[0]) && UNITY.isUserAuthenticated());
    return userId;
  }

  /**
   * A one-method callback, so a lambda can record the outcome as well as the array receiving it.
   */
  private interface Result {
    void set(String result);
  }

  /**
   * onSuccess("abc") stores "success:abc"; string concatenation turns a null response into
   * "success:null" and an empty one into "success:"; onFailure stores "failure".
   */
  private static GetSocial.OperationObserver observer(final String[] result, final Result also) {
    return new GetSocial.OperationObserver() {
      @Override
      public void onSuccess(String response) {
        result[0] = "success:" + response;
        also.set(result[0]);
      }

      @Override
      public void onFailure() {
        result[0] = "failure";
        also.set(result[0]);
      }
    };
  }

  /**
   * A null slot means no callback yet.
   */
  private static String awaitResult(String[] result) {
    TestSdk.await(() -> result[0] != null);
    return result[0];
  }

  @Test
  public void unityActivityForwardsItsLifecycleAndShowsTheLayerInADialog() {
    // Sets the view layer type on an instance left by an earlier test; before any activity has
    // created the instance this throws NullPointerException, which is ignored, and unityGame then
    // creates it.
    try {
      GetSocial.getInstance().getConfiguration().setLayerType(GetSocial.LAYER_TYPE_VIEW);
    } catch (NullPointerException noInstanceYet) {
    }
    ActivityController<GetSocialUnityActivity> game = unityGame();
    // The Unity activity handed itself to the SDK's controller during setup.
    assertSame(game.get(), GetSocial.getController().getActivity());
    // Going through the Unity activity marks the analytics SDK flavour as Unity.
    assertEquals(AnalyticsProvider.Sdk.Unity, AnalyticsProvider.sdk);
    GetSocial.getInstance().open(GetSocial.VIEW_ACTIVITIES);
    // getLatestDialog is null until some dialog has been shown, hence the null check before
    // isShowing.
    TestSdk.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    GetSocial.getInstance().close();
    // close hides the same dialog that open showed.
    TestSdk.await(() -> !ShadowDialog.getLatestDialog().isShowing());

    String inviteId = "unity-" + Store.guid();
    // newIntent delivers the deep link as onNewIntent would on a device; its request_ids value is
    // the invite id the SDK reports to the server.
    game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app?request_ids=" + inviteId)));
    TestSdk.await(() -> SocialApi.get().invitesReceived.toString().contains(inviteId));

    Application app = (Application) GetSocial.getInstance().getApplicationContext();
    // The literal action equals ConnectivityManager.CONNECTIVITY_ACTION.
    Intent connectivity = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
    // While the activity is resumed, a connectivity receiver is registered on the application
    // context.
    assertFalse(shadowOf(app).getReceiversForIntent(connectivity).isEmpty());
    game.pause();
    // Runs the work the pause posted before checking that the receiver is gone.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(app).getReceiversForIntent(connectivity).isEmpty());

    // The native Unity activity class also takes over the controller when it is set up.
    GetSocialUnityNativeActivity nativeGame = Robolectric.buildActivity(GetSocialUnityNativeActivity.class).setup().get();
    assertSame(nativeGame, GetSocial.getController().getActivity());
  }

  @Test
  public void authenticatesTheGameOnceAndSkipsLaterCalls() {
    unityGame();
    // The first unityGame in the JVM may have run in an earlier test, so the result is awaited,
    // not assumed.
    TestSdk.await(() -> firstAuthentication != null);
    // The first authentication succeeded with an empty response.
    assertEquals("success:", firstAuthentication);
    // Not skipped, the 5-character key would throw on the main looper.
    String[] second = {null};
    UNITY.authenticateGame("short", observer(second, r -> { }));
    // Runs all posted work; the skipped call never reaches its observer, so second[0] stays null.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(second[0]);
    assertTrue(UNITY.isGameAuthenticated());
  }

  @Test
  public void savesAndReturnsTheSavedDataString() {
    unityGame();
    String data = "level " + Store.guid();
    // UnitySDK's getLastSave returns the "data" field of the saved JSON: saving {"data":"level X"}
    // gives back "level X".
    UNITY.save("{\"data\":\"" + data + "\"}");
    // The server's saves are checked by substring, as the whole JSON string is what is stored.
    TestSdk.await(() -> STORE.saves.toString().contains(data));
    String[] result = {null};
    UNITY.getLastSave(observer(result, r -> { }));
    assertEquals("success:" + data, awaitResult(result));
  }

  @Test
  public void getLastSaveFailsOnASaveThatIsNotJsonWithData() {
    unityGame();
    String data = "level " + Store.guid();
    // A plain string with no JSON around it is stored verbatim.
    UNITY.save(data);
    TestSdk.await(() -> STORE.saves.containsValue(data));
    String[] result = {null};
    UNITY.getLastSave(observer(result, r -> { }));
    // With no "data" field to take out, UnitySDK reports a failure instead of the raw string.
    assertEquals("failure", awaitResult(result));
  }

  @Test
  public void opensAndClosesTheLayer() {
    unityGame();
    final boolean[] open = {false};
    // The listener set through UnitySDK gets the layer's open and close events.
    UNITY.setOnLayerStateChangeListener(new GetSocial.OnLayerStateChangeListener() {
      @Override
      public void onOpen() {
        open[0] = true;
      }

      @Override
      public void onClose() {
        open[0] = false;
      }
    });
    UNITY.open(GetSocial.VIEW_ACTIVITIES);
    TestSdk.await(() -> open[0]);
    UNITY.close();
    TestSdk.await(() -> !open[0]);
  }

  @Test
  public void postsAnActivityWithAnImage() {
    unityGame();
    verifiedUser();
    String text = "unity " + Store.guid();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The image is a 4×4 blank bitmap compressed with Android's Bitmap at quality 100.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    String[] result = {null};
    UNITY.postActivity(text, png.toByteArray(), "unity", observer(result, r -> { }));
    assertEquals("success:null", awaitResult(result));
    SocialApi.Post post = null;
    // Keeps the last post whose text matches; the text is unique, so exactly one does, and if none
    // did, post stays null and the next line throws.
    for (SocialApi.Post p : SocialApi.get().posts()) {
      post = text.equals(p.text) ? p : post;
    }
    assertEquals(UNITY.getAuthenticatedUser().getGuid(), post.owner.guid);
    // Both the image and the tags string "unity" reached the server.
    assertTrue(post.image != null && "unity".equals(post.tags));
  }

  @Test
  public void verifiesAndClearsTheUserIdentity() {
    unityGame();
    String userId = verifiedUser();
    Store.User user = null;
    // Finds the store user whose facebook provider info has this user_id; the last match wins.
    for (Store.User u : STORE.users()) {
      user = u.providers.containsKey("facebook") && userId.equals(u.providers.get("facebook").optString("user_id")) ? u : user;
    }
    assertEquals(user.guid, UNITY.getAuthenticatedUser().getGuid());
    assertEquals(user.displayName, UNITY.getAuthenticatedUser().getDisplayName());

    final boolean[] cleared = {false};
    // The clear passes no info, only the provider name.
    UNITY.clearUserIdentity("facebook", null, new AuthPlugin.ClearIdentityObserver() {
      @Override
      public void onComplete() {
        cleared[0] = true;
      }
    });
    TestSdk.await(() -> cleared[0] && !UNITY.isUserAuthenticated());
    // With the identity cleared, UnitySDK has no authenticated user to return.
    assertNull(UNITY.getAuthenticatedUser());
  }

  @Test
  public void setsTheLanguageAndGivesTheLiveConfiguration() {
    unityGame();
    UNITY.setLanguage("de");
    // The language is applied through posted work, so the looper runs before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("de", GetSocial.getInstance().getLanguage());
    // UnitySDK hands out the live Configuration object itself, not a copy.
    assertSame(GetSocial.getInstance().getConfiguration(), UNITY.getConfiguration());
  }

  @Test
  public void listenersSetThroughUnityReceiveTheirEvents() {
    unityGame();
    final boolean[] cleared = {false};
    // Clearing any user first makes the notifications view ask for a login.
    UNITY.clearUserIdentity("facebook", null, () -> cleared[0] = true);
    TestSdk.await(() -> cleared[0]);

    // events[0] counts login requests; events[1] holds the latest unread count, with -1 meaning no
    // report yet.
    final int[] events = {0, -1};
    final String[] avatar = {null};
    UNITY.setOnLoginRequestListener(() -> events[0]++);
    UNITY.setOnUserAvatarClickHandler(guid -> {
      avatar[0] = guid;
      return true;
    });
    UNITY.setOnNotificationsChangeListener((notifications, conversations) -> events[1] = notifications);
    // The notifications view needs a user, so with none the SDK asks the login listener instead of
    // opening it.
    UNITY.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> events[0] == 1);
    // The handler has run before this call returns, as the next assertion reads its result without
    // waiting.
    GetSocial.getInstance().onUserAvatarClickIntent("someone");
    assertEquals("someone", avatar[0]);
    // The unread count lives in a shared NotificationCenter, so the test reads it first and waits
    // for one more: from 3 it waits for 4.
    int unread = NotificationCenter.getInstance().getNumberOfUnreadNotifications();
    NotificationCenter.getInstance().changeNumberOfUnreadNotifications(1);
    TestSdk.await(() -> events[1] == unread + 1);
    // Drops the pending open, which a user verified within a minute would run.
    Authenticator.getInstance().ensureAuthenticatedUser(null);
  }

  @Test
  public void registersAUnityInvitePluginThatGetsThePictureAsBase64Png() {
    unityGame();
    final String[] base64 = {null};
    // The plugin gets the picture as a base64 PNG and completes at once with two invited ids.
    UNITY.registerInvitePlugin("sms", new UnityInvitePlugin() {
      @Override
      public void inviteFriends(Context context, String subject, String text, String pngImageBase64, InvitePlugin.InviteFriendsObserver callback) {
        base64[0] = pngImageBase64;
        // The two ids in the list are what make onInvitedFriends report 2.
        callback.onComplete("unity-invite", Arrays.asList("a", "b"));
      }

      @Override
      public boolean isAvailableForDevice(Context context) {
        return true;
      }
    });
    final int[] invited = {0};
    UNITY.setOnInviteFriendsListener(new GetSocial.InviteFriendsListener() {
      @Override
      public void onInviteFriendsIntent() {
      }

      @Override
      public void onInvitedFriends(int invitedFriendsCount) {
        invited[0] = invitedFriendsCount;
      }
    });
    // The provider is listed only once registration has been processed and isAvailableForDevice
    // returned true, so it is polled.
    TestSdk.await(() -> Arrays.asList(GetSocial.getInstance().getSupportedInviteProviders()).contains("sms"));

    Bitmap picture = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
    // The picture is passed as a Bitmap; the SDK turns it into the string the plugin receives.
    GetSocial.getInstance().inviteFriendsUsingProvider("sms", "Subject", "Text", picture);
    TestSdk.await(() -> base64[0] != null);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The expected string is built the same way, PNG at quality 100 and base64 with NO_WRAP (no
    // line breaks), so equality shows the SDK's output matches that encoding.
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    assertEquals(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), base64[0]);
    assertEquals(2, invited[0]);
  }
}
