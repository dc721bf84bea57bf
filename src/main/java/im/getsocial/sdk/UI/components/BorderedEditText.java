/*
 * Wraps an edit field in a frame whose background color shows through the frame's padding as a
 * border around the field. Setters forward to the inner field, so border color and thickness reach
 * the frame only through setBorderColor and setBorderSizes, while setBackgroundColor colors just
 * the field.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import im.getsocial.sdk.Utilities;

public class BorderedEditText extends FrameLayout {

    private EditText editText;
    private Utilities.Scaler scaler;

    public BorderedEditText(Context context) {
        super(context);

        scaler = new Utilities.Scaler(context);

        // super is called because this class's own setBackgroundColor colors the inner field
        // instead of the frame.
        super.setBackgroundColor(0xffdbdbdb);

        editText = new CustomEditText(context);
        editText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The float overload of setTextSize takes scaled pixels, so this is 15 sp.
        editText.setTextSize(15);
        editText.setCursorVisible(true);
        editText.setTextColor(0xff555555);
        editText.setHintTextColor(0xffbababa);
        editText.setBackgroundColor(Color.WHITE);
        addView(editText);
    }

    public void setBorderColor(int color) {
        super.setBackgroundColor(color);
    }

    public void setBorderSizes(int left, int top, int right, int bottom) {
        // The padding is the border thickness on each side, because the field fills what remains
        // and the frame's background is visible only in that gap.
        super.setPadding(left, top, right, bottom);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setTextSize(int size) {
        editText.setTextSize(size);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setHintTextColor(int color) {
        editText.setHintTextColor(color);
    }

    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }

    public void setBackgroundColor(int color) {
        editText.setBackgroundColor(color);
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        editText.setPadding(left, top, right, bottom);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        editText.setEllipsize(where);
    }

    public void setTypeface(Typeface tf) {
        editText.setTypeface(tf);
    }

    public void setCompoundDrawable(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        editText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // The gap between each drawable and the text is 8 units passed through the scaler.
        editText.setCompoundDrawablePadding(scaler.scale(8));
    }

    public Editable getText() {
        return editText.getText();
    }
}
