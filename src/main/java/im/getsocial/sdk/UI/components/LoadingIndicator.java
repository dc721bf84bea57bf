/*
 * Full-size frame holding a square image view that shows the configured loading drawable. The view
 * spins around its centre without stopping from construction onward.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import im.getsocial.sdk.GetSocial;

public class LoadingIndicator extends FrameLayout {
    public LoadingIndicator(Context context) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        View loadingIndicatorView = new ImageView(context) {
            // Measures with the height spec in both directions to stay square
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            }
        };
        loadingIndicatorView.setLayoutParams(params);
        loadingIndicatorView.setBackgroundDrawable(GetSocial.getInstance().getConfiguration().getDrawable("loadingIndicator"));
        addView(loadingIndicatorView);

        // Pivots at half the view's own width and height, so it turns in place.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // One full turn every 1024 ms at constant speed, repeating without end.
        rotateAnimation.setDuration(1024);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingIndicatorView.startAnimation(rotateAnimation);
    }
}
