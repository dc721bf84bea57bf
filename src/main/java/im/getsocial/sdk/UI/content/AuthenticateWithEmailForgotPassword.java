/*
 * Builds three scrolling children in the constructor: a rounded email field with the email icon as
 * its background, a hidden error row with the empty-email message, and a call-to-action button. A
 * click on the button trims the field and shows or hides the error. For a non-empty address it
 * also closes the soft keyboard and pushes a FloatingWebView whose URL carries the address as the
 * email query parameter.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.BorderedTextView;
import im.getsocial.sdk.UI.components.RoundedButton;
import im.getsocial.sdk.UI.components.RoundedEditText;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.CompatibilityManager;

/**
 * Forgot-password screen: an email field and a button. The API has no password-reset call, so the
 * button opens the service's password-reset web page for the email in a FloatingWebView, the way
 * the log-in screens open the terms page. An empty email shows the log-in screen's empty-email
 * error instead.
 */
public class AuthenticateWithEmailForgotPassword extends ContentView {

    /**
     * Placeholder host, like the terms URLs of the log-in screens.
     */
    private static final String RESET_PASSWORD_URL = "http://www.terms-site.example/reset-password";

    public AuthenticateWithEmailForgotPassword(Context context) {
        super(context);

        setTitle(Localisation.getStrings().LogInForgotPassword);

        // 42 scaled units high, with 8 on each side and 16 above. Each view below gets its own
        // params object, so changing one does not move another.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));
        linearLayoutParams.setMargins(scale(8), scale(16), scale(8), 0);

        final RoundedEditText email = new RoundedEditText(getContext(), RoundedEditText.ROUNDED);
        email.setLayoutParams(linearLayoutParams);
        email.setPadding(scale(9), 0, scale(12), 0);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(Localisation.getStrings().LogInEmailPlaceholder);
        email.setContentDescription("Email Input Field");
        CompatibilityManager.viewSetBackground(email, GetSocial.getInstance().getConfiguration().getDrawable("emailIcon"));
        addScrollingView(email);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));
        // No top margin, so the error sits right under the field.
        linearLayoutParams.setMargins(scale(8), 0, scale(8), 0);

        final BorderedTextView emailError = new BorderedTextView(getContext());
        emailError.setLayoutParams(linearLayoutParams);
        emailError.setPadding(scale(9), 0, 0, scale(9));
        emailError.setText(Localisation.getStrings().LogInEmailEmptyErrorMessage);
        emailError.setContentDescription("Email Input Error");
        // Hidden until a click with an empty address.
        emailError.setVisibility(GONE);
        addScrollingView(emailError);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));
        linearLayoutParams.setMargins(scale(8), scale(16), scale(8), 0);

        RoundedButton button = new RoundedButton(getContext(), RoundedButton.BUTTON_STYLE.BUTTON_CALL_TO_ACTION);
        button.setLayoutParams(linearLayoutParams);
        button.setText(Localisation.getStrings().LogInForgotPassword);
        button.setTextColor(Color.WHITE);
        button.setTextSize(19);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setContentDescription("Reset Password");
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so an address of only spaces, such as "  ", counts as empty and shows
                // the error.
                String address = email.getText().toString().trim();
                // Set on every click, so a later valid address hides an error that was shown
                // before.
                emailError.setVisibility(TextUtils.isEmpty(address) ? VISIBLE : GONE);
                if (!TextUtils.isEmpty(address)) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
                    String url = Uri.parse(RESET_PASSWORD_URL).buildUpon().appendQueryParameter("email", address).build().toString();
                    // next pushes the web view above this screen, titled with the same
                    // forgot-password string as the screen and its button.
                    next(new FloatingWebView(getContext(), Localisation.getStrings().LogInForgotPassword, url));
                }
            }
        });
        addScrollingView(button);
    }
}
