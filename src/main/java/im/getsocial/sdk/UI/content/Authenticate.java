/*
 * Builds the login screen in code: a Facebook button, an email and password pair with inline error
 * rows, a login button, links to forgot-password and sign-up screens, and a terms footer. Pressing
 * login hides the error rows and validates both fields through checkInputs. Only when both pass
 * does it send an AuthenticateUserWithUsernameOrEmail operation through operationHandler; the
 * observer reads responseCode from the response body and either closes the screen with previous()
 * or shows inline or global errors. updateEmail and updatePassword own all field error styling,
 * and the inner TextWatcher clears it on every edit. A session observer closes the screen as soon
 * as a user entity appears.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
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
import im.getsocial.sdk.operations.AuthenticateUserWithUsernameOrEmail;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.CompatibilityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is only built in code through a constructor with extra arguments, so the lint check for
 * standard view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class Authenticate extends ContentView {
    /**
     * Static, so it is shared by every instance and outlives each screen; it is set to true on the
     * first login press and nothing in this class sets it back to false.
     */
    private static boolean isInputBoxVisible = false;

    private RoundedEditText email;
    private BorderedTextView email_error;
    private RoundedEditText password;
    private BorderedTextView password_error;
    /**
     * Right-hand status icons used by checkInputs and showAccountError: the error icon marks a bad
     * field and the tick marks a non-empty email.
     */
    private Drawable error_icon;
    private Drawable tick_icon;
    private Drawable email_icon;
    private Drawable password_icon;
    /**
     * Holds the result of the most recent checkInputs call, which also returns it.
     */
    private boolean isInputValid;
    private SpannableStringBuilder termsSpan;

    public Authenticate(Context context, String title) {
        super(context);

        // LOCALISATION
        setTitle(Localisation.getStrings().LogInTitle);
        // Both status icons are read once from the configuration by key and reused for every
        // validation.
        error_icon = GetSocial.getInstance().getConfiguration().getDrawable("errorIcon");
        tick_icon = GetSocial.getInstance().getConfiguration().getDrawable("tickIcon");

        // LAYOUT
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(40));
        linearLayoutParams.setMargins(scale(8), scale(16), scale(8), 0);

        FacebookButton facebookButton = new FacebookButton(getContext());
        facebookButton.setLayoutParams(linearLayoutParams);
        facebookButton.setContentDescription("Facebook Login");
        // Starting shows the loading state, success closes the screen with previous() without
        // clearing loading, and failure shows the plugin error and clears loading so the form can
        // be used again.
        facebookButton.setFacebookButtonObserver(new FacebookButton.FacebookButtonObserver() {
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
        addScrollingView(facebookButton);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(33));
        linearLayoutParams.setMargins(scale(8), 0, scale(8), 0);

        Or or = new Or(getContext());
        or.setLayoutParams(linearLayoutParams);
        or.setText(Localisation.getStrings().OrText);
        or.setContentDescription(Localisation.getStrings().OrText);
        addScrollingView(or);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(scale(8), 0, scale(8), 0);

        // Final so the login click listener can read its visibility; it gets a transparent rounded
        // background with a corner radius of 3 scaled units.
        final LinearLayout inputBoxes = new LinearLayout(getContext());
        inputBoxes.setLayoutParams(linearLayoutParams);
        inputBoxes.setOrientation(LinearLayout.VERTICAL);
        CompatibilityManager.viewSetBackground(inputBoxes, new RoundedDrawable(Color.TRANSPARENT, scale(3), RoundedDrawable.ROUND_TYPE.ROUNDED));
        addScrollingView(inputBoxes);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));
        // The one-unit bottom margin leaves a thin gap between the email field and the rows below
        // it.
        linearLayoutParams.setMargins(0, 0, 0, scale(1));

        // ROUNDED_TOP here and ROUNDED_BOTTOM on the password field make the two fields look like
        // one rounded block.
        email = new RoundedEditText(getContext(), RoundedEditText.ROUNDED_TOP);

        email.setLayoutParams(linearLayoutParams);
        email.setPadding(scale(9), 0, scale(12), scale(1));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(Localisation.getStrings().LogInEmailPlaceholder);
        email.setContentDescription("Email Input Field");
        email.setGravity(Gravity.CENTER_VERTICAL);
        // Each field gets its own watcher, which compares the view it was given against the fields
        // to decide which error state to clear.
        email.addTextChangedListener(new TextWatcher(email));
        CompatibilityManager.viewSetBackground(email, GetSocial.getInstance().getConfiguration().getDrawable("emailIcon"));

        inputBoxes.addView(email);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));

        email_error = new BorderedTextView(getContext());
        email_error.setPadding(scale(9), 0, 0, scale(9));
        email_error.setLayoutParams(linearLayoutParams);
        email_error.setContentDescription("Email Input Error");
        // Error rows stay hidden until checkInputs or showAccountError gives them text.
        email_error.setVisibility(GONE);
        inputBoxes.addView(email_error);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));

        password = new RoundedEditText(getContext(), RoundedEditText.ROUNDED_BOTTOM);

        password.setLayoutParams(linearLayoutParams);
        password.setPadding(scale(9), 0, scale(12), 0);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Android switches the typeface to monospace when a password input type is set, so it is
        // set back to the default typeface afterwards.
        password.setTypeface(Typeface.DEFAULT);
        password.setContentDescription("Password Input Field");
        password.setHint(Localisation.getStrings().PasswordTitle);
        password.setCompoundDrawable(password_icon, null, null, null);
        password.setGravity(Gravity.CENTER_VERTICAL);
        password.addTextChangedListener(new TextWatcher(password));
        CompatibilityManager.viewSetBackground(password, GetSocial.getInstance().getConfiguration().getDrawable("passwordIcon"));

        inputBoxes.addView(password);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));

        password_error = new BorderedTextView(getContext());

        password_error.setLayoutParams(linearLayoutParams);
        password_error.setPadding(scale(9), 0, 0, scale(9));
        password_error.setContentDescription("Password Error");
        password_error.setVisibility(GONE);
        inputBoxes.addView(password_error);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(42));
        linearLayoutParams.setMargins(scale(8), scale(16), scale(8), 0);

        RoundedButton button = new RoundedButton(getContext(), RoundedButton.BUTTON_STYLE.BUTTON_CALL_TO_ACTION);
        button.setLayoutParams(linearLayoutParams);
        button.setText(Localisation.getStrings().LogIn);
        button.setTextColor(Color.WHITE);
        button.setTextSize(19);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setContentDescription("Login");
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset errors
                email_error.setVisibility(GONE);
                // Both rows are hidden at the start of each press, so only this attempt's
                // validation decides what is shown.
                password_error.setVisibility(GONE);

                // press 'Log in'
                if (inputBoxes.getVisibility() == GONE) {
                }

                // press 'Log in' once or more
                if (inputBoxes.getVisibility() == VISIBLE) {
                    // checkInputs draws its own inline errors; nothing is sent unless both fields
                    // pass.
                    if (checkInputs(email, password)) {

                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);

                        AuthenticateUserWithUsernameOrEmail operation = new AuthenticateUserWithUsernameOrEmail();
                        // The email field's text is sent as is as username or email; checkInputs
                        // only checks that it is non-empty.
                        operation.usernameOrEmail = email.getText().toString();
                        operation.password = password.getText().toString();

                        operation.setObserver(new OperationObserver(true) {
                            @Override
                            protected void onSuccess(OperationBase operation) {
                                setLoading(false);
                                try {
                                    JSONObject response = ((AuthenticateUserWithUsernameOrEmail) operation).communication.getResponseBodyAsJSONObject();
                                    // Even on success the body's responseCode decides: 200 closes
                                    // the screen, and any other value, say 403, shows the
                                    // credentials error. A missing key throws JSONException, which
                                    // is only printed, so the screen stays with no message.
                                    if (response.getInt("responseCode") == 200) {
                                        // success
                                        previous();
                                    } else {
                                        showAccountError();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected void onFailure(OperationBase operation) {
                                setLoading(false);
                                try {
                                    JSONObject response = ((AuthenticateUserWithUsernameOrEmail) operation).communication.getResponseBodyAsJSONObject();
                                    // On failure, only a body responseCode of 401 shows the
                                    // credentials error, and any other code the generic error. If the
                                    // body cannot be read at all, the error shown depends on
                                    // connectivity: no connection or a generic error.
                                    if (response.getInt("responseCode") == 401) {
                                        // unauthorised
                                        showAccountError();
                                    } else {
                                        ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (!OperationHandler.connectivity) {
                                        ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                                    } else {
                                        ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                                    }
                                }
                            }
                        });

                        operationHandler.sendOperation(operation);
                        // The loading state stays on until one of the two observer callbacks
                        // clears it.
                        setLoading(true);
                    }
                }

                // Runs on every press, whether validation passed or not, leaving the boxes visible
                // and setting the shared flag read through isInputVisible.
                inputBoxes.setVisibility(VISIBLE);
                Authenticate.isInputBoxVisible = true;
            }
        });
        addScrollingView(button);

        TextView forgot = new TextView(getContext());
        Utilities.setTextStyle(forgot, GetSocial.getInstance().getConfiguration().getTextStyle("link"));
        forgot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        forgot.setPadding(scale(8), scale(16), scale(8), 0);
        forgot.setIncludeFontPadding(false);
        forgot.setGravity(Gravity.LEFT);
        forgot.setText(Localisation.getStrings().LogInForgotPassword);
        forgot.setContentDescription("Forgot Password");
        forgot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pushes the forgot-password screen on top of this one; this screen is not closed.
                next(new AuthenticateWithEmailForgotPassword(getContext()));
            }
        });
        addScrollingView(forgot);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0, scale(36), 0, scale(16));
        linearLayoutParams.gravity = Gravity.CENTER;

        TextView new_user = new TextView(getContext());
        Utilities.setTextStyle(new_user, GetSocial.getInstance().getConfiguration().getTextStyle("link"));
        new_user.setLayoutParams(linearLayoutParams);
        new_user.setGravity(Gravity.CENTER);
        new_user.setText(Localisation.getStrings().LogInSignUp);
        new_user.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pushes the sign-up screen the same way as the forgot-password link.
                next(new AuthenticateWithEmailRegister(getContext()));
            }
        });
        addScrollingView(new_user);

        // A zero-size view with weight 1 takes any spare height in a weighted parent, pushing the
        // terms text below it downward.
        View stub = new View(getContext());
        LinearLayout.LayoutParams stubParams = new LinearLayout.LayoutParams(0, 0);
        stubParams.weight = 1;
        stub.setLayoutParams(stubParams);

        addScrollingView(stub);

        RelativeLayout.LayoutParams termParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        termParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        termsSpan = new SpannableStringBuilder(Localisation.getStrings().TermsAndConditions);
        // Bold and a dark colour cover the last 19 characters of the localised terms string, so
        // that string must be at least 19 characters long or the negative start makes setSpan
        // throw. For a 60-character string the spans cover characters 41 to 60.
        termsSpan.setSpan(new StyleSpan(Typeface.BOLD), Localisation.getStrings().TermsAndConditions.length() - 19, termsSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        termsSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), Localisation.getStrings().TermsAndConditions.length() - 19, termsSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView terms = new TextView(getContext());
        Utilities.setTextStyle(terms, GetSocial.getInstance().getConfiguration().getTextStyle("link"));
        terms.setLayoutParams(termParams);
        terms.setText(termsSpan);
        terms.setContentDescription("Terms & Conditions");
        terms.setBackgroundColor(Color.WHITE);
        terms.setPadding(scale(8), scale(8), scale(8), scale(8));
        terms.setGravity(Gravity.CENTER);
        terms.setIncludeFontPadding(false);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a floating web view titled with the same terms string through the
                // controller, on top of this screen.
                GetSocial.getController().showContentView(new FloatingWebView(getContext(), Localisation.getStrings().TermsAndConditions, "http://www.terms-site.example/terms-conditions"));

                JSONObject link_properties = new JSONObject();

                try {
                    link_properties.put("domain", "http://www.terms-site.example/terms-conditions/");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        addScrollingView(terms);

        // Fires for every session entity change, but closes the screen only when a user entity
        // appears where there was none before, so a login by any route, such as the Facebook
        // button, also closes it.
        Session.addEntityChangedObserver(new EntityChangedObserver(true) {
            @Override
            protected void onEntityChanged(Session.Entity.Type entityType, Session.Entity before, Session.Entity after) {
                if(entityType == Session.Entity.Type.USER && before == null) {
                    // a user has been logged in, hopefully one this SDK can use
                    // close this view
                    previous();
                }
            }
        });
    }

    /**
     * Checks both fields on every call so both errors can show at once. Email must only be
     * non-empty and then gets the tick. An empty password shows the empty message; one shorter
     * than 6 characters, such as "abc" with length 3, shows the invalid message. A valid password
     * is not restyled at all.
     */
    private boolean checkInputs(RoundedEditText email, RoundedEditText password) {
        isInputValid = true;
        if (TextUtils.isEmpty(email.getText())) {
            updateEmail(error_icon, Localisation.getStrings().LogInEmailEmptyErrorMessage);
            isInputValid = false;
        } else {
            updateEmail(tick_icon, null);
        }
        if (TextUtils.isEmpty(password.getText())) {
            updatePassword(error_icon, Localisation.getStrings().LogInPasswordEmptyErrorMessage);
            isInputValid = false;
        } else if (password.getText().length() < 6) {
            updatePassword(error_icon, Localisation.getStrings().SignUpPasswordInvalidErrorMessage);
            isInputValid = false;
        }

        return isInputValid;
    }

    /**
     * Passing a null error clears the field: dark text and the row hidden. A non-null error shows
     * red text and the row with that message; the icon goes on the right.
     */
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

    /**
     * The credentials message goes under the email field, while the password gets only the error
     * icon, with dark text and its row hidden.
     */
    private void showAccountError() {
        updateEmail(error_icon, Localisation.getStrings().LogInInvalidCredentialsErrorMessage);
        updatePassword(error_icon, null);
    }

    /**
     * Clears a field's icon, colour and error row as soon as its text changes, so stale errors
     * vanish while the user types.
     */
    private class TextWatcher implements android.text.TextWatcher {

        private View watching;

        public TextWatcher(View watching) {
            this.watching = watching;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The views are told apart by reference; a watcher on any other view does nothing.
            if (watching == email) {
                updateEmail(null, null);
            } else if (watching == password) {
                updatePassword(null, null);
            }
        }
    }

    /**
     * Reports the shared static flag, which turns true after the login button has been pressed on
     * any instance.
     */
    public static boolean isInputVisible () {
        return isInputBoxVisible;
    }
}
