// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

/**
 * The chat of a room. It receives the room's messages, its own included, once joined.
 */
public class QBGroupChat extends QBChat {

    private final String jid;
    private volatile boolean joined;

    QBGroupChat(QBChatService service, String jid) {
        super(service);
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    /**
     * The room sends no earlier messages: history asks for none at its only caller (setMaxStanzas(0)).
     */
    public void join(DiscussionHistory history) throws SmackException.NotConnectedException {
        if (service.user == null) {
            throw new SmackException.NotConnectedException();
        }
        // The SDK joins the room on the chat server and passes history on with the join; here
        // history is ignored, and joining only marks this chat so that receivingChat hands it the
        // room's messages.
        joined = true;
    }

    @Override
    QBChat receivingChat(QBChatService receiver, QBChatMessage message) {
        QBGroupChat chat = receiver.getGroupChatManager().chats.get(jid);
        return chat != null && chat.joined ? chat : null;
    }
}
