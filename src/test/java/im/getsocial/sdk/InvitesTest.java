/*
 * Tests invite and tracking features against the in-process test server reached through
 * TestSdk.SERVER and SocialApi. It covers which invite providers are listed, inviting by SMS and
 * by a game's plugin, the invite screen and invite button, the recording of Facebook request ids
 * and install referrers, and analytics lines written to the log. The static block edits the stored
 * game before the SDK reads it, and most tests start from TestSdk.authenticated(). Started
 * activities are read through nextActivity, server records through awaitRecord, and analytics by
 * parsing ShadowLog entries. Random UUIDs make each record findable among those left by other
 * tests.
 */
package im.getsocial.sdk;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import apiserver.SocialApi;
import apiserver.Store;
import im.getsocial.sdk.UI.components.InviteButton;
import im.getsocial.sdk.gms.InstallReferrerReceiver;
import im.getsocial.sdk.operation.QueueableOperation;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.internal.SMSInvitePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invites through providers, the invite screen and button, invite and install tracking, analytics. */
@RunWith(RobolectricTestRunner.class)
public class InvitesTest {

  static {
    // Set before the SDK first reads the game's info: one analytics event disabled, and the SMS
    // provider's image (3 x 5) and invite picture.
    try {
      // The store keys games by the last 20 characters of the 40-character key, the same value the
      // invite button's share text gives as the game id.
      Store.Game game = TestSdk.SERVER.store.games.get(TestSdk.KEY.substring(20));
      // Disabling invite_canceled here is what disabledAnalyticsEventsAreDropped depends on.
      game.data.getJSONObject("properties").put("analytics_disabled_events", new JSONArray().put("invite_canceled"));
      // The provider image is 3 by 5, so the invite screen test can tell it has loaded by its
      // height of 5; an 8 by 8 invite picture is stored as well.
      game.data.getJSONArray("invite_providers").getJSONObject(0)
          .put("image_url", TestSdk.SERVER.store.putImage(TestSdk.png(3, 5))).put("invite_image_url", TestSdk.SERVER.store.putImage(TestSdk.png(8, 8)));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Records listener calls in order, as "intent" or "invited n", so tests can compare the whole
   * sequence.
   */
  private final List<String> heard = new ArrayList<>();

  private final GetSocial.InviteFriendsListener listener = new GetSocial.InviteFriendsListener() {
    @Override
    public void onInviteFriendsIntent() {
      heard.add("intent");
    }

    @Override
    public void onInvitedFriends(int invitedFriendsCount) {
      heard.add("invited " + invitedFriendsCount);
    }
  };

  /** A game's own provider: it reports the calls of its observer that the test hands it. */
  private static class GamePlugin extends InvitePlugin {
    /**
     * Kept from the last inviteFriends call, so the test itself can later call onComplete,
     * onCancel or onError on the SDK's observer.
     */
    InviteFriendsObserver observer;
    String text;

    @Override
    public boolean isAvailableForDevice(Context context) {
      // Always available, so only the providers the game enables decide whether the plugin is
      // listed.
      return true;
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, Bitmap image, InviteFriendsObserver observer) {
      this.text = text;
      this.observer = observer;
    }
  }

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private static void withSms() {
    shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
  }

  /** The next activity started, from the test's application or the SDK's (a former test's, which it keeps). */
  private static Intent nextActivity() {
    // The SDK can still hold the application context of an earlier test, whose activity starts go
    // through that context's own instrumentation, so that instrumentation is reached by
    // reflection.
    Object sdkThread = ReflectionHelpers.getField(((ContextWrapper) GetSocial.getInstance().getApplicationContext()).getBaseContext(), "mMainThread");
    Object sdkInstrumentation = Shadow.extract(ReflectionHelpers.callInstanceMethod(sdkThread, "getInstrumentation"));
    final Intent[] next = {null};
    // Polls both sources and takes whichever has a started activity first; getNextStartedActivity
    // removes what it returns, so each call yields a new intent.
    TestSdk.await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
        || (next[0] = ReflectionHelpers.callInstanceMethod(sdkInstrumentation, "getNextStartedActivity")) != null);
    return next[0];
  }

  /**
   * Returns the last matching record, since the loop keeps overwriting found; the lists are shared
   * across tests, so callers match on a unique value.
   */
  private static JSONObject awaitRecord(final List<JSONObject> records, final String key, final String value) {
    final JSONObject[] found = {null};
    TestSdk.await(() -> {
      for (JSONObject record : records) {
        if (record.optString(key).equals(value)) {
          found[0] = record;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  private static List<JSONObject> analytics(String event) throws Exception {
    List<JSONObject> entries = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GetSocial Analytics")) {
      // Each log message is "Event " followed by a JSON object; the prefix is cut off before
      // parsing, and entries are kept only when their event name matches.
      JSONObject entry = new JSONObject(item.msg.substring("Event ".length()));
      if (entry.getString("event").equals(event)) {
        entries.add(entry);
      }
    }
    return entries;
  }

  @Test
  public void listsTheProvidersTheGameEnablesThatTheDeviceOffers() {
    GetSocial getSocial = TestSdk.authenticated();
    // Before telephony and a default SMS app are set, no provider is offered, even though the game
    // enables sms.
    assertArrayEquals(new String[0], getSocial.getSupportedInviteProviders());
    withSms();
    assertArrayEquals(new String[]{"sms"}, getSocial.getSupportedInviteProviders());

    // The game's own plugin: listed under a provider the game enables, not under another.
    getSocial.registerPlugin("mail", new GamePlugin());
    GamePlugin own = new GamePlugin();
    // A game plugin registered under sms keeps sms listed, and it reports the title SMS even
    // though GamePlugin sets none itself.
    getSocial.registerPlugin("sms", own);
    try {
      assertArrayEquals(new String[]{"sms"}, getSocial.getSupportedInviteProviders());
      assertEquals("SMS", own.getTitle());
    } finally {
      // Puts back the built-in SMS plugin so later tests find the default provider.
      getSocial.registerPlugin("sms", new SMSInvitePlugin());
    }
  }

  @Test
  public void invitesThroughTheSmsProvider() {
    GetSocial getSocial = TestSdk.authenticated();
    getSocial.setInviteFriendsListener(listener);
    getSocial.inviteFriendsUsingProvider("sms", "Subject", "Come play", null);
    Intent chooser = nextActivity();
    // The SMS provider wraps a VIEW intent, carrying the text as sms_body, in a chooser.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, sms.getAction());
    assertEquals("Come play", sms.getStringExtra("sms_body"));
    // The listener hears "intent" once the provider has started the chooser.
    TestSdk.await(() -> heard.contains("intent"));
  }

  @Test
  public void inviteScreenSendsTheGamesDefaultInvite() {
    withSms();
    GetSocial getSocial = TestSdk.authenticated();
    getSocial.open(GetSocial.VIEW_INVITE);
    final ListView[] list = {null};
    // Waits until the list exists and is filled; it has one row, since sms is the only provider
    // this device supports.
    TestSdk.await(() -> (list[0] = TestSdk.find(TestSdk.decor(), ListView.class)) != null
        && list[0].getCount() > 0);
    assertEquals(1, list[0].getCount());
    assertEquals("SMS", ((InvitePlugin) list[0].getItemAtPosition(0)).getTitle());

    View row = list[0].getAdapter().getView(0, null, list[0]);
    // The row's private image field holds a view whose bitmap arrives later; a height of 5 shows
    // that the provider image from the static block has loaded.
    Object image = ReflectionHelpers.getField(row, "image");
    TestSdk.await(() -> ReflectionHelpers.getField(image, "bitmap") != null
        && ((Bitmap) ReflectionHelpers.getField(image, "bitmap")).getHeight() == 5);

    // Clicking the row sends the game's default invite text, not text from the test, straight to
    // the SMS package set in withSms.
    list[0].performItemClick(row, 0, 0);
    Intent sms = nextActivity();
    assertEquals(Intent.ACTION_SEND, sms.getAction());
    assertEquals("com.example.sms", sms.getPackage());
    assertEquals("Join me in Example Game: https://example.com/games/example-game", sms.getStringExtra("sms_body"));
    assertTrue(sms.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    getSocial.close();
  }

  @Test
  public void inviteButtonSharesTheGameWithoutProviders() {
    TestSdk.authenticated();
    // With no provider chosen, the button sends a plain ACTION_SEND whose text names the game and
    // its id.
    new InviteButton(TestSdk.activity).performClick();
    Intent share = nextActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Play Example Game with me! Game id: " + TestSdk.KEY.substring(20), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void tracksTheFacebookInvitesTheGameWasOpenedWith() {
    GetSocial getSocial = TestSdk.authenticated();
    String id = UUID.randomUUID().toString();
    // request_ids holds comma-separated ids; both ids end up, in order, in the invite_ids array of
    // a single received record marked as facebook.
    getSocial.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?request_ids=" + id + ",r2")));
    JSONObject received = awaitRecord(SocialApi.get().invitesReceived, "invite_ids", new JSONArray(Arrays.asList(id, "r2")).toString());
    assertEquals("facebook", received.optString("provider"));
  }

  @Test
  public void tracksTheInstallReferrer() {
    TestSdk.authenticated();
    String referrer = "utm_source=" + UUID.randomUUID();
    // Delivered as the store's install-referrer broadcast with a referrer extra; the resulting
    // record also carries the OS name and the game id.
    new InstallReferrerReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    JSONObject install = awaitRecord(SocialApi.get().installs, "referrer", referrer);
    assertEquals("Android", install.optString("os_name"));
    assertEquals(TestSdk.KEY.substring(20), install.optString("game"));
  }

  @Test
  public void logsTheAnalyticsEventsWithTheDeviceInfo() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    getSocial.open(GetSocial.VIEW_INVITE);
    // Opening the invite view logs both content_open and social_bar_open.
    TestSdk.await(() -> !analytics("content_open").isEmpty() && !analytics("social_bar_open").isEmpty());
    JSONObject entry = analytics("content_open").get(0);
    assertEquals("Android", entry.getString("os_name"));
    assertTrue(entry.has("device_model"));
    assertTrue(entry.getJSONObject("properties").has("source"));
    getSocial.close();
  }

  @Test
  public void completedInviteTellsTheListenerAndTracksTheInvite() {
    GetSocial getSocial = TestSdk.authenticated();
    getSocial.setInviteFriendsListener(listener);
    GamePlugin plugin = new GamePlugin();
    getSocial.registerPlugin("mail", plugin);
    getSocial.inviteFriendsUsingProvider("mail", "Subject", "Come play", null);
    // An unknown provider changes nothing: the plugin's text stays "Come play".
    getSocial.inviteFriendsUsingProvider("unknown", "Subject", "Ignored", null);
    assertEquals("Come play", plugin.text);

    String inviteId = UUID.randomUUID().toString();
    // Two friend ids make the listener hear "invited 2" at once, since heard is checked without
    // waiting; the sent record keeps the provider and both ids.
    plugin.observer.onComplete(inviteId, Arrays.asList("f1", "f2"));
    assertEquals(Arrays.asList("invited 2"), heard);
    JSONObject sent = awaitRecord(SocialApi.get().invitesSent, "invite_id", inviteId);
    assertEquals("mail", sent.optString("provider"));
    assertEquals("[\"f1\",\"f2\"]", sent.optJSONArray("user_provider_ids").toString());
  }

  @Test
  public void disabledAnalyticsEventsAreDropped() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    GamePlugin plugin = new GamePlugin();
    getSocial.registerPlugin("mail", plugin);
    getSocial.inviteFriendsUsingProvider("mail", "Subject", "Come play", null);
    // Both cancel and error fire, but only invite_failed shows up, with the exception message as
    // its error property; invite_canceled was disabled in the static block.
    plugin.observer.onCancel();
    plugin.observer.onError(new Exception("no network"));
    TestSdk.await(() -> !analytics("invite_failed").isEmpty());
    assertEquals("no network", analytics("invite_failed").get(0).getJSONObject("properties").getString("error"));
    assertTrue(analytics("invite_canceled").isEmpty());
  }

  @Test
  public void removingTheInviteButtonStoresItForAVerifiedUser() {
    GetSocial getSocial = TestSdk.authenticated();
    Map<String, String> info = new HashMap<>();
    info.put("user_id", UUID.randomUUID().toString());
    // A verified user is needed, because the hidden flag is stored on that user's server-side
    // record.
    TestSdk.verify(getSocial, "facebook", info);
    InviteButton button = new InviteButton(TestSdk.activity);
    button.setRemovable(true);
    button.performClick();
    // The click on a removable button hides it at once, and the invite_button_hidden property then
    // reaches the user's record.
    assertEquals(View.GONE, button.getVisibility());
    String guid = TestSdk.userGuid();
    TestSdk.await(() -> TestSdk.SERVER.store.user(guid).properties.optBoolean("invite_button_hidden"));
  }

  @Test
  public void aCommaAloneTracksNoInvite() {
    GetSocial getSocial = TestSdk.authenticated();
    int before = SocialApi.get().invitesReceived.size();
    // A value that is only a comma yields no ids and no record; the next intent, with one id, adds
    // exactly one.
    getSocial.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?request_ids=,")));
    String id = UUID.randomUUID().toString();
    getSocial.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?request_ids=" + id)));
    awaitRecord(SocialApi.get().invitesReceived, "invite_ids", new JSONArray().put(id).toString());
    assertEquals(before + 1, SocialApi.get().invitesReceived.size());
  }

  @Test
  public void installIsQueuedWhileOfflineAndSentOnceOnline() {
    TestSdk.authenticated();
    int before = SocialApi.get().installs.size();
    // A referrer broadcast without the extra adds no install record, as the final count of before
    // + 1 confirms.
    new InstallReferrerReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER"));
    String referrer = "utm_source=" + UUID.randomUUID();
    // While offline, the install waits in the queue as TRACK_INSTALL; calling online(true) in
    // finally both releases it and restores connectivity for other tests.
    TestSdk.online(false);
    try {
      new InstallReferrerReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
      TestSdk.awaitQueued(QueueableOperation.TRACK_INSTALL);
      assertEquals(before, SocialApi.get().installs.size());
    } finally {
      TestSdk.online(true);
    }
    awaitRecord(SocialApi.get().installs, "referrer", referrer);
    assertEquals(before + 1, SocialApi.get().installs.size());
  }

  @Test
  public void installWaitsForTheGameToBeAuthenticated() {
    GetSocial getSocial = TestSdk.authenticated();
    String referrer = "utm_source=" + UUID.randomUUID();
    // A session whose game is not authenticated yet, as in a freshly installed game.
    Session.getInstance().put(Session.Entity.Type.GAME, null, null);
    try {
      new InstallReferrerReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
      TestSdk.awaitQueued(QueueableOperation.TRACK_INSTALL);
    } finally {
      getSocial.authenticateGame(TestSdk.KEY);
    }
    awaitRecord(SocialApi.get().installs, "referrer", referrer);
  }
}
