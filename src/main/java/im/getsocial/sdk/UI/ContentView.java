package im.getsocial.sdk.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for your screens.
 */
@SuppressLint("ViewConstructor")
public abstract class ContentView extends RelativeLayout {
	private Utilities.Scaler scaler;
	
	private FrameLayout loadingIndicator;
	protected ScrollView scrollView;
	protected LinearLayout staticContent;
	protected LinearLayout scrollingContent;
	
	/**
	 * Static views are inserted at this index, which pushes the scroll view (first child) down.
	 * After two static views, the scroll view sits at index 2, below them.
	 */
	private int viewsAdded;
	
	protected OperationHandler operationHandler;
	protected Session session;
	
	private String title = "";
	
	private Screen screen;
	
	public ContentView(Context context) {
		super(context);

		this.operationHandler = OperationHandler.getInstance();
		this.session = Session.getInstance();
		this.scaler = new Utilities.Scaler(context);

		this.staticContent = new LinearLayout(getContext());
		this.staticContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.staticContent.setOrientation(LinearLayout.VERTICAL);
		addView(this.staticContent);
		
		// A height of 0 with weight 1 makes the scroll view take the space left below the static
		// views.
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		scrollViewParams.weight = 1f;
		this.scrollView = new ScrollView(getContext());
		// The scroll view stays hidden until the first addScrollingView call.
		this.scrollView.setVisibility(GONE);
		this.scrollView.setLayoutParams(scrollViewParams);
		this.scrollView.setFillViewport(true);
		this.staticContent.addView(this.scrollView);
		
		this.scrollingContent = new LinearLayout(getContext());
		// The child of a ScrollView takes FrameLayout params.
		this.scrollingContent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.scrollingContent.setOrientation(LinearLayout.VERTICAL);
		this.scrollView.addView(this.scrollingContent);
		
		// The overlay swallows every touch, which blocks the content while loading. It is only
		// attached by setLoading(true).
		this.loadingIndicator = new FrameLayout(getContext()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// Let no touch events through...
				return true;
			}
		};
		this.loadingIndicator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		final FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(this.scale(48), this.scale(48));
		loadingParams.gravity = Gravity.CENTER;
		
		LoadingIndicator progressBar = new LoadingIndicator(getContext());
		progressBar.setLayoutParams(loadingParams);
		this.loadingIndicator.addView(progressBar);
	}

	protected int scale(int px) {
		return this.scaler.scale(px);
	}
	
	/**
	 * Sets the parent screen of this ContentView
	 * @param screen
	 */
	public void setScreen(Screen screen) {
		this.screen = screen;
		// The current title is pushed at once, so a title set before the screen was assigned still
		// arrives. The screen must not be null.
		screen.onTitleChanged(this, this.title);
	}
	
	/**
	 * Add a static view to your ContentView. Static views are stacked in the
	 * order they are added, above the scrolling content.
	 * @param view View to add.
	 */
	public void addStaticView (final View view) {
		staticContent.addView(view, this.viewsAdded++);
	}
	
	/**
	 * Add a scrollable view to your ContentView. 
	 * @param view View to add.
	 */
	public void addScrollingView (final View view) {
		this.scrollingContent.addView(view);
		scrollView.setVisibility(VISIBLE);
	}
	
	/**
	 * Shows the next content view on the stack.
	 * @param contentView
	 */
	public void next(ContentView contentView) {
		GetSocial.getController().showContentView(contentView);
	}

	/**
	 * Shows the previous content view on the stack.
	 */
	protected void previous() {
		GetSocial.getController().removeContentView();
	}
	
	/**
	 * Shows or hides the loading indicator
	 * @param loading Whether to show it or not
	 */
	public void setLoading(boolean loading) {
		if( loading ) {
			if( loadingIndicator.getParent() == null ) {
				// The parent checks make repeated calls harmless; adding a view that already has a
				// parent throws. The overlay is added last, so it draws on top.
				addView(this.loadingIndicator);
			}
		}
		else {
			if( loadingIndicator.getParent() != null ) {
				removeView(this.loadingIndicator);
			}
		}
	}
	
	/**
	 * Sets the title of this ContentView and passes it on to the parent screen.
	 * @param title
	 */
	public void setTitle(String title)
	{
		this.title = title;
		if (this.screen != null)
		{
			screen.onTitleChanged(this, title);
		}
	}
	
	public Screen getScreen() {
		return this.screen;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * Dispatches an on resume and fires analytics event
	 * @hide
	 */
	final void resume() {
		try {
			JSONObject details = new JSONObject();
			// If the JSON fails, no CONTENT_OPEN is fired, but onResume still runs.
			details.put("source", getNameForAnalytics());
			Bus.getInstance().fireEvent(Event.Type.CONTENT_OPEN, details);
		}
		catch (JSONException e) {
			Log.e(ContentView.class.getSimpleName(), e, "Could not create details for CONTENT_OPEN event");
		}
		onResume();
	}
	
	/**
	 * Dispatches an on pause and fires analytics event
	 * @hide
	 */
	final void pause() {
		Bus.getInstance().fireEvent(Event.Type.CONTENT_CLOSE, null);
		onPause();
	}

	/**
	 * Called when the content view is shown by the controller.
	 */
	public void onResume() {
		
	}
	
	/**
	 * Called when the content view is made invisible by the controller.
	 */
	public void onPause() {
		
	}
	
	/**
	 * Called when the content view is destroyed and will be gone.
	 */
	public void onDestroy() {
		
	}
	
	public void onNetworkStateChanged(boolean connected) {
		
	}
	
	/**
	 * Return the human readable name for this view, that's used in the open and close analytics event. 
	 */
	protected String getNameForAnalytics() {
		// ENGLISH avoids locale-specific lowercasing. FriendsView becomes "friendsview".
		return this.getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Internal listener used by the Screen holding the ContentView.
	 */
	public interface OnTitleChangedListener {
		public void onTitleChanged(ContentView contentView, String title);
	}
}
