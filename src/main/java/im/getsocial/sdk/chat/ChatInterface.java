/*
 * Runs the chat for the signed-in user. Session updates and connectivity calls feed update(). On
 * the single worker thread, update() stops the running chat when its user leaves or changes, and
 * starts it through the Procedures chain when a verified user is online. Public requests and
 * incoming QuickBlox messages are queued as Jobs on the same worker, so all chat work runs in
 * submission order and never in parallel. Results come back to listeners through the main-looper
 * Handler. The shared state is the ChatEngine, which Dialog and the adapters read, and the up
 * flag.
 */
package im.getsocial.sdk.chat;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.listeners.QBGroupChatManagerListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The chat façade. Procedures run one at a time on the chat worker thread; results and data
 * changes reach the listeners on the main looper. The chat is up while a user is verified and the
 * device is online.
 * <p/>
 * The constructor must not use Procedures: its static fields call getInstance().
 */
public class ChatInterface implements QBMessageListener, QBPrivateChatManagerListener, QBGroupChatManagerListener {

    private static final String LOG_TAG = "Chat Interface";

    /**
     * Created lazily under the class lock, so there is only one instance and one worker thread.
     */
    private static ChatInterface instance;

    public static synchronized ChatInterface getInstance() {
        if (instance == null) {
            instance = new ChatInterface();
        }
        return instance;
    }

    public interface OnDialogListener {
        void onDialog(Dialog dialog);
    }

    public interface OnHistoryListener {
        void onHistory(int messagesRetrieved);
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    private final ChatEngine chatEngine = new ChatEngine();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every Job, so start, stop and requests never overlap. The daemon flag keeps
     * this thread from holding the VM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GetSocial Chat");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Copy-on-write, so the loop in notifyOnMain can iterate on the main looper while other
     * threads add or remove listeners.
     */
    private final List<OnDataChangedListener> onDataChangedListeners = new CopyOnWriteArrayList<>();

    // Connected, signed in and dialogs loaded
    private volatile boolean up;

    private ChatInterface() {
        // Every user session update re-runs update() with the last known connectivity, so sign-in,
        // verification and sign-out start or stop the chat without any connectivity change.
        UserSession.getInstance().addUserSessionObserver(new UserSession.UserSessionObserver() {
            @Override
            public void onUserSessionUpdated(UserSession userSession) {
                update(OperationHandler.connectivity);
            }
        });
    }

    ChatEngine getChatEngine() {
        return chatEngine;
    }

    boolean isUp() {
        return up;
    }

    public void onConnectivityChanged(boolean connected) {
        update(connected);
    }

    /**
     * Starts the chat for the verified user when online, tears it down when the user goes or
     * changes or the connection drops.
     */
    private void update(final boolean connected) {
        worker.execute(new Job() {
            @Override
            void call() {
                UserSession userSession = UserSession.getInstance();
                // user is null unless the device is online and the session is verified. A null
                // user means the chat must be down after this job.
                Session.Entity user = connected && userSession.getState() == UserSession.State.verified ? Session.getInstance().get(Session.Entity.Type.USER) : null;
                Session.Entity current = chatEngine.getSocialSessionUser;

                // Example: the chat runs for guid A and the session now holds guid B. A differs
                // from B, so stop() runs, and the next check can start B in the same job. If the
                // guid is still A, neither branch runs.
                if (current != null && (user == null || !user.getGuid().equals(current.getGuid()))) {
                    stop();
                }
                // Reads the engine's field again instead of current, because stop() may just have
                // reset the engine. A chat already running for the same user is left alone, so
                // repeated updates don't restart it.
                if (user != null && chatEngine.getSocialSessionUser == null) {
                    start(user, userSession.getUser());
                }
            }
        });
    }

    private void start(Session.Entity user, Entity entity) {
        // The user fields are set before the Procedures chain runs in this order. The first
        // exception abandons the remaining steps and stop() undoes them, so up becomes true only
        // after all six steps succeed.
        chatEngine.getSocialSessionUser = user;
        chatEngine.getSocialUser = entity;
        try {
            Procedures.createSession();
            Procedures.signIn();
            Procedures.startChatService();
            Procedures.doBackwardsCompatibility();
            Procedures.getDialogs();
            Procedures.getMissingUsers();
        } catch (Exception e) {
            Log.e(LOG_TAG, e, "Chat start failed");
            stop();
            return;
        }
        // up is set before listeners are told, so a refresh they make already sees the chat as up.
        up = true;
        notifyOnDataChangedListeners();
        Log.i(LOG_TAG, "Chat up");
    }

    private void stop() {
        // up goes false before teardown, so readers stop treating the chat as ready while it is
        // taken down. Listeners are told last, so they refresh from the reset engine.
        up = false;
        Procedures.tearDown();
        chatEngine.reset();
        notifyOnDataChangedListeners();
    }

    public void getDialogByDialogId(final String dialogId, OnDialogListener listener) {
        worker.execute(new DialogJob(listener) {
            @Override
            void call() throws Exception {
                // dialog is assigned before getMissingUsers runs, so if that second step throws,
                // the listener still gets the found dialog.
                dialog = Procedures.getDialogByDialogId(dialogId);
                // The screen reads the recipient of a dialog loaded here, as for an incoming one
                Procedures.getMissingUsers();
            }
        });
    }

    public void getDialogByRoomName(final String roomName, OnDialogListener listener) {
        worker.execute(new DialogJob(listener) {
            @Override
            void call() throws Exception {
                dialog = Procedures.getDialogByRoomName(roomName);
            }
        });
    }

