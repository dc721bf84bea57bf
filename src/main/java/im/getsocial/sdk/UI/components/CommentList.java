/*
 * Shows one activity followed by its comments in a pull-to-refresh list. The activity always stays
 * at index 0 of the shared resource list, and comments start at index 1, oldest first. loadMore
 * fetches one page through GetComments: newer pages use the newest comment's id and are appended,
 * while older pages use the oldest id and are inserted at index 1. A single loading flag lets only
 * one request run at a time, and both ids are refreshed from the list after each success. Older
 * pages are requested by the load-more button and by a LOAD_MORE_COMMENTS bus event, whose
 * observer stays registered until onDestroy.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;

import im.getsocial.sdk.UI.content.ActivitiesAdapter;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.EventObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetComments;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

@SuppressLint("ViewConstructor")
public class CommentList extends LoadMoreListView implements LoadMoreListView.OnRefreshListener {

    private ActivitiesAdapter adapter;
    private ResourceFactory<Activity> activities;
    private boolean loading = false;
    private String oldestID;
    private String newestID;
    private Activity activity;


    /**
     * Every LOAD_MORE_COMMENTS event on the bus loads an older page, with no scroll to the end.
     */
    private EventObserver loadMoreCommentsObserver = new EventObserver(true) {
        @Override
        public void onReceive(Event.Type type, Object extra) {
            loadMore(false, false);
        }
    };


    public CommentList(Context context, im.getsocial.sdk.UI.content.Activity contentView, Activity activity, boolean isDetailView) {
        super(context);

        this.activity = activity;
        activities = new ResourceFactory<Activity>(Activity.class);
        // The activity itself becomes the first item, and the adapter in comment mode renders the
        // whole list.
        activities.add(activity);

        this.setonRefreshListener(this);

        adapter = new ActivitiesAdapter(contentView,activities);
        adapter.setCommentViewBehaviour(true);
        this.setAdapter(adapter);

        // The first load is a newer-page request, made while newestID is still null.
        loadMore(true, isDetailView);

        Bus.getInstance().addObserverFor(new Event.Type[]{Event.Type.LOAD_MORE_COMMENTS}, loadMoreCommentsObserver);
    }

    public void loadMore(final boolean refresh, final boolean isDetailView) {
        // A call made while a request is in flight is dropped, not queued, so the caller must
        // trigger it again later.
        if (loading) {
            return;
        } else {
            loading = true;
        }

        // refresh picks the cursor: newestID for newer pages and oldestID for older ones. The flag
        // itself is also passed on to GetComments.
        GetComments operation = new GetComments(activity.getActivityBasic().getGuid(), refresh ? newestID : oldestID, refresh);
        operation.setObserver(new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                GetComments comments = (GetComments) operation;
                if (refresh) {
                    activities.append(comments.comments);
                } else {
                    // Older comments go right after the activity, ahead of the comments already
                    // shown.
                    activities.addAll(1, comments.comments);
                }

                // This runs only when at least one comment exists. Otherwise both ids keep their
                // earlier values, which are null after an empty first load.
                if (activities.size() > 1) {
                    // newest comment will be the last
                    newestID = activities.get(activities.size() - 1).getActivityBasic().getGuid();
                    // oldest one will be the first one
                    oldestID = activities.get(1).getActivityBasic().getGuid();
                }

                loading = false;
                requestComplete();

                // The adapter refresh is posted to the view's queue, so it runs on the UI thread
                // after the list has been changed.
                post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                if (isDetailView) {
                    // This is posted after the refresh runnable, so in the detail view the list
                    // jumps to its last row, the newest comment, once the adapter has been
                    // notified.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            CommentList.this.setSelection(CommentList.this.getAdapter().getCount() - 1);
                        }
                    });
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // Only the flags are cleared, so the next call or pull can retry with the same
                // cursor.
                loading = false;
                requestComplete();
            }
        });

        OperationHandler.getInstance().sendOperation(operation);
    }

    /**
     * Called when its screen is destroyed, so the app-wide bus no longer keeps this list.
     */
    public void onDestroy() {
        Bus.getInstance().removeObserver(loadMoreCommentsObserver);
    }

    @Override
    public void onLoadNewer() {
        // Pull-to-refresh fetches comments newer than newestID.
        loadMore(true, false);
    }

    /**
     * Scrolling does not load older pages. Only the button and the bus event request them.
     */
    @Override
    public void onLoadOlder() {
    }

    @Override
    public void onLoadMoreClicked() {
        // The load-more button fetches comments older than oldestID.
        loadMore(false, false);
    }

    @Override
    public void onRequestComplete() {
    }

    @Override
    public void onLoadMoreFinished() {
    }
}
