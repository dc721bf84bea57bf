/*
 * Base view layer. The constructor copies the configured preferred window size into Screen's
 * static fields and creates the root, attaching it when a parent is given. invalidate shows the
 * root and brings it to the front, addView shows it again, removeSelf hides it with GONE, and
 * dispose detaches it from whichever parent holds it. Subclasses override invalidate and
 * removeSelf but reuse addView, removeView and getChildCount, which all act on root.
 */
package im.getsocial.sdk.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import im.getsocial.sdk.GetSocial;

/**
 * The view layer: a full-size FrameLayout added as a direct child of the activity's decor view.
 * Its root stays attached while the layer lives, because Controller.post runs through it, so
 * removeSelf only hides it and dispose detaches it. The dialog and popup layers reuse the root as
 * the content of their own window.
 */
class LayerView extends Layer {
	final FrameLayout root;

	LayerView(Activity activity) {
		// The one-argument form attaches the root to the activity's decor view.
		this(activity, (ViewGroup)activity.getWindow().getDecorView());
	}

	/**
	 * @param parent The view the root is added to, or null when a subclass shows it in its own window.
	 */
	LayerView(Activity activity, ViewGroup parent) {
		// Every Screen is built after its layer, so the preferred window size is copied here.
		Configuration configuration = GetSocial.getInstance().getConfiguration();
		Screen.windowWidth = configuration.getPreferredWindowWidth();
		Screen.windowHeight = configuration.getPreferredWindowHeight();

		root = new FrameLayout(activity);
		if( parent != null ) {
			parent.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	void invalidate(View anchor) {
		root.setVisibility(View.VISIBLE);
		// Keeps the layer above views the game added to the decor view later.
		root.bringToFront();
	}

	@Override
	void removeSelf() {
		root.setVisibility(View.GONE);
	}

	@Override
	void dispose() {
		super.dispose();
		// The parent is looked up rather than assumed, because a subclass's root sits in another
		// window's view tree, or in none.
		if( root.getParent() != null ) {
			((ViewGroup)root.getParent()).removeView(root);
		}
	}

	@Override
	void addView(View view) {
		// An index of -1 appends after the existing children.
		addView(view, -1);
	}

	@Override
	void addView(View view, int index) {
		root.addView(view, index);
		// Adding a view makes a hidden layer visible again without waiting for invalidate.
		root.setVisibility(View.VISIBLE);
	}

	@Override
	void removeView(View view) {
		root.removeView(view);
	}

	@Override
	int getChildCount() {
		return root.getChildCount();
	}
}
