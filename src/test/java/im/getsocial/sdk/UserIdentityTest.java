package im.getsocial.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.Store;
import im.getsocial.sdk.UI.content.Notifications;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operation.Queue;
import im.getsocial.sdk.operation.QueueableOperation;
import im.getsocial.sdk.plugins.AuthPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Authenticator is instrumented, so that its clock is the looper's and a test can let a minute pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "im.getsocial.sdk.util.Authenticator")
public class UserIdentityTest {

  /** The SDK with the game authenticated and no user. */
  private static GetSocial signedOut() {
    final GetSocial getSocial = TestSdk.authenticated();
    if (UserSession.getInstance().getState() != UserSession.State.unidentified) {
      final boolean[] cleared = {false};
      getSocial.clearUserIdentity("custom", null, () -> cleared[0] = true);
      TestSdk.await(() -> cleared[0] && UserSession.getInstance().getState() == UserSession.State.unidentified);
    }
    return getSocial;
  }

  private static Map<String, String> info(String userId, String token) {
    Map<String, String> info = new HashMap<>();
    info.put("user_id", userId);
    info.put("token", token);
    return info;
  }

  /** Verifies and waits for the result: null on success, else the error. */
  private static Exception verify(GetSocial getSocial, String provider, Map<String, String> info) {
    final Object[] result = {null};
    getSocial.verifyUserIdentity(provider, info, new AuthPlugin.VerifyIdentityObserver() {
      @Override
      public void onComplete() {
        result[0] = "ok";
      }

      @Override
      public void onError(Exception exception) {
        result[0] = exception;
      }
    });
    TestSdk.await(() -> result[0] != null);
    return result[0] instanceof Exception ? (Exception) result[0] : null;
  }

  private static String userGuid() {
    return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
  }

  @Test
  public void verifiesAnUnidentifiedUser() {
    GetSocial getSocial = signedOut();
    final GetSocial.UserIdentityObserver.UserIdentity[] identity = {null};
    getSocial.setUserIdentityObserver(userIdentity -> identity[0] = userIdentity);
    String id = Store.guid();

    assertEquals(null, verify(getSocial, "custom", info(id, "t1")));

    assertTrue(getSocial.isUserAuthenticated());
    TestSdk.await(() -> identity[0] != null);
    Store.User user = TestSdk.SERVER.store.user(identity[0].getGuid());
    assertEquals(id, user.providers.get("custom").optString("user_id"));
    assertEquals(user.displayName, identity[0].getDisplayName());
    assertEquals(user.guid, getSocial.getUserIdentity().getGuid());
  }

  @Test
  public void verifiedWithTheSameInfoUpdatesIt() {
    GetSocial getSocial = signedOut();
    String id = Store.guid();
    verify(getSocial, "custom", info(id, "t1"));
    String guid = userGuid();

    final boolean[] completed = {false};
    getSocial.verifyUserIdentity("custom", info(id, "t2"), new AuthPlugin.VerifyIdentityObserver() {
      @Override
      public void onComplete() {
        completed[0] = true;
      }

      @Override
      public void onError(Exception exception) {
      }
    });

    assertTrue("completes without ending the session", completed[0]);
    assertEquals(guid, userGuid());
    final Store.User user = TestSdk.SERVER.store.user(guid);
    TestSdk.await(() -> "t2".equals(user.providers.get("custom").optString("token")));
  }

  @Test
  public void verifiedWithOtherInfoSwitchesTheUser() {
    GetSocial getSocial = signedOut();
    verify(getSocial, "custom", info(Store.guid(), "t1"));
    String first = userGuid();
    String other = Store.guid();
    final List<String> identities = new CopyOnWriteArrayList<>();
    getSocial.setUserIdentityObserver(identity -> identities.add(identity == null ? null : identity.getGuid()));

    assertEquals(null, verify(getSocial, "custom", info(other, "t2")));

    assertTrue(!first.equals(userGuid()));
    TestSdk.await(() -> identities.size() == 2);
    assertEquals(Arrays.asList(null, userGuid()), identities);
    assertEquals(other, TestSdk.SERVER.store.user(userGuid()).providers.get("custom").optString("user_id"));
  }

  @Test
  public void verifiedWithoutAUserIdAndAnotherTokenSwitchesTheUser() {
    GetSocial getSocial = signedOut();
    verify(getSocial, "facebook", info("", Store.guid()));
    String first = userGuid();

    assertEquals(null, verify(getSocial, "facebook", info("", Store.guid())));

    assertTrue(!first.equals(userGuid()));
  }

  @Test
  public void refusesWhileVerifyingOrCleaning() {
    GetSocial getSocial = signedOut();
    for (UserSession.State state : new UserSession.State[]{UserSession.State.verifying, UserSession.State.cleaning}) {
      UserSession.getInstance().update(state);
      Exception error = verify(getSocial, "custom", info(Store.guid(), "t"));
      UserSession.getInstance().update(UserSession.State.unidentified);
      assertEquals("Illegal state exception", error.getMessage());
    }
    assertTrue(!Session.getInstance().has(Session.Entity.Type.USER));
  }

