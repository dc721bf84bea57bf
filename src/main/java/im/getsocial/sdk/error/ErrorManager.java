/*
 * Picks the localised text for an Error, logs it, and shows it as a long Toast.
 */
package im.getsocial.sdk.error;

import android.content.Context;
import android.widget.Toast;

import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Log;

/**
 * Tells the user about a failed action with a Toast. Must be called on a thread with a looper.
 */
public class ErrorManager {

  public enum Error {
    NoInternetConnection, GenericErrorOccurred, InternalFacebookPlugin
  }

  public static void error(Context context, Error error) {
    Localisation.Strings strings = Localisation.getStrings();
    String text;
    switch (error) {
      case NoInternetConnection:
        // Title and message go on two lines. GenericErrorOccurred, and any constant without its
        // own case, gets the generic text.
        text = strings.ConnectionLostTitle + "\n" + strings.ConnectionLostMessage;
        break;
      case InternalFacebookPlugin:
        text = strings.FacebookErrorMessage;
        break;
      default:
        text = strings.GenericErrorMessage;
    }
    Log.w("ErrorManager", "%s: %s", error.name(), text);
    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
  }
}
