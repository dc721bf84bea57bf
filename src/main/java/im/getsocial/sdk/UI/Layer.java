/*
 * Base for the layers a Controller places a Screen into. It holds the current screen and leaves
 * adding, removing and counting views, invalidation and self-removal to subclasses.
 */
package im.getsocial.sdk.UI;

import android.view.View;

abstract class Layer {
	private Screen screen;
	
	Screen getScreen () {
		return this.screen;
	}
	
	void setScreen (Screen screen) {
		this.screen = screen;
	}
	
	/**
	 * Disposes the screen and removes the layer.
	 */
	void dispose () {
		if( this.screen != null ) {
			this.screen.onDispose();
		}
		removeSelf();
	}
	
	abstract void invalidate (View anchor);
	abstract void removeSelf ();
	abstract void addView (View view);
	abstract void addView (View view, int index);
	abstract void removeView (View view);
	abstract int getChildCount ();
}
