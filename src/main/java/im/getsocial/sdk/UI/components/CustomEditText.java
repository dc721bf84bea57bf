/*
 * Text field that keeps an action key on the soft keyboard and lets the back key close the
 * keyboard itself.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        // Wrapping the context styles the field from the platform's base Theme instead of from the
        // theme of the context that was passed in.
        super(new ContextThemeWrapper(context, android.R.style.Theme));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clearing this flag, which the superclass may have set, lets the keyboard show its action
        // key instead of a plain enter key.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // After the keyboard is hidden, the back key is consumed, so it does not also go on to
            // the rest of the screen.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

}
