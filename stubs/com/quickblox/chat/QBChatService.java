// Stand-in for the QuickBlox chat SDK.
package com.quickblox.chat;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.QBStandInStore;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;

/**
 * A connection of one user to the chat. Every logged-in service of the process receives the messages meant
 * for its user; they arrive on one delivery thread. The static requests answer for the user signed in
 * through QBUsers.
 */
public class QBChatService {

    static final CopyOnWriteArrayList<QBChatService> connected = new CopyOnWriteArrayList<QBChatService>();
    static final ScheduledExecutorService DELIVERY = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "QuickBlox stand-in delivery");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static QBChatService instance;

    volatile QBUser user;
    private volatile QBPrivateChatManager privateChatManager = new QBPrivateChatManager(this);
    private volatile QBGroupChatManager groupChatManager = new QBGroupChatManager(this);
    private ScheduledFuture<?> presence;

    /**
     * An independent service, e.g. for a second user in a test. The SDK's own is getInstance().
     */
    public QBChatService() {
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new QBChatService();
        }
    }

    /**
     * The process-default service; null before init.
     */
    public static synchronized QBChatService getInstance() {
        return instance;
    }

    /**
     * Logs in with the user's id and password.
     */
    public void login(QBUser user) throws SmackException {
        // The SDK logs in by connecting to the XMPP chat server; here the id and password are
        // checked against the in-process store, and a mismatch or unknown id gives a
        // SmackException with the message not-authorized.
        QBUser known = QBStandInStore.chatLogin(user.getId(), user.getPassword());
        if (known == null) {
            throw new SmackException("not-authorized");
        }
        this.user = known;
        connected.addIfAbsent(this);
    }

    /**
     * Chats made so far receive nothing more; the managers start afresh.
     */
    public void logout() {
        // The SDK's logout disconnects from the chat server; here the service only leaves the
        // in-process list, so later deliveries skip it.
        connected.remove(this);
        user = null;
        privateChatManager = new QBPrivateChatManager(this);
        groupChatManager = new QBGroupChatManager(this);
    }

    /**
     * Tells the server every given number of seconds that the user is online, until stopped.
     */
    public synchronized void startAutoSendPresence(int seconds) {
        final int id = user.getId();
        stopAutoSendPresence();
        presence = DELIVERY.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The SDK sends an XMPP presence to the server; here each tick only records the
                // current time for the user in the store.
                QBStandInStore.presence(id);
            }
        }, 0, seconds, TimeUnit.SECONDS);
    }

    public synchronized void stopAutoSendPresence() {
        if (presence != null) {
            presence.cancel(false);
        }
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    /**
     * The signed-in user's dialogs (and the public rooms) of the type (any when null) that match the builder.
     */
    public static List<QBDialog> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder, Bundle params) throws QBResponseException {
        return QBStandInStore.dialogs(type, builder);
    }

    /**
     * Messages of the dialog that match the builder, oldest first unless it sorts; clears the user's unread count.
     */
    public static ArrayList<QBChatMessage> getDialogMessages(QBDialog dialog, QBRequestGetBuilder builder, Bundle params) throws QBResponseException {
        return QBStandInStore.messages(dialog.getDialogId(), builder);
    }
}
