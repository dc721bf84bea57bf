/*
 * Lists the messages of one Dialog from a copy of its message list. The copy is refreshed when the
 * Dialog notifies, which ChatInterface posts to the main looper. Each row is a ChatRow, laid out
 * by whether the message is the user's own, with the sender's avatar and, in groups, the sender's
 * name.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;

import im.getsocial.sdk.UI.components.ChatRow;
import im.getsocial.sdk.resources.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one dialog, oldest first. The user's own messages sit on the right; the others
 * show the sender's avatar, and in group dialogs the sender's name.
 */
public class DialogAdapter extends ChatInterface.ObservingAdapter {

    private final ChatEngine chatEngine = ChatInterface.getInstance().getChatEngine();
    private final Dialog dialog;
    private List<QBChatMessage> messages;

    public DialogAdapter(Dialog dialog) {
        this.dialog = dialog;
        // An initial copy, so getCount works before any observer registers.
        messages = new ArrayList<>(dialog.getMessages());
    }

    @Override
    public void onDataChanged() {
        // Replaces the copy rather than editing it, so getView never sees the worker's appends
        // between notifications.
        messages = new ArrayList<>(dialog.getMessages());
        notifyDataSetChanged();
    }

    @Override
    void listen(boolean on) {
        if (on) {
            dialog.addOnDataChangedListener(this);
        } else {
            dialog.removeOnDataChangedListener(this);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public QBChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row. This adapter only ever creates ChatRow views, so the cast
        // holds.
        ChatRow row = convertView == null ? new ChatRow(parent.getContext()) : (ChatRow) convertView;
        QBChatMessage message = getItem(position);
        boolean mine = dialog.isMine(message);
        // There is no sender Entity for own messages, or while the sender's user is not loaded.
        // Then no avatar is set and no name is shown.
        Entity sender = mine ? null : chatEngine.getSocialUsers.get(message.getSenderId());

        row.isMine(mine);
        row.setMessage(message);
        if (sender != null) {
            row.setAvatar(sender.getEntityBasic().getAvatar());
        }
        // date_sent is in seconds, the row takes milliseconds.
        row.setDate(sender != null && dialog.getDialogType() != QBDialogType.PRIVATE ? sender.getEntityBasic().getDisplayName() : null, message.getDateSent() * 1000);
        return row;
    }
}
