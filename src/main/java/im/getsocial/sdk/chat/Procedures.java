package im.getsocial.sdk.chat;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.quickblox.auth.QBAuth;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBPermissions;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetRoom;
import im.getsocial.sdk.operations.GetUsers;
import im.getsocial.sdk.operations.PushNotifications;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

/**
 * The chat business logic, separated out from the ChatInterface.
 */

@SuppressLint("UseSparseArrays")
public class Procedures {

    private static final String LOG_TAG = "Chat Procedure";
    private static final int DIALOG_PAGES_LIMIT = 100;
    private static final int USERS_PAGES_LIMIT = 10;
    private static final int HISTORY_PAGES_LIMIT = 20;

    /**
     * Captured once when the class is first used. An engine replaced later in ChatInterface is not
     * seen here.
     */
    private static ChatInterface chatInterface = ChatInterface.getInstance();
    private static ChatEngine chatEngine = chatInterface.getChatEngine();

    private static final String CONVERSATION = "Conversation";
    private static final String PARTICIPANTS = "participants";
    private static final String ACCEPTED_VALUES = "acceptedValues";
    private static final String MIGRATOR = "migrator";
    private static final String DIALOG_ID = "dialogId";

    //
    // Connection operations
    //

    // Create a new QuickBlox session
    static void createSession() throws QBResponseException {
        QBAuth.createSession();

        Log.i(LOG_TAG, "Session created, session token received");
    }

    // Sign up/in the given GetSocial user with QuickBlox
    static void signIn() throws QBResponseException {
        Session.Entity getSocialSessionUser = chatEngine.getSocialSessionUser;
        Entity getSocialUser = chatEngine.getSocialUser;

        QBUser quickBloxUser = new QBUser();
        quickBloxUser.setLogin(getSocialSessionUser.getGuid());
        // The password is getTerribleHackForQuickBlox when non-null, else the secret. The old
        // password is set to match so later user updates carry it.
        quickBloxUser.setPassword(getSocialSessionUser.getTerribleHackForQuickBlox() == null ? getSocialSessionUser.getSecret() : getSocialSessionUser.getTerribleHackForQuickBlox());
        quickBloxUser.setOldPassword(quickBloxUser.getPassword());
        quickBloxUser.setFullName(getSocialUser.getEntityBasic().getDisplayName());

        try {
            // Any sign-in failure, not only an unknown user, falls through to sign-up.
            QBUsers.signIn(quickBloxUser).copyFieldsTo(quickBloxUser);

            Log.i(LOG_TAG, "User signed in, Chat id received: %s", quickBloxUser.getId());
        } catch (QBResponseException e) {
            QBUsers.signUpSignInTask(quickBloxUser).copyFieldsTo(quickBloxUser);

            Log.i(LOG_TAG, "User signed up, user signed in, Chat id received: %s", quickBloxUser.getId());
        }

        // Stored only after a successful sign-in or sign-up. On failure the exception propagates
        // and the previous user stays.
        chatEngine.quickBloxUser = quickBloxUser;
    }

    // Start background chat service
    static void startChatService() throws XMPPException, IOException, SmackException {
        // init must precede getInstance. It is skipped on repeat starts so the existing service is
        // reused.
        if (!QBChatService.isInitialized()) {
            QBChatService.init(GetSocial.getInstance().getApplicationContext());
        }
        QBChatService quickBloxChatService = QBChatService.getInstance();
        quickBloxChatService.login(chatEngine.quickBloxUser);
        // Periodic presence keeps this user shown as online while logged in.
        quickBloxChatService.startAutoSendPresence(30);

        QBPrivateChatManager quickBloxPrivateChatManager = quickBloxChatService.getPrivateChatManager();
        quickBloxPrivateChatManager.addPrivateChatManagerListener(chatInterface);

        QBGroupChatManager quickBloxGroupChatManager = quickBloxChatService.getGroupChatManager();
        quickBloxGroupChatManager.addGroupChatManagerListener(chatInterface);

        chatEngine.quickBloxChatService = quickBloxChatService;
        chatEngine.quickBloxPrivateChatManager = quickBloxPrivateChatManager;
        chatEngine.quickBloxGroupChatManager = quickBloxGroupChatManager;

        Log.i(LOG_TAG, "Chat service started");
    }

