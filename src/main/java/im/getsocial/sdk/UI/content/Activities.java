/*
 * A scrolling feed of activity posts with a post box floating at the top, pull-down refresh and
 * pull-up paging. The list shows the shared activities collection through ActivitiesAdapter.
 * loadMore fetches a page from newestID or oldestID, prepends or appends it, then updates the
 * cursors and the empty view. The first onResume runs refresh, a successful post reloads the
 * newest page, and a REFRESH_ACTIVITIES bus event does the same until onDestroy removes its
 * observer. The loading flag keeps at most one fetch in flight.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.EventObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.operations.GetDiscussions;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;

@SuppressLint("ViewConstructor")
public class Activities extends ContentView {

	/**
	 * Backing list shared with the adapter, and every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private ResourceFactory<Activity> activities = new ResourceFactory<>(Activity.class);

	/**
	 * group is passed to every GetDiscussions fetch, and tags is attached to each new post.
	 */
	private String group;
	private String tags;
	private Input input;
	private Discuss postActivity;
	/**
	 * True while a GetDiscussions fetch is in flight, and cleared by both of its observer
	 * callbacks.
	 */
	private boolean loading;

	/**
	 * Guids of the first and last loaded activity, both null until a page with items arrives or
	 * after refresh.
	 */
	private String newestID;
	private String oldestID;

	private EmptyView emptyView;
	private ActivitiesAdapter discussionAdapter;
	private OverscrollingListView overscrollingListView;

	/**
	 * Makes only the first onResume load the feed, so later resumes keep what is already shown.
	 */
	private boolean initialized;

	public Activities(Context context) {
		this(context, null, null);
	}

	public Activities(Context context, String group, String tags) {
		super(context);
		setTitle(Localisation.getStrings().ActivityTitle);

		this.group = group;
		this.tags = tags;

		discussionAdapter = new ActivitiesAdapter(this, activities);

		// Height 0 with weight 1 makes the list area fill whatever height the other static views
		// leave.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		linearLayoutParams.weight = 1;

		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(linearLayoutParams);
		addStaticView(frameLayout);

		emptyView = new EmptyView(context);
		emptyView.setVisibility(GONE);
		frameLayout.addView(emptyView);

		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Header and footer pull views, where true marks the top one, which loads newer items.
		overscrollingListView = new OverscrollingListView(context, new OverscrollView(context, true), new OverscrollView(context, false));
		overscrollingListView.setLayoutParams(frameLayoutParams);
		overscrollingListView.setCacheColorHint(0x00000000);
		overscrollingListView.setDivider(null);
		overscrollingListView.setAdapter(discussionAdapter);
		frameLayout.addView(overscrollingListView);

		frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		input = new Input(getContext(), Localisation.getStrings().ActivityPostPlaceholder, new Input.OnSubmitListener() {
			@Override
			public void onSubmit(final Input input, String text) {
				// Connectivity is checked first, so an offline submit shows the error without
				// asking the user to log in.
				if (!OperationHandler.connectivity) {
					ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);

				} else if (input.isPostEnabled()) {
					// Posting runs only once a user is authenticated, and the input stays disabled
					// until the post succeeds or fails.
					Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
						@Override
						public void onAuthenticatedUser() {
							input.setEnabled(false);

							postActivity = new Discuss();
							postActivity.comment = input.getText().trim();
							// Posts target the guid of the current game entity taken from the
							// session.
							postActivity.target = session.get(Session.Entity.Type.GAME).getGuid();
							postActivity.tags = tags;
							postActivity.setObserver(new OperationObserver(true) {
								@Override
								protected void onSuccess(OperationBase operation) {
									setLoading(false);
									input.clear();
									input.setEnabled(true);
									// Fetches the newest page so the new post appears, but this is
									// dropped if another fetch is still in flight.
									loadMore(true, null);
								}

								@Override
								protected void onFailure(OperationBase operation) {
									setLoading(false);
									input.setEnabled(true);

									if (!OperationHandler.connectivity) {
										ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);

									} else {
										ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
									}
								}
							});

							operationHandler.sendOperation(postActivity);
							setLoading(true);
						}
					});
				}
			}
		});
		input.setLayoutParams(frameLayoutParams);
		input.showBottomDivider();
		overscrollingListView.addFloatingViewAtStart(input);

		// Paired with removeObserver in onDestroy.
		Bus.getInstance().addObserverFor(Event.Type.REFRESH_ACTIVITIES, refreshActivitiesObserver);
	}

	@Override
	public void onResume() {
		if (!initialized) {
			initialized = true;
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		Bus.getInstance().removeObserver(refreshActivitiesObserver);
	}

	/** Clear activities and load all from start */
	public void refresh() {
		activities.clear();
		discussionAdapter.notifyDataSetChanged();

		// Both cursors are reset together with the list, so the next fetch is sent with a null
		// guid.
		newestID = null;
		oldestID = null;
		setLoading(true);
		loadMore(true, null);
	}

	/**
	 * Load more activities
	 *
	 * @param newer             True for newer(fresher), or False for older
	 * @param loadMoreCompleteListener The callback to be called on completed operation, null to skip
	 */
	public void loadMore(final boolean newer, final OnLoadMoreCompleteListener loadMoreCompleteListener) {
		// Only one load runs at a time. A call made while one is in flight is dropped, and its
		// listener is told of 0 loaded items so a pulled list closes again.
		if (!loading) {
			loading = true;

			// The cursor sent depends on the direction: newestID for newer pages, oldestID for
			// older ones.
			GetDiscussions getDiscussions = new GetDiscussions(newer ? newestID : oldestID, newer, group);
			getDiscussions.setObserver(new OperationObserver(true) {
				@Override
				protected void onSuccess(OperationBase operation) {
					loading = false;
					setLoading(false);
					if (newer) {
						activities.prepend(((GetDiscussions) operation).activities);
					} else {
						activities.append(((GetDiscussions) operation).activities);
					}
					discussionAdapter.notifyDataSetChanged();

					if (activities.size() > 0) {
						emptyView.setVisibility(GONE);

						// Each cursor moves only in its own direction, except that a null one is
						// filled from any page. After a first newer load of 3 items, newestID is
						// item 0 and oldestID is item 2.
						if (newer || newestID == null) {
							newestID = activities.get(0).getActivityBasic().getGuid();
						}

						if (!newer || oldestID == null) {
							oldestID = activities.get(activities.size() - 1).getActivityBasic().getGuid();
						}

					} else {
						// Reached when the list is still empty after merging, and shows the
						// no-activities placeholder padded below the floating input.
						emptyView.setEmptyImage("placeholderActivity");
						emptyView.setEmptyTitle(Localisation.getStrings().ActivityAllNoActivitiesPlaceholderTitle);
						emptyView.setEmptyText(Localisation.getStrings().ActivityAllNoActivitiesPlaceholderMessage);
						emptyView.setPadding(0, input.getHeight(), 0, 0);
						emptyView.setVisibility(VISIBLE);
					}

					if (loadMoreCompleteListener != null) {
						// Reports the size of this page, not the list total, so the pull view
						// knows how many rows were added.
						loadMoreCompleteListener.onLoadMoreComplete(((GetDiscussions) operation).activities.size());
					}
				}

				@Override
				protected void onFailure(OperationBase operation) {
					loading = false;
					setLoading(false);

					// A failure shows the connection placeholder only when nothing is loaded, and
					// rows already loaded stay visible.
					if (activities.size() == 0) {
						emptyView.setEmptyImage("placeholderNetwork");
						emptyView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
						emptyView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
						emptyView.setPadding(0, input.getHeight(), 0, 0);
						emptyView.setVisibility(VISIBLE);
					}

					if (loadMoreCompleteListener != null) {
						loadMoreCompleteListener.onLoadMoreComplete(0);
					}
				}
			});
			OperationHandler.getInstance().sendOperation(getDiscussions);
		} else if (loadMoreCompleteListener != null) {
			loadMoreCompleteListener.onLoadMoreComplete(0);
		}
	}

	/**
	 * Field initializers run before the constructor body, so this observer is non-null when the
	 * constructor registers it.
	 */
	private EventObserver refreshActivitiesObserver = new EventObserver(true) {
		@Override
		public void onReceive(Event.Type type, Object details) {
			loadMore(true, null);
		}
	};

	// inner classes

	private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {

		/**
		 * before is true for the top view, which loads newer items, and point is the 64-unit pull
		 * distance that triggers a load.
		 */
		private boolean before;
		private int point;
		private TextView textView;
		private LoadingIndicator progressBar;

		public OverscrollView(Context context, boolean before) {
			super(context);
			point = scale(64);
			this.before = before;

			setOrientation(VERTICAL);
			setGravity(before ? Gravity.BOTTOM : Gravity.TOP);

			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
			textView = new TextView(context);
			Utilities.setTextStyle(textView, GetSocial.getInstance().getConfiguration().getTextStyle("overscroll"));
			textView.setLayoutParams(linearLayoutParams);
			textView.setGravity(Gravity.CENTER);
			addView(textView);

			linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
			progressBar = new LoadingIndicator(getContext());
			progressBar.setLayoutParams(linearLayoutParams);
			progressBar.setPadding(scale(16), scale(16), scale(16), scale(16));
			progressBar.setVisibility(GONE);
			addView(progressBar);
		}

		@Override
		public void onVisiblePixelsChanged(int visiblePixels) {
			textView.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);

			// Below point the label asks the user to keep pulling, and at or past it the label
			// asks them to release.
			if (visiblePixels < point) {
				textView.setText(before ? Localisation.getStrings().PullDownToRefresh : Localisation.getStrings().PullUpToLoadMore);

			} else {
				textView.setText(before ? Localisation.getStrings().ReleaseToRefresh : Localisation.getStrings().ReleaseToLoadMore);
			}
		}

		@Override
		public int onReleasedAt(int visiblePixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
			// Returns point while a load runs and 0 when the pull was too short to load.
			if (visiblePixels >= point) {
				textView.setVisibility(GONE);
				progressBar.setVisibility(VISIBLE);
				loadMore(before, new OnLoadMoreCompleteListener() {
					@Override
					public void onLoadMoreComplete(int loadedCount) {
						progressBar.setVisibility(GONE);

						if (loadedCount > 0 && before) {
							// Only newer loads that added rows move the list: with 5 rows
							// prepended, position 6 is placed point pixels from the top.
							overscrollingListView.setSelectionFromTop(loadedCount + 1, point);
						}

						// Posted so the done callback runs on a later pass of the list's message
						// queue, after the selection change above.
						overscrollingListView.post(new Runnable() {
							public void run() {
								listener.onOverscrollActionDone();
							}
						});
					}
				});
				return point;

			} else {
				return 0;
			}
		}
	}

	private interface OnLoadMoreCompleteListener {
		void onLoadMoreComplete(int loadedCount);
	}
}
