/*
 * Draws a Button whose background is a StateListDrawable of rounded, colored shapes picked by a
 * style constant. The corner radius of 3 is scaled through Utilities.Scaler before use.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.Button;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.util.CompatibilityManager;

public class RoundedButton extends Button {

    ShapeDrawable drawable;
    private float radius = 3;
    private float[] outerRadii;
    Utilities.Scaler scaler;

    public enum BUTTON_STYLE {
        BUTTON_FACEBOOK, BUTTON_CALL_TO_ACTION, BUTTON_FOLLOW, BUTTON_POST, MENU_ITEM, BUTTON_DENY
    }

    public RoundedButton(Context context, BUTTON_STYLE buttonStyle) {
        super(context);
        scaler = new Utilities.Scaler(context);
        // RoundRectShape reads these eight values as x and y radius pairs, one pair for each of
        // the four corners, all equal here.
        outerRadii = new float[]{scaler.scale(radius), scaler.scale(radius), scaler.scale(radius), scaler.scale(radius), scaler.scale(radius), scaler.scale(radius), scaler.scale(radius),
                scaler.scale(radius)};

        drawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));

        CompatibilityManager.viewSetBackground(this, getDrawable(buttonStyle));
    }

    private StateListDrawable getDrawable(BUTTON_STYLE buttonStyle) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        RoundedDrawable onDrawable;
        RoundedDrawable offDrawable;

        switch (buttonStyle) {

            case BUTTON_FACEBOOK:
                // Because the pressed state maps to null, nothing is drawn behind the button while
                // it is pressed; the color appears only when it is not pressed.
                offDrawable = new RoundedDrawable(-12887656, scaler.scale(radius));
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, null);
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, offDrawable);
                break;

            case BUTTON_CALL_TO_ACTION:
                onDrawable = new RoundedDrawable(Color.TRANSPARENT, scaler.scale(radius));
                offDrawable = new RoundedDrawable(Color.TRANSPARENT, scaler.scale(radius));
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, onDrawable);
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, offDrawable);
                break;

            case BUTTON_POST:
                onDrawable = new RoundedDrawable(-859459443, scaler.scale(radius));
                offDrawable = new RoundedDrawable(-859459443, scaler.scale(radius));
                // This style switches on the enabled state rather than the pressed state, and both
                // entries use the same color, so the background looks the same either way.
                stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, onDrawable);
                stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, offDrawable);
                break;

            case BUTTON_DENY:

                offDrawable = new RoundedDrawable(-370087, scaler.scale(radius));
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, null);
                stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, offDrawable);
                break;

            case BUTTON_FOLLOW:
            // No states are added for these styles, so the returned StateListDrawable has no
            // entries and no colored background is drawn.
            case MENU_ITEM:
            default:
                break;
        }

        return stateListDrawable;
    }
}
