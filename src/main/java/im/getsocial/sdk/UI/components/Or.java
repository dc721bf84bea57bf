/*
 * Draws a horizontal separator with a short label centred over it: a thin full-width line through
 * the middle and a text view whose opaque background covers the line under the label. Sizes go
 * through the scaler except the text size, which uses density units; setText only changes the
 * label.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

public class Or extends RelativeLayout {

    private TextView textView;

    /*************************************************************************************************************************
     * CONSTRUCTOR
     *************************************************************************************************************************/

    public Or(Context context) {
        super(context);

        Utilities.Scaler scaler = new Utilities.Scaler(context);

        RelativeLayout.LayoutParams params;

        // One scaled unit thick across the full width, centred vertically.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaler.scale(1));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        View line = new View(context);
        line.setLayoutParams(params);
        line.setBackgroundColor(0xFFBDA987);
        addView(line);

        // The label takes the parent's height and centres its text, so label and line share the
        // same midline.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView = new TextView(context);
        textView.setLayoutParams(params);
        textView.setPadding(scaler.scale(12), 0, scaler.scale(12), 0);
        textView.setGravity(Gravity.CENTER);
        // Removes the font's extra top and bottom padding so the text sits centred on the line.
        textView.setIncludeFontPadding(false);
        // The label takes the window's colour, so it hides the line behind it and the 12-unit
        // padding leaves a gap on each side of the text.
        textView.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("window"));
        textView.setTextColor(0xFFCFD3D9);
        // Text size is set in density units directly rather than through the scaler.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addView(textView);
    }

    /*************************************************************************************************************************
     * PUBLIC METHODS
     *************************************************************************************************************************/

    public void setText(String text){
        textView.setText(text);
    }
}
