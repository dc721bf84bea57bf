/*
 * Shows one page at a time of the user's friends on a given provider, with an invite button pinned
 * to the bottom. Pulling past the list's end loads the next page, using the current friend count
 * as the offset. Tapping a row passes that Friend to the listener set through
 * setOnFriendSelectedListener. Any failed request hides the list and shows a no-connection
 * placeholder. The inner adapter and overscroll view share the outer friends collection and the
 * loadMore method.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.UI.components.UserRow;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetFriendsOnProvider;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Friend;
import im.getsocial.sdk.strings.Localisation;

@SuppressLint("ViewConstructor")
public class FriendList extends ContentView
{
	private String provider;
	
	/**
	 * Grows by append on each successful page; its size is both the adapter count and the next
	 * request offset.
	 */
	private ResourceFactory<Friend> friends = new ResourceFactory<Friend>(Friend.class);
	
	private ChatStartListAdapter friendsAdapter = new ChatStartListAdapter();
	
	private OnFriendSelectedListener onFriendSelectedListener;
	
	/**
	 * Set only between onResume and onPause; the invite button ignores taps while it is false.
	 */
	private boolean active;
	private Configuration configuration = GetSocial.getInstance().getConfiguration();
	private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
	
	private EmptyView noConnectionView;
	
	/**
	 * IDs let the list's RelativeLayout ABOVE rule refer to the button, so the list ends where the
	 * button begins.
	 */
	private static final int ID_LIST_VIEW = 100;
	private static final int ID_ASSET_BUTTON = 101;
	
	private OverscrollingListView overscrollingListView;
	
	public FriendList(Context context, String provider)
	{
		super(context);
		this.provider = provider;
		
		setTitle(Localisation.getStrings().ProfileSendChatMessageButton);
		RelativeLayout.LayoutParams layoutParams;
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		noConnectionView = new EmptyView(getContext());
		// The bottom padding matches the 68-unit button height, keeping the placeholder content
		// clear of the pinned button.
		noConnectionView.setPadding(0, 0, 0, scaler.scale(68));
		noConnectionView.setEmptyImage("placeholderNetwork");
		noConnectionView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
		noConnectionView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
		noConnectionView.setVisibility(View.GONE);
		addView(noConnectionView);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, scaler.scale(68));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		AssetButton assetButton = new AssetButton(getContext(), "inviteFriendsButtonNormal", "inviteFriendsButtonPressed");
		assetButton.setId(ID_ASSET_BUTTON);
		assetButton.setLayoutParams(layoutParams);
		assetButton.setPadding(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
		assetButton.setBackgroundColor(configuration.getColor("float"));
		assetButton.setTextStyle(configuration.getTextStyle("callToAction"));
		assetButton.setTextYOffsets(
			configuration.getDimension("callToActionTextYOffsetNormal", scaler),
			configuration.getDimension("callToActionTextYOffsetPressed", scaler)
		);
		assetButton.setText(Localisation.getStrings().InviteFriends);
		assetButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(active)
				{
					next(new SmartInvite(getContext(), PluginUtils.Source.FriendList));
				}
			}
		});
		addView(assetButton);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ABOVE, ID_ASSET_BUTTON);
		
		// The overscroll view passed here supplies the pull-to-load-more behaviour at the end of
		// the list.
		overscrollingListView = new OverscrollingListView(context, null, new OverscrollView(context));
		overscrollingListView.setId(ID_LIST_VIEW);
		overscrollingListView.setLayoutParams(layoutParams);
		overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
		overscrollingListView.setDividerHeight(0);
		overscrollingListView.setAdapter(friendsAdapter);
		overscrollingListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// With no listener set, tapping a friend does nothing.
				if(onFriendSelectedListener != null)
				{
					onFriendSelectedListener.onFriendSelected(friends.get(position));
				}
			}
		});
		addView(overscrollingListView);
		
		// Loading stays on until the first page request succeeds or fails; the initial request
		// passes no completion listener.
		setLoading(true);
		
		loadMore(null);
	}

	
	/**
	 * Fetches the next page for the provider, starting at the number of friends already loaded.
	 * Example: 25 loaded gives offset 25. On success it appends the page and refreshes the
	 * adapter. Either outcome calls the optional listener.
	 */
	private void loadMore(final OnLoadMoreCompleteListener onLoadMoreCompleteListener)
	{
		GetFriendsOnProvider getFriendsOnProvider = new GetFriendsOnProvider();
		getFriendsOnProvider.provider = provider;
		getFriendsOnProvider.offset = friends.size();
		getFriendsOnProvider.setObserver(new OperationObserver(true)
		{
			protected void onSuccess(OperationBase operation)
			{
				setLoading(false);
				
				friends.append(((GetFriendsOnProvider)operation).friends);
				friendsAdapter.notifyDataSetChanged();
				
				if(onLoadMoreCompleteListener != null)
				{
					onLoadMoreCompleteListener.onLoadMoreComplete();
				}
			}
			
			protected void onFailure(OperationBase operation)
			{
				setLoading(false);
				
				// This runs for a failed later page too, so friends already loaded are hidden
				// behind the placeholder.
				overscrollingListView.setVisibility(View.GONE);
				noConnectionView.setVisibility(View.VISIBLE);
				
				if(onLoadMoreCompleteListener != null)
				{
					onLoadMoreCompleteListener.onLoadMoreComplete();
				}
			}
		});
		OperationHandler.getInstance().sendOperation(getFriendsOnProvider);
	}

	
	public void setOnFriendSelectedListener(OnFriendSelectedListener onFriendSelectedListener)
	{
		this.onFriendSelectedListener = onFriendSelectedListener;
	}
	

	
	@Override
	public void onResume()
	{
		active = true;
	}
	
	@Override
	public void onPause()
	{
		active = false;
	}



	public interface OnFriendSelectedListener
	{
		public void onFriendSelected(Friend friend);
	}
	

	
	/**
	 * Reads straight from the outer friends collection, so notifyDataSetChanged after append is
	 * enough to show new rows.
	 */
	private class ChatStartListAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return friends.size();
		}
	
		public Object getItem(int position)
		{
			return friends.get(position);
		}
	
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Friend friend = friends.get(position);
			
			// Reused rows are cast to UserRow; this adapter only ever creates UserRow views, so
			// the cast matches.
			UserRow userRow = (UserRow)convertView;
			
			if(userRow == null)
			{
				userRow = new UserRow(getContext());
				userRow.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			// Row 0 uses the "listItemOdd" colour and row 1 uses "listItemEven", alternating from
			// there.
			userRow.setBackgroundColor(position % 2 == 0 ? configuration.getColor("listItemOdd") : configuration.getColor("listItemEven"));
			userRow.setTag(friend.getDisplayName());
			userRow.setAvatar(friend.getAvatar());
			
			return userRow;
		}
	}
	
	

	/**
	 * Footer shown when the list is overscrolled. Below the 64-scaled-unit threshold it prompts
	 * the user to pull up; at or past it, it prompts to release. Releasing past the threshold
	 * starts a page load and shows a spinner.
	 */
	private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener
	{
		private int point = scale(64);
		
		private TextView textView;
		private LoadingIndicator progressBar;
		
		
		public OverscrollView(Context context)
		{
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.TOP);
			
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, point);
			
			textView = new TextView(context);
			Utilities.setTextStyle(textView, GetSocial.getInstance().getConfiguration().getTextStyle("overscroll"));
			textView.setLayoutParams(linearLayoutParams);
			textView.setGravity(Gravity.CENTER);
			addView(textView);
			
			linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, point);
			
			progressBar = new LoadingIndicator(getContext());
			progressBar.setLayoutParams(linearLayoutParams);
			progressBar.setPadding(scale(16), scale(16), scale(16), scale(16));
			progressBar.setVisibility(View.GONE);
			addView(progressBar);
		}
		
		
		@Override
		public void onVisiblePixelsChanged(int visiblePixels)
		{
			// Each drag update resets the footer to text mode, restoring the text that
			// onReleasedAt hid during a load.
			textView.setVisibility(VISIBLE);
			progressBar.setVisibility(GONE);
			
			if(visiblePixels < point)
			{
				textView.setText(Localisation.getStrings().PullUpToLoadMore);
			}
			else
			{
				textView.setText(Localisation.getStrings().ReleaseToLoadMore);
			}
		}
		
		@Override
		public int onReleasedAt(int visiblePixels, final OverscrollingListView.OnOverscrollActionDoneListener listener)
		{
			// Example with a threshold of 64: releasing at 70 starts a load and returns 64, while
			// releasing at 40 returns 0 and starts nothing.
			if(visiblePixels >= point)
			{
				textView.setVisibility(GONE);
				progressBar.setVisibility(VISIBLE);
				
				loadMore(new OnLoadMoreCompleteListener()
				{
					public void onLoadMoreComplete()
					{
						progressBar.setVisibility(View.GONE);
						// The done callback is posted to the list view's queue, so it runs after
						// the current loadMore callback has returned.
						overscrollingListView.post(new Runnable()
						{
							public void run()
							{
								listener.onOverscrollActionDone();
							}
						});
					}
				});
				
				return point;
			}
			
			return 0;
		}
	}
	
	

	/**
	 * Lets the overscroll footer learn when a page request has finished, whether it succeeded or
	 * failed.
	 */
	private interface OnLoadMoreCompleteListener
	{
		public void onLoadMoreComplete();
	}
}
