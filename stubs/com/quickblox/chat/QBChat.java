// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.users.model.QBUser;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;

/**
 * One conversation of a logged-in chat service. A listener added twice is called once.
 */
public abstract class QBChat {

    final QBChatService service;
    private final Set<QBMessageListener> listeners = new CopyOnWriteArraySet<QBMessageListener>();

    QBChat(QBChatService service) {
        this.service = service;
    }

    public void addMessageListener(QBMessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Stamps the sender and, when missing, date_sent on message, keeps a copy in its dialog's history if it is
     * to be saved, and hands a copy to each receiving chat in this process on the delivery thread.
     */
    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBUser user = service.user;
        if (user == null) {
            throw new SmackException.NotConnectedException();
        }
        message.setSenderId(user.getId());
        if (message.getDateSent() == 0) {
            message.setDateSent(System.currentTimeMillis() / 1000);
        }
        final QBChatMessage sent = new QBChatMessage(message);
        if (sent.isSaveToHistory() && sent.getDialogId() != null) {
            QBStandInStore.saveMessage(sent);
        }
        QBChatService.DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                for (QBChatService receiver : QBChatService.connected) {
                    QBChat chat = receivingChat(receiver, sent);
                    if (chat != null) {
                        chat.deliver(new QBChatMessage(sent));
                    }
                }
            }
        });
    }

    /**
     * The chat of receiver that gets message, or null. Runs on the delivery thread.
     */
    abstract QBChat receivingChat(QBChatService receiver, QBChatMessage message);

    private void deliver(QBChatMessage message) {
        for (QBMessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }
}
