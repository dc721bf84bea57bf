/*
 * A layer variant that keeps the root out of the decor view and shows it in a focusable, full-size
 * PopupWindow, which invalidate places at 0,0 over the anchor's window. The removing flag tells
 * the dismiss listener whether removeSelf caused the dismissal.
 */
package im.getsocial.sdk.UI;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import im.getsocial.sdk.GetSocial;

/**
 * Shows the layer's views in a full-size, focusable PopupWindow anchored on the view layer's root.
 * The popup closes itself on the back key; the screen is then removed for good.
 */
class LayerPopupWindow extends LayerView {
	private PopupWindow popupWindow;
	private boolean removing;

	LayerPopupWindow(Activity activity) {
		super(activity, null);
		popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Only a dismissal by the popup itself, not one from removeSelf, is passed on.
				if( !removing && getScreen() != null ) {
					GetSocial.getController().removeScreen(true);
				}
			}
		});
	}

	@Override
	void invalidate(View anchor) {
		super.invalidate(anchor);
		if( !popupWindow.isShowing() ) {
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
		}
	}

	@Override
	void removeSelf() {
		// The flag is true only around dismiss, which calls the dismiss listener directly, so the
		// listener skips removeScreen for this dismissal.
		removing = true;
		popupWindow.dismiss();
		removing = false;
	}
}
