/*
 * A text view with preset size, colors and left, vertically centered gravity, plus a density-based
 * scale helper.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class BorderedTextView extends TextView {

    private float scale;

    public BorderedTextView(Context context) {
        super(context);

        this.scale = getContext().getResources().getDisplayMetrics().density;

        setTextSize(12);
        setTextColor(0xfffa5a59);
        setBackgroundColor(0xfff6f6f6);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    protected int scale(int px) {
        // Adding 0.5 rounds to the nearest integer: 3 at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) ((px) * scale + 0.5);
    }
}
