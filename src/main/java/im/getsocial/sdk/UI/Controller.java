package im.getsocial.sdk.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class that holds and manages all the different UI elements and
 * their stacking.
 */

public class Controller {
	private Activity activity;
	private LayerView layerView;
	private LayerDialog layerDialog;
	private LayerPopupWindow layerPopupWindow;
	private Layer activeLayer;

	/**
	 * Called from GetSocial to add the GetSocial views to the activity.
	 *
	 * @param activity Active activity.
	 */
	public void addToActivity (Activity activity) {
		// The same activity is a no-op. The existing layers are kept, and a changed layer type is
		// not applied.
		if( activity == this.activity ) return;
		this.activity = activity;
		
		if( this.layerView != null ) {
			this.layerView.dispose();
			this.layerView = null;
		}
		if( this.layerDialog != null ) {
			this.layerDialog.dispose();
			this.layerDialog = null;
		}
		if( this.layerPopupWindow != null ) {
			this.layerPopupWindow.dispose();
			this.layerPopupWindow = null;
		}
		
		// The view layer is always created, even when a dialog or popup is active. post,
		// postDelayed and isOurLayerView rely on its root. Layer types other than 2 and 3 stay on
		// the view layer.
		this.activeLayer = this.layerView = new LayerView(activity);
		switch(GetSocial.getInstance().getConfiguration().getLayerType()) {
			// dialog layer
			case GetSocial.LAYER_TYPE_DIALOG: {
				this.activeLayer = this.layerDialog = new LayerDialog(activity);
				break;
			} 
			// popup window layer
			case GetSocial.LAYER_TYPE_POP_UP_WINDOW: {
				this.activeLayer = this.layerPopupWindow = new LayerPopupWindow(activity);
				break;
			}
		}
		// The old layers are gone, so listeners that were told onOpen are told onClose.
		this.notifyOnLayerStateChangeListeners();
	}
	
	/**
	 * Get the current reference to the activity our current view is added to.
	 * @return The current activity
	 */
	public Activity getActivity() {
		return this.activity;
	}
	
	/**
	 * Run a runnable on the UI thread.
	 * @param runnable
	 */
	public void post(Runnable runnable) {
		// This needs addToActivity to have run; before that, layerView is null.
		this.layerView.root.post(runnable);
	}
	
	/**
	 * Run a runnable on the UI thread after a delay
	 * @param runnable
	 * @param delay delay in ms
	 */
	public void postDelayed(Runnable runnable, int delay) {
		this.layerView.root.postDelayed(runnable, delay);
	}
	
	/**
	 * Checks if a view is the root view of our view layer
	 * @param view
	 * @return true if it is our root view, else false
	 */
	public boolean isOurLayerView(View view) {
		return view == this.layerView.root; 
	}
	
	/**
	 * Invalidates the dialog and popup window layers
	 * @param view 
	 */
	void invalidateLayers (View view) {
		if( this.layerDialog != null )
			this.layerDialog.invalidate(view);
		if( this.layerPopupWindow != null )
			this.layerPopupWindow.invalidate(view);
	}
	
	/**
	 * Closes the screen.
	 * @param isFinal True to signal that this is the last time, the screen
	 * is shown. Otherwise its content is kept for restoreScreen.
	 */
	public void close(final boolean isFinal) {
		final Screen screen = this.activeLayer.getScreen();
		if( screen != null ) {
			// Extraction and close run later on the view's thread, not at call time.
			screen.root.post(new Runnable() {
				@Override
				public void run() {
					if( !isFinal ) {
						// A final close leaves any earlier restorableContent in place.
						restorableContent = screen.extractContent();
					}
					screen.close(isFinal);
				}
			});
		}
	}
	
	private ArrayList<ContentView> restorableContent;
	/**
	 * Checks if restoreScreen would restore a screen.
	 */
	public boolean canRestore () {
		return this.restorableContent != null;
	}
	
	/**
	 * Restores the screen content left on a non-final close. Call canRestore first,
	 * as there is no check here.
	 */
	public void restoreScreen () {
		// This throws if nothing is restorable, so check canRestore first. Each view is detached
		// from its old parent, because a view that still has a parent cannot be added again.
		for( ContentView contentView : this.restorableContent ) {
			if( contentView.getParent() != null ) {
				((ViewGroup)contentView.getParent()).removeView(contentView);
			}
			showContentView( contentView );
		}
		this.restorableContent = null;
	}
	
