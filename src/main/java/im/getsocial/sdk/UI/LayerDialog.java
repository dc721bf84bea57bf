/*
 * A layer variant that passes null as the parent, so the root is not attached to the decor view
 * but becomes the dialog's content instead. invalidate shows the dialog on first use and again
 * after each dismissal by removeSelf. removeSelf only dismisses, so the root and the dialog stay
 * reusable.
 */
package im.getsocial.sdk.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import im.getsocial.sdk.GetSocial;

/**
 * Shows the layer's views in a full-screen, translucent Dialog. The dialog takes the key events
 * while it shows, so the back key pops a page here as GetSocial.handleBackButtonPressed does.
 */
class LayerDialog extends LayerView {
	private Dialog dialog;

	LayerDialog(Activity activity) {
		super(activity, null);
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(root);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Other keys return false so the dialog handles them as usual. The back key is
				// consumed on both down and up but acts only on up, so one press pops exactly one
				// view.
				if( keyCode != KeyEvent.KEYCODE_BACK ) return false;
				if( event.getAction() == KeyEvent.ACTION_UP ) {
					GetSocial.getController().removeContentView();
				}
				return true;
			}
		});
	}

	@Override
	void invalidate(View anchor) {
		super.invalidate(anchor);
		// A dismissed dialog can be shown again, so the layer is reused after removeSelf.
		if( !dialog.isShowing() ) {
			dialog.show();
		}
	}

	@Override
	void removeSelf() {
		dialog.dismiss();
	}
}
