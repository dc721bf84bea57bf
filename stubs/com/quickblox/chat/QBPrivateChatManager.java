// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.users.model.QBUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The private chats of one chat service, one per other user.
 */
public class QBPrivateChatManager {

    private final QBChatService service;
    private final Map<Integer, QBPrivateChat> chats = new HashMap<Integer, QBPrivateChat>();
    private final Set<QBPrivateChatManagerListener> listeners = new CopyOnWriteArraySet<QBPrivateChatManagerListener>();

    QBPrivateChatManager(QBChatService service) {
        this.service = service;
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * The chat with recipientId, made on first use; listener (may be null) is added to it.
     */
    public QBPrivateChat createChat(int recipientId, QBMessageListener listener) {
        return chat(recipientId, listener, true);
    }

    /**
     * The private dialog of this service's user and recipientId, created on the server on first use.
     */
    public QBDialog createDialog(int recipientId) throws QBResponseException {
        QBUser user = service.user;
        return QBStandInStore.privateDialog(user == null ? null : user.getId(), recipientId);
    }

    QBPrivateChat chat(int participant, QBMessageListener listener, boolean createdLocally) {
        QBPrivateChat chat;
        boolean created;
        synchronized (chats) {
            chat = chats.get(participant);
            created = chat == null;
            if (created) {
                chats.put(participant, chat = new QBPrivateChat(service, participant));
            }
            if (listener != null) {
                chat.addMessageListener(listener);
            }
        }
        if (created) {
            for (QBPrivateChatManagerListener managerListener : listeners) {
                managerListener.chatCreated(chat, createdLocally);
            }
        }
        return chat;
    }
}
