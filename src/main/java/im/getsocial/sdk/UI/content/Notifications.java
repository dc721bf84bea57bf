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
	private NotificationList view1;
	private ChatList view2;
	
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
		view1 = new NotificationList(getContext());
		view1.setLayoutParams(layoutParams);
		view2 = new ChatList(getContext());
		view2.setLayoutParams(layoutParams);
		borderedSegmentedControl.setHeader1(Localisation.getStrings().ActivityTitle);
		borderedSegmentedControl.setContentView1(view1);
		borderedSegmentedControl.setHeader2(Localisation.getStrings().ChatListTitle);
		borderedSegmentedControl.setContentView2(view2);
		
		addStaticView(borderedSegmentedControl);
		addStaticView(view1);
		addStaticView(view2);
		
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
		view1.setScreen(screen);
		view2.setScreen(screen);
	}

	@Override
	public void onResume() {
		NotificationCenter.getInstance().addOnNumbersChangedListener(onNumbersChangedListener);
		view1.onResume();
		view2.onResume();
	}

	@Override
	public void onNetworkStateChanged(boolean isOn) {
		view1.onNetworkStateChanged(isOn);
		view2.onNetworkStateChanged(isOn);
	}

	@Override
	public void onPause() {
		NotificationCenter.getInstance().removeOnNumbersChangedListener(onNumbersChangedListener);
		view1.onPause();
		view2.onPause();
	}

	@Override
	public void onDestroy() {
		view1.onDestroy();
		view2.onDestroy();
	}
}