    // Tag the user for backward compatibility, add open permissions to his conversations
    static void doBackwardsCompatibility() throws QBResponseException {
        // Check whether the user is already tagged for backwards compatibility, if so, ignore
        if (!chatEngine.quickBloxUser.getTags().contains(ChatEngine.versionTag)) {

            if (GetSocial.getInstance().getConfiguration().getFlag("enableChatMigration")) {
                Log.i(LOG_TAG, "Running backwards compatibility code to get this user on Chat 2.x");

                // Get the user's not-yet-migrated conversations (Chat 1.x)
                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                requestBuilder.setPagesLimit(DIALOG_PAGES_LIMIT);
                requestBuilder.in(PARTICIPANTS, chatEngine.quickBloxUser.getId());
                // Matches conversations not yet claimed, or already claimed by this user, so an
                // interrupted run picks up its own claims again.
                requestBuilder.or(MIGRATOR, "null," + chatEngine.quickBloxUser.getId());
                // A conversation with a dialog id has already been linked to a Chat 2.x dialog.
                requestBuilder.eq(DIALOG_ID, (String) null);

                List<QBCustomObject> conversations = QBCustomObjects.getObjects(CONVERSATION, requestBuilder, (Bundle) null);

                Log.i(LOG_TAG, "Found %d unmigrated conversations for the current user%s", conversations.size(), conversations.size() == 0 ? "" : ", assigning current user as migrator");

                for (QBCustomObject conversation : conversations) {
                    // Participants can read and delete the conversation, only the current user can update it
                    QBPermissions permissions = new QBPermissions();
                    permissions.setReadPermission("open_for_users_ids", new ArrayList<String>((List<String>) conversation.getFields().get(PARTICIPANTS)));
                    permissions.setUpdatePermission("open_for_users_ids", new ArrayList<String>(Collections.singletonList(Integer.toString(chatEngine.quickBloxUser.getId()))));
                    permissions.setDeletePermission("open_for_users_ids", new ArrayList<String>((List<String>) conversation.getFields().get(PARTICIPANTS)));

                    QBCustomObject updateQBCustomObject = new QBCustomObject(CONVERSATION, conversation.getCustomObjectId());
                    updateQBCustomObject.setPermission(permissions);
                    updateQBCustomObject.put(MIGRATOR, Integer.toString(chatEngine.quickBloxUser.getId()));

                    // Update the conversation's permissions and set the user as migrator (otherwise two clients might migrate)
                    try {
                        QBCustomObjects.updateObject(updateQBCustomObject);
                    } catch (QBResponseException e) {
                        Log.w(LOG_TAG, e, "Failed setting current user as migrator for conversation %s", conversation.getCustomObjectId());
                        continue;
                    }

                    // Retrieve and process the conversation's participants for finding the recipient user and their blocked status
                    List<String> participants = (List<String>) conversation.getFields().get(PARTICIPANTS);

                    // Only two-party conversations get a dialog. Others still get the migrator and
                    // permission update above.
                    if (participants.size() == 2) {
                        Integer recipientId = Integer.valueOf(participants.get(0));
                        // selfIndex indexes acceptedValues, which runs parallel to participants.
                        int selfIndex = 1;

                        // Self may be either of the two participants
                        if (recipientId.equals(chatEngine.quickBloxUser.getId())) {
                            recipientId = Integer.valueOf(participants.get(1));
                            selfIndex = 0;
                        }

                        //
                        // Backwards compatibility for Chat 2.0 conversation migration
                        //

                        // Create equivalent dialog
                        QBDialog quickBloxDialog;
                        try {
                            quickBloxDialog = chatEngine.quickBloxPrivateChatManager.createDialog(recipientId);
                        } catch (QBResponseException e) {
                            Log.w(LOG_TAG, e, "Failed creating dialog for conversation %s", conversation.getCustomObjectId());
                            continue;
                        }

                        // Add reference to the new dialog
                        try {
                            QBCustomObject finalUpdateQBCustomObject = new QBCustomObject(CONVERSATION, conversation.getCustomObjectId());
                            finalUpdateQBCustomObject.put(DIALOG_ID, quickBloxDialog.getDialogId());
                            QBCustomObjects.updateObject(finalUpdateQBCustomObject);
                        } catch (QBResponseException e) {
                            Log.w(LOG_TAG, e, "Failed setting dialog id on conversation %s", conversation.getCustomObjectId());
                            continue;
                        }

                        // Carry over blocked status
                        try {
                            // A "0" at this user's position is carried over as a block. A missing
                            // list, wrong type or short list lands in the catch below and skips
                            // the conversation.
                            String acceptStatus = ((List<String>) conversation.getFields().get(ACCEPTED_VALUES)).get(selfIndex);

                            if (acceptStatus.equals("0")) {
                                Dialog dialog = new Dialog();
                                dialog.setQuickBloxDialog(quickBloxDialog);

                                block(dialog);
                            }
                        } catch (Exception e) {
                            Log.w(LOG_TAG, e, "Failed migrating blocked status for conversation %s", conversation.getCustomObjectId());
                            continue;
                        }

                        Log.i(LOG_TAG, "Migrated conversation %s to dialog %s", conversation.getCustomObjectId(), quickBloxDialog.getDialogId());
                    }
                }
            } else {
                Log.v(LOG_TAG, "Chat migration disabled");
            }

            // Add chat 2.0 version compatibility tag to the current user (to avoid repeated migration)
            StringifyArrayList<String> tag = chatEngine.quickBloxUser.getTags();
            tag.add(ChatEngine.versionTag);
            chatEngine.quickBloxUser.setTags(tag);
            // Persists the tag on the server. Until this succeeds, the next start repeats the
            // scan.
            QBUsers.updateUser(chatEngine.quickBloxUser);
            Log.i(LOG_TAG, "Replaced user their tags with %s", chatEngine.quickBloxUser.getTags());
        }
    }

