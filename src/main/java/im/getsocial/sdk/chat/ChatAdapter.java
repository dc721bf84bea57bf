/*
 * Backs the chat list view with ChatInterface's dialogs sorted by last message time, newest first.
 * While listening is on, each ChatInterface data change rebuilds the sorted list and refreshes the
 * view. Each row shows the dialog name, last message, date and recipient avatar, and a tap on the
 * avatar passes the recipient's guid to GetSocial.
 */
package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.ChatListRow;
import im.getsocial.sdk.resources.Entity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chat list: the user's dialogs that are not blocked, newest last message first.
 */
public class ChatAdapter extends ChatInterface.ObservingAdapter {

    private final ChatInterface chatInterface = ChatInterface.getInstance();
    /**
     * Declared after chatInterface so that field is already set when this initializer runs.
     */
    private List<Dialog> dialogs = sortedDialogs();

    private List<Dialog> sortedDialogs() {
        List<Dialog> list = chatInterface.getDialogs();
        Collections.sort(list, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog a, Dialog b) {
                // Arguments reversed give descending order; Long.compare avoids the overflow a
                // subtraction could cause.
                return Long.compare(b.getLastMessageDateSent(), a.getLastMessageDateSent());
            }
        });
        return list;
    }

    /**
     * Whether the chat is connected and its dialogs are loaded.
     */
    public boolean isUp() {
        return chatInterface.isUp();
    }

    @Override
    public void onDataChanged() {
        dialogs = sortedDialogs();
        // The list is replaced before the view is told, so the redraw reads the new data.
        notifyDataSetChanged();
    }

    @Override
    void listen(boolean on) {
        if (on) {
            chatInterface.addOnDataChangedListener(this);
        } else {
            chatInterface.removeOnDataChangedListener(this);
        }
    }

    @Override
    public int getCount() {
        return dialogs.size();
    }

    @Override
    public Dialog getItem(int position) {
        return dialogs.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only ChatListRow views are created here, so a recycled view can be cast.
        ChatListRow row = convertView == null ? new ChatListRow(parent.getContext()) : (ChatListRow) convertView;
        Dialog dialog = getItem(position);
        // Group dialogs have no recipient and get the group placeholder avatar.
        final Entity recipient = dialog.getRecipientGetSocialUser();

        row.setUsername(dialog.getName());
        row.setLastMessage(dialog.getLastMessage());
        long dateSent = dialog.getLastMessageDateSent();
        // The date arrives in seconds and the row takes milliseconds: 1500 becomes 1500000. A date
        // of 0 or less becomes -1.
        row.setDate(dateSent > 0 ? dateSent * 1000 : -1);
        row.setAvatar(recipient == null ? null : recipient.getEntityBasic().getAvatar());
        // A null listener clears one left on a recycled row by an earlier dialog.
        row.setAvatarClickListener(recipient == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSocial.getInstance().onUserAvatarClickIntent(recipient.getEntityBasic().getGuid());
            }
        });
        return row;
    }
}
