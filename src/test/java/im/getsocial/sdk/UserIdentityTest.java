package im.getsocial.sdk;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.Store;
import im.getsocial.sdk.UI.content.Notifications;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operation.QueueableOperation;
import im.getsocial.sdk.plugins.AuthPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Authenticator is instrumented, so that its clock is the looper's and a test can let a minute pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "im.getsocial.sdk.util.Authenticator")
public class UserIdentityTest {

  @Test
  public void verifiesAnUnidentifiedUser() {
    GetSocial getSocial = TestSdk.signedOut();
    final GetSocial.UserIdentityObserver.UserIdentity[] identity = {null};
    // The observer receives the new identity, or null when it goes away.
    getSocial.setUserIdentityObserver(userIdentity -> identity[0] = userIdentity);
    String id = Store.guid();

    // TestSdk.verify returns null on success and the error otherwise.
    assertEquals(null, TestSdk.verify(getSocial, "custom", TestSdk.info(id, "t1")));

    assertTrue(getSocial.isUserAuthenticated());
    // The identity observer may be called after verify completes, so it is awaited.
    TestSdk.await(() -> identity[0] != null);
    // The server's record for the identity's guid, to compare what was stored with what the SDK
    // reports.
    Store.User user = TestSdk.SERVER.store.user(identity[0].getGuid());
    assertEquals(id, user.providers.get("custom").optString("user_id"));
    assertEquals(user.displayName, identity[0].getDisplayName());
    assertEquals(user.guid, getSocial.getUserIdentity().getGuid());
  }

  @Test
  public void verifiedWithTheSameInfoUpdatesIt() {
    GetSocial getSocial = TestSdk.signedOut();
    String id = Store.guid();
    // The first verify creates the user; its guid is kept to show the second verify keeps it.
    TestSdk.verify(getSocial, "custom", TestSdk.info(id, "t1"));
    String guid = TestSdk.userGuid();

    final boolean[] completed = {false};
    // Same user_id, new token "t2".
    getSocial.verifyUserIdentity("custom", TestSdk.info(id, "t2"), new AuthPlugin.VerifyIdentityObserver() {
      @Override
      public void onComplete() {
        completed[0] = true;
      }

      @Override
      public void onError(Exception exception) {
      }
    });

    // Read without waiting: for the same user_id, onComplete must already have run when
    // verifyUserIdentity returns.
    assertTrue("completes without ending the session", completed[0]);
    assertEquals(guid, TestSdk.userGuid());
    final Store.User user = TestSdk.SERVER.store.user(guid);
    // The token is updated on the server later, so it is polled.
    TestSdk.await(() -> "t2".equals(user.providers.get("custom").optString("token")));
  }

  @Test
  public void verifiedWithOtherInfoSwitchesTheUser() {
    GetSocial getSocial = TestSdk.signedOut();
    TestSdk.verify(getSocial, "custom", TestSdk.info(Store.guid(), "t1"));
    String first = TestSdk.userGuid();
    String other = Store.guid();
    final List<String> identities = new CopyOnWriteArrayList<>();
    // A null identity is recorded as null, so the list shows the order of removals and arrivals.
    getSocial.setUserIdentityObserver(identity -> identities.add(identity == null ? null : identity.getGuid()));

    assertEquals(null, TestSdk.verify(getSocial, "custom", TestSdk.info(other, "t2")));

    assertTrue(!first.equals(TestSdk.userGuid()));
    TestSdk.await(() -> identities.size() == 2);
    // Switching reports the old user leaving (null) before the new user's guid, in that order.
    assertEquals(Arrays.asList(null, TestSdk.userGuid()), identities);
    assertEquals(other, TestSdk.SERVER.store.user(TestSdk.userGuid()).providers.get("custom").optString("user_id"));
  }

  @Test
  public void verifiedWithoutAUserIdAndAnotherTokenSwitchesTheUser() {
    GetSocial getSocial = TestSdk.signedOut();
    // An empty user_id with a unique token.
    TestSdk.verify(getSocial, "facebook", TestSdk.info("", Store.guid()));
    String first = TestSdk.userGuid();

    // With no user_id to match, a different token alone yields a different user.
    assertEquals(null, TestSdk.verify(getSocial, "facebook", TestSdk.info("", Store.guid())));

    assertTrue(!first.equals(TestSdk.userGuid()));
  }

  @Test
  public void refusesWhileVerifyingOrCleaning() {
    GetSocial getSocial = TestSdk.signedOut();
    for (UserSession.State state : new UserSession.State[]{UserSession.State.verifying, UserSession.State.cleaning}) {
      // Forces each busy state directly on the shared UserSession.
      UserSession.getInstance().update(state);
      Exception error = TestSdk.verify(getSocial, "custom", TestSdk.info(Store.guid(), "t"));
      // Reset before the assertion, so a failure cannot leave the shared UserSession stuck in a
      // busy state for later tests.
      UserSession.getInstance().update(UserSession.State.unidentified);
      assertEquals("Illegal state exception", error.getMessage());
    }
    // Neither refused verify put a user in the session.
    assertTrue(!Session.getInstance().has(Session.Entity.Type.USER));
  }

  @Test
  public void aRefusedCredentialReachesOnErrorWithTheServersMessageAndCode() {
    GetSocial getSocial = TestSdk.signedOut();

    Exception error = TestSdk.verify(getSocial, "custom", TestSdk.info("", ""));

    assertEquals("Invalid credentials for provider custom", error.getMessage());
    // The error is a GetSocialApiException carrying the server's code, 1101 here.
    assertEquals(1101, ((GetSocialApiException) error).getCode());
    assertEquals(UserSession.State.unidentified, UserSession.getInstance().getState());
  }