    //
    // Common chat operations
    //

    // Get the dialogs of the current user (online)
    // NOTE: Implicitly also retrieves the blocked dialogs
    static void getDialogs() throws QBResponseException, XMPPException, SmackException {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(DIALOG_PAGES_LIMIT);
        // Server type codes are 1-based while ordinal() is 0-based, so this relies on
        // QBDialogType's declaration order matching the server numbering. Only private dialogs are
        // listed here. Group dialogs arrive through getDialogByRoomName or incoming messages.
        requestBuilder.eq("type", QBDialogType.PRIVATE.ordinal() + 1);

        List<QBDialog> quickBloxDialogs = QBChatService.getChatDialogs(null, requestBuilder, (Bundle) null);

        for (QBDialog quickBloxDialog : quickBloxDialogs) {
            Dialog dialog = new Dialog();
            dialog.setQuickBloxDialog(quickBloxDialog);

            chatEngine.dialogs.put(dialog.getDialogId(), dialog);

            // Notify the chat service that we are interested in this chat
            createQuickBloxChat(dialog);
        }

        Log.i(LOG_TAG, "Dialogs retrieved, count: %s", quickBloxDialogs.size());

        // Fetched after the dialogs are cached so blocked status can be resolved against them
        // before listeners are notified.
        getBlockedDialogs();

        chatInterface.notifyOnDataChangedListeners();
    }

    // Specifically get a dialog (online)
    // NOTE: Implicitly also retrieves the blocked status
    static Dialog getDialogByDialogId(String dialogId) throws QBResponseException, XMPPException, SmackException {
        Dialog dialog = chatEngine.dialogs.get(dialogId);

        if (dialog == null) {
            QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
            requestBuilder.setPagesLimit(DIALOG_PAGES_LIMIT);
            requestBuilder.eq("_id", dialogId);

            List<QBDialog> quickBloxDialogs = QBChatService.getChatDialogs(null, requestBuilder, (Bundle) null);

            // Exactly one match is required. No match returns null and nothing is cached.
            if (quickBloxDialogs.size() == 1) {
                dialog = new Dialog();
                dialog.setQuickBloxDialog(quickBloxDialogs.get(0));
                chatEngine.dialogs.put(dialog.getDialogId(), dialog);

                createQuickBloxChat(dialog);

                Log.i(LOG_TAG, "Dialog %s retrieved", dialogId);

                // The blocked list is only relevant to private dialogs, so it is not refreshed for
                // groups.
                if (dialog.getDialogType() == QBDialogType.PRIVATE) {
                    getBlockedDialogs();
                }

                chatInterface.notifyOnDataChangedListeners();
            }
        }

        return dialog;
    }

