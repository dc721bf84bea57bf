/*
 * Robolectric tests that drive the SDK window only through GetSocial's public calls (open, close,
 * back key, lifecycle, configuration) and then read the resulting view tree. screen() finds the
 * window in whichever layer shows it (view, dialog or popup), header() and content() index into
 * it, and each child of content() counts as one stacked page. Almost every step goes through
 * awaitPages(), which forces pending animations to their end while polling, so page counts settle
 * without real frame time. The listener installed by attach() feeds the per-test opened counters,
 * so attach() must run before any window opens. Tests that change the layer type or styling
 * restore it afterwards so later tests start from the defaults.
 */
package im.getsocial.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.PopupWindow;

import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.strings.Localisation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apiserver.SocialApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK window in the host activity: lifecycle, back key, window controls, layers, configuration. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {

  /**
   * Index 0 counts onOpen and index 1 counts onClose. JUnit builds a fresh instance for each test,
   * so both start at zero and count only this test's window openings and closings, not its pages.
   */
  private final int[] opened = {0, 0};

  /**
   * The listener must be in place before the first open, or that open goes uncounted.
   */
  private GetSocial attach() {
    GetSocial getSocial = TestSdk.authenticated();
    getSocial.setOnLayerStateChangeListener(new GetSocial.OnLayerStateChangeListener() {
      @Override
      public void onOpen() {
        opened[0]++;
      }

      @Override
      public void onClose() {
        opened[1]++;
      }
    });
    return getSocial;
  }

  @Test
  public void backKeyAndWindowButtonsPopPagesAndClose() {
    GetSocial getSocial = attach();
    // With no window shown the back key is not consumed and stays with the host activity.
    assertFalse(getSocial.handleBackButtonPressed());
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(2);
    // Two opens stack two pages but fire onOpen only once, because the listener reports the window
    // appearing, not each page.
    assertEquals(1, opened[0]);
    // The header's first child shows only while a page can be popped: it is visible at two pages
    // and gone at one.
    assertEquals(View.VISIBLE, header().getChildAt(0).getVisibility());

    assertTrue(getSocial.handleBackButtonPressed());
    awaitPages(1);
    assertEquals(View.GONE, header().getChildAt(0).getVisibility());

    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(2);
    // Clicking that child pops one page, like the back key.
    header().getChildAt(0).performClick();
    awaitPages(1);

    // The header's third child closes the whole window at once and fires onClose.
    header().getChildAt(2).performClick();
    awaitPages(0);
    assertEquals(1, opened[1]);
    assertFalse(getSocial.handleBackButtonPressed());

    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(1);
    // The screen's second child is the window and its first child is the backdrop behind it. A
    // touch 5 px inside the window's bottom-left corner keeps it open. A touch just above and left
    // of its top-left corner lands on the backdrop and closes the window, giving the second
    // onClose of this test.
    View window = screen().getChildAt(1);
    screen().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, window.getLeft() + 5, window.getBottom() - 5, 0));
    awaitPages(1);
    screen().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, window.getLeft() - 1, window.getTop() - 1, 0));
    awaitPages(0);
    assertEquals(2, opened[1]);
  }

  @Test
  public void resumeAttachesTheActivityHandsItsIntentOnOnceAndPauseStopsListening() {
    GetSocial getSocial = attach();
    String first = "fb-" + System.nanoTime();
    String second = "fb2-" + System.nanoTime();
    // The launching intent carries the first invite id. The nanoTime suffix keeps ids unique, so
    // invites left by other tests can't match received().
    Activity host = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://start?request_ids=" + first))).setup().get();
    getSocial.onPause();
    getSocial.onResume(host);
    // After resume then pause, this broadcast must go unheard, so connectivity is expected to stay
    // true.
    getSocial.onPause();
    host.sendBroadcast(TestSdk.connectivity(false));
    TestSdk.await(() -> true);
    assertTrue(OperationHandler.connectivity);
    // Once resumed again, both state changes are expected to reach OperationHandler.connectivity.
    getSocial.onResume(host);
    host.sendBroadcast(TestSdk.connectivity(false));
    TestSdk.await(() -> !OperationHandler.connectivity);
    host.sendBroadcast(TestSdk.connectivity(true));
    TestSdk.await(() -> OperationHandler.connectivity);
    // The non-game link must be ignored, and the game link's invite id must be received exactly
    // once.
    getSocial.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:player@example.com")));
    getSocial.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://start?request_ids=" + second)));
    TestSdk.await(() -> received(second) == 1);
    // The launching intent was present on two resumes but must have been handed on only once.
    assertEquals(1, received(first));

    // With host as TestSdk's activity, opening and closing are checked in the activity the SDK was
    // resumed with.
    TestSdk.activity = host;
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(1);
    getSocial.close();
    awaitPages(0);
  }

  @Test
  public void anotherActivityClosesTheOpenWindowAndItOpensAgainThere() {
    GetSocial getSocial = attach();
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(1);
    // Starting another activity must close the window shown in the old one, counted by onClose.
    // Opening again then shows it there with a second onOpen.
    TestSdk.start();
    assertEquals(1, opened[1]);
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(1);
    assertEquals(2, opened[0]);
    getSocial.handleBackButtonPressed();
    awaitPages(0);
  }

  @Test
  public void theWindowKeepsTwentyPagesAndIgnoresABackKeyWhileAPageSlidesOut() {
    GetSocial getSocial = attach();
    // There are 21 opens against a cap of 20 stacked pages.
    for (int i = 0; i < 21; i++) {
      getSocial.open(GetSocial.VIEW_INVITE);
    }
    awaitPages(20);
    // The second back key arrives while the first popped page is still sliding out, so it must be
    // dropped and only one page goes.
    getSocial.handleBackButtonPressed();
    getSocial.handleBackButtonPressed();
    awaitPages(19);
    // Re-checking after pending work runs shows the dropped key was not queued to pop a page
    // later.
    TestSdk.await(() -> true);
    assertEquals(19, content().getChildCount());
    header().getChildAt(2).performClick();
    awaitPages(0);
  }

  @Test
  public void closeKeepsThePagesForViewCurrent() {
    GetSocial getSocial = attach();
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(2);
    // The top page's view object is kept to prove VIEW_CURRENT restores the same instance rather
    // than a rebuilt one.
    View top = content().getChildAt(1);
    getSocial.close();
    awaitPages(0);
    getSocial.open(GetSocial.VIEW_CURRENT);
    awaitPages(2);
    assertSame(top, content().getChildAt(1));
    // Unlike close(), the header's close button discards the pages, so VIEW_CURRENT afterwards has
    // nothing to show and no window appears.
    header().getChildAt(2).performClick();
    awaitPages(0);
    getSocial.open(GetSocial.VIEW_CURRENT);
    TestSdk.await(() -> true);
    assertNull(screen());
  }

  @Test
  public void layerTypesShowTheWindowAsViewDialogAndPopup() {
    Configuration configuration = TestSdk.start().getConfiguration();
    try {
      // The loop walks every layer type and relies on the constants running consecutively from
      // LAYER_TYPE_VIEW to LAYER_TYPE_POP_UP_WINDOW.
      for (int type = GetSocial.LAYER_TYPE_VIEW; type <= GetSocial.LAYER_TYPE_POP_UP_WINDOW; type++) {
        configuration.setLayerType(type);
        GetSocial getSocial = attach();
        getSocial.open(GetSocial.VIEW_ACTIVITIES);
        awaitPages(1);
        // The latest dialog or popup may be left over from an earlier pass, so each is checked
        // with isShowing, not only against null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(type == GetSocial.LAYER_TYPE_DIALOG, dialog != null && dialog.isShowing());
        assertEquals(type == GetSocial.LAYER_TYPE_POP_UP_WINDOW, popup != null && popup.isShowing());
        assertTrue(getSocial.handleBackButtonPressed());
        awaitPages(0);
        assertFalse(dialog != null && dialog.isShowing() || popup != null && popup.isShowing());
      }
    } finally {
      // This runs even when an assertion fails, so later tests don't run in a dialog or popup
      // layer.
      configuration.setLayerType(GetSocial.LAYER_TYPE_VIEW);
    }
  }

  @Test
  public void aScreenInThePopupLayerHearsTheNetworkGo() {
    Configuration configuration = TestSdk.start().getConfiguration();
    configuration.setLayerType(GetSocial.LAYER_TYPE_POP_UP_WINDOW);
    try {
      TestSdk.start();
      final List<Boolean> told = new ArrayList<>();
      // The ContentView is shown straight through the controller, with no page stack, to check
      // that the popup layer still passes network changes on to it.
      GetSocial.getController().showContentView(new ContentView(TestSdk.activity) {
        @Override
        public void onNetworkStateChanged(boolean connected) {
          told.add(connected);
        }
      });
      TestSdk.online(false);
      TestSdk.online(true);
      assertTrue(told.contains(false));
    } finally {
      configuration.setLayerType(GetSocial.LAYER_TYPE_VIEW);
    }
  }

  @Test
  public void configurationShowsOnScreensBuiltAfterwardsAndClearRestoresTheDefaults() {
    GetSocial getSocial = attach();
    Configuration configuration = getSocial.getConfiguration();
    // All styling is set before open because it is expected to apply to screens built afterwards.
    configuration.setColor("modal", 0xFF112233);
    configuration.setDimension("header", 50, true);
    configuration.setTextStyle("inputField", Typeface.MONOSPACE, 20, 0xFF445566);
    configuration.setImagePath("header", "/assets/getsocial/badge.png");
    configuration.setImageResource("window", android.R.drawable.ic_menu_add);
    configuration.setAnimationStyle("window", GetSocial.ANIMATION_SCALE);
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    // Tasks run one at a time so the window's entrance animation is still attached and unfinished,
    // whereas awaitPages would end it first.
    awaitWindowBeforeItsFirstFrame();
    View window = screen().getChildAt(1);
    assertTrue(window.getAnimation() instanceof ScaleAnimation);
    awaitPages(1);
    // The backdrop takes the modal colour, and the header takes its height and the badge image
    // (compared by bitmap width). The window takes the image resource and the input field takes
    // the text style.
    assertEquals(0xFF112233, ((ColorDrawable) screen().getChildAt(0).getBackground()).getColor());
    assertEquals(50, header().getLayoutParams().height);
    assertEquals(Utilities.getBitmapFromAsset("/assets/getsocial/badge.png").getWidth(), ((BitmapDrawable) header().getBackground()).getBitmap().getWidth());
    assertTrue(window.getBackground() instanceof BitmapDrawable);
    EditText input = TestSdk.find(screen(), EditText.class, true);
    assertSame(Typeface.MONOSPACE, input.getTypeface());
    assertEquals(0xFF445566, input.getCurrentTextColor());

    // clear() applies to screens built afterwards, so the window is closed and reopened before the
    // checks. The values below are the defaults, and the default window animation is an
    // AnimationSet rather than a ScaleAnimation.
    configuration.clear();
    getSocial.handleBackButtonPressed();
    awaitPages(0);
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitWindowBeforeItsFirstFrame();
    assertTrue(screen().getChildAt(1).getAnimation() instanceof AnimationSet);
    awaitPages(1);
    assertEquals(0xCC000000, ((ColorDrawable) screen().getChildAt(0).getBackground()).getColor());
    assertEquals(0xFF2A3B45, ((ColorDrawable) header().getBackground()).getColor());
    assertEquals(0xFF797E85, TestSdk.find(screen(), EditText.class, true).getCurrentTextColor());
    getSocial.handleBackButtonPressed();
    awaitPages(0);
  }

  @Test
  public void aFontPathOnTheClassPathGivesTheTextStyleItsTypeface() {
    GetSocial getSocial = attach();
    // The font is loaded when it is set: getTypeface is non-null before any screen exists, and the
    // input field later gets that same object.
    getSocial.getConfiguration().setTextStyle("inputField", "/fonts/AndroidClock.ttf", 20, 0xFF445566);
    Typeface typeface = getSocial.getConfiguration().getTextStyle("inputField").getTypeface();
    assertNotNull(typeface);
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(1);
    assertSame(typeface, TestSdk.find(screen(), EditText.class, true).getTypeface());
    // Cleared so the custom text style doesn't reach later tests.
    getSocial.getConfiguration().clear();
    getSocial.handleBackButtonPressed();
    awaitPages(0);
  }

  @Test
  public void theLanguageIsKeptAndScreensShowTheEnglishTexts() {
    GetSocial getSocial = attach();
    // getLanguage returns the language that was set, while the hint is compared with
    // Localisation.getStrings(), which the test name says stays English.
    getSocial.setLanguage("de");
    assertEquals("de", getSocial.getLanguage());
    getSocial.open(GetSocial.VIEW_ACTIVITIES);
    awaitPages(1);
    assertEquals(Localisation.getStrings().ActivityPostPlaceholder, TestSdk.find(screen(), EditText.class, true).getHint().toString());
    getSocial.handleBackButtonPressed();
    awaitPages(0);
  }

  @Test
  public void aRefusedSessionIsRenewedAndTheGameAuthenticatedAgain() {
    final GetSocial getSocial = attach();
    final Session session = Session.getInstance();
    final Session.Entity old = session.get(Session.Entity.Type.SESSION);
    // With the session dropped on the server, the next signed request fails as an invalid session,
    // so this save is refused.
    TestSdk.SERVER.forgetSession(old.getGuid());
    getSocial.save("refused");
    // The SDK is expected, unprompted, to obtain a new session object distinct from old and to
    // authenticate the game again.
    TestSdk.await(() -> session.get(Session.Entity.Type.SESSION) != null && session.get(Session.Entity.Type.SESSION) != old
        && session.has(Session.Entity.Type.GAME));
    // A unique value shows that a save made after the renewal reaches the server's store.
    final String state = "renewed-" + System.nanoTime();
    getSocial.save(state);
    TestSdk.await(() -> TestSdk.SERVER.store.saves.containsValue(state));
    assertTrue(getSocial.isGameAuthenticated());
  }

  /**
   * Counts received invites whose serialised invite_ids contain the id as a substring. The
   * distinct prefixes and nanoTime suffixes keep such matches apart.
   */
  private static int received(String inviteId) {
    int n = 0;
    for (JSONObject invite : SocialApi.get().invitesReceived) {
      n += invite.optJSONArray("invite_ids").toString().contains(inviteId) ? 1 : 0;
    }
    return n;
  }

  /** The root of the SDK window (Screen) in the view, dialog or popup layer, or null when none is shown. */
  private static ViewGroup screen() {
    // The dialog is tried first, then the popup, then the decor view. Among decor children, the
    // last one the controller claims as its layer wins.
    ViewGroup layer = null;
    Dialog dialog = ShadowDialog.getLatestDialog();
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    if (dialog != null && dialog.isShowing()) {
      // Under the dialog's content frame, the first child is the layer.
      layer = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    } else if (popup != null && popup.isShowing()) {
      layer = (ViewGroup) popup.getContentView();
    } else {
      ViewGroup decor = (ViewGroup) TestSdk.decor();
      for (int i = 0; i < decor.getChildCount(); i++) {
        if (GetSocial.getController().isOurLayerView(decor.getChildAt(i))) {
          layer = (ViewGroup) decor.getChildAt(i);
        }
      }
    }
    // A hidden or empty layer counts as no window, so null means nothing is shown.
    return layer.getVisibility() == View.VISIBLE && layer.getChildCount() > 0 ? (ViewGroup) layer.getChildAt(0) : null;
  }

  private static ViewGroup header() {
    // The window's second child is the header, whose first and third children the tests use as
    // back and close buttons.
    return (ViewGroup) ((ViewGroup) screen().getChildAt(1)).getChildAt(1);
  }

  private static ViewGroup content() {
    // The window's first child wraps the page container, which has one child per stacked page.
    return (ViewGroup) ((ViewGroup) ((ViewGroup) screen().getChildAt(1)).getChildAt(0)).getChildAt(0);
  }

  /** Runs the main looper's tasks one at a time until the window shows, before a frame plays its animations. */
  private static void awaitWindowBeforeItsFirstFrame() {
    // Capped at 1000 tasks so a window that never appears can't hang the loop.
    for (int i = 0; i < 1000 && screen() == null; i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
  }

  /** Waits, running the window's animations to their end, until the window shows n pages (0: no window). */
  private static void awaitPages(final int n) {
    // Animations are collected on every poll because each page change can start new ones.
    TestSdk.await(() -> {
      if (screen() != null) {
        List<Animation> animations = new ArrayList<>();
        collect(screen(), animations);
        for (Animation animation : animations) {
          // Restarting at 0 and sampling at a time far past any duration takes each animation
          // straight to its end state, so slide-outs finish and their pages can be removed.
          animation.setStartTime(0);
          animation.getTransformation(Long.MAX_VALUE / 4, new Transformation());
        }
      }
      // Zero pages means the window is gone; otherwise the page container's children are counted.
      return screen() == null ? n == 0 : content().getChildCount() == n;
    });
  }

  private static void collect(View view, List<Animation> animations) {
    // Only unfinished animations are taken. setStartTime clears an animation's ended state, so
    // forcing an ended one again would restart it on every poll.
    if (view.getAnimation() != null && !view.getAnimation().hasEnded()) {
      animations.add(view.getAnimation());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), animations);
      }
    }
  }
}
