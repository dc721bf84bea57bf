// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;

/**
 * The chat with one other user.
 */
public class QBPrivateChat extends QBChat {

    private final int participant;

    QBPrivateChat(QBChatService service, int participant) {
        super(service);
        this.participant = participant;
    }

    /**
     * The participant's service receives in its chat with the sender, made (and announced) if it has none.
     */
    @Override
    QBChat receivingChat(QBChatService receiver, QBChatMessage message) {
        QBUser user = receiver.user;
        return user != null && user.getId() == participant ? receiver.getPrivateChatManager().chat(message.getSenderId(), null, false) : null;
    }
}
