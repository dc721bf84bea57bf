/*
 * A TextView subclass that paints its own image behind the text. A StateListDrawable built from
 * two AssetDrawables is switched in drawableStateChanged and drawn first in onDraw, within the
 * padding bounds. TextView then draws the text on a canvas translated by the offset for the
 * current pressed state. The view is made clickable in the constructor, and that is what lets it
 * enter the pressed state at all.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.Utilities;

/**
 * A button drawn from two configured images, one for the normal and one for the pressed state. The
 * image fills the view inside its padding, so a background set by the caller shows around it, and
 * an optional text is drawn centred on top.
 */
@SuppressLint("ViewConstructor")
public class AssetButton extends TextView {

    private StateListDrawable asset = new StateListDrawable();
    private int textYOffsetNormal;
    private int textYOffsetPressed;

    public AssetButton(Context context, String normalAssetId, String pressedAssetId) {
        super(context);

        // The pressed entry must come first, because the first matching state wins.
        asset.addState(new int[]{android.R.attr.state_pressed}, new AssetDrawable(pressedAssetId));
        // An empty state set matches any state, so this entry is the fallback.
        asset.addState(new int[]{}, new AssetDrawable(normalAssetId));

        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setTextStyle(TextStyle textStyle) {
        Utilities.setTextStyle(this, textStyle);
    }

    /**
     * Moves the text down by the given amount in the normal and in the pressed state.
     */
    public void setTextYOffsets(int normal, int pressed) {
        textYOffsetNormal = normal;
        textYOffsetPressed = pressed;
        // Invalidates so the new offsets show at once.
        invalidate();
    }

    /**
     * No baseline, so rows that align their children's baselines place the button by its gravity.
     */
    @Override
    public int getBaseline() {
        return -1;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Copies the view's current states into the drawable so it selects the matching image,
        // then redraws.
        asset.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are recomputed on every draw, so a change of size or padding needs no extra
        // handling.
        asset.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        asset.draw(canvas);

        // save and restore confine the translation to the text; for example, offsets 0 and 2 move
        // the text 2 px down while the button is pressed.
        canvas.save();
        canvas.translate(0, isPressed() ? textYOffsetPressed : textYOffsetNormal);
        super.onDraw(canvas);
        canvas.restore();
    }
}
