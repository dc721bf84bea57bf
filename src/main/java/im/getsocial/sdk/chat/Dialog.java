/*
 * Wraps one QuickBlox dialog, or a local private dialog that holds only a recipient Entity until
 * setQuickBloxDialog makes it real. Recipient ids, users and names are resolved through maps in
 * the shared ChatEngine, keyed by QuickBlox id or by guid. The message list and the unread counter
 * are thread-safe because the chat worker appends while the UI reads. Changes reach listeners
 * through ChatInterface.notifyOnMain on the main looper.
 */
package im.getsocial.sdk.chat;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import im.getsocial.sdk.resources.Entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One QuickBlox dialog with its loaded messages, or a "fake" private dialog (only a recipient)
 * until the first message creates it on the server.
 */
public class Dialog {

    /**
     * Taken from the ChatInterface singleton, so creating a Dialog also creates ChatInterface if
     * it doesn't exist yet.
     */
    private final ChatEngine chatEngine = ChatInterface.getInstance().getChatEngine();

    private QBDialog quickBloxDialog;
    private QBChat quickBloxChat;
    private Entity fakeRecipient;

    // Oldest first. Written on the chat worker, read on the UI thread.
    private final List<QBChatMessage> messages = new CopyOnWriteArrayList<>();
    /**
     * Atomic because addMessage increments it on the worker while the UI reads or resets it.
     */
    private final AtomicInteger unreadCount = new AtomicInteger();
    private final List<ChatInterface.OnDataChangedListener> onDataChangedListeners = new CopyOnWriteArrayList<>();

    public QBDialog getQuickBloxDialog() {
        return quickBloxDialog;
    }

    /**
     * Makes the dialog real. The unread count starts from the server's count.
     */
    public void setQuickBloxDialog(QBDialog quickBloxDialog) {
        this.quickBloxDialog = quickBloxDialog;
        // The server's count replaces whatever was counted locally. A null count becomes 0.
        Integer unread = quickBloxDialog.getUnreadMessageCount();
        unreadCount.set(unread == null ? 0 : unread);
    }

    public QBChat getQuickBloxChat() {
        return quickBloxChat;
    }

    public void setQuickBloxChat(QBChat quickBloxChat) {
        this.quickBloxChat = quickBloxChat;
    }

    /**
     * A fake dialog has no id, reports type PRIVATE, and takes its recipient from fakeRecipient.
     */
    public boolean isFake() {
        return quickBloxDialog == null;
    }

    public void setFakeRecipient(Entity fakeRecipient) {
        this.fakeRecipient = fakeRecipient;
    }

    public String getDialogId() {
        return isFake() ? null : quickBloxDialog.getDialogId();
    }

    public QBDialogType getDialogType() {
        return isFake() ? QBDialogType.PRIVATE : quickBloxDialog.getType();
    }

    public String getJID() {
        return quickBloxDialog.getRoomJid();
    }

    public Collection<Integer> getOccupants() {
        return quickBloxDialog.getOccupants();
    }

    /**
     * Senders of the loaded messages, including people who have left the dialog since.
     */
    public Collection<Integer> getHistoricalOccupants() {
        // A set, so a sender of many messages appears once. Messages without a sender id, the
        // user's own unconfirmed ones, are left out.
        Set<Integer> senders = new HashSet<>();
        for (QBChatMessage message : messages) {
            if (message.getSenderId() != null) {
                senders.add(message.getSenderId());
            }
        }
        return senders;
    }

    /**
     * The other occupant of a private dialog, -1 for group dialogs.
     */
    public int getRecipientId() {
        if (getDialogType() == QBDialogType.PRIVATE) {
            if (isFake()) {
                // A fake dialog maps the recipient's guid to a QuickBlox id through the engine.
                return chatEngine.quickBloxIds.get(fakeRecipient.getEntityBasic().getGuid());
            }
            // Returns the first occupant that is not the signed-in user. With occupants [12, 34]
            // and own id 12 this gives 34. If every occupant is the user, it falls through to -1.
            for (Integer occupant : getOccupants()) {
                if (!occupant.equals(chatEngine.quickBloxUser.getId())) {
                    return occupant;
                }
            }
        }
        return -1;
    }

    /**
     * The recipient of a private dialog, null for group dialogs or while not loaded.
     */
    public Entity getRecipientGetSocialUser() {
        if (isFake()) {
            return fakeRecipient;
        }
        return getDialogType() == QBDialogType.PRIVATE ? chatEngine.getSocialUsers.get(getRecipientId()) : null;
    }

    public QBUser getRecipientQuickBloxUser() {
        // Maps the recipient's QuickBlox id to a guid, then the guid to a QBUser. A missing guid
        // gives null without a second lookup.
        String guid = isFake() ? fakeRecipient.getEntityBasic().getGuid() : chatEngine.getSocialGuids.get(getRecipientId());
        return guid == null ? null : chatEngine.quickBloxUsers.get(guid);
    }

    /**
     * The recipient's display name for private dialogs, the dialog's name for groups.
     */
    public String getName() {
        if (getDialogType() != QBDialogType.PRIVATE) {
            return quickBloxDialog.getName();
        }
        Entity recipient = getRecipientGetSocialUser();
        // The name is empty while the recipient's Entity is not loaded.
        return recipient == null ? "" : recipient.getEntityBasic().getDisplayName();
    }

    public List<QBChatMessage> getMessages() {
        // The live list, not a copy. DialogAdapter copies it before use.
        return messages;
    }

    /**
     * Appends a message. One that is not the user's own counts as unread.
     */
    public void addMessage(QBChatMessage message) {
        messages.add(message);
        // Own messages, including those without a sender id yet, never raise the unread count.
        if (!isMine(message)) {
            unreadCount.incrementAndGet();
        }
    }

    public void addMessages(int index, List<QBChatMessage> olderMessages) {
        // Inserts older messages without counting them as unread. With 5 loaded messages, n older
        // ones and index 0, the 5 move to positions n to n+4.
        messages.addAll(index, olderMessages);
    }

    /**
     * Text of the newest message, the server's last message while none are loaded.
     */
    public String getLastMessage() {
        return messages.isEmpty() ? quickBloxDialog.getLastMessage() : messages.get(messages.size() - 1).getBody();
    }

    /**
     * Date of the newest message in seconds, 0 for none.
     */
    public long getLastMessageDateSent() {
        return messages.isEmpty() ? quickBloxDialog.getLastMessageDateSent() : messages.get(messages.size() - 1).getDateSent();
    }

    /**
     * Messages the local user sent have no sender id until the server returns them.
     */
    boolean isMine(QBChatMessage message) {
        return message.getSenderId() == null || message.getSenderId().equals(chatEngine.quickBloxUser.getId());
    }

    public int getUnreadCount() {
        return unreadCount.get();
    }

    public void resetUnreadCount() {
        unreadCount.set(0);
    }

    public void addOnDataChangedListener(ChatInterface.OnDataChangedListener listener) {
        onDataChangedListeners.add(listener);
    }

    public void removeOnDataChangedListener(ChatInterface.OnDataChangedListener listener) {
        onDataChangedListeners.remove(listener);
    }

    /**
     * Listeners are called on the main looper.
     */
    public void notifyOnDataChangedListeners() {
        // Goes through ChatInterface, so dialog listeners and global listeners share the same
        // main-looper posting.
        ChatInterface.getInstance().notifyOnMain(onDataChangedListeners);
    }
}
