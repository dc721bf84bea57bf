/*
 * A full-size text input with fixed text and hint colors, text centered vertically and set to the
 * left, and a white background whose corner rounding is picked by an int type code. Codes other
 * than ROUNDED_NONE go through generateDrawable, which maps them to a white RoundedDrawable with a
 * 3-unit radius scaled for the screen.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.util.CompatibilityManager;

public class RoundedEditText extends CustomEditText {

	public static final int ROUNDED_TOP = 0;
	public static final int ROUNDED_BOTTOM = 1;
	public static final int ROUNDED_NONE = 2;
	public static final int ROUNDED = 3;

	private Utilities.Scaler scaler;

	public RoundedEditText(Context context, int type) {
		super(context);
		scaler = new Utilities.Scaler(context);

		// set defaults
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setTextSize(16);
		setTextColor(0xFF333333);
		setHintTextColor(0xFF786950);
		setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

		// ROUNDED_NONE skips the drawable and uses a flat white fill with square corners.
		if (type == ROUNDED_NONE) {
			setBackgroundColor(0xFFFFFFFF);

		} else {
			CompatibilityManager.viewSetBackground(this, generateDrawable(type));
		}
	}

	private Drawable generateDrawable(int type) {
		switch (type) {
			case ROUNDED_TOP:
				return new RoundedDrawable(0xFFFFFFFF, scaler.scale(3), RoundedDrawable.ROUND_TYPE.ROUNDED_TOP);

			case ROUNDED_BOTTOM:
				return new RoundedDrawable(0xFFFFFFFF, scaler.scale(3), RoundedDrawable.ROUND_TYPE.ROUNDED_BOTTOM);

			case ROUNDED:
				return new RoundedDrawable(0xFFFFFFFF, scaler.scale(3), RoundedDrawable.ROUND_TYPE.ROUNDED);

			// Codes with no matching case give no drawable, and the constructor passes that null
			// on as the background.
			default:
				return null;
		}
	}

	public void setCompoundDrawable(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		// After the icons are set, they are spaced 8 scaled units from the text.
		setCompoundDrawablePadding(scaler.scale(8));
	}
}
