/*
 * Builds an entry bar as a vertical stack: a hidden top divider, a row holding a styled multi-line
 * text field and a post button, and a hidden bottom divider. A text watcher turns the post button
 * on and off as the user types. Pressing the button may hide the soft keyboard, then checks the
 * optional character limit, then hands the text to the submit listener given to the constructor.
 * Callers can block submission, set the limit, reveal the dividers and insert extra action views
 * above the text row.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.Utilities;

@SuppressLint("ViewConstructor")
public class Input extends LinearLayout {

    /**
     * Receives the owning Input and the raw, untrimmed field text when the post button is pressed
     * and submission is allowed.
     */
    public interface OnSubmitListener {
        void onSubmit(Input input, String value);
    }

    private EditText editText;
    private AssetButton postButton;
    private View topDivider;
    private View bottomDivider;

    /**
     * Mirrors setEnabled. The post button itself stays clickable, so the click handler reads this
     * flag to skip submission while the bar is disabled.
     */
    private boolean enabled = true;
    /**
     * Maximum character count, or null for no limit. It is checked only when the post button is
     * pressed, not while typing.
     */
    private Integer limit = null;

    /**
     * When false, which is the default, each press of the post button hides the soft keyboard
     * before the limit check and submission.
     */
    private boolean keepKeyBoardOpen = false;

    public void setKeepKeyBoardOpen(boolean keepKeyBoardOpen) {
        this.keepKeyBoardOpen = keepKeyBoardOpen;
    }

    public Input(Context context, String hint, final OnSubmitListener onSubmitListener) {
        super(context);

        final Configuration configuration = GetSocial.getInstance().getConfiguration();
        final Utilities.Scaler scaler = new Utilities.Scaler(context);
        setOrientation(VERTICAL);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider", scaler));
        topDivider = new View(getContext());
        topDivider.setLayoutParams(params);
        topDivider.setBackgroundColor(configuration.getColor("divider"));
        topDivider.setVisibility(GONE);
        addView(topDivider);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LinearLayout frame = new LinearLayout(getContext());
        frame.setDrawingCacheBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("float"));
        frame.setDrawingCacheEnabled(true);
        frame.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("float"));
        frame.setGravity(Gravity.CENTER);
        addView(frame);

        // Zero width with weight 1 lets the text field take all the row width that the fixed-size
        // post button leaves. The right margin is zero because the button supplies its own left
        // margin.
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.setMargins(scaler.scale(8), scaler.scale(8), 0, scaler.scale(8));
        params.weight = 1;
        GradientDrawable background = new GradientDrawable();
        background.setStroke(configuration.getDimension("inputFieldBorderSize", scaler), configuration.getColor("inputFieldBorderColor"));
        background.setCornerRadius(configuration.getDimension("inputFieldRadius", scaler));
        background.setColor(configuration.getColor("inputField"));

        final TextStyle contentStyle = configuration.getTextStyle("inputField");


        editText = new EditText(getContext()){
            // The back key is handed to the SDK's back handling
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return GetSocial.getInstance().handleBackButtonPressed();
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        editText.setLayoutParams(params);
        editText.setBackgroundDrawable(background);
        // The top padding equals the border width so text sits just inside the stroke. The right
        // padding keeps the EditText default.
        editText.setPadding(scaler.scale(10), configuration.getDimension("inputFieldBorderSize", scaler), editText.getPaddingRight(), scaler.scale(2));
        editText.setMinHeight(scaler.scale(40));
        // The field grows to at most three lines of height.
        editText.setMaxLines(3);
        Utilities.setTextStyle(editText, contentStyle);
        editText.setHintTextColor(configuration.getColor("hint"));
        editText.setHint(hint);
        editText.setContentDescription("Edit");
        frame.addView(editText);

        params = new LayoutParams(scaler.scale(60), scaler.scale(40));
        params.setMargins(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
        // Bottom gravity keeps the button level with the last line as the field grows to three
        // lines.
        params.gravity = Gravity.BOTTOM;
        postButton = new AssetButton(getContext(), "postButtonNormal", "postButtonPressed");
        postButton.setLayoutParams(params);
        // Starts disabled because the field starts empty. The text watcher below turns it on and
        // off.
        postButton.setEnabled(false);
        postButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keepKeyBoardOpen) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
                }
                // Example: with limit 140, a 141-character text shows the toast and submits
                // nothing, while exactly 140 characters pass.
                if (limit != null && editText.getText().toString().length() > limit) {
                    Toast.makeText(getContext(), "Please do not exceed " + limit + " characters.", Toast.LENGTH_LONG).show();
                } else {
                    if (enabled) {
                        onSubmitListener.onSubmit(Input.this, editText.getText().toString());
                    }
                }
            }
        });
        frame.addView(postButton);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider", scaler));
        bottomDivider = new View(getContext());
        bottomDivider.setLayoutParams(params);
        bottomDivider.setBackgroundColor(configuration.getColor("divider"));
        bottomDivider.setVisibility(GONE);

        addView(bottomDivider);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before == 0 means characters were only inserted, not replacing or deleting any.
                // Any insertion therefore enables the button, including plain whitespace.
                if (before == 0) {
                    postButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so once the text is empty again, for example after
                // clear(), the button is disabled.
                if (TextUtils.isEmpty(s)) {
                    postButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        editText.setEnabled(enabled);
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void addInputAction(View view) {
        // The children are top divider, text row and bottom divider, so count - 2 inserts just
        // before the text row. With three children the first action goes at index 1. With four,
        // the next goes at index 2, so actions stack above the row in the order added.
        addView(view, getChildCount() - 2);
    }

    public void clear() {
        editText.setText("");
    }

    public String getText() {
        return editText.getText().toString();
    }

    public boolean isPostEnabled() {
        // Unlike the button state, this ignores whitespace, so "  " gives false.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    public void showTopDivider() {
        topDivider.setVisibility(VISIBLE);
    }

    public void showBottomDivider() {
        bottomDivider.setVisibility(VISIBLE);
    }
}