    public void getDialogByGuid(final String getSocialGuid, OnDialogListener listener) {
        worker.execute(new DialogJob(listener) {
            @Override
            void call() throws Exception {
                // Unlike getDialogByDialogId, this lookup does not load missing users afterwards.
                dialog = Procedures.getDialogByRecipientGuid(getSocialGuid);
            }
        });
    }

    public void retrieveHistory(final Dialog dialog, final OnHistoryListener listener) {
        worker.execute(new Job() {
            // Stays 0 when retrieveHistory throws, so on failure the listener is still called,
            // with 0.
            int messagesRetrieved;

            @Override
            void call() throws Exception {
                messagesRetrieved = Procedures.retrieveHistory(dialog);
            }

            @Override
            void done() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHistory(messagesRetrieved);
                    }
                });
            }
        });
    }

    /**
     * No callback: a failed send is only logged by Job.
     */
    public void sendMessage(final int messageType, final String messageText, final Dialog dialog) {
        worker.execute(new Job() {
            @Override
            void call() throws Exception {
                Procedures.sendMessage(messageType, messageText, dialog);
            }
        });
    }

    public void blockDialog(final Dialog dialog) {
        worker.execute(new Job() {
            @Override
            void call() throws Exception {
                Procedures.block(dialog);
            }
        });
    }

    /**
     * Incoming message, on the chat service's thread. Handed to the worker because processing may
     * block on user lookups.
     */
    @Override
    public void processMessage(final QBChat chat, final QBChatMessage message) {
        // Queued behind any running start or request, so incoming messages are processed one at a
        // time in the order they arrive.
        worker.execute(new Job() {
            @Override
            void call() throws Exception {
                Procedures.processMessage(chat, message);
            }
        });
    }

    /**
     * A private chat opened by the other side: listen to it before its first message arrives.
     */
    @Override
    public void chatCreated(QBPrivateChat chat, boolean createdLocally) {
        if (!createdLocally) {
            chat.addMessageListener(this);
        }
    }

    /**
     * Group chats are created here and joined by Procedures, which adds the listener itself.
     */
    @Override
    public void chatCreated(QBGroupChat chat) {
        Log.v(LOG_TAG, "Group chat created %s", chat.getJid());
    }

    /**
     * The dialogs to list: every loaded dialog that is not blocked.
     */
    List<Dialog> getDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        // Iterates a snapshot of the values, so the loop does not walk the engine's map while the
        // worker may change it.
        for (Dialog dialog : new ArrayList<>(chatEngine.dialogs.values())) {
            if (!chatEngine.blockedDialogs.isBlocked(dialog)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    public int getNumberOfUnreadConversations() {
        int count = 0;
        // Counts dialogs, not messages. For example, unread counts of 0, 2 and 5 give 2.
        for (Dialog dialog : getDialogs()) {
            if (dialog.getUnreadCount() > 0) {
                count++;
            }
        }
        return count;
    }

    public void addOnDataChangedListener(OnDataChangedListener listener) {
        onDataChangedListeners.add(listener);
    }

    public void removeOnDataChangedListener(OnDataChangedListener listener) {
        onDataChangedListeners.remove(listener);
    }

    /**
     * Listeners are called on the main looper, whichever thread calls this.
     */
    public void notifyOnDataChangedListeners() {
        notifyOnMain(onDataChangedListeners);
    }

    /**
     * Takes the list as a parameter rather than reading the field, so Dialog can post its own
     * listeners through the same main-looper path.
     */
    void notifyOnMain(final List<OnDataChangedListener> listeners) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (OnDataChangedListener listener : listeners) {
                    listener.onDataChanged();
                }
            }
        });
    }

    private void onMain(Runnable runnable) {
        // Handler.post always queues, even when called on the main thread, so listeners never run
        // inside the caller's stack.
        mainHandler.post(runnable);
    }

    /**
     * Work for the chat worker. A failure is logged; done() runs either way.
     */
    private abstract static class Job implements Runnable {
        abstract void call() throws Exception;

        void done() {
        }

        @Override
        public void run() {
            // An Exception from call() is logged and done() still runs, so callbacks fire after
            // failures too. An Error is not caught and skips done().
            try {
                call();
            } catch (Exception e) {
                Log.w(LOG_TAG, e, "Chat call failed");
            }
            done();
        }
    }

    /**
     * Hands the dialog found by call(), or null on failure, to the listener on the main looper.
     */
    private abstract class DialogJob extends Job {
        private final OnDialogListener listener;
        /**
         * Written by call() on the worker and read by done()'s Runnable on the main looper. It
         * stays null unless call() assigns it.
         */
        Dialog dialog;

        DialogJob(OnDialogListener listener) {
            this.listener = listener;
        }

        @Override
        void done() {
            onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onDialog(dialog);
                }
            });
        }
    }

    /**
     * Base of the chat adapters. It follows its data source while a list observes it, and keeps
     * a copy of the data that changes only on the main looper, as a ListView requires.
     */
    abstract static class ObservingAdapter extends BaseAdapter implements OnDataChangedListener {
        /**
         * Number of registered DataSetObservers. The source is listened to only while this is
         * above zero.
         */
        private int observers;

        // Adds (true) or removes (false) this adapter as its source's listener
        abstract void listen(boolean on);

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            // On the first observer the adapter subscribes, then refreshes at once, since the
            // source may have changed while nothing was listening.
            if (observers++ == 0) {
                listen(true);
                onDataChanged();
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            // When the last observer leaves, the adapter unsubscribes, so the source's listener
            // list no longer holds it.
            if (--observers == 0) {
                listen(false);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes when items are inserted before it.
            return position;
        }
    }
}