    // Specifically get a room dialog (online)
    // NOTE: Implicitly also retrieves the blocked status
    static Dialog getDialogByRoomName(String roomName) throws InterruptedException, QBResponseException, XMPPException, SmackException {
        // The flag is set before notify, so a callback that completes before this thread reaches
        // wait is not missed.
        final AtomicBoolean lock = new AtomicBoolean();
        final StringBuilder dialogIdBuilder = new StringBuilder();

        GetRoom getRoomOperation = new GetRoom();
        getRoomOperation.name = roomName;
        getRoomOperation.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                dialogIdBuilder.append(((GetRoom) operation).dialogId);
                unlock();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                unlock();
            }

            private void unlock() {
                synchronized (lock) {
                    lock.set(true);
                    lock.notify();
                }
            }
        });
        OperationHandler.getInstance().sendOperation(getRoomOperation);
        // Blocks the calling thread until one of the callbacks runs. If callbacks were delivered
        // on this same thread, it would never be woken.
        synchronized (lock) {
            if (!lock.get()) {
                lock.wait();
            }
        }

        String dialogId = dialogIdBuilder.toString();

        // Empty means the operation failed or returned no id. In that case null is returned and
        // nothing is cached.
        if (dialogId.length() > 0) {
            Log.i(LOG_TAG, "Received Dialog ID %s for room name %s", dialogId, roomName);

            // Just pass the call on
            return getDialogByDialogId(dialogIdBuilder.toString());
        } else {
            Log.e(LOG_TAG, "Did not receive Dialog ID for room name %s", roomName);

            return null;
        }
    }

    // Specifically get a 1-1 dialog (online)
    // NOTE: Implicitly also retrieves the GetSocial user, QuickBlox user, QuickBlox ID and blocked status
    // NOTE: Dialog is only loaded partially (dialog ID, participant and blocked status missing)
    static Dialog getDialogByRecipientGuid(String recipientGetSocialGuid) throws QBResponseException, InterruptedException {
        // Get the QuickBlox status of the recipient if he is unknown by his GetSocial GUID
        if (!chatEngine.quickBloxIds.containsKey(recipientGetSocialGuid)) {
            Set<String> guids = Collections.singleton(recipientGetSocialGuid);
            getUsersByGetSocialGuids(guids);
        }

        // Check whether a dialog for the recipient already exists
        Dialog dialog = null;

        if (chatEngine.quickBloxIds.containsKey(recipientGetSocialGuid)) {
            // Only reached when getUsersByGetSocialGuids found a QuickBlox account for this GUID.
            // Otherwise null is returned.
            int recipientId = chatEngine.quickBloxIds.get(recipientGetSocialGuid);

            // Try to find the dialog, if we find it all is good
            for (Dialog possibleMatch : chatEngine.dialogs.values()) {
                if (possibleMatch.getRecipientId() == recipientId) {
                    dialog = possibleMatch;
                    break;
                }
            }

            // Create a 'fake' dialog, might 'become real' if calling #sendMessage, when the dialog id is known (#createDialog has been called)
            if (dialog == null) {
                // Make this not fake in sendMessage
                dialog = new Dialog();
                // The fake dialog has no dialog id or QuickBlox dialog until sendMessage creates
                // one.
                dialog.setFakeRecipient(chatEngine.getSocialUsers.get(chatEngine.quickBloxIds.get(recipientGetSocialGuid)));
            }

            return dialog;
        } else {
            // Failed, user not registered for Chat
            return null;
        }
    }

    // Subscribe to updates
    private static void createQuickBloxChat(Dialog dialog) throws XMPPException, SmackException {
        QBChat quickBloxChat;

        switch (dialog.getDialogType()) {
            case PRIVATE:
                quickBloxChat = chatEngine.quickBloxPrivateChatManager.createChat(dialog.getRecipientId(), chatInterface);
                break;
            case GROUP:
            case PUBLIC_GROUP:
                DiscussionHistory history = new DiscussionHistory();
                history.setMaxStanzas(0); // Don't require the group chat manager to retrieve any history, we have our own!

                QBGroupChat quickBloxGroupChat = chatEngine.quickBloxGroupChatManager.createGroupChat(dialog.getJID());
                quickBloxGroupChat.join(history);
                quickBloxChat = quickBloxGroupChat;
                break;
            default:
                // Unchecked, so callers declaring only the checked exceptions still propagate it.
                throw new RuntimeException("Unknown dialog type");
        }

        quickBloxChat.addMessageListener(chatInterface); // Only at this point are we actually listening to this chat
        dialog.setQuickBloxChat(quickBloxChat);
    }

    // Retrieve a list of blocked dialogs
    private static void getBlockedDialogs() throws QBResponseException {
        // Get all of the user's blocked dialogs
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("user_id", chatEngine.quickBloxUser.getId());

        List<QBCustomObject> quickBloxCustomObjects = QBCustomObjects.getObjects("BlockedDialogs", requestBuilder, (Bundle) null);

        // Only the first object is used. null clears the local list when the user has none.
        if (quickBloxCustomObjects.size() > 0) {
            // Only the first object of the user is used
            chatEngine.blockedDialogs.setQbCustomObject(quickBloxCustomObjects.get(0));
        } else {
            chatEngine.blockedDialogs.setQbCustomObject(null);
        }

        Log.i(LOG_TAG, "Blocked dialogs retrieved, count: %s", chatEngine.blockedDialogs.size());
    }

    // Refresh GetSocial user information of the current dialogs
    static void getMissingUsers() throws QBResponseException, InterruptedException {
        HashSet<Integer> quickBloxIds = new HashSet<>();
        for (Dialog dialog : chatEngine.dialogs.values()) {
            // Historical occupants are included so names still resolve for users who have left a
            // group.
            quickBloxIds.addAll(dialog.getOccupants());
            quickBloxIds.addAll(dialog.getHistoricalOccupants());
        }

        getUsersByQuickBloxIds(quickBloxIds);
    }

    // Retrieve GetSocial users by either QuickBlox or GetSocial ID's
    private interface GetUsersFromQuickBlox {
        ArrayList<QBUser> getUsers() throws QBResponseException;
    }

    static void getUsersByQuickBloxIds(final Collection<Integer> quickBloxIds) throws QBResponseException, InterruptedException {
        final HashSet<Integer> set = new HashSet<>(quickBloxIds);

        // Ids already cached are skipped. If nothing is left, no request is made, 0 is returned
        // and listeners are still notified.
        set.removeAll(chatEngine.quickBloxIds.values());

        // Retrieve the recipients QuickBlox users
        int usersRetrieved = getUsers(new GetUsersFromQuickBlox() {
            int page = 0;

            @Override
            public ArrayList<QBUser> getUsers() throws QBResponseException {

                // page is 0-based before the pre-increment and the request page is 1-based. With
                // 25 ids and a limit of 10, pages 1, 2 and 3 are requested (0, 10 and 20 are below
                // 25). At 30 an empty list is returned, which ends the loop in getUsers.
                if (page * USERS_PAGES_LIMIT < set.size()) {
                    return QBUsers.getUsersByIDs(set, new QBPagedRequestBuilder(USERS_PAGES_LIMIT, ++page), (Bundle) null);
                } else {
                    return new ArrayList<>();
                }
            }
        });

        Log.i(LOG_TAG, "GetSocial users retrieved by Chat IDs, count: %s", usersRetrieved);
    }

    static void getUsersByGetSocialGuids(final Collection<String> getSocialGuids) throws QBResponseException, InterruptedException {
        final HashSet<String> set = new HashSet<>(getSocialGuids);

        // Retrieve the recipients QuickBlox users
        int usersRetrieved = getUsers(new GetUsersFromQuickBlox() {
            int page = 0;

            @Override
            public ArrayList<QBUser> getUsers() throws QBResponseException {

                // Same paging as the id lookup. Logins are GetSocial GUIDs because signIn sets the
                // login to the GUID.
                if (page * USERS_PAGES_LIMIT < set.size()) {
                    return QBUsers.getUsersByLogins(set, new QBPagedRequestBuilder(USERS_PAGES_LIMIT, ++page), (Bundle) null);
                } else {
                    return new ArrayList<>();
                }
            }
        });

        Log.i(LOG_TAG, "GetSocial users retrieved by GetSocial GUIDs, count: %s", usersRetrieved);
    }

    // Get (and cache) GetSocial users
    private static int getUsers(GetUsersFromQuickBlox getUsersFromQuickBlox) throws QBResponseException, InterruptedException {
        // Synchronized maps because the GetUsers callbacks may write to them while this method is
        // still adding batches.
        final Map<String, Integer> quickBloxIds = Collections.synchronizedMap(new HashMap<String, Integer>());
        final Map<String, QBUser> quickBloxUsers = Collections.synchronizedMap(new HashMap<String, QBUser>());

        final Map<Integer, String> getSocialGuids = Collections.synchronizedMap(new HashMap<Integer, String>());

        final Map<Integer, Entity> getSocialUsers = Collections.synchronizedMap(new HashMap<Integer, Entity>());

        final AtomicInteger pending = new AtomicInteger();

        ArrayList<QBUser> quickBloxUserList;
        while ((quickBloxUserList = getUsersFromQuickBlox.getUsers()).size() > 0) {
            final Set<String> guids = new HashSet<>();

            for (QBUser quickBloxUser : quickBloxUserList) {
                String guid = quickBloxUser.getLogin();

                quickBloxIds.put(guid, quickBloxUser.getId());
                quickBloxUsers.put(guid, quickBloxUser);

                getSocialGuids.put(quickBloxUser.getId(), guid);

                guids.add(guid);
            }

            // Counted before the operation is sent, so a callback that finishes immediately cannot
            // bring pending to zero while a later batch is still outstanding.
            pending.incrementAndGet();

            // Retrieve the GetSocial users for whole batch
            final GetUsers getUsersOperation = new GetUsers();
            getUsersOperation.guids = guids;
            getUsersOperation.setObserver(new OperationObserver(false) {
                @Override
                protected void onSuccess(OperationBase operation) {

                    ResourceFactory<Entity> result = ((GetUsers) operation).users;
                    for (Entity getSocialUser : result) {
                        getSocialUsers.put(quickBloxIds.get(getSocialUser.getEntityBasic().getGuid()), getSocialUser);
                    }

                    decreasePending();
                }

                @Override
                protected void onFailure(OperationBase operation) {

                    decreasePending();
                }

                // Called on both success and failure, so every increment is matched and the wait
                // below always ends once all operations have reported back. notify is issued under
                // the same monitor the waiter holds.
                private void decreasePending() {

                    synchronized (pending) {
                        pending.decrementAndGet();
                        pending.notify();
                    }
                }
            });
            OperationHandler.getInstance().sendOperation(getUsersOperation);
        }

        // Wait until all the retrieved GetSocial user results have been returned
        synchronized (pending) {
            // Rechecked after each wake-up, because every callback notifies and only the last one
            // brings the count to zero.
            while (pending.get() != 0) {
                pending.wait();
            }
        }

        // Cache the retrieved users for later
        chatEngine.quickBloxIds.putAll(quickBloxIds);
        chatEngine.quickBloxUsers.putAll(quickBloxUsers);

        chatEngine.getSocialGuids.putAll(getSocialGuids);
        chatEngine.getSocialUsers.putAll(getSocialUsers);

        // NOTE: Hacky but it works, otherwise we have to let all address-callers (at various places) retrieve user information
        chatInterface.notifyOnDataChangedListeners();

        // Counts GetSocial entities received, not QuickBlox users found. Failed batches lower it.
        return getSocialUsers.size();
    }

    // Send a chat message
    static void sendMessage(int messageType, String messageText, Dialog dialog) throws QBResponseException, XMPPException, SmackException {
        // We have a fake dialog, create the real one
        if (dialog.isFake()) {
            // The recipient's GUID must already be in quickBloxIds, which getDialogByRecipientGuid
            // ensures before it creates a fake dialog. Caching under the new id makes later
            // lookups return this same object.
            QBDialog quickBloxDialog = chatEngine.quickBloxPrivateChatManager.createDialog(chatEngine.quickBloxIds.get(dialog.getRecipientGetSocialUser().getEntityBasic().getGuid()));
            dialog.setQuickBloxDialog(quickBloxDialog);

            chatEngine.dialogs.put(dialog.getDialogId(), dialog);
        }

        // If the dialog is blocked, unblock it (obviously we want to send a message again...)
        if (chatEngine.blockedDialogs.isBlocked(dialog)) {
            // Done before sending so the recipient's replies are not dropped by processMessage.
            unblock(dialog);
        }

        // Create the QuickBlox structure
        QBChatMessage quickBloxChatMessage = new QBChatMessage();
        quickBloxChatMessage.setProperty("type", "1");
        quickBloxChatMessage.setBody(messageText);
        quickBloxChatMessage.setSaveToHistory(true);
        quickBloxChatMessage.setDialogId(dialog.getDialogId());

        // Create the QuickBlox chat with this dialog
        if (dialog.getQuickBloxChat() == null) {
            // Not subscribed for updates yet
            createQuickBloxChat(dialog);
        }

        // Send the message and add it to the dialog
        dialog.getQuickBloxChat().sendMessage(quickBloxChatMessage);
        dialog.addMessage(quickBloxChatMessage);

        // Not exact, but it will do for our purposes
        quickBloxChatMessage.setDateSent(System.currentTimeMillis() / 1000);

        // Notify listeners of message updates
        dialog.notifyOnDataChangedListeners();
        chatInterface.notifyOnDataChangedListeners();

        // Send the recipient a push notification for one-to-one dialogs
        if (dialog.getDialogType() == QBDialogType.PRIVATE) {
            PushNotifications pushNotifications = new PushNotifications();
            pushNotifications.dialogId = dialog.getDialogId();
            pushNotifications.message = messageText;
            // Looks the GUID up by QuickBlox id, so the recipient must already have been loaded
            // through getUsers.
            pushNotifications.users = Collections.singletonList(chatEngine.getSocialGuids.get(dialog.getRecipientId())); // NOTE: only for one-to-one messages
            OperationHandler.getInstance().sendOperation(pushNotifications);
        }
    }

    // Process a received message
    static void processMessage(final QBChat chat, final QBChatMessage quickBloxChatMessage) throws QBResponseException, InterruptedException, XMPPException, SmackException {
        // Verify the message has a dialog ID
        if (quickBloxChatMessage.getDialogId() != null) {
            // Verify that this is not an echo of our own message
            if (!quickBloxChatMessage.getSenderId().equals(chatEngine.quickBloxUser.getId())) {

                // Set the 'Date Sent' value ourselves if it is missing
                if (quickBloxChatMessage.getDateSent() == 0) {
                    // Seconds, the same unit as date_sent used for history paging in
                    // retrieveHistory.
                    quickBloxChatMessage.setDateSent(System.currentTimeMillis() / 1000);
                }

                // Check if we know this dialog, otherwise add it to the Chat Interface
                Dialog dialog = chatEngine.dialogs.get(quickBloxChatMessage.getDialogId());

                if (dialog == null) {
                    // Try to retrieve it from QuickBlox
                    dialog = getDialogByDialogId(quickBloxChatMessage.getDialogId());

                    // Received a message from a dialog we do not know yet, refresh to make sure we have attached the user
                    getMissingUsers();

                    // The server does not know it either (the lookup needs exactly one match), so
                    // there is no dialog to add the message to.
                    if (dialog == null) {
                        return;
                    }
                }

                // Get the dialog and update it
                dialog.setQuickBloxChat(chat);

                // Messages for blocked dialogs are dropped, not stored, so they only appear again
                // if history is reloaded.
                if (!chatEngine.blockedDialogs.isBlocked(dialog)) {
                    dialog.addMessage(quickBloxChatMessage);
                    dialog.notifyOnDataChangedListeners();

                    // Notify observers of update
                    chatInterface.notifyOnDataChangedListeners();
                } else {
                    Log.i(LOG_TAG, "Chat message received for a blocked dialog, ignoring %s", quickBloxChatMessage);
                }
            } else {
                Log.i(LOG_TAG, "Chat message received from self, ignoring %s", quickBloxChatMessage);
            }
        } else {
            Log.i(LOG_TAG, "Chat message received without a dialog ID, ignoring %s", quickBloxChatMessage);
        }
    }

    // Retrieve messages for a given dialog
    static int retrieveHistory(Dialog dialog) throws QBResponseException, InterruptedException {
        // A fake dialog has no server-side dialog, so there is no history to fetch.
        if (dialog.isFake()) {
            return 0;
        }

        QBRequestGetBuilder messageRequest = new QBRequestGetBuilder();
        messageRequest.setPagesLimit(HISTORY_PAGES_LIMIT);
        messageRequest.sortDesc("date_sent");
        // getMessages is oldest-first, so index 0 is the oldest loaded message. lt on its date
        // fetches the next older page.
        if (dialog.getMessages().size() > 0) {
            messageRequest.lt("date_sent", dialog.getMessages().get(0).getDateSent());
        }

        List<QBChatMessage> quickBloxMessages = QBChatService.getDialogMessages(dialog.getQuickBloxDialog(), messageRequest, (Bundle) null);

        // Make sure the messages are in the right order, the list is chronological left-to-right (old-to-new)
        Collections.reverse(quickBloxMessages);

        dialog.addMessages(0, quickBloxMessages);

        // Retrieve participant information, if missing (NOTE: also triggers messages to be updated)
        getMissingUsers();

        dialog.notifyOnDataChangedListeners();

        return quickBloxMessages.size();
    }

    // Block a dialog
    // NOTE: Has side-effect: it adds the blocked status to local cache
    static void block(Dialog dialog) throws QBResponseException {
        // Get an up-to-date list of all blocked dialogs
        getBlockedDialogs();

        chatEngine.blockedDialogs.block(dialog);

        // Upload the blocked dialogs list
        QBCustomObject quickBloxCustomObject = chatEngine.blockedDialogs.getQuickBloxCustomObject();
        // No object id means the user has no BlockedDialogs object yet, so the first block creates
        // it.
        if (quickBloxCustomObject.getCustomObjectId() == null) {
            QBCustomObjects.createObject(quickBloxCustomObject);
        } else {
            QBCustomObjects.updateObject(quickBloxCustomObject);
        }

        chatInterface.notifyOnDataChangedListeners();

        Log.i(LOG_TAG, "Dialog %s blocked", dialog.getDialogId());
    }

    // Unblock a dialog
    // NOTE: Has side-effect: it removes the blocked status from local cache
    static void unblock(Dialog dialog) throws QBResponseException {
        // Get an up-to-date list of all blocked dialogs
        getBlockedDialogs();

        chatEngine.blockedDialogs.unblock(dialog);

        // Upload the blocked dialogs list
        QBCustomObject quickBloxCustomObject = chatEngine.blockedDialogs.getQuickBloxCustomObject();
        // Same create-or-update rule as in block.
        if (quickBloxCustomObject.getCustomObjectId() == null) {
            QBCustomObjects.createObject(quickBloxCustomObject);
        } else {
            QBCustomObjects.updateObject(quickBloxCustomObject);
        }

        chatInterface.notifyOnDataChangedListeners();

        Log.i(LOG_TAG, "Dialog %s unblocked", dialog.getDialogId());
    }

    //
    // Cleanup
    //

    // Close existing connections
    static void tearDown() {
        // Each step has its own try so a failure in one still runs the rest. The order is chat
        // logout, then user sign-out, then session deletion.
        try {
            chatEngine.quickBloxChatService.stopAutoSendPresence();
            chatEngine.quickBloxChatService.logout();
        } catch (Exception e) {
            Log.i(LOG_TAG, e, e.getMessage());
        }

        try {
            QBUsers.signOut();
        } catch (Exception e) {
            Log.i(LOG_TAG, e, e.getMessage());
        }

        try {
            QBAuth.deleteSession();
        } catch (Exception e) {
            Log.i(LOG_TAG, e, e.getMessage());
        }

        Log.i(LOG_TAG, "Chat connection torn down");
    }
}
