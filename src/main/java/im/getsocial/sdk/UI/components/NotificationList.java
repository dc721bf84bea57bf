/*
 * Shows the user's notifications in a pull-to-refresh list, with an empty view for no results or a
 * failed load. Loading is paged by notification IDs: the newest and oldest shown IDs serve as
 * cursors, newer pages go to the front and older pages to the end of one shared resource list
 * backing the adapter. refresh posts a full reset and first load, and is also run when the
 * notification centre reports more unread notifications than before. The listener registered in
 * the constructor must be removed through onDestroy.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.content.NotificationAdapter;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetNotifications;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.strings.Localisation;

public class NotificationList extends ContentView implements RefreshableListView.OnRefreshListener {

    private RefreshableListView listView;
    /**
     * The list shows this view whenever the adapter has no rows; its texts are set on each empty
     * result.
     */
    private EmptyView emptyView;

    /**
     * Paging cursors: the GUIDs of the last and first items held, null until a load returns data.
     */
    private String oldestID = null;
    private String newestID = null;
    /**
     * Only one request runs at a time. Calls made while loading are dropped, not queued; a refresh
     * sends its load anyway, and the answer to the running request is then dropped.
     */
    private boolean loading = false;

    private NotificationAdapter adapter;
    /**
     * The one backing list; every adapter created by refresh wraps this same object.
     */
    private ResourceFactory<im.getsocial.sdk.resources.Notification> notifications = new ResourceFactory<im.getsocial.sdk.resources.Notification>(im.getsocial.sdk.resources.Notification.class);

    /**
     * Last unread count seen, used to spot increases reported by the notification centre.
     */
    private int numberOfUnreadNotifications;

    /*************************************************************************************************************************
     * CONSTRUCTOR
     *************************************************************************************************************************/

    public NotificationList(Context context) {
        super(context);

        emptyView = new EmptyView(getContext());
        addView(emptyView);

        listView = new RefreshableListView(getContext());
        listView.setOnRefreshListener(this);
        listView.setEmptyView(emptyView);
        addView(listView);

        NotificationCenter notificationCenter = NotificationCenter.getInstance();

        numberOfUnreadNotifications = notificationCenter.getNumberOfUnreadNotifications();
        // The listener field is initialised before this constructor body runs, so a real listener
        // is registered here.
        notificationCenter.addOnNumbersChangedListener(onNumbersChangedListener);

        // Starts the first load at construction, so the list begins filling without a caller.
        refresh();
    }

    /*************************************************************************************************************************
     * DESTROY
     * ************************************************************************************************************************/

    @Override
    public void onDestroy() {
        // Unregisters from the shared notification centre; without this the centre keeps a
        // reference to this view and may call refresh on it later.
        NotificationCenter.getInstance().removeOnNumbersChangedListener(onNumbersChangedListener);
    }

    /*************************************************************************************************************************
     * PUBLIC METHODS
     * ************************************************************************************************************************/

    public void refresh() {
        GetSocial.getController().post(new Runnable() {
            @Override
            public void run() {
                // The old data is dropped and a new adapter installed; pending answers tied to the
                // old adapter are then ignored by the check in loadMore.
                notifications.clear();
                adapter = new NotificationAdapter(getContext(), notifications);
                listView.setAdapter(adapter);
                // Hidden so the empty view is not shown while the first page is loading.
                emptyView.setVisibility(INVISIBLE);

                setContentShown(false);
                newestID = null;
                oldestID = null;
                loading = false;
                // First page of 20 with both cursors null.
                loadMore(true, 20);
            }
        });
    }

    public void loadMore(final boolean newer, final int results) {
        if (!loading) {
            loading = true;
            // The cursor matches the direction: newer pages continue from the newest ID, older
            // ones from the oldest.
            GetNotifications get = new GetNotifications(newer ? newestID : oldestID, newer, results);
            // A refresh installs a new adapter, so an answer for the one replaced is stale.
            final NotificationAdapter requested = adapter;

            get.setObserver(new OperationObserver(true) {

                @Override
                protected void onSuccess(OperationBase operation) {
                    // Returns before touching loading, which after a refresh belongs to the newer
                    // request.
                    if (adapter != requested) return;

                    if(newer) {
                        notifications.prepend(((GetNotifications)operation).notifications);
                    } else {
                        notifications.append(((GetNotifications)operation).notifications);
                    }
                    adapter.notifyDataSetChanged();

                    if (notifications.size() > 0) {
                        // Each direction moves its own cursor, and the other is set only when
                        // still null. Example: a first load of items A to T sets newest to A and
                        // oldest to T; a later older page ending at Z moves only oldest to Z.
                        if (newer || newestID == null) newestID = notifications.get(0).getNotificationBasic().getGuid();
                        if (!newer || oldestID == null) oldestID = notifications.get(notifications.size() - 1).getNotificationBasic().getGuid();
                    }

                    // Shown only when nothing at all is held, not when a page simply adds no
                    // items.
                    if(notifications.size() == 0) {
                        emptyView.setVisibility(VISIBLE);
                        emptyView.setEmptyImage("placeholderActivity");
                        emptyView.setEmptyTitle(Localisation.getStrings().NotificationPlaceholderTitle);
                        emptyView.setEmptyText(Localisation.getStrings().NotificationPlaceholderMessage);
                    }

                    // Ends the list's refresh indicator and clears loading so the next call is
                    // accepted.
                    listView.requestComplete();
                    loading = false;
                    setContentShown(true);
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    if (adapter != requested) return;
                    loading = false;
                    setContentShown(true);
                    listView.requestComplete();

                    // A failed load only shows the connection message when the list is still
                    // empty; existing rows stay visible.
                    if(notifications.size() == 0) {
                        emptyView.setVisibility(VISIBLE);
                        emptyView.setEmptyImage("placeholderActivity");
                        emptyView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
                        emptyView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
                    }
                }
            });

            OperationHandler.getInstance().sendOperation(get);
        }
    }

    /**
     * Shown content means the loading state is off, and hidden content turns it on.
     */
    public void setContentShown(boolean shown) {
        if (shown) {
            setLoading(false);
        } else {
            setLoading(true);
        }
    }

    /*************************************************************************************************************************
     * REFRESHABLE LIST VIEW EVENTS
     * ************************************************************************************************************************/

    @Override
    public void isStart() {
    }

    @Override
    public void onLoadNewer() {
        // Pulling for newer items or reaching the end of the list each asks for 20 more in its
        // direction.
        loadMore(true, 20);
    }

    @Override
    public void onLoadOlder() {
        loadMore(false, 20);
    }

    @Override
    public void onAutoRefreshComplete(int newest) {
    }

    /*************************************************************************************************************************
     * LISTENER
     * ************************************************************************************************************************/

    private NotificationCenter.OnNumbersChangedListener onNumbersChangedListener = new NotificationCenter.OnNumbersChangedListener() {
        @Override
        public void onNumbersChanged(int numberOfUnreadNotifications, int numberOfUnreadConversations) {
            // Only a rise in the unread count reloads the list; a fall, such as after reading,
            // just updates the stored count.
            if(numberOfUnreadNotifications > NotificationList.this.numberOfUnreadNotifications) {
                refresh();
            }
            NotificationList.this.numberOfUnreadNotifications = numberOfUnreadNotifications;
        }
    };
}
