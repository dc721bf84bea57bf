// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBGroupChatManagerListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The room chats of one chat service, one per room address.
 */
public class QBGroupChatManager {

    private final QBChatService service;
    final Map<String, QBGroupChat> chats = new ConcurrentHashMap<String, QBGroupChat>();
    private final Set<QBGroupChatManagerListener> listeners = new CopyOnWriteArraySet<QBGroupChatManagerListener>();

    QBGroupChatManager(QBChatService service) {
        this.service = service;
    }

    public void addGroupChatManagerListener(QBGroupChatManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * The chat of the room at roomJid, made on first use.
     */
    public QBGroupChat createGroupChat(String roomJid) {
        QBGroupChat made = new QBGroupChat(service, roomJid);
        QBGroupChat chat = chats.putIfAbsent(roomJid, made);
        if (chat != null) {
            return chat;
        }
        for (QBGroupChatManagerListener listener : listeners) {
            listener.chatCreated(made);
        }
        return made;
    }
}
