/*
 * Login button that starts identity verification through the auth plugin registered for the
 * facebook provider, and reports progress to one optional observer. A click sends the started
 * callback, looks up the plugin and hands it verifyIdentityObserver. The plugin's completion or
 * error is then posted through the GetSocial controller before the success or failure callback
 * runs. The observer can be set or replaced at any time, and each callback uses whatever the field
 * holds when it runs.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.CompatibilityManager;
import im.getsocial.sdk.util.Log;

public class FacebookButton extends LinearLayout {

    public interface FacebookButtonObserver {
        void onFacebookLoginStarted();

        void onFacebookLoginSuccess();

        void onFacebookLoginFailure();
    }

    private FacebookButtonObserver facebookButtonObserver;

    public void setFacebookButtonObserver(final FacebookButtonObserver facebookButtonObserver) {
        this.facebookButtonObserver = facebookButtonObserver;
    }

    public FacebookButton(Context context) {
        super(context);
        setContentDescription("Facebook Login");

        Utilities.Scaler scaler = new Utilities.Scaler(context);
        StateListDrawable stateDrawable = new StateListDrawable();
        RoundedDrawable normalDrawable = new RoundedDrawable(-12887656, scaler.scale(3));
        // While pressed, the button has no background drawable. At other times it shows the
        // rounded colour with a radius of 3 scaled units.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, null);
        stateDrawable.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
        CompatibilityManager.viewSetBackground(this, stateDrawable);

        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new LayoutParams(scaler.scale(40), scaler.scale(40)));
        icon.setPadding(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        CompatibilityManager.viewSetBackground(icon, GetSocial.getInstance().getConfiguration().getDrawable("buttonFacebook"));
        addView(icon);

        // Zero width with weight 1 lets the label take all the width left after the icon and
        // centre its text there.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;

        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setText(Localisation.getStrings().LogInConnectWithFacebook);
        textView.setTextSize(16);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        addView(textView);


        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The started callback fires even if no plugin is found. In that case no success
                // or failure callback follows from this click.
                if (facebookButtonObserver != null) {
                    facebookButtonObserver.onFacebookLoginStarted();
                }

                AuthPlugin plugin = PluginManager.getInstance().findPluginForProvider("facebook", AuthPlugin.class);
                if (plugin != null) {
                    plugin.verifyIdentity(getContext(),
                            verifyIdentityObserver, true);
                }
            }
        });
    }

    AuthPlugin.VerifyIdentityObserver verifyIdentityObserver = new AuthPlugin.VerifyIdentityObserver() {

        @Override
        public void onComplete() {
            if (facebookButtonObserver != null) {
                // The result is posted through the controller instead of being called directly, so
                // the observer runs from the controller's queue rather than inside the plugin's
                // callback.
                GetSocial.getController().post(new Runnable() {
                    @Override
                    public void run() {
                        facebookButtonObserver.onFacebookLoginSuccess();
                    }
                });
            }
        }

        @Override
        public void onError(Exception exception) {
            if (facebookButtonObserver != null) {
                GetSocial.getController().post(new Runnable() {
                    @Override
                    public void run() {
                        facebookButtonObserver.onFacebookLoginFailure();
                    }
                });
            }

            // The error is logged whether or not an observer is set.
            Log.e("GetSocial FacebookButton", exception.toString());
        }
    };
}
