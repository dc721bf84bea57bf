/*
 * Maintains the unread notification and conversation badge counts and pushes both to registered
 * listeners. A change of the user entity and every activity resume trigger reload, which posts to
 * the main looper and either zeroes the count or sends a GetNotifications operation and counts the
 * unread results. changeNumberOfUnreadNotifications adjusts the count locally between loads. Chat
 * data changes re-read the conversation count. Every path ends in notifyIfChanged, which compares
 * both counts with the values last sent and calls listeners only when one differs.
 */
package im.getsocial.sdk.UI.notification;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.chat.ChatInterface;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.observers.EventObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetNotifications;
import im.getsocial.sdk.resources.Notification;

import java.util.ArrayList;

/**
 * Keeps the unread notification and conversation counters and tells its listeners, on the main
 * looper, whenever either changes.
 * The notification counter is the number of unread notifications among the user's newest
 * COUNTED_NOTIFICATIONS, loaded with GetNotifications when a user signs in or the game resumes,
 * and moved by changeNumberOfUnreadNotifications in between. No user means 0. The conversation
 * counter is read from ChatInterface, which reports its changes through a data-changed listener.
 * All state is touched on the main looper only.
 */
public class NotificationCenter {

    /**
     * Badges show at most "99", so the newest 99 notifications are enough to count.
     */
    private static final int COUNTED_NOTIFICATIONS = 99;

    /**
     * Created lazily by the synchronized getInstance, so at most one instance exists.
     */
    private static NotificationCenter singleton;

    public interface OnNumbersChangedListener {
        void onNumbersChanged(int unreadNotifications, int unreadConversations);
    }

    /**
     * Bound to the main looper; reload posts its work here, whichever thread triggered it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A plain list: adding the same listener twice makes it be called twice, and one remove drops
     * one occurrence.
     */
    private final ArrayList<OnNumbersChangedListener> listeners = new ArrayList<OnNumbersChangedListener>();
    private int numberOfUnreadNotifications;
    /**
     * The values last sent to listeners, both starting at 0; while the counts stay at 0 no
     * callback happens, and a new listener hears nothing until a count changes.
     */
    private int notifiedNotifications;
    private int notifiedConversations;

    public static synchronized NotificationCenter getInstance() {
        if (singleton == null) {
            singleton = new NotificationCenter();
        }
        return singleton;
    }

    /**
     * GetSocial builds this before the OperationHandler, so nothing is loaded here; the first load
     * follows the first user entity or resume.
     */
    private NotificationCenter() {
        Session.addEntityChangedObserver(new EntityChangedObserver(false) {
            @Override
            protected void onEntityChanged(Session.Entity.Type type, Session.Entity oldEntity, Session.Entity newEntity) {
                // Both sign-in and sign-out change the USER entity and reload; other entity types
                // are ignored.
                if (type == Session.Entity.Type.USER) {
                    reload();
                }
            }
        });
        Bus.getInstance().addObserverFor(Event.Type.ACTIVITY_ON_RESUME, new EventObserver(false) {
            @Override
            public void onReceive(Event.Type type, Object object) {
                reload();
            }
        });
        // The notification count is unchanged on this path, so listeners hear only when the
        // conversation count has moved.
        ChatInterface.getInstance().addOnDataChangedListener(new ChatInterface.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                notifyIfChanged();
            }
        });
    }

    public int getNumberOfUnreadNotifications() {
        return numberOfUnreadNotifications;
    }

    public int getNumberOfUnreadConversations() {
        // Read live from ChatInterface on every call and never cached here.
        return ChatInterface.getInstance().getNumberOfUnreadConversations();
    }

    /**
     * Moves the unread notification counter, e.g. -1 when a notification is marked as read.
     */
    public void changeNumberOfUnreadNotifications(int delta) {
        // The sum is stored unchecked: with 3 unread, a delta of -1 gives 2 and listeners hear (2,
        // current conversations).
        setNumberOfUnreadNotifications(numberOfUnreadNotifications + delta);
    }

    public void addOnNumbersChangedListener(OnNumbersChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnNumbersChangedListener(OnNumbersChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Counts the unread notifications among the newest ones. Runs on the main looper, whatever
     * thread asks for it.
     */
    private void reload() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, not when reload was called, so a sign-out in
                // between still yields 0.
                if (!Session.getInstance().has(Session.Entity.Type.USER)) {
                    setNumberOfUnreadNotifications(0);
                    return;
                }
                // Only the newest 99 are fetched, so unread notifications older than those are
                // never counted.
                GetNotifications getNotifications = new GetNotifications(null, true, COUNTED_NOTIFICATIONS);
                getNotifications.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        int unread = 0;
                        // For example, 99 fetched with 5 unread sets the counter to 5, replacing
                        // any local adjustments made since the last load.
                        for (Notification notification : ((GetNotifications) operation).notifications) {
                            if (!notification.getNotificationBasic().isRead()) {
                                unread++;
                            }
                        }
                        setNumberOfUnreadNotifications(unread);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        // The counter keeps its last value until the next load.
                    }
                });
                // Sent asynchronously; the count changes only when onSuccess runs, and overlapping
                // reloads each set it when their results arrive.
                OperationHandler.getInstance().sendOperation(getNotifications);
            }
        });
    }

    private void setNumberOfUnreadNotifications(int numberOfUnreadNotifications) {
        this.numberOfUnreadNotifications = numberOfUnreadNotifications;
        notifyIfChanged();
    }

    /**
     * Listeners are called only when one of the two counters differs from what they were last
     * told. The copy lets listeners add or remove listeners during the callbacks.
     */
    private void notifyIfChanged() {
        // The conversation count is re-read here, so every caller compares against current chat
        // data.
        int unreadConversations = getNumberOfUnreadConversations();
        if (numberOfUnreadNotifications == notifiedNotifications && unreadConversations == notifiedConversations) {
            return;
        }
        // The sent values are updated before the callbacks, so a listener that changes a count
        // triggers a fresh comparison instead of repeating the same numbers.
        notifiedNotifications = numberOfUnreadNotifications;
        notifiedConversations = unreadConversations;
        for (OnNumbersChangedListener listener : new ArrayList<OnNumbersChangedListener>(listeners)) {
            listener.onNumbersChanged(notifiedNotifications, notifiedConversations);
        }
    }
}
