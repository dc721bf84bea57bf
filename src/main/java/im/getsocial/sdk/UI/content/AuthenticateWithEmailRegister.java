/*
 * Builds a sign-up screen with a Facebook login button, a username/email/password form, a submit
 * button and a terms link. Submitting hides the old error labels, checks every field locally, and
 * only then sends an AuthenticateUserWithRegistration operation while a loading state is shown.
 * The server reply is mapped back onto the same per-field error labels through the four update
 * helpers. Typing in any field resets that field's marker through the inner TextWatcher. The
 * screen closes itself with previous() after a successful response, a successful Facebook login,
 * or when the session first gets a user.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.BorderedTextView;
import im.getsocial.sdk.UI.components.FacebookButton;
import im.getsocial.sdk.UI.components.Or;
import im.getsocial.sdk.UI.components.RoundedButton;
import im.getsocial.sdk.UI.components.RoundedDrawable;
import im.getsocial.sdk.UI.components.RoundedEditText;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.AuthenticateUserWithRegistration;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.CompatibilityManager;
import im.getsocial.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateWithEmailRegister extends ContentView {

    /**
     * The four inputs, listed top to bottom. The inner TextWatcher tells them apart by reference,
     * so each one must stay the same instance it was registered with.
     */
    private RoundedEditText username, email, password, passwordRepeated;
    /**
     * Each label sits directly under the field of the same position. It starts GONE and is shown
     * only when one of the update helpers gets a non-null message.
     */
    private BorderedTextView username_error, email_error, password_error, password_repeated_error;
    /**
     * In every update helper the per-field icon goes in the left compound slot and the status icon
     * (error_icon, tick_icon or null) goes in the right slot.
     */
    private Drawable user_icon, email_icon, password_icon, error_icon, tick_icon;

    byte[] bytes;
    SpannableStringBuilder termsSpan;

    /**
     * checkInputs resets this to true on each call and any failing check clears it, so it only
     * reflects the latest submit.
     */
    private boolean isInputValid = false;

    // Set up all UI elements and user interaction.
    public AuthenticateWithEmailRegister(Context context) {
        super(context);

        setTitle(Localisation.getStrings().SignUpTitle);

        // Both status markers come from the shared configuration by key and are reused for every
        // field.
        error_icon = GetSocial.getInstance().getConfiguration().getDrawable("errorIcon");
        tick_icon = GetSocial.getInstance().getConfiguration().getDrawable("tickIcon");

        LinearLayout.LayoutParams params;

        // --- First Slot: Facebook Button ---

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(40));
        params.setMargins(scale(8), scale(16), scale(8), 0);

        FacebookButton button = new FacebookButton(getContext());
        button.setLayoutParams(params);
        // Start shows the loading state. Success closes the screen. Failure reports an error and
        // clears loading so the form can be used again.
        button.setFacebookButtonObserver(new FacebookButton.FacebookButtonObserver() {
            @Override
            public void onFacebookLoginStarted() {
                setLoading(true);
            }

            @Override
            public void onFacebookLoginSuccess() {
                previous();
            }

            @Override
            public void onFacebookLoginFailure() {
                ErrorManager.error(getContext(), ErrorManager.Error.InternalFacebookPlugin);
                setLoading(false);
            }
        });
        // The order of addScrollingView calls is the top-to-bottom order on screen.
        addScrollingView(button);

        // --- Second Slot: OR Divider ---

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(33));
        params.setMargins(scale(8), 0, scale(8), 0);

        Or or = new Or(getContext());
        or.setLayoutParams(params);
        or.setText(Localisation.getStrings().OrText);
        addScrollingView(or);

        // --- Third Slot: Username, Email, Password, Password ---

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(scale(8), 0, scale(8), 0);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // One rounded background sits behind the whole group of inputs, so the stacked fields read
        // as a single block.
        CompatibilityManager.viewSetBackground(linearLayout, new RoundedDrawable(
                Color.TRANSPARENT,
                scale(3),
                RoundedDrawable.ROUND_TYPE.ROUNDED));
        addScrollingView(linearLayout);

        //Username

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        // A one-unit bottom gap separates each field from the element below it.
        params.setMargins(0, 0, 0, scale(1));

        // The corner styles go ROUNDED_TOP for the first field, ROUNDED_NONE for the middle two
        // and ROUNDED_BOTTOM for the last, so together they form one rounded stack.
        username = new RoundedEditText(getContext(), RoundedEditText.ROUNDED_TOP);
        username.setLayoutParams(params);
        // The length filter cuts typed or pasted text at 16 characters. A 20-character paste keeps
        // only the first 16, so longer names never reach the request.
        username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        username.setPadding(scale(9), 0, scale(12), 0);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        username.setHint(Localisation.getStrings().SignUpUsernamePlaceholder);
        username.setContentDescription("Username Input Field");
        username.setGravity(Gravity.CENTER_VERTICAL);
        // Each field gets its own watcher instance that holds that field, so editing clears only
        // that field's status.
        username.addTextChangedListener(new TextWatcher(username));
        CompatibilityManager.viewSetBackground(username, GetSocial.getInstance().getConfiguration().getDrawable("userIcon"));
        linearLayout.addView(username);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        // The negative top margin pulls the label up by one unit so its border overlaps the
        // field's edge instead of doubling it.
        params.setMargins(0, -scale(1), 0, 0);

        username_error = new BorderedTextView(getContext());
        username_error.setLayoutParams(params);
        username_error.setPadding(scale(9), 0, scale(12), scale(9));
        username_error.setContentDescription("Username Error");
        // This preset text is replaced whenever updateUsername shows the label.
        username_error.setText(Localisation.getStrings().SignUpUsernameInUseErrorMessage);
        username_error.setVisibility(GONE);
        linearLayout.addView(username_error);

        //Email

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        params.setMargins(0, 0, 0, scale(1));

        email = new RoundedEditText(getContext(), RoundedEditText.ROUNDED_NONE);
        email.setLayoutParams(params);
        email.setPadding(scale(9), 0, scale(12), 0);
        // The email input type only affects the keyboard. The format itself is checked in
        // checkInputs with Patterns.EMAIL_ADDRESS.
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setContentDescription("Email Input Field");
        email.setHint(Localisation.getStrings().EmailTitle);
        email.setGravity(Gravity.CENTER_VERTICAL);
        email.addTextChangedListener(new TextWatcher(email));
        CompatibilityManager.viewSetBackground(email, GetSocial.getInstance().getConfiguration().getDrawable("emailIcon"));
        linearLayout.addView(email);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        params.setMargins(0, -scale(1), 0, 0);

        email_error = new BorderedTextView(getContext());
        email_error.setLayoutParams(params);
        email_error.setContentDescription("Email Error");
        email_error.setPadding(scale(9), 0, scale(12), scale(9));
        email_error.setText(Localisation.getStrings().SignUpEmailInUseErrorMessage);
        email_error.setVisibility(GONE);
        linearLayout.addView(email_error);

        //Password

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        params.setMargins(0, 0, 0, scale(1));

        password = new RoundedEditText(getContext(), RoundedEditText.ROUNDED_NONE);
        password.setLayoutParams(params);
        password.setPadding(scale(9), 0, scale(12), 0);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The typeface is set after the password input type so the text uses the default font and
        // not the one the password variation would pick.
        password.setTypeface(Typeface.DEFAULT);
        password.setContentDescription("Password Input Field");
        password.setHint(Localisation.getStrings().PasswordTitle);
        password.setGravity(Gravity.CENTER_VERTICAL);
        // Ellipsizing at the start keeps the end of a long masked entry visible.
        password.setEllipsize(TextUtils.TruncateAt.START);
        password.addTextChangedListener(new TextWatcher(password));
        CompatibilityManager.viewSetBackground(password, GetSocial.getInstance().getConfiguration().getDrawable("passwordIcon"));
        linearLayout.addView(password);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        params.setMargins(0, -scale(1), 0, 0);

        password_error = new BorderedTextView(getContext());
        password_error.setContentDescription("Password Error");
        password_error.setLayoutParams(params);
        password_error.setPadding(scale(9), 0, scale(12), scale(9));
        password_error.setVisibility(GONE);
        linearLayout.addView(password_error);

        //Password Confirmation

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));

        // The last field has no bottom gap because it closes the rounded block.
        passwordRepeated = new RoundedEditText(getContext(), RoundedEditText.ROUNDED_BOTTOM);
        passwordRepeated.setLayoutParams(params);
        passwordRepeated.setPadding(scale(9), 0, scale(12), 0);
        passwordRepeated.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordRepeated.setTypeface(Typeface.DEFAULT);
        passwordRepeated.setContentDescription("Password Confirmation Field");
        passwordRepeated.setHint(Localisation.getStrings().SignUpPassword2Placeholder);
        passwordRepeated.setGravity(Gravity.CENTER_VERTICAL);
        passwordRepeated.setEllipsize(TextUtils.TruncateAt.START);
        passwordRepeated.setCompoundDrawable(password_icon, null, null, null);
        passwordRepeated.addTextChangedListener(new TextWatcher(passwordRepeated));
        linearLayout.addView(passwordRepeated);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        params.setMargins(0, -scale(1), 0, 0);

        password_repeated_error = new BorderedTextView(getContext());
        password_repeated_error.setLayoutParams(params);
        password_repeated_error.setContentDescription("Repeated Password Error");
        password_repeated_error.setPadding(scale(9), 0, scale(12), scale(9));
        password_repeated_error.setVisibility(GONE);
        linearLayout.addView(password_repeated_error);

        // --- Fourth Slot: Create Account Button ---

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(42));
        params.setMargins(scale(8), scale(16), scale(8), 0);

        RoundedButton createButton = new RoundedButton(getContext(), RoundedButton.BUTTON_STYLE.BUTTON_CALL_TO_ACTION);
        createButton.setLayoutParams(params);
        createButton.setText(Localisation.getStrings().SignUpTitle);
        createButton.setTextSize(16.0f);
        createButton.setTypeface(Typeface.DEFAULT_BOLD);
        createButton.setTextColor(Color.WHITE);
        createButton.setContentDescription("Sign Up");
        createButton.setGravity(Gravity.CENTER);
        // A click hides the keyboard, clears the old labels, validates, and sends only if
        // validation passes.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);

                // All labels are hidden first so only errors from this attempt show. checkInputs
                // and the server reply then make the relevant ones visible again.
                username_error.setVisibility(GONE);
                email_error.setVisibility(GONE);
                password_error.setVisibility(GONE);
                password_repeated_error.setVisibility(GONE);

                // A new operation is built on every click, and its observer is attached before it
                // is sent.
                final AuthenticateUserWithRegistration operation = new AuthenticateUserWithRegistration();
                operation.setObserver(new OperationObserver(true) {

                    @Override
                    protected void onSuccess(OperationBase op) {
                        // Loading is cleared first, so the form is usable again whichever branch
                        // follows.
                        setLoading(false);

                        try {
                            // Both responseCode and data.errorCode are read with strict getters. A
                            // missing key throws JSONException, which is only logged and leaves
                            // the form unchanged.
                            JSONObject response = ((AuthenticateUserWithRegistration) op).communication.getResponseBodyAsJSONObject();

                            // Only code 200 counts as success. Any other value is treated as a
                            // field error.
                            if (response.getInt("responseCode") == 200) {
                                previous();
                            } else {
                                // 12001 sets the literal "Invalid username" and 2001 sets the
                                // localized username-in-use text. Any other code marks the email
                                // as in use, so a reply with errorCode 2001 shows only the
                                // username label.
                                switch (response.getJSONObject("data").getInt("errorCode")) {
                                    case 12001:
                                        updateUsername(error_icon, "Invalid username");
                                        break;
                                    case 2001:
                                        updateUsername(error_icon, Localisation.getStrings().SignUpUsernameInUseErrorMessage);
                                        break;
                                    default:
                                        // The error icon goes on the username with a null message,
                                        // so the right marker shows while its label stays hidden
                                        // and its text keeps the normal color.
                                        updateUsername(error_icon, null);
                                        updateEmail(error_icon, Localisation.getStrings().SignUpEmailInUseErrorMessage);
                                }
                            }
                        } catch (JSONException ex) {
                            Log.e("AuthenticateWithEmailRegister", ex, "Could not parse response");
                        }
                    }

                    @Override
                    protected void onFailure(OperationBase op) {
                        setLoading(false);

                        // The handler's connectivity flag decides whether the failure is reported
                        // as no connection or as a generic error.
                        if (!OperationHandler.connectivity) {
                            ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                        } else {
                            ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                        }
                    }
                });

                // If validation fails, nothing is sent and loading is never shown. The labels that
                // checkInputs made visible stay on screen.
                if (checkInputs(username, email, password, passwordRepeated)) {
                    operation.username = username.getText().toString();
                    operation.email = email.getText().toString();
                    operation.password = password.getText().toString();
                    // The repeated password is sent as well, even though checkInputs has already
                    // compared the two.
                    operation.passwordRepeated = passwordRepeated.getText().toString();

                    // Loading stays on until onSuccess or onFailure clears it.
                    setLoading(true);

                    operationHandler.sendOperation(operation);
                }
            }
        });
        addScrollingView(createButton);

        // --- Fifth Slot: Free Space ---

        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, scale(16));

        View view = new View(getContext());
        // The weight lets this spacer take any spare height in a weighted linear layout, which
        // pushes the terms text toward the bottom.
        params.weight = 1.0F;
        view.setLayoutParams(params);
        addScrollingView(view);

        // --- Sixth Slot: Terms & Conditions ---

        // The last 19 characters of the text are highlighted as the link.
        termsSpan = new SpannableStringBuilder(Localisation.getStrings().TermsAndConditionsText);
        // The localized text needs at least 19 characters, or the start index is negative and
        // setSpan throws. For a 50-character text the styled range is 31 to 50.
        termsSpan.setSpan(new StyleSpan(Typeface.BOLD), Localisation.getStrings().TermsAndConditionsText.length() - 19, termsSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The two spans differ only in their flags, which matter only if text is later inserted at
        // the span's end. Such text would take the color but not the bold.
        termsSpan.setSpan(new ForegroundColorSpan(0xFF333333), Localisation.getStrings().TermsAndConditionsText.length() - 19, termsSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView term = new TextView(getContext());
        Utilities.setTextStyle(term, GetSocial.getInstance().getConfiguration().getTextStyle("link"));

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        relativeParams.setMargins(0, scale(16), 0, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        term.setLayoutParams(relativeParams);
        term.setText(termsSpan);
        term.setBackgroundColor(Color.WHITE);
        term.setContentDescription(Localisation.getStrings().TermsAndConditions);
        term.setPadding(scale(8), scale(8), scale(8), scale(8));
        term.setGravity(Gravity.CENTER);
        term.setIncludeFontPadding(false);
        addScrollingView(term);

        // Tapping the terms opens the terms page in a FloatingWebView shown through the controller
        // on top of this screen.
        term.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GetSocial.getController().showContentView(new FloatingWebView(getContext(), Localisation.getStrings().TermsAndConditions, "http://www.terms-site.example/terms-conditions"));

                JSONObject link_properties = new JSONObject();

                try {
                    link_properties.put("domain", "http://www.terms-site.example/terms-conditions/");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // A login by any route, including Facebook, closes this screen once the session reports a
        // new user. This works even when no operation from this screen caused it.
        Session.addEntityChangedObserver(new EntityChangedObserver(true) {
            @Override
            protected void onEntityChanged(Session.Entity.Type type, Session.Entity previousEntity, Session.Entity newEntity) {
                // Only a change from no user to a user counts. Replacing one user with another
                // does not close the screen.
                if (type == Session.Entity.Type.USER && previousEntity == null) {
                    previous();
                }
            }
        });
    }

    /**
     * All three checks always run without stopping early, so every field shows its state after one
     * submit. For example, an empty username plus a 5-character password shows both labels and
     * returns false.
     */
    private boolean checkInputs(RoundedEditText username, RoundedEditText email, RoundedEditText password, RoundedEditText password_repeated) {
        isInputValid = true;

        // First, check username
        if (TextUtils.isEmpty(username.getText())) {
            updateUsername(error_icon, Localisation.getStrings().SignUpUsernameEmptyErrorMessage);
            isInputValid = false;
        } else {
            // A valid username only gets the tick. Its label stays hidden, as the click handler
            // left it, and its text color is not changed here.
            username.setCompoundDrawable(user_icon, null, tick_icon, null);
        }

        // Second, check email and email format
        if (TextUtils.isEmpty(email.getText()) || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            if (TextUtils.isEmpty(email.getText())) {
                updateEmail(error_icon, Localisation.getStrings().SignUpEmailEmptyErrorMessage);
            } else {
                updateEmail(error_icon, Localisation.getStrings().SignUpEmailInvalidErrorMessage);
            }

            isInputValid = false;
        } else {
            updateEmail(tick_icon, null);
        }

        // Third, check password and length and matching
        if (TextUtils.isEmpty(password.getText())) {
            updatePassword(error_icon, Localisation.getStrings().SignUpPasswordEmptyErrorMessage);
            isInputValid = false;
        } else if (password.getText().length() < 6) {
            updatePassword(error_icon, Localisation.getStrings().SignUpPasswordInvalidErrorMessage);
            isInputValid = false;
        } else if (!password.getText().toString().equals(password_repeated.getText().toString())) {
            updatePasswordRepeated(error_icon, Localisation.getStrings().SignUpPasswordMismatchErrorMessage);
            isInputValid = false;
        } else {
            // Both password fields get ticks only when the password is non-empty, at least six
            // characters long and matches the repeat.
            updatePassword(tick_icon, null);
            updatePasswordRepeated(tick_icon, null);
        }

        return isInputValid;
    }

    /**
     * All four helpers work the same way. The right slot takes the icon (null removes it), the
     * text color depends on whether a message is given, and the label shows exactly when there is
     * a message. Passing (null, null) returns a field to its neutral state.
     */
    private void updateUsername(Drawable icon, String errorString) {
        username.setCompoundDrawable(user_icon, null, icon, null);
        username.setTextColor(errorString != null ? 0xFFFA5A59 : 0xFF333333);
        username_error.setText(errorString);
        username_error.setVisibility(errorString != null ? VISIBLE : GONE);
    }

    private void updateEmail(Drawable icon, String errorString) {
        email.setCompoundDrawable(email_icon, null, icon, null);
        email.setTextColor(errorString != null ? 0xFFFA5A59 : 0xFF333333);
        email_error.setText(errorString);
        email_error.setVisibility(errorString != null ? VISIBLE : GONE);
    }

    private void updatePassword(Drawable icon, String errorString) {
        password.setCompoundDrawable(password_icon, null, icon, null);
        password.setTextColor(errorString != null ? 0xFFFA5A59 : 0xFF333333);
        password_error.setText(errorString);
        password_error.setVisibility(errorString != null ? VISIBLE : GONE);
    }

    private void updatePasswordRepeated(Drawable icon, String errorString) {
        passwordRepeated.setCompoundDrawable(password_icon, null, icon, null);
        passwordRepeated.setTextColor(errorString != null ? 0xFFFA5A59 : 0xFF333333);
        password_repeated_error.setText(errorString);
        password_repeated_error.setVisibility(errorString != null ? VISIBLE : GONE);
    }

    /**
     * This inner class has the same simple name as the Android interface it implements. Inside
     * this class, TextWatcher refers to it, which is why the interface is written with its full
     * name.
     */
    private class TextWatcher implements android.text.TextWatcher {

        private View watching;

        public TextWatcher(View watching) {
            this.watching = watching;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit removes both tick and error from the edited field and hides its label, so
            // the status markers only reflect the last submit until the next keystroke.
            if (watching == username) {
                updateUsername(null, null);
            } else if (watching == email) {
                updateEmail(null, null);
            } else if (watching == password) {
                updatePassword(null, null);
            } else if (watching == passwordRepeated) {
                updatePasswordRepeated(null, null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