  @Test
  public void clearsTheIdentity() {
    GetSocial getSocial = TestSdk.signedOut();
    TestSdk.verify(getSocial, "custom", TestSdk.info(Store.guid(), "t"));
    // "unset" tells "never called" apart from "called with null".
    final Object[] identity = {"unset"};
    getSocial.setUserIdentityObserver(userIdentity -> identity[0] = userIdentity);
    final boolean[] cleared = {false};

    getSocial.clearUserIdentity("custom", null, () -> cleared[0] = true);

    TestSdk.await(() -> cleared[0] && identity[0] == null);
    assertTrue(!getSocial.isUserAuthenticated());
    assertEquals(null, getSocial.getUserIdentity());
    // The server's session, found by the SDK's session guid, no longer has a user.
    assertEquals(null, TestSdk.SERVER.store.sessions.get(Session.getInstance().get(Session.Entity.Type.SESSION).getGuid()).user);
  }

  @Test
  public void theNextStartRestoresTheVerifiedUserFromTheCache() {
    GetSocial getSocial = TestSdk.signedOut();
    Map<String, String> info = TestSdk.info(Store.guid(), "t");
    TestSdk.verify(getSocial, "custom", info);
    final String guid = TestSdk.userGuid();
    // The restart below reads the cache, so the user's "users/<guid>" entry must be written first.
    TestSdk.await(() -> Cache.getInstance().has("users/" + guid, null));

    // A new UserSession stands for the next start of the app and rebuilds its state from the
    // cache.
    UserSession restarted = new UserSession();
    restarted.restore();

    assertEquals(UserSession.State.verified, restarted.getState());
    assertEquals(guid, restarted.getUser().getEntityBasic().getGuid());
    // The provider info used to verify was restored with the user.
    assertTrue(restarted.hasAuthenticationInfoForProvider("custom", info));
  }

  private static int notificationViews(View view) {
    // Hidden views count too, so a Notifications view counts once it exists, shown or not.
    return TestSdk.findAll(view, Notifications.class, true).size();
  }

  @Test
  public void aUserOnlyActionAsksForALoginAndRunsOnceTheUserIsVerified() {
    final GetSocial getSocial = TestSdk.signedOut();
    final int[] requests = {0};
    getSocial.setOnLoginRequestListener(() -> requests[0]++);
    final View decor = TestSdk.decor();
    // The count before opening, so the checks compare against it instead of assuming zero.
    final int shown = notificationViews(decor);

    getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> requests[0] == 1);
    // Without a user, open asks for a login and adds no view.
    assertEquals(shown, notificationViews(decor));
    TestSdk.verify(getSocial, "custom", TestSdk.info(Store.guid(), "t"));

    // Verifying within a minute runs the held-back open, adding exactly one Notifications view.
    TestSdk.await(() -> notificationViews(decor) == shown + 1);
  }

  @Test
  public void aLoginLaterThan60SecondsDropsTheAction() {
    final GetSocial getSocial = TestSdk.signedOut();
    final int[] requests = {0};
    getSocial.setOnLoginRequestListener(() -> requests[0]++);
    View decor = TestSdk.decor();
    int shown = notificationViews(decor);

    getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> requests[0] == 1);
    // 61 seconds is past the 60-second window in which a held-back action still runs.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    TestSdk.verify(getSocial, "custom", TestSdk.info(Store.guid(), "t"));
    // Runs anything the verify posted, so a dropped open has had every chance to appear.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(shown, notificationViews(decor));
  }

  private static String lastSave(GetSocial getSocial) {
    final String[] loaded = {null};
    // Records the data on success or "failure", so null in the slot means no callback yet.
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
    // A unique JSON state, so only this test's save can match on the server.
    final String state = "{\"level\":\"" + Store.guid() + "\"}";

    getSocial.save(state);
    TestSdk.await(() -> TestSdk.SERVER.store.saves.containsValue(state));

    // GetSocial returns the saved string whole, where UnitySDK takes out its "data" field.
    assertEquals(state, lastSave(getSocial));
  }

  @Test
  public void aNewUserWithNothingSavedGetsAFailure() {
    GetSocial getSocial = TestSdk.signedOut();
    TestSdk.verify(getSocial, "custom", TestSdk.info(Store.guid(), "t"));

    // A user who has never saved gets onFailure, not an empty success.
    assertEquals("failure", lastSave(getSocial));
  }

  @Test
  public void aSaveMadeOfflineIsSentWhenTheConnectionReturns() {
    GetSocial getSocial = TestSdk.authenticated();
    final String state = Store.guid();
    Context context = getSocial.getApplicationContext();
    // Broadcasts the network going away and waits for the SDK's flag, as TestSdk.online does.
    context.sendBroadcast(TestSdk.connectivity(false));
    TestSdk.await(() -> !OperationHandler.connectivity);

    getSocial.save(state);
    // Offline, the save is queued locally instead of being sent.
    TestSdk.awaitQueued(QueueableOperation.SAVE);
    // Checked only after the save is queued, so the server's lack of it is not just a save still
    // on its way.
    assertTrue(!TestSdk.SERVER.store.saves.containsValue(state));
    context.sendBroadcast(TestSdk.connectivity(true));

    // Sending the network coming back lets the queued save reach the server.
    TestSdk.await(() -> TestSdk.SERVER.store.saves.containsValue(state));
  }
}