	/**
	 * Shows a new content view and fires the according analytics event
	 * @param contentView The new ContentView to display
	 */
	public void showContentView(ContentView contentView) {
		Screen screen = this.activeLayer.getScreen();

		// Only the first content view creates the screen. It is inserted at index 0, below custom
		// views, and the first view fires SOCIAL_BAR_OPEN. Later views are just stacked.
		if(screen == null) {
			screen = new Screen(this.activity);
			this.activeLayer.setScreen(screen);
			this.activeLayer.addView(screen.root, 0);
			this.activeLayer.invalidate(this.layerView.root);
			
			this.notifyOnLayerStateChangeListeners();
			doAnalytics(contentView);
		}
		screen.addContentView(contentView);
	}
	
	/**
	 * Removes the last content view from the stack.
	 * @return True if a view is removed
	 */
	public boolean removeContentView() {
		Screen screen = this.activeLayer.getScreen();
		if( screen != null ) {
			screen.removeContentView();
		}
		return screen != null ? true : false;
	}
	
	void removeScreen(boolean forever) {
		Screen screen = this.activeLayer.getScreen();
		if( screen != null ) {
			// Only a forever removal disposes the screen; otherwise its content views survive.
			if( forever ) {
				screen.onDispose();
			}
			this.activeLayer.removeView(screen.root);
			this.activeLayer.setScreen(null);
			this.activeLayer.removeSelf();
			this.notifyOnLayerStateChangeListeners();
			doAnalytics(null);
		}
	}
	
	public void addCustomView(View view) {
		this.activeLayer.addView(view);
		
		this.notifyOnLayerStateChangeListeners();
	}
	
	public void removeCustomView(View view) {
		this.activeLayer.removeView(view);
		
		this.notifyOnLayerStateChangeListeners();
	}

	public void addCustomView(View view, boolean forceLayerView) {
		// forceLayerView targets the view layer even while a dialog or popup layer is active.
		Layer layer = forceLayerView ? this.layerView : this.activeLayer;
		layer.addView(view);
		this.notifyOnLayerStateChangeListeners();
	}
	
	public void removeCustomView(View view, boolean forceLayerView) {
		Layer layer = forceLayerView ? this.layerView : this.activeLayer;
		layer.removeView(view);
		this.notifyOnLayerStateChangeListeners();
	}
	
	private void doAnalytics(ContentView contentView) {
		if (contentView != null) {
			try {
				JSONObject analytics = new JSONObject();
				
				analytics.put("source", contentView.getNameForAnalytics());
				Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_OPEN, analytics);
			}
			catch (JSONException e) {
				Log.e(Controller.class.getSimpleName(), e, "Unable to track SOCIAL_BAR_OPEN event");
			}
		} else {
			Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_CLOSE);
		}
	}
	
	private boolean open;
	private ArrayList<GetSocial.OnLayerStateChangeListener> onLayerStateChangeListeners = new ArrayList<GetSocial.OnLayerStateChangeListener>();
	
	public void addOnLayerStateChangeListener(GetSocial.OnLayerStateChangeListener listener) {
		this.onLayerStateChangeListeners.add(listener);
	}
	
	public void removeOnLayerStateChangeListener(GetSocial.OnLayerStateChangeListener listener) {
		this.onLayerStateChangeListeners.remove(listener);
	}
	
	private void notifyOnLayerStateChangeListeners() {
		// The copy lets listeners add or remove listeners during the callbacks.
		final ArrayList<GetSocial.OnLayerStateChangeListener> onLayerStateChangeListeners = new ArrayList<GetSocial.OnLayerStateChangeListener>(this.onLayerStateChangeListeners);
		// onOpen and onClose fire only when the active layer's child count crosses between zero
		// and non-zero. Repeated adds or removes do not fire them again.
		if( !open && activeLayer.getChildCount() > 0 ) {
			open = true;
			for( GetSocial.OnLayerStateChangeListener listener : onLayerStateChangeListeners ) {
				listener.onOpen();
			}
		}
		else if( open && activeLayer.getChildCount() == 0) {
			open = false;
			for( GetSocial.OnLayerStateChangeListener listener : onLayerStateChangeListeners ) {
				listener.onClose();
			}
		}
	}
	
	public void onNetworkStateChanged(boolean connected) {
		if (this.layerView.getScreen() != null) {
			this.layerView.getScreen().onNetworkStateChanged(connected);
		}
		if (this.layerDialog != null && this.layerDialog.getScreen() != null) {
			this.layerDialog.getScreen().onNetworkStateChanged(connected);
		}
		if (this.layerPopupWindow != null && this.layerPopupWindow.getScreen() != null) {
			this.layerPopupWindow.getScreen().onNetworkStateChanged(connected);
		}
	}
}
