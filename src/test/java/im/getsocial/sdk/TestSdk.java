package im.getsocial.sdk;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the API stand-in (started before GetSocial is first loaded), a host activity
 * with the SDK attached as a game attaches it, and waiting for work on the SDK's threads.
 */
final class TestSdk {

  static final ApiServer SERVER = ApiServer.start();
  static final String KEY = example.HostActivity.GAME_KEY;

  static Activity activity;

  private TestSdk() {
  }

  /** A new host activity, resumed, with the SDK attached to it. */
  static GetSocial start() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    GetSocial getSocial = GetSocial.getInstance(activity);
    getSocial.onResume(activity);
    return getSocial;
  }

  /** As start(), with the game authenticated against the API stand-in. */
  static GetSocial authenticated() {
    final GetSocial getSocial = start();
    if (!getSocial.isGameAuthenticated()) {
      getSocial.authenticateGame(KEY);
      await(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return getSocial.isGameAuthenticated();
        }
      });
    }
    return getSocial;
  }

  /** Runs the main looper, its clock advancing with real time, until the condition holds; fails after ten seconds. */
  static void await(Callable<Boolean> condition) {
    try {
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (condition.call()) {
          return;
        }
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    fail("condition not met in time");
  }
}
