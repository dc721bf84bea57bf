/*
 * Drives chat end to end through GetSocial.open and the stack of ContentViews on screen. API data
 * lives in TestSdk.SERVER.store, and chat accounts, dialogs and messages live in QBStandInStore.
 * setUp settles the session, makes sure a verified user exists with chat up, and closes every
 * view, so each test starts on an empty window. Peer creates another user in both stores and logs
 * it in to its own QBChatService, so it can send messages and collect the ones it receives.
 * Helpers read state from views built by the visible list's adapter or straight from the stores,
 * and await polls with animations finished.
 */
package im.getsocial.sdk;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.rest.RestResponse;
import com.quickblox.core.server.HttpRequestRunnable;
import com.quickblox.core.server.HttpRequestTask;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpGet;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.SocialApi;
import apiserver.Store;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.UI.components.ChatListRow;
import im.getsocial.sdk.UI.components.ChatRow;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ChatList;
import im.getsocial.sdk.UI.content.FriendList;
import im.getsocial.sdk.UI.content.SmartInvite;
import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatInterface;
import im.getsocial.sdk.chat.Dialog;
import im.getsocial.sdk.strings.Localisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat through GetSocial and its screens, against the API stand-in and the chat stand-in. The
 * tests share one verified user (a new one when a test has logged the user out); the other users
 * are new per test and play their part on the chat stand-in directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

  private GetSocial getSocial;

  @Before
  public void setUp() {
    getSocial = TestSdk.authenticated();
    // isUserAuthenticated only means something once a pending clear or verification has finished.
    await(() -> UserSession.getInstance().getState() != UserSession.State.cleaning && UserSession.getInstance().getState() != UserSession.State.verifying);
    if (!getSocial.isUserAuthenticated()) {
      // A random id makes a new user, needed after a test such as the first one below has cleared
      // the identity.
      logIn("t-" + UUID.randomUUID());
    }
    // A fresh ChatAdapter reads the shared chat state, so creating one just to poll is enough.
    await(() -> new ChatAdapter().isUp());
    getSocial.close();
    // Tests find their own views through top(), which must start out null.
    await(() -> top() == null);
  }

  @Test
  public void chatComesUpForTheVerifiedUserOnlineAndGoesDownOfflineOrWhenTheUserLeaves() throws Exception {
    // Chat accounts are found by login, which is the user's guid; Peer gives "chat2" by default,
    // and a later test shows an account without it gets the update tooltip.
    QBUser me = QBUsers.getUsersByLogins(Collections.singleton(myGuid()), new QBPagedRequestBuilder(10, 1), null).get(0);
    assertTrue(me.getTags().contains("chat2"));
    getSocial.open(GetSocial.VIEW_CHAT);
    await(() -> top() instanceof ChatList);
    // A TestSdk connectivity broadcast: off takes chat down and shows ConnectionLostTitle, on
    // brings both back.
    connectivity(false);
    await(() -> !new ChatAdapter().isUp() && texts().contains(Localisation.getStrings().ConnectionLostTitle));
    connectivity(true);
    await(() -> new ChatAdapter().isUp() && !texts().contains(Localisation.getStrings().ConnectionLostTitle));
    // Leaves the user unidentified, so the next setUp logs in a new user.
    getSocial.clearUserIdentity("test", null, null);
    await(() -> !new ChatAdapter().isUp() && UserSession.getInstance().getState() == UserSession.State.unidentified);
  }

  @Test
  public void listShowsADialogWithNameLastMessageAndTimeAndTapOpensIt() throws Exception {
    Peer bob = new Peer("Bob");
    // A 4 by 4 PNG in the store gives Bob's row a picture to load.
    bob.user.avatar = TestSdk.SERVER.store.putImage(TestSdk.png(4, 4));
    getSocial.open(GetSocial.VIEW_CHAT);
    await(() -> top() instanceof ChatList);
    String dialogId = bob.send(myGuid(), "hello there");
    await(() -> position(dialogId) >= 0 && rowTexts(dialogId).contains("Bob"));
    // The regex needs two digits, a colon and two digits somewhere in the row's texts, for example
    // 09:41.
    assertTrue(rowTexts(dialogId).contains("hello there") && rowTexts(dialogId).toString().matches(".*\\d\\d:\\d\\d.*"));
    ListView list = TestSdk.find(top(), ListView.class);
    String carolsId = new Peer("Carol").send(myGuid(), "hi");
    await(() -> position(carolsId) >= 0 && rowTexts(dialogId).contains("Bob"));
    // A row given Bob's avatar is reused for Carol, who has none, before Bob's picture arrives
    final ChatListRow reused = (ChatListRow) list.getAdapter().getView(position(dialogId), null, list);
    // Passing the row back as the convert view rebinds it to Carol while the avatar load started
    // for Bob may still be running.
    list.getAdapter().getView(position(carolsId), reused, list);
    final ChatListRow bobs = (ChatListRow) list.getAdapter().getView(position(dialogId), null, list);
    // A fresh row for Bob waits until his avatar has loaded.
    await(() -> avatar(bobs) != null);
    TestSdk.idle(300);
    // 300 ms later the rebound row still has no bitmap, so Bob's late picture did not land on
    // Carol's row.
    assertNull(avatar(reused));
    // Tapping the row opens that dialog's conversation with its one message.
    list.performItemClick(null, position(dialogId), 0);
    await(() -> top() instanceof Chat && rows().size() == 1 && body(rows().get(0)).equals("hello there"));
  }

  @Test
  public void longPressBlocksADialogAndDropsItsMessages() throws Exception {
    Peer bob = new Peer("Pest");
    String dialogId = bob.send(myGuid(), "spam");
    getSocial.open(GetSocial.VIEW_CHAT);
    await(() -> top() instanceof ChatList && position(dialogId) >= 0);
    ListView list = TestSdk.find(top(), ListView.class);
    // Held before blocking so its messages can be checked after it leaves the list.
    Dialog blocked = dialog(dialogId);
    // Opens the row's menu, which is answered only after the rows have moved.
    list.getOnItemLongClickListener().onItemLongClick(list, null, position(dialogId), 0);
    // A message a second later puts another chat first while the menu is open
    TestSdk.idle(1000);
    Peer witness = new Peer("Witness");
    String otherId = witness.send(myGuid(), "ping");
    // Witness's dialog now sits at position 0, so the pressed dialog is no longer where it was
    // pressed.
    await(() -> position(otherId) == 0);
    // The assertions below show the first entry blocks the dialog that was long-pressed, not the
    // one now at its old position.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // Blocking drops the row and records the dialog id in a BlockedDialogs object.
    await(() -> position(dialogId) < 0 && blocked(dialogId));
    bob.send(myGuid(), "more spam");
    // Messages are handled in order: once a later one has arrived, the blocked one has been too
    witness.send(myGuid(), "ping again");
    // Two messages in Witness's dialog prove the later ping arrived, so "more spam" has had its
    // turn.
    await(() -> dialog(otherId).getMessages().size() == 2);
    // The blocked dialog kept only its original message.
    assertEquals(1, blocked.getMessages().size());
    assertEquals(-1, position(dialogId));
    // Only the pressed dialog was blocked.
    assertFalse(blocked(otherId));
  }

  @Test
  public void bottomButtonStartsAChatWithAFriendOnTheProvider() throws Exception {
    Store.User me = TestSdk.SERVER.store.user(myGuid());
    // The finally removes this facebook id again, so later tests such as the no-friends one see no
    // provider friends.
    me.providers.put("facebook", new JSONObject().put("user_id", "fb-" + UUID.randomUUID()));
    try {
      Peer friend = new Peer("Friend " + UUID.randomUUID());
      friend.user.providers.put("facebook", new JSONObject().put("user_id", "fb-" + UUID.randomUUID()));
      // Twenty other facebook users plus Friend make 21 friends, one more than a page.
      for (int i = 0; i < 20; i++) {
        TestSdk.SERVER.store.createUser("Crowd").providers.put("facebook", new JSONObject().put("user_id", "fb-" + UUID.randomUUID()));
      }
      getSocial.open(GetSocial.VIEW_CHAT);
      await(() -> top() instanceof ChatList && texts().contains(Localisation.getStrings().ProfileSendChatMessageButton));
      click(top(), Localisation.getStrings().ProfileSendChatMessageButton);
      // A first page of 20 friends plus one extra row gives the count of 21.
      await(() -> top() instanceof FriendList && TestSdk.find(top(), ListView.class).getCount() == 21);
      ListView list = TestSdk.find(top(), ListView.class);
      // A page holds 20 friends; pulling up past the last one loads the next page
      ((OverscrollingListView.OnOverscrollListener) list.getAdapter().getView(20, null, list)).onReleasedAt(10000, () -> {});
      await(() -> list.getCount() > 21);
      // Stops before the last row, which is not a friend, and clicks Friend wherever he landed in
      // the pages.
      for (int i = 0; i < list.getCount() - 1; i++) {
        if (TestSdk.texts(list.getAdapter().getView(i, null, list)).contains(friend.user.displayName)) {
          list.performItemClick(null, i, i);
        }
      }
      // The chat opens titled with Friend's name and shows the input.
      await(() -> top() instanceof Chat && friend.user.displayName.equals(top().getTitle()) && TestSdk.find(top(), Input.class) != null);
    } finally {
      me.providers.remove("facebook");
    }
  }

  @Test
  public void bottomButtonWithoutFriendsOpensTheInviteScreen() {
    // With no provider friends for the shared user the bottom button reads InviteFriends, not
    // ProfileSendChatMessageButton.
    getSocial.open(GetSocial.VIEW_CHAT);
    await(() -> top() instanceof ChatList && texts().contains(Localisation.getStrings().InviteFriends));
    click(top(), Localisation.getStrings().InviteFriends);
    await(() -> top() instanceof SmartInvite);
  }

  @Test
  public void firstMessageToAUserCreatesTheDialogAndTellsTheRecipient() throws Exception {
    Peer bob = new Peer("Recipient");
    // A push token lets the server record the push that the first message triggers.
    SocialApi.get().pushToken(bob.user, "token-" + bob.user.guid);
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, bob.user.guid));
    // No dialog exists yet, so the screen shows NewChatToolTip.
    await(() -> top() instanceof Chat && texts().contains(Localisation.getStrings().NewChatToolTip) && TestSdk.find(top(), Input.class) != null);
    type("first words");
    await(() -> rows().size() == 1 && isMine(rows().get(0)) && bob.received.size() == 1);
    // The dialog id is known only from the message Bob received, since sending created the dialog.
    String dialogId = bob.received.get(0).getDialogId();
    assertEquals("first words", history(dialogId).get(0).getBody());
    // The recorded push names Bob's guid and the message, and its "a" field contains the dialog
    // id.
    await(() -> pushed(bob.user.guid, "first words", dialogId));
  }

  @Test
  public void sendingInABlockedDialogUnblocksIt() throws Exception {
    Peer bob = new Peer("Forgiven");
    String dialogId = bob.send(myGuid(), "sorry");
    await(() -> dialog(dialogId) != null);
    // Blocked straight through ChatInterface rather than the menu.
    ChatInterface.getInstance().blockDialog(dialog(dialogId));
    await(() -> blocked(dialogId));
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, bob.user.guid));
    await(() -> top() instanceof Chat && TestSdk.find(top(), Input.class) != null);
    type("apology accepted");
    // Sending both clears the block and delivers the message.
    await(() -> !blocked(dialogId) && bob.received.size() == 1);
    bob.send(myGuid(), "thanks");
    // Three rows, "sorry", "apology accepted", then "thanks", which would not reach a blocked
    // dialog.
    await(() -> rows().size() == 3 && body(rows().get(2)).equals("thanks"));
  }

  @Test
  public void ownGuidOpensNothing() throws Exception {
    // The guid in upper case still counts as the user's own and opens nothing, so the comparison
    // ignores case.
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, myGuid().toUpperCase()));
    // One pass of await, finishing animations, before checking that nothing opened.
    await(() -> true);
    assertNull(top());
  }

  @Test
  public void recipientWithoutAChatAccountOrOnAnOldChatGetsTheUpdateTooltipWithInputOff() throws Exception {
    // A user in the API store with no chat account at all.
    Store.User noChat = TestSdk.SERVER.store.createUser("Never Chatted");
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, noChat.guid));
    await(() -> top() instanceof Chat && texts().contains(Localisation.getStrings().ChatMessageUpdateGame) && TestSdk.find(top(), Input.class) != null);
    // The input is shown but its EditText is disabled.
    assertFalse(TestSdk.find(top(), EditText.class).isEnabled());
    // An empty tag list gives a chat account without "chat2", which gets the same treatment.
    Peer old = new Peer("Old Version", new String[0]);
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, old.user.guid));
    // Waits on the title, since the previous view with the same tooltip may still be on top.
    await(() -> "Old Version".equals(top().getTitle()) && texts().contains(Localisation.getStrings().ChatMessageUpdateGame) && TestSdk.find(top(), Input.class) != null);
    assertFalse(TestSdk.find(top(), EditText.class).isEnabled());
  }

  @Test
  public void opensAChatByProviderIdWithTitle() throws Exception {
    Map<String, String> properties = new HashMap<>();
    // An unknown facebook id finds nobody with a chat, so the update tooltip appears.
    properties.put(GetSocial.PROPERTY_USER_ID, "fb-nobody");
    properties.put(GetSocial.PROPERTY_PROVIDER_ID, "facebook");
    getSocial.open(GetSocial.VIEW_CHAT, properties);
    await(() -> top() instanceof Chat && texts().contains(Localisation.getStrings().ChatMessageUpdateGame));
    Peer bob = new Peer("Provider Friend");
    String fbId = "fb-" + UUID.randomUUID();
    bob.user.providers.put("facebook", new JSONObject().put("user_id", fbId));
    properties.put(GetSocial.PROPERTY_USER_ID, fbId);
    // PROPERTY_TITLE replaces the title that the recipient's name would otherwise give.
    properties.put(GetSocial.PROPERTY_TITLE, "My Title");
    getSocial.open(GetSocial.VIEW_CHAT, properties);
    await(() -> top() instanceof Chat && TestSdk.find(top(), Input.class) != null && texts().contains(Localisation.getStrings().NewChatToolTip));
    assertEquals("My Title", top().getTitle());
    type("found you");
    // The message reaches the user whose facebook id matched.
    await(() -> bob.received.size() == 1);
  }

  @Test
  public void opensAConversationByIdLoadsHistoryAndPullsOlderMessages() throws Exception {
    Peer bob = new Peer("Historian");
    String dialogId = bob.dialogWith(myGuid());
    // Twenty-five messages sent at 1001 to 1025, oldest first.
    for (int i = 1; i <= 25; i++) {
      QBChatMessage message = new QBChatMessage();
      message.setBody("old " + i);
      message.setDialogId(dialogId);
      message.setSenderId(bob.qb.getId());
      message.setDateSent(1000 + i);
      QBStandInStore.saveMessage(message);
    }
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_CONVERSATION_ID, dialogId));
    // The first page is the newest 20, old 6 to old 25, so old 6 is at the top.
    await(() -> top() instanceof Chat && rows().size() == 20);
    assertEquals("old 6", body(rows().get(0)));
    ListView list = TestSdk.find(top(), ListView.class);
    // The pull-down header is the list's first row
    ((OverscrollingListView.OnOverscrollListener) list.getAdapter().getView(0, null, list)).onReleasedAt(10000, () -> {});
    await(() -> rows().size() == 25);
    assertEquals("old 1", body(rows().get(0)));
    // Bob's messages are not right-aligned like own ones.
    assertFalse(isMine(rows().get(0)));
    list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
    // The first menu entry copies the pressed message's text to the clipboard.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ClipboardManager clipboard = (ClipboardManager) TestSdk.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("old 2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void opensARoomByNameWithTitleWhereOthersMessagesArriveAndOwnEchoesDoNot() throws Exception {
    String room = "room-" + UUID.randomUUID();
    Map<String, String> properties = new HashMap<>();
    properties.put(GetSocial.PROPERTY_ROOM_NAME, room);
    properties.put(GetSocial.PROPERTY_TITLE, "The Room");
    getSocial.open(GetSocial.VIEW_CHAT, properties);
    await(() -> top() instanceof Chat && "The Room".equals(top().getTitle()) && TestSdk.find(top(), Input.class) != null);
    type("hello room");
    await(() -> rows().size() == 1 && isMine(rows().get(0)));
    // QBStandInStore maps the room name to the dialog the screen created for it.
    String dialogId = QBStandInStore.roomDialogId(room);
    assertEquals("hello room", history(dialogId).get(0).getBody());
    QBRequestGetBuilder byId = new QBRequestGetBuilder();
    byId.eq("_id", dialogId);
    // Roomie finds the dialog by id and joins its room through the room jid.
    QBGroupChat roomie = new Peer("Roomie").chat.getGroupChatManager().createGroupChat(QBChatService.getChatDialogs(null, byId, null).get(0).getRoomJid());
    roomie.join(new DiscussionHistory());
    QBChatMessage message = new QBChatMessage();
    message.setBody("hi all");
    message.setDialogId(dialogId);
    roomie.sendMessage(message);
    // Exactly two rows: the own message once, with no second copy echoed back from the room, and
    // Roomie's message on the left.
    await(() -> rows().size() == 2 && !isMine(rows().get(1)) && body(rows().get(1)).equals("hi all"));
  }

  @Test
  public void receivesInTheOpenConversationAndTheHostsUnreadCountDropsOnLeaving() throws Exception {
    // A one-element array lets the listener lambda write the count the test reads.
    final int[] unread = {ChatInterface.getInstance().getNumberOfUnreadConversations()};
    final int before = unread[0];
    getSocial.setOnNotificationsChangeListener((notifications, conversations) -> unread[0] = conversations);
    Peer bob = new Peer("Talker");
    bob.send(myGuid(), "one");
    // Bob's message raises the unread conversation count by one.
    await(() -> unread[0] == before + 1);
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, bob.user.guid));
    await(() -> top() instanceof Chat && rows().size() == 1);
    bob.send(myGuid(), "two");
    await(() -> rows().size() == 2 && !isMine(rows().get(1)) && body(rows().get(1)).equals("two"));
    // Back closes the chat and reports that it was handled.
    assertTrue(getSocial.handleBackButtonPressed());
    // Leaving the read conversation brings the count back to where it started.
    await(() -> top() == null && unread[0] == before);
  }

  @Test
  public void aMessageForADialogTheServerDoesNotKnowIsDropped() {
    QBChatMessage message = new QBChatMessage();
    message.setBody("from nowhere");
    message.setDialogId("no-such-dialog");
    // Sender -1 and an unknown dialog id.
    message.setSenderId(-1);
    // Clears earlier logs so the check below sees only what this message caused.
    ShadowLog.clear();
    ChatInterface.getInstance().processMessage(null, message);
    boolean[] done = {false};
    // The lookup answering null shows no dialog was made for the message.
    ChatInterface.getInstance().getDialogByDialogId("no-such-dialog", dialog -> done[0] = dialog == null);
    await(() -> done[0]);
    // Nothing is logged under the chat interface tag for such a message.
    assertTrue(ShadowLog.getLogsForTag("GetSocial Chat Interface").isEmpty());
  }

  @Test
  public void blankAndOverlongMessagesAreNotSent() throws Exception {
    Peer bob = new Peer("Quiet");
    getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(GetSocial.PROPERTY_USER_ID, bob.user.guid));
    await(() -> top() instanceof Chat && TestSdk.find(top(), Input.class) != null);
    // Whitespace alone is not sent.
    type("   ");
    // new char[1001] holds 1001 null chars; replacing them with x gives one character over the
    // 1000 named in the toast.
    type(new String(new char[1001]).replace('\0', 'x'));
    assertEquals("Please do not exceed 1000 characters.", ShadowToast.getTextOfLatestToast());
    type("real");
    // Only "real" reaches Bob and the screen.
    await(() -> bob.received.size() == 1 && rows().size() == 1);
    assertEquals("real", bob.received.get(0).getBody());
  }

  @Test
  public void chatTransportHandsOnAnAnswerWithoutABody() throws Exception {
    // Port 0 lets the system pick a free port, which getAddress reads back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Status 204 with length -1 sends no body at all.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // The synchronous task still returns a response for the bodiless answer.
      assertNotNull(new HttpRequestTask().executeSync(new HttpGet(url), UUID.randomUUID()));
      List<RestResponse> answers = new CopyOnWriteArrayList<>();
      // The runnable hands its response to the callback on its own thread, hence the
      // CopyOnWriteArrayList.
      new Thread(new HttpRequestRunnable(answers::add, UUID.randomUUID(), new HttpGet(url))).start();
      await(() -> answers.size() == 1);
      assertNotNull(answers.get(0));
    } finally {
      // Stopped with no delay even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void migrationMovesOldConversationsToDialogsOnceCarryingBlocks() throws Exception {
    Store.User migrant = TestSdk.SERVER.store.createUser("Migrant");
    String providerId = "t-" + UUID.randomUUID();
    migrant.providers.put("test", new JSONObject().put("user_id", providerId));
    // A chat account for the migrant, logged in with the password the store gave it.
    QBUser qb = TestSdk.chatUser(migrant.guid, migrant.chatPassword);
    Peer old = new Peer("Old Friend");
    Peer rude = new Peer("Rude");
    // acceptedValues runs parallel to participants: "0" where the migrant refused the other
    String kept = conversation(old.qb.getId(), qb.getId(), "0", "1");
    // kept lists Old Friend with "0" and the migrant with "1", so the migrant accepted it; refused
    // lists the migrant first with "0", so it ends up blocked.
    String refused = conversation(qb.getId(), rude.qb.getId(), "0", "1");
    // The finally turns the flag off again so later logins do not migrate.
    getSocial.getConfiguration().setFlag("enableChatMigration", true);
    try {
      // Logging in with the migrant's test provider id makes it the current user, and migration
      // runs during this login.
      logIn(providerId);
      await(() -> migrant.guid.equals(myGuid()) && new ChatAdapter().isUp());
    } finally {
      getSocial.getConfiguration().setFlag("enableChatMigration", false);
    }
    // Migration writes the new dialog id into each old Conversation object.
    String keptId = (String) QBStandInStore.object("Conversation", kept).getFields().get("dialogId");
    String refusedId = (String) QBStandInStore.object("Conversation", refused).getFields().get("dialogId");
    // The peer's own dialog lookup lands on the migrated dialog, so no second dialog was made.
    assertEquals(keptId, old.dialogWith(migrant.guid));
    assertEquals(refusedId, rude.dialogWith(migrant.guid));
    // Only the refused conversation's dialog is blocked.
    assertTrue(blocked(refusedId) && !blocked(keptId));
    // The migrated account now carries the "chat2" tag.
    assertTrue(QBUsers.getUsersByLogins(Collections.singleton(migrant.guid), new QBPagedRequestBuilder(10, 1), null).get(0).getTags().contains("chat2"));
    // The list names the kept dialog after Old Friend and leaves the blocked one out.
    await(() -> dialog(keptId) != null && "Old Friend".equals(dialog(keptId).getName()) && dialog(refusedId) == null);
  }

  // --- helpers

  /** A chat 1.x conversation of two chat users, with whether each accepted it. */
  private static String conversation(int first, int second, String firstAccepted, String secondAccepted) throws Exception {
    // Stored in QBStandInStore under "Conversation"; the returned custom object id is what the
    // migration test reads back.
    QBCustomObject conversation = new QBCustomObject("Conversation", null);
    // Chat user ids are stored as strings, in the same order as acceptedValues.
    conversation.put("participants", new ArrayList<>(Arrays.asList(String.valueOf(first), String.valueOf(second))));
    conversation.put("acceptedValues", new ArrayList<>(Arrays.asList(firstAccepted, secondAccepted)));
    return QBStandInStore.createObject(conversation).getCustomObjectId();
  }

  /** Verifies the user with this id on the provider "test", a new user for a new id. */
  private void logIn(String id) {
    // TestSdk.info builds the credentials from the id; with a null observer, callers wait on
    // session state instead.
    getSocial.verifyUserIdentity("test", TestSdk.info(id, id), null);
  }

  /** The loaded dialog with this id that the chat list may show, or null. */
  private static Dialog dialog(String dialogId) {
    // A fresh adapter lists the dialogs chat has loaded, whether or not a list is on screen.
    ChatAdapter adapter = new ChatAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (dialogId.equals(adapter.getItem(i).getDialogId())) {
        return adapter.getItem(i);
      }
    }
    return null;
  }

  /** The position of the dialog in the chat list on screen, -1 when absent. */
  private static int position(String dialogId) {
    ListView list = TestSdk.find(top(), ListView.class);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // The visible list's items are Dialog objects.
      if (dialogId.equals(((Dialog) list.getAdapter().getItem(i)).getDialogId())) {
        return i;
      }
    }
    return -1;
  }

  /** The texts of the dialog's row in the chat list on screen. */
  private static List<String> rowTexts(String dialogId) {
    // Builds a new row view for the position, so callers first wait until position is not -1.
    ListView list = TestSdk.find(top(), ListView.class);
    return TestSdk.texts(list.getAdapter().getView(position(dialogId), null, list));
  }

  /** The dialog's messages on the chat server, oldest first. */
  private static List<QBChatMessage> history(String dialogId) throws Exception {
    // A QBDialog carrying just the id is enough for getDialogMessages.
    QBDialog dialog = new QBDialog(dialogId, null, Collections.<Integer>emptyList(), null, null, null, 0);
    return QBChatService.getDialogMessages(dialog, new QBRequestGetBuilder(), null);
  }

  private static boolean pushed(String guid, String message, String dialogId) {
    for (JSONObject push : SocialApi.get().pushes) {
      // A push matches on recipient guid and exact message, while the dialog id need only appear
      // inside "a".
      if (push.optString("uid").equals(guid) && push.optString("message").equals(message) && push.optString("a").contains(dialogId)) {
        return true;
      }
    }
    return false;
  }

  private static boolean blocked(String dialogId) {
    for (QBCustomObject object : QBStandInStore.objects("BlockedDialogs", null, null)) {
      // Matches by substring in the string form of dialogIds, since one object can hold many ids.
      if (String.valueOf(object.getFields().get("dialogIds")).contains(dialogId)) {
        return true;
      }
    }
    return false;
  }

  private static void connectivity(boolean on) {
    // The broadcast goes through the application context to reach the SDK.
    TestSdk.activity.getApplicationContext().sendBroadcast(TestSdk.connectivity(on));
  }

  private static String myGuid() {
    Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
    // Null before any user entity is in the session.
    return user == null ? null : user.getGuid();
  }

  /** Another user, known to the API stand-in and signed up and logged in to the chat stand-in. */
  private static final class Peer {
    final Store.User user;
    /**
     * Gets its id from signUp through copyFieldsTo.
     */
    final QBUser qb = new QBUser();
    final QBChatService chat = new QBChatService();
    /**
     * Filled by chat listener callbacks while the test thread polls size(), hence a copy-on-write
     * list.
     */
    final List<QBChatMessage> received = new CopyOnWriteArrayList<>();

    Peer(String name) throws Exception {
      // Peers default to the "chat2" tag, which the tests treat as a current chat account.
      this(name, "chat2");
    }

    Peer(String name, String... tags) throws Exception {
      user = TestSdk.SERVER.store.createUser(name);
      // The chat login is the guid, which is how idOf finds the account.
      qb.setLogin(user.guid);
      qb.setPassword("pw");
      Collections.addAll(qb.getTags(), tags);
      // signUp returns the stored user; copying its fields gives qb the id used in messages and
      // conversations.
      QBStandInStore.signUp(qb).copyFieldsTo(qb);
      chat.login(qb);
      // Every private chat opened toward this peer gets a listener that collects its messages in
      // received.
      chat.getPrivateChatManager().addPrivateChatManagerListener(new QBPrivateChatManagerListener() {
        @Override
        public void chatCreated(QBPrivateChat privateChat, boolean createdLocally) {
          privateChat.addMessageListener((c, m) -> received.add(m));
        }
      });
    }

    int idOf(String guid) throws Exception {
      // get(0) throws when no chat account has that login.
      return QBUsers.getUsersByLogins(Collections.singleton(guid), new QBPagedRequestBuilder(10, 1), null).get(0).getId();
    }

    String dialogWith(String guid) throws Exception {
      // Relied on to return the existing dialog between the two users, as the migration test
      // asserts.
      return chat.getPrivateChatManager().createDialog(idOf(guid)).getDialogId();
    }

    String send(String toGuid, String text) throws Exception {
      QBChatMessage message = new QBChatMessage();
      message.setBody(text);
      // Saved to history so history() and a loaded conversation see it.
      message.setSaveToHistory(true);
      // The dialog id is set before sending so send can return it.
      message.setDialogId(dialogWith(toGuid));
      chat.getPrivateChatManager().createChat(idOf(toGuid), null).sendMessage(message);
      return message.getDialogId();
    }
  }

  private static void type(String text) {
    Input input = TestSdk.find(top(), Input.class);
    // Fills the input's EditText, then taps its AssetButton to send.
    TestSdk.find(input, EditText.class).setText(text);
    TestSdk.find(input, AssetButton.class).performClick();
  }

  /** The rows of the open conversation, made by its adapter. */
  private static List<ChatRow> rows() {
    List<ChatRow> rows = new ArrayList<>();
    ListView list = TestSdk.find(top(), ListView.class);
    if (list != null && list.getAdapter() != null) {
      // Skips the list's header and footer views, so only ChatRow views are built.
      for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
        rows.add((ChatRow) list.getAdapter().getView(i, null, list));
      }
    }
    return rows;
  }

  private static Bitmap avatar(ChatListRow row) {
    // Reads AvatarView's private bitmap field by reflection.
    return ReflectionHelpers.getField(TestSdk.find(row, AvatarView.class), "bitmap");
  }

  private static boolean isMine(ChatRow row) {
    // Own messages are right-aligned; the mask drops the vertical bits, so RIGHT|CENTER_VERTICAL
    // still counts.
    return (row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
  }

  private static String body(ChatRow row) {
    // The first TextView in the row holds the message body.
    return TestSdk.find(row, TextView.class).getText().toString();
  }

  private static void click(View root, String text) {
    for (View view : TestSdk.findAll(root, View.class)) {
      // The first clickable view whose texts contain the string is clicked; finding none fails the
      // test.
      if (view.isClickable() && TestSdk.texts(view).contains(text)) {
        view.performClick();
        return;
      }
    }
    throw new AssertionError("nothing clickable shows " + text);
  }

  /** The content view on top of the SDK's screen, null with none open. */
  private static ContentView top() {
    List<ContentView> views = TestSdk.findAll(TestSdk.decor(), ContentView.class);
    // The last ContentView that findAll returns is taken as the top of the stack.
    return views.isEmpty() ? null : views.get(views.size() - 1);
  }

  /** Like TestSdk.await, with the window's view animations run to their end. */
  private static void await(Callable<Boolean> condition) {
    TestSdk.await(() -> {
      TestSdk.finishAnimations();
      return condition.call();
    });
  }

  private static List<String> texts() {
    // Falls back to the whole decor when no view is open.
    return TestSdk.texts(top() == null ? TestSdk.decor() : top());
  }
}
