package im.getsocial.sdk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quickblox.core.server.QBStandInStore;
import com.quickblox.users.model.QBUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apiserver.ApiServer;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operation.Queue;
import im.getsocial.sdk.plugins.AuthPlugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the API stand-in (started before GetSocial is first loaded), a host activity
 * with the SDK attached as a game attaches it, waiting for work on the SDK's threads, and reading
 * the views on screen.
 */
final class TestSdk {

  /**
   * Started once, when TestSdk is first loaded; being static, the same server and its store serve
   * every test in the JVM, so data from earlier tests stays in it.
   */
  static final ApiServer SERVER = ApiServer.start();
  /**
   * The tests authenticate with the same key the example host activity uses.
   */
  static final String KEY = example.HostActivity.GAME_KEY;

  /**
   * Replaced by every start(); before the first start it is null.
   */
  static Activity activity;

  private TestSdk() {
  }

  /** A new host activity, resumed, with the SDK attached to it. */
  static GetSocial start() {
    // setup() takes the activity through create, start and resume and makes it visible, so its
    // window has a decor view for the view helpers below.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    GetSocial getSocial = GetSocial.getInstance(activity);
    // Forwards the resume a game would forward from its own onResume.
    getSocial.onResume(activity);
    return getSocial;
  }

  /** As start(), with the game authenticated against the API stand-in. */
  static GetSocial authenticated() {
    final GetSocial getSocial = start();
    // The GetSocial instance is shared across starts and may already be authenticated, in which
    // case authenticateGame is not called again and nothing is awaited.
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
      // Each round advances the looper clock by 20 ms and sleeps 20 ms of real time, so looper
      // time tracks wall time: a post delayed 1000 ms runs after about 50 rounds. The condition is
      // checked after the first idle, before any sleep, so a condition already true returns at
      // once.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (condition.call()) {
          return;
        }
      }
    } catch (Exception e) {
      // An exception from the condition, or an interrupted sleep, fails the test with that cause
      // instead of forcing throws clauses on every caller.
      throw new AssertionError(e);
    }
    // Reached only when the 10000 ms deadline passes with the condition never true.
    fail("condition not met in time");
  }

  /** Waits, running the main looper, for about this many milliseconds of real time. */
  static void idle(long millis) {
    final long end = System.currentTimeMillis() + millis;
    // Built on await, so a wait of more than about 10000 ms fails the test instead of returning.
    await(() -> System.currentTimeMillis() >= end);
  }

  /** Waits until the SDK's queue of operations held back while offline has one of the type. */
  static void awaitQueued(int operationType) {
    await(() -> {
      // The cursor is closed after every poll, and a poll happens about every 20 ms.
      try (Cursor queued = Queue.getInstance().query(operationType)) {
        return queued.getCount() > 0;
      }
    });
  }

  /** The broadcast the system sends when the network comes (connected) or goes. */
  static Intent connectivity(boolean connected) {
    // The extra is the inverse of connected: connectivity(false) carries EXTRA_NO_CONNECTIVITY
    // true.
    return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
  }

  /** Broadcasts the network coming (online) or going, and waits until the SDK has heard it. */
  static void online(boolean online) {
    RuntimeEnvironment.getApplication().sendBroadcast(connectivity(online));
    // The broadcast reaches receivers through the main looper, so the wait both lets them run and
    // confirms the SDK's static flag has changed.
    await(() -> OperationHandler.connectivity == online);
  }

  /** A user's info for verifyUserIdentity. */
  static Map<String, String> info(String userId, String token) {
    Map<String, String> info = new HashMap<>();
    info.put("user_id", userId);
    info.put("token", token);
    return info;
  }

  /** An observer that reports to result: "ok" or the error. */
  static AuthPlugin.VerifyIdentityObserver verifyObserver(final Object[] result) {
    // result[0] starts null, so a caller can tell "not yet" from done; the error object itself is
    // kept so verify can return it.
    return new AuthPlugin.VerifyIdentityObserver() {
      @Override
      public void onComplete() {
        result[0] = "ok";
      }

      @Override
      public void onError(Exception exception) {
        result[0] = exception;
      }
    };
  }

  /** Verifies the user and waits for the result: null on success, else the error. */
  static Exception verify(GetSocial getSocial, String provider, Map<String, String> info) {
    // A one-element array, because the anonymous observer cannot assign a local variable of this
    // method.
    final Object[] result = {null};
    getSocial.verifyUserIdentity(provider, info, verifyObserver(result));
    await(() -> result[0] != null);
    // "ok" becomes null; any exception is returned as it is.
    return result[0] instanceof Exception ? (Exception) result[0] : null;
  }

  /** As authenticated(), with no user (a verified one cleared). */
  static GetSocial signedOut() {
    final GetSocial getSocial = authenticated();
    // Clears only when a user is present; the clear always names the "custom" provider, whichever
    // provider verified the user.
    if (UserSession.getInstance().getState() != UserSession.State.unidentified) {
      final boolean[] cleared = {false};
      getSocial.clearUserIdentity("custom", null, () -> cleared[0] = true);
      // Waits for both the clear callback and the unidentified state before the caller proceeds.
      await(() -> cleared[0] && UserSession.getInstance().getState() == UserSession.State.unidentified);
    }
    return getSocial;
  }

  /** The guid of the SDK's user. */
  static String userGuid() {
    // Read from the SDK's Session, not from the server's store.
    return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
  }

  /** A user of the chat stand-in, as the SDK signs one up for a GetSocial user. */
  static QBUser chatUser(String login, String password) throws Exception {
    QBUser user = new QBUser();
    user.setLogin(login);
    user.setPassword(password);
    QBStandInStore.signUp(user).copyFieldsTo(user);
    return user;
  }

  /** A blank PNG image of this size. */
  static byte[] png(int width, int height) {
    try {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // Encoded with the JVM's ImageIO rather than Android's Bitmap; a new TYPE_INT_ARGB image has
      // every pixel zero, so the PNG is fully transparent.
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
      return png.toByteArray();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The host activity's window: its decor view. */
  static View decor() {
    return activity.getWindow().getDecorView();
  }

  /** The first view of the type under the view (itself included), as findAll finds them, or null. */
  static <T> T find(View view, Class<T> type) {
    return find(view, type, false);
  }

  /** As find(view, type), with the hidden views too when withHidden. */
  static <T> T find(View view, Class<T> type, boolean withHidden) {
    List<T> found = findAll(view, type, withHidden);
    return found.isEmpty() ? null : found.get(0);
  }

  /** The views of the type under the view (itself included) in tree order, none where a view on the way is not VISIBLE. */
  static <T> List<T> findAll(View view, Class<T> type) {
    return findAll(view, type, false);
  }

  /** As findAll(view, type), with the hidden views too when withHidden. */
  static <T> List<T> findAll(View view, Class<T> type, boolean withHidden) {
    List<T> found = new ArrayList<>();
    collect(view, type, withHidden, found);
    return found;
  }

  private static <T> void collect(View view, Class<T> type, boolean withHidden, List<T> found) {
    // && binds tighter than ||, so withHidden only lifts the visibility check, never the null
    // check. A hidden view cuts off its whole subtree, since its children are not on screen even
    // when themselves VISIBLE.
    if (view == null || !withHidden && view.getVisibility() != View.VISIBLE) {
      return;
    }
    // A matching group is added before its children, which gives the pre-order the find methods
    // rely on for "first".
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    // The instanceof test sits in the loop condition, so a view that is not a group runs zero
    // iterations.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      collect(((ViewGroup) view).getChildAt(i), type, withHidden, found);
    }
  }

  /** The texts shown under the view, in tree order: each TextView's, and each a MultiTextView draws (its words). */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    // View.class matches every visible view, so this visits them all in tree order; a view that is
    // both a TextView and a MultiTextView adds both texts.
    for (View shown : findAll(view, View.class)) {
      if (shown instanceof TextView) {
        texts.add(((TextView) shown).getText().toString());
      }
      if (shown instanceof MultiTextView) {
        // MultiTextView's "texts" field and each element's "words" array are read by reflection,
        // so these names must match its fields; words {"Hello", "world"} become "Hello world".
        for (Object text : ReflectionHelpers.<List<?>>getField(shown, "texts")) {
          texts.add(String.join(" ", ReflectionHelpers.<String[]>getField(text, "words")));
        }
      }
    }
    return texts;
  }

  /** Views are not drawn here: moves each view animation in the window to its end, and draws the window once. */
  static void finishAnimations() {
    View decor = decor();
    // withHidden is true, so animations on hidden views are ended too.
    for (View view : findAll(decor, View.class, true)) {
      if (view.getAnimation() != null) {
        // A start time far in the past makes the elapsed time exceed any duration at the next
        // draw, so each animation applies its end state; half of Long.MIN_VALUE keeps now minus
        // start from overflowing a long.
        view.getAnimation().setStartTime(Long.MIN_VALUE / 2);
      }
    }
    // Drawing runs each animation's transformation once. Math.max(1, …) keeps the bitmap at least
    // 1×1, because createBitmap rejects a zero width or height, which a window not yet laid out
    // has.
    decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
  }
}
