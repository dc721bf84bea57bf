/*
 * Minimal host Activity. onCreate gives it an empty FrameLayout, authenticates with GAME_KEY and,
 * on success, passes the intent's view extra to open. The lifecycle overrides forward resume,
 * pause, new intents and back presses to the same GetSocial instance. onPause calls the SDK before
 * super and onResume after it.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.util.Log;

/**
 * The example game: an Activity doing what the SDK asks of a game (getInstance, authenticateGame,
 * onResume/onPause/onNewIntent, the back key). It opens the view named by the launch intent's
 * "view" extra (activities, chat, notifications, invite) once the game is authenticated; chat and
 * notifications first verify the player's identity.
 */
public class HostActivity extends Activity {

  /**
   * Key of the intent extra that ExampleHost also sets when it builds the activity.
   */
  public static final String EXTRA_VIEW = "view";
  /** The enabled game of the API stand-in's data file (stubs/apiserver/games.json). */
  public static final String GAME_KEY = "00e173edb41ab186593a254c2c5273d812c60027";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view stays empty; everything visible comes from the SDK layer.
    setContentView(new FrameLayout(this));
    GetSocial.getInstance(this).authenticateGame(GAME_KEY, new GetSocial.OperationObserver() {
      @Override
      public void onSuccess(String response) {
        // The extra is read when authentication finishes, so an intent delivered earlier through
        // onNewIntent and setIntent decides the view.
        open(GetSocial.getInstance(), getIntent().getStringExtra(EXTRA_VIEW));
      }

      @Override
      public void onFailure() {
        Log.e("Example: the game could not be authenticated");
      }
    });
  }

  /** Opens the named view; the views that need a player verify one first. */
  static void open(final GetSocial getSocial, String view) {
    // Unknown or null names, for example "feed", map to VIEW_ACTIVITIES.
    final int id = "chat".equals(view) ? GetSocial.VIEW_CHAT
      : "notifications".equals(view) ? GetSocial.VIEW_NOTIFICATIONS
      : "invite".equals(view) ? GetSocial.VIEW_INVITE : GetSocial.VIEW_ACTIVITIES;
    // Activities and invite open at once; only chat and notifications reach the verification
    // below.
    if (id != GetSocial.VIEW_CHAT && id != GetSocial.VIEW_NOTIFICATIONS) {
      getSocial.open(id);
      return;
    }
    // Fixed credentials for the named provider. The view opens only from onComplete, and an error
    // is just logged.
    Map<String, String> info = new HashMap<>();
    info.put("user_id", "example-player");
    info.put("token", "example-token");
    getSocial.verifyUserIdentity("facebook", info, new AuthPlugin.VerifyIdentityObserver() {
      @Override
      public void onComplete() {
        getSocial.open(id);
      }

      @Override
      public void onError(Exception exception) {
        Log.e("Example: the player could not be verified: " + exception.getMessage());
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    GetSocial.getInstance().onResume(this);
  }

  @Override
  protected void onPause() {
    GetSocial.getInstance().onPause();
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent comes first, so getIntent returns the new extras afterwards.
    setIntent(intent);
    GetSocial.getInstance().onNewIntent(intent);
  }

  @Override
  public void onBackPressed() {
    // The SDK gets the key first, and the activity handles it only when the SDK reports that it
    // did not.
    if (!GetSocial.getInstance().handleBackButtonPressed()) {
      super.onBackPressed();
    }
  }
}