  @Test
  public void aRefusedCredentialReachesOnErrorWithTheServersMessageAndCode() {
    GetSocial getSocial = signedOut();

    Exception error = verify(getSocial, "custom", info("", ""));

    assertEquals("Invalid credentials for provider custom", error.getMessage());
    assertEquals(1101, ((GetSocialApiException) error).getCode());
    assertEquals(UserSession.State.unidentified, UserSession.getInstance().getState());
  }

  @Test
  public void clearsTheIdentity() {
    GetSocial getSocial = signedOut();
    verify(getSocial, "custom", info(Store.guid(), "t"));
    final Object[] identity = {"unset"};
    getSocial.setUserIdentityObserver(userIdentity -> identity[0] = userIdentity);
    final boolean[] cleared = {false};

    getSocial.clearUserIdentity("custom", null, () -> cleared[0] = true);

    TestSdk.await(() -> cleared[0] && identity[0] == null);
    assertTrue(!getSocial.isUserAuthenticated());
    assertEquals(null, getSocial.getUserIdentity());
    assertEquals(null, TestSdk.SERVER.store.sessions.get(Session.getInstance().get(Session.Entity.Type.SESSION).getGuid()).user);
  }

  @Test
  public void theNextStartRestoresTheVerifiedUserFromTheCache() {
    GetSocial getSocial = signedOut();
    Map<String, String> info = info(Store.guid(), "t");
    verify(getSocial, "custom", info);
    final String guid = userGuid();
    TestSdk.await(() -> Cache.getInstance().has("users/" + guid, null));

    UserSession restarted = new UserSession();
    restarted.restore();

    assertEquals(UserSession.State.verified, restarted.getState());
    assertEquals(guid, restarted.getUser().getEntityBasic().getGuid());
    assertTrue(restarted.hasAuthenticationInfoForProvider("custom", info));
  }

  private static int notificationViews(View view) {
    int count = view instanceof Notifications ? 1 : 0;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      count += notificationViews(((ViewGroup) view).getChildAt(i));
    }
    return count;
  }

  @Test
  public void aUserOnlyActionAsksForALoginAndRunsOnceTheUserIsVerified() {
    final GetSocial getSocial = signedOut();
    final int[] requests = {0};
    getSocial.setOnLoginRequestListener(() -> requests[0]++);
    final View decor = TestSdk.activity.getWindow().getDecorView();
    final int shown = notificationViews(decor);

    getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> requests[0] == 1);
    assertEquals(shown, notificationViews(decor));
    verify(getSocial, "custom", info(Store.guid(), "t"));

    TestSdk.await(() -> notificationViews(decor) == shown + 1);
  }

  @Test
  public void aLoginLaterThan60SecondsDropsTheAction() {
    final GetSocial getSocial = signedOut();
    final int[] requests = {0};
    getSocial.setOnLoginRequestListener(() -> requests[0]++);
    View decor = TestSdk.activity.getWindow().getDecorView();
    int shown = notificationViews(decor);

    getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> requests[0] == 1);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    verify(getSocial, "custom", info(Store.guid(), "t"));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(shown, notificationViews(decor));
  }

  private static String lastSave(GetSocial getSocial) {
    final String[] loaded = {null};
    getSocial.getLastSave(new GetSocial.OperationObserver() {
      @Override
      public void onSuccess(String data) {
        loaded[0] = data;
      }

      @Override
      public void onFailure() {
        loaded[0] = "failure";
      }
    });
    TestSdk.await(() -> loaded[0] != null);
    return loaded[0];
  }

  @Test
  public void savesAndLoadsTheLastState() {
    GetSocial getSocial = TestSdk.authenticated();
    final String state = "{\"level\":\"" + Store.guid() + "\"}";

    getSocial.save(state);
    TestSdk.await(() -> TestSdk.SERVER.store.saves.containsValue(state));

    assertEquals(state, lastSave(getSocial));
  }

  @Test
  public void aNewUserWithNothingSavedGetsAFailure() {
    GetSocial getSocial = signedOut();
    verify(getSocial, "custom", info(Store.guid(), "t"));

    assertEquals("failure", lastSave(getSocial));
  }

  @Test
  public void aSaveMadeOfflineIsSentWhenTheConnectionReturns() {
    GetSocial getSocial = TestSdk.authenticated();
    final String state = Store.guid();
    Context context = getSocial.getApplicationContext();
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    TestSdk.await(() -> !OperationHandler.connectivity);

    getSocial.save(state);
    TestSdk.await(() -> {
      try (Cursor queued = Queue.getInstance().query(QueueableOperation.SAVE)) {
        return queued.getCount() > 0;
      }
    });
    assertTrue(!TestSdk.SERVER.store.saves.containsValue(state));
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));

    TestSdk.await(() -> TestSdk.SERVER.store.saves.containsValue(state));
  }
}
