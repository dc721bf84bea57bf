/*
 * Holds a two-segment screen whose control switches between a notification list and a chat list,
 * with an unread badge count on each segment. Lifecycle calls (resume, pause, destroy, network
 * changes and screen assignment) are forwarded to both lists. Badge counts are read from
 * NotificationCenter when the screen is built, and kept current by a listener registered only
 * between onResume and onPause.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.widget.LinearLayout;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.Screen;
import im.getsocial.sdk.UI.components.BorderedSegmentedControl;
import im.getsocial.sdk.UI.components.NotificationList;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.strings.Localisation;

public class Notifications extends ContentView {

	private BorderedSegmentedControl borderedSegmentedControl;
	private NotificationList notificationList;
	private ChatList chatList;
	
	/**
	 * Pushes both unread totals onto the segment badges whenever NotificationCenter reports a
	 * change. It must be removed in onPause because it holds this view.
	 */
	private NotificationCenter.OnNumbersChangedListener onNumbersChangedListener = new NotificationCenter.OnNumbersChangedListener() {
		@Override
		public void onNumbersChanged(int unreadNotifications, int unreadConversations) {
			borderedSegmentedControl.setCount1(unreadNotifications);
			borderedSegmentedControl.setCount2(unreadConversations);
		}
	};
	
	public Notifications(Context context) {
		super(context);
		setTitle(Localisation.getStrings().NotificationTitle);
		borderedSegmentedControl = new BorderedSegmentedControl(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		notificationList = new NotificationList(getContext());
		notificationList.setLayoutParams(layoutParams);
		chatList = new ChatList(getContext());
		chatList.setLayoutParams(layoutParams);
		borderedSegmentedControl.setHeader1(Localisation.getStrings().ActivityTitle);
		borderedSegmentedControl.setContentView1(notificationList);
		borderedSegmentedControl.setHeader2(Localisation.getStrings().ChatListTitle);
		borderedSegmentedControl.setContentView2(chatList);
		
		addStaticView(borderedSegmentedControl);
		addStaticView(notificationList);
		addStaticView(chatList);
		
		// The listener only starts at onResume, so the current totals are copied here so the
		// badges are correct from the start.
		borderedSegmentedControl.setCount1(NotificationCenter.getInstance().getNumberOfUnreadNotifications());
		borderedSegmentedControl.setCount2(NotificationCenter.getInstance().getNumberOfUnreadConversations());
	}
	
	@Override
	protected String getNameForAnalytics() {
		return "allnotifications";
	}

	@Override
	public void setScreen(Screen screen) {
		super.setScreen(screen);
		notificationList.setScreen(screen);
		chatList.setScreen(screen);
	}

	@Override
	public void onResume() {
		NotificationCenter.getInstance().addOnNumbersChangedListener(onNumbersChangedListener);
		notificationList.onResume();
		chatList.onResume();
	}

	@Override
	public void onNetworkStateChanged(boolean isOn) {
		notificationList.onNetworkStateChanged(isOn);
		chatList.onNetworkStateChanged(isOn);
	}

	@Override
	public void onPause() {
		// Removing the listener here balances the registration in onResume, so a paused screen
		// gets no updates and is not held by the singleton.
		NotificationCenter.getInstance().removeOnNumbersChangedListener(onNumbersChangedListener);
		notificationList.onPause();
		chatList.onPause();
	}

	@Override
	public void onDestroy() {
		notificationList.onDestroy();
		chatList.onDestroy();
	}
}
