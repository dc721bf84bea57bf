// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog as the server shows it to one user: the unread count is that user's.
 */
public class QBDialog {

    private final String dialogId;
    private final QBDialogType type;
    private final List<Integer> occupants;
    private final String roomJid;
    private final String name;
    private final QBChatMessage lastMessage;
    private final Integer unreadMessageCount;

    /**
     * lastMessage is null when the dialog has no history.
     */
    public QBDialog(String dialogId, QBDialogType type, List<Integer> occupants, String roomJid, String name,
            QBChatMessage lastMessage, int unreadMessageCount) {
        this.dialogId = dialogId;
        this.type = type;
        this.occupants = new ArrayList<Integer>(occupants);
        this.roomJid = roomJid;
        this.name = name;
        this.lastMessage = lastMessage;
        this.unreadMessageCount = unreadMessageCount;
    }

    public String getDialogId() {
        return dialogId;
    }

    public QBDialogType getType() {
        return type;
    }

    public List<Integer> getOccupants() {
        return occupants;
    }

    /**
     * The room's XMPP address; null for private dialogs.
     */
    public String getRoomJid() {
        return roomJid;
    }

    public String getName() {
        return name;
    }

    public String getLastMessage() {
        return lastMessage == null ? null : lastMessage.getBody();
    }

    /**
     * Seconds; 0 when there is no message.
     */
    public long getLastMessageDateSent() {
        return lastMessage == null ? 0 : lastMessage.getDateSent();
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }
}
