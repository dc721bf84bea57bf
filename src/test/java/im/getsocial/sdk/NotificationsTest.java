package im.getsocial.sdk;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

import apiserver.SocialApi;
import apiserver.Store;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.UI.components.BorderedSegmentedControl;
import im.getsocial.sdk.UI.components.CommentList;
import im.getsocial.sdk.UI.components.NotificationList;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ChatList;
import im.getsocial.sdk.UI.content.NotificationAdapter;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.gcm.GcmRegistrar;
import im.getsocial.sdk.gcm.NotificationObject;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operation.Queue;
import im.getsocial.sdk.operation.QueueableOperation;
import im.getsocial.sdk.resources.Activity;
import im.getsocial.sdk.resources.NotificationBasic;
import im.getsocial.sdk.util.ConfigurationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications, unread counters and push: the notifications view, marking read, the game's
 * counter listener, push registration and push taps.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  private static final String GAME = TestSdk.KEY.substring(20);
  private static final Application APP = RuntimeEnvironment.getApplication();

  @Test
  public void notificationsViewListsCommentLikeAndFollowNewestFirstWithTheUnreadBadge() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    Store.User other = TestSdk.SERVER.store.createUser("Other");
    SocialApi.Post post = api().post(me, GAME, "mine", null, null);
    api().post(other, post.guid, "nice", null, null);
    api().like(other, post.guid, true);
    api().follow(other, me.guid, true);
    verify(getSocial, me);

    NotificationAdapter rows = open(getSocial, 3);
    assertEquals("follow", rows.getItem(0).getNotificationBasic().getType());
    assertEquals("like", rows.getItem(1).getNotificationBasic().getType());
    assertEquals("comment", rows.getItem(2).getNotificationBasic().getType());
    BorderedSegmentedControl tabs = TestSdk.find(TestSdk.decor(), BorderedSegmentedControl.class, true);
    TestSdk.await(() -> texts(tabs).equals("Activity 3 Chat"));

    tabs.findViewById(BorderedSegmentedControl.TAB2_ID).performClick();
    assertEquals(View.VISIBLE, TestSdk.find(TestSdk.decor(), ChatList.class, true).getVisibility());
    assertEquals(View.GONE, TestSdk.find(TestSdk.decor(), NotificationList.class, true).getVisibility());
  }

  @Test
  public void tappingAnUnreadNotificationMarksItReadAndOpensItsTarget() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    Store.User other = TestSdk.SERVER.store.createUser("Other");
    SocialApi.Post post = api().post(me, GAME, "mine", null, null);
    api().like(other, post.guid, true);
    api().follow(other, me.guid, true);
    verify(getSocial, me);
    NotificationAdapter rows = open(getSocial, 2);
    NotificationCenter center = NotificationCenter.getInstance();
    String[] avatar = {null};
    getSocial.setOnUserAvatarClickHandler(guid -> (avatar[0] = guid) != null);

    tap(rows, 1);
    assertEquals(1, center.getNumberOfUnreadNotifications());
    TestSdk.await(() -> TestSdk.find(TestSdk.decor(), CommentList.class, true) != null);
    assertEquals(post.guid, ((Activity) field(TestSdk.find(TestSdk.decor(), CommentList.class, true), "activity")).getActivityBasic().getGuid());
    TestSdk.await(() -> note(me, "like").status.equals("1"));
    tap(rows, 1);
    assertEquals("a read notification is not toggled again", 1, center.getNumberOfUnreadNotifications());

    tap(rows, 0);
    assertEquals(0, center.getNumberOfUnreadNotifications());
    assertEquals(other.guid, avatar[0]);
    getSocial.setOnUserAvatarClickHandler(null);
  }

  @Test
  public void gameIsToldTheUnreadNotificationAndConversationCounts() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    Store.User other = TestSdk.SERVER.store.createUser("Other");
    api().follow(other, me.guid, true);
    QBUser mine = TestSdk.chatUser(me.guid, me.chatPassword);
    QBChatService otherChat = new QBChatService();
    otherChat.login(TestSdk.chatUser(other.guid, "pw"));
    QBChatMessage message = new QBChatMessage();
    message.setBody("hi");
    message.setSaveToHistory(true);
    message.setDialogId(otherChat.getPrivateChatManager().createDialog(mine.getId()).getDialogId());
    otherChat.getPrivateChatManager().createChat(mine.getId(), null).sendMessage(message);
    otherChat.logout();
    int[] told = {-1, -1};
    getSocial.setOnNotificationsChangeListener((notifications, conversations) -> {
      told[0] = notifications;
      told[1] = conversations;
    });

    verify(getSocial, me);
    TestSdk.await(() -> told[0] == 1 && told[1] == 1);
    getSocial.setOnNotificationsChangeListener(null);
  }

  @Test
  public void verifiedUserRegistersForPushAndTheRegistrationIdReachesTheApi() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    ShadowApplication app = shadowOf(APP);
    app.clearStartedServices();
    Store.User me = user();
    verify(getSocial, me);
    Intent[] register = {null};
    TestSdk.await(() -> (register[0] = app.getNextStartedService()) != null);
    assertEquals(GcmRegistrar.ACTION_REGISTER, register[0].getAction());
    assertEquals("123456789012", register[0].getStringExtra("sender"));

    registration("reg-" + me.guid);
    TestSdk.await(() -> api().pushTokens(me.guid).contains("reg-" + me.guid));
  }

  @Test
  public void tappedPushOpensTheActivityAndTheConversationOfItsUser() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    SocialApi.Post post = api().post(me, GAME, "mine", null, null);
    String room = QBStandInStore.roomDialogId("room-" + me.guid);
    verify(getSocial, me);
    launcher();

    new GcmRegistrar.GcmBroadcastReceiver().onReceive(APP, push(me.guid, "n-" + me.guid, "[\"2\",\"" + post.guid + "\",\"3\",\"" + room + "\"]"));
    android.app.Notification shown = shown("n-" + me.guid);
    assertEquals("a message", shadowOf(shown).getContentText().toString());
    getSocial.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());

    TestSdk.await(() -> TestSdk.find(TestSdk.decor(), CommentList.class, true) != null && TestSdk.find(TestSdk.decor(), Chat.class, true) != null);
    assertEquals(post.guid, ((Activity) field(TestSdk.find(TestSdk.decor(), CommentList.class, true), "activity")).getActivityBasic().getGuid());
  }

  @Test
  public void listPagesOlderAndNewerNotifications() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    for (int i = 0; i < 21; i++) {
      Store.User follower = TestSdk.SERVER.store.createUser("Follower " + i);
      follower.avatar = i == 20 ? TestSdk.SERVER.store.putImage(TestSdk.png(5, 5)) : "";
      api().follow(follower, me.guid, true);
    }
    verify(getSocial, me);
    NotificationAdapter rows = open(getSocial, 20);
    NotificationList list = TestSdk.find(TestSdk.decor(), NotificationList.class, true);
    // A row showing Follower 20's picture, reused for Follower 19 who has none, shows the default
    AvatarView avatar = TestSdk.find(rows.getView(0, null, list), AvatarView.class);
    TestSdk.await(() -> ((Bitmap) field(avatar, "bitmap")).getWidth() == 5);
    rows.getView(1, (View) avatar.getParent(), list);
    TestSdk.idle(300);
    assertTrue(((Bitmap) field(avatar, "bitmap")).getWidth() != 5);

    // A finger pushing up at the bottom of the list loads the older page
    ListView view = TestSdk.find(list, ListView.class, true);
    view.setSelection(rows.getCount() + 1);
    TestSdk.idle(100);
    long start = SystemClock.uptimeMillis();
    for (int i = 0; i <= 10; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 300 - 20 * i, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
    TestSdk.await(() -> rows.getCount() == 21);
    assertEquals("Follower 0", rows.getItem(20).getOrigin().getUser().getDisplayName());
    api().follow(TestSdk.SERVER.store.createUser("Latest"), me.guid, true);
    list.onLoadNewer();
    TestSdk.await(() -> rows.getCount() == 22);
    assertEquals("Latest", rows.getItem(0).getOrigin().getUser().getDisplayName());

    list.onLoadOlder();
    list.refresh();
    TestSdk.await(() -> adapter() != rows && adapter().getCount() == 20);
    assertEquals("Latest", adapter().getItem(0).getOrigin().getUser().getDisplayName());
  }

  @Test
  public void openListShowsThePlaceholderWhenEmptyAndRefreshesWhenTheUnreadCountRises() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    verify(getSocial, me);
    getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> TestSdk.find(TestSdk.decor(), NotificationList.class, true) != null && texts(TestSdk.find(TestSdk.decor(), NotificationList.class, true)).contains("No notifications yet"));

    api().follow(TestSdk.SERVER.store.createUser("Other"), me.guid, true);
    getSocial.onPause();
    getSocial.onResume(TestSdk.activity);
    TestSdk.await(() -> adapter() != null && adapter().getCount() == 1);
  }

  @Test
  public void failedMarkingAsReadIsReverted() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    api().follow(TestSdk.SERVER.store.createUser("Other"), me.guid, true);
    verify(getSocial, me);
    NotificationAdapter rows = open(getSocial, 1);
    NotificationCenter center = NotificationCenter.getInstance();
    getSocial.setOnUserAvatarClickHandler(guid -> true);
    NotificationBasic basic = rows.getItem(0).getNotificationBasic();
    online(false);
    try {
      tap(rows, 0);
      assertTrue(basic.isRead());
      assertEquals(0, center.getNumberOfUnreadNotifications());
      TestSdk.await(() -> !basic.isRead() && center.getNumberOfUnreadNotifications() == 1);
    } finally {
      online(true);
      getSocial.setOnUserAvatarClickHandler(null);
    }
  }

  @Test
  public void registrationIdIsQueuedWhileOfflineAndSentOnceOnline() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    verify(getSocial, me);
    online(false);
    try {
      registration("queued-" + me.guid);
      TestSdk.await(() -> queued(QueueableOperation.PUSH_NOTIFICATIONS).contains("queued-" + me.guid));
    } finally {
      online(true);
    }
    TestSdk.await(() -> api().pushTokens(me.guid).contains("queued-" + me.guid));
  }

  @Test
  public void pushTappedBeforeTheGameIsAuthenticatedWaitsForTheGameAndTheUser() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    SocialApi.Post post = api().post(me, GAME, "mine", null, null);
    getSocial.onInvalidSession();
    getSocial.onNewIntent(push(me.guid, "n-" + me.guid, "[\"2\",\"" + post.guid + "\"]"));
    TestSdk.await(getSocial::isGameAuthenticated);
    verify(getSocial, me);
    TestSdk.await(() -> TestSdk.find(TestSdk.decor(), CommentList.class, true) != null);
  }

  @Test
  public void pushWithoutPayloadOrForAnotherUserDoesNothing() throws Exception {
    GetSocial getSocial = TestSdk.authenticated();
    Store.User me = user();
    SocialApi.Post theirs = api().post(me, GAME, "theirs", null, null);
    SocialApi.Post mine = api().post(me, GAME, "mine", null, null);
    verify(getSocial, me);
    launcher();
    Intent noUser = push(me.guid, "bare-" + me.guid, "[]").putExtra("uid", (String) null);
    new GcmRegistrar.GcmBroadcastReceiver().onReceive(APP, noUser);
    assertNull(shown("bare-" + me.guid));

    getSocial.onNewIntent(push("someone-else", "n1", "[\"2\",\"" + theirs.guid + "\"]"));
    getSocial.onNewIntent(push(me.guid, "n2", "[\"2\",\"" + mine.guid + "\"]"));
    TestSdk.await(() -> TestSdk.find(TestSdk.decor(), CommentList.class, true) != null);
    assertEquals(mine.guid, ((Activity) field(TestSdk.find(TestSdk.decor(), CommentList.class, true), "activity")).getActivityBasic().getGuid());
  }

  @Test
  public void actionWithWrongArgumentsDropsItAndTheActionsAfterIt() {
    Intent intent = push("u", "n", "[\"3\",\"d1\",\"2\",[\"a\",\"b\"],\"3\",\"d2\"]");
    assertEquals(1, new NotificationObject(intent).getActions().size());
    assertEquals(1, new NotificationObject(push("u", "n", "[2,[7]]")).getActions().size());
  }

  @Test
  public void pushConfigurationLogsWhatTheManifestLacks() throws Exception {
    String pkg = APP.getPackageName();
    ShadowLog.clear();
    ConfigurationHelper.checkPushConfiguration(APP);
    String logged = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg;
    assertTrue(logged, logged.contains("a receiver for " + GcmRegistrar.ACTION_RECEIVE) && logged.contains("the permission android.permission.WAKE_LOCK"));

    ShadowPackageManager packageManager = shadowOf(APP.getPackageManager());
    ComponentName receiver = new ComponentName(APP, GcmRegistrar.GcmBroadcastReceiver.class);
    packageManager.addReceiverIfNotPresent(receiver);
    IntentFilter filter = new IntentFilter(GcmRegistrar.ACTION_RECEIVE);
    filter.addAction(GcmRegistrar.ACTION_REGISTRATION);
    filter.addCategory(pkg);
    packageManager.addIntentFilterForReceiver(receiver, filter);
    packageManager.getInternalMutablePackageInfo(pkg).requestedPermissions = new String[]{
        "com.google.android.c2dm.permission.RECEIVE", "android.permission.WAKE_LOCK", pkg + ".permission.C2D_MESSAGE"};
    ConfigurationHelper.checkPushConfiguration(APP);
    assertEquals("Push notifications are configured.", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg);
  }

  // Helpers.

  private static SocialApi api() {
    return SocialApi.get();
  }

  /** A new user of the API stand-in with facebook credentials. */
  private static Store.User user() throws Exception {
    Store.User user = TestSdk.SERVER.store.createUser("Me");
    user.providers.put("facebook", new JSONObject().put("user_id", "fb-" + user.guid));
    return user;
  }

  /**
   * Verifies the user through GetSocial with the user's facebook credentials, and waits until the
   * NotificationCenter counts the user's unread notifications.
   */
  private static void verify(GetSocial getSocial, Store.User user) {
    getSocial.verifyUserIdentity("facebook", TestSdk.info("fb-" + user.guid, "token-" + user.guid), null);
    int unread = 0;
    for (SocialApi.Note note : api().notes()) {
      unread += note.recipient == user && note.status.equals("0") ? 1 : 0;
    }
    int expected = unread;
    TestSdk.await(() -> getSocial.getUserIdentity() != null && user.guid.equals(getSocial.getUserIdentity().getGuid())
        && NotificationCenter.getInstance().getNumberOfUnreadNotifications() == expected);
  }

  private static NotificationAdapter open(GetSocial getSocial, int rows) {
    getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
    TestSdk.await(() -> adapter() != null && adapter().getCount() == rows);
    return adapter();
  }

  private static NotificationAdapter adapter() {
    NotificationList list = TestSdk.find(TestSdk.decor(), NotificationList.class, true);
    ListAdapter adapter = list == null ? null : TestSdk.find(list, ListView.class, true).getAdapter();
    if (adapter instanceof HeaderViewListAdapter) {
      adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }
    return (NotificationAdapter) adapter;
  }

  private static void tap(NotificationAdapter rows, int position) {
    rows.getView(position, null, TestSdk.find(TestSdk.decor(), ListView.class, true)).performClick();
  }

  private static SocialApi.Note note(Store.User recipient, String type) {
    for (SocialApi.Note note : api().notes()) {
      if (note.recipient == recipient && note.type.equals(type)) {
        return note;
      }
    }
    return null;
  }

  /** Plays the push service delivering a registration id. */
  private static void registration(String id) {
    new GcmRegistrar.GcmBroadcastReceiver().onReceive(APP, new Intent(GcmRegistrar.ACTION_REGISTRATION).putExtra("registration_id", id));
  }

  /** A push message (or its tap intent) with the SDK's payload. */
  private static Intent push(String userGuid, String id, String actions) {
    return new Intent(GcmRegistrar.ACTION_RECEIVE).putExtra("g_nid", id).putExtra("message", "a message").putExtra("uid", userGuid).putExtra("a", actions);
  }

  /** The system notification shown for the push id. */
  private static android.app.Notification shown(String id) {
    return shadowOf((NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id.hashCode());
  }

  /** Declares a launcher activity, which a push notification's tap starts. */
  private static void launcher() throws Exception {
    ShadowPackageManager packageManager = shadowOf(APP.getPackageManager());
    ComponentName host = new ComponentName(APP, example.HostActivity.class);
    packageManager.addActivityIfNotPresent(host);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packageManager.addIntentFilterForActivity(host, filter);
  }

  private static void online(boolean online) {
    APP.sendBroadcast(TestSdk.connectivity(online));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(online, OperationHandler.connectivity);
  }

  private static String queued(int type) {
    StringBuilder data = new StringBuilder();
    try (Cursor cursor = Queue.getInstance().query(type)) {
      while (cursor.moveToNext()) {
        data.append(cursor.getString(0));
      }
    }
    return data.toString();
  }

  /** The visible words the view's MultiTextViews and TextViews show, space-separated. */
  private static String texts(View view) {
    return String.join(" ", TestSdk.texts(view)).trim().replaceAll(" +", " ");
  }

  private static Object field(Object object, String name) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
