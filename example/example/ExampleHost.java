/*
 * Runs the example as one JUnit test under a custom Robolectric runner. run starts ApiServer,
 * builds either GetSocialUnityActivity or HostActivity, then drives the main looper in 50 ms steps
 * until the SDK layer is open and the collected texts have held for over a second, or until 30
 * seconds pass. roots supplies the activity's decor view plus the latest showing dialog, and
 * collectTexts walks each tree for TextView and MultiTextView words. finishAnimations advances
 * view animations before every root is drawn into one bitmap, which is saved as a PNG. Runner's
 * static block runs when JUnit loads the class, before its constructor reaches Robolectric.
 */
package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.unity.GetSocialUnityActivity;
import im.getsocial.sdk.unity.UnitySDK;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example's launcher: starts the API stand-in, runs the host activity under Robolectric (the
 * Android host here) until the view named by -Dview has loaded, writes the window to
 * target/screen.png and prints the texts on screen. -Dview=unity starts GetSocialUnityActivity and
 * plays the Unity game's script part through UnitySDK.
 */
@RunWith(ExampleHost.Runner.class)
public class ExampleHost {

  /**
   * Robolectric's native graphics draw real pixels for the capture; their library ships for x86-64
   * only, so elsewhere the legacy graphics run and the texts are printed without a capture.
   */
  public static class Runner extends RobolectricTestRunner {
    /**
     * Compares the JVM's os.arch with the two names under which x86-64 is reported; run also
     * checks this flag before trying the capture.
     */
    static final boolean NATIVE_GRAPHICS = System.getProperty("os.arch").matches("amd64|x86_64");

    static {
      // The property is set only on a matching architecture; elsewhere it is left as the JVM got
      // it.
      if (NATIVE_GRAPHICS) {
        System.setProperty("robolectric.graphicsMode", GraphicsMode.Mode.NATIVE.name());
      }
    }

    public Runner(Class<?> testClass) throws InitializationError {
      super(testClass);
    }
  }

  @Test
  public void run() throws Exception {
    // Started before any activity is built, so it is up for the authenticateGame calls that
    // follow.
    ApiServer.start();
    // Any value other than unity goes to HostActivity, whose open maps names it does not know to
    // the activities view.
    String view = System.getProperty("view", "activities");
    Activity activity;
    if ("unity".equals(view)) {
      activity = Robolectric.buildActivity(GetSocialUnityActivity.class).setup().get();
      // On success this opens the activities view. A failure is ignored, so the layer never opens
      // and the wait loop below just runs out its 30 seconds.
      UnitySDK.getInstance().authenticateGame(HostActivity.GAME_KEY, new GetSocial.OperationObserver() {
        @Override
        public void onSuccess(String response) {
          UnitySDK.getInstance().open(GetSocial.VIEW_ACTIVITIES);
        }

        @Override
        public void onFailure() {
        }
      });
    } else {
      Intent intent = new Intent().putExtra(HostActivity.EXTRA_VIEW, view);
      activity = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
    }

    // A one-element array, so the anonymous listener can write to it; it is true between onOpen
    // and onClose.
    final boolean[] open = {false};
    GetSocial.getInstance().setOnLayerStateChangeListener(new GetSocial.OnLayerStateChangeListener() {
      @Override
      public void onOpen() {
        open[0] = true;
      }

      @Override
      public void onClose() {
        open[0] = false;
      }
    });

    // Loaded: the SDK's window shows and its texts have stayed the same for a second.
    List<String> texts = new ArrayList<>();
    // Reset whenever the text list changes. The loop breaks only once the layer is open and this
    // time is more than 1000 ms old.
    long stableSince = System.currentTimeMillis();
    // Hard limit of 30 seconds; on timeout the last texts collected are still printed and
    // captured.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
      // Runs main-looper tasks due within the next 50 ms of Robolectric's clock, then sleeps 50 ms
      // of real time so work on other threads can progress and post back.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
      // Gathered fresh on each pass. List.equals compares both order and contents, so a feed whose
      // rows are reordered also counts as a change.
      List<String> now = new ArrayList<>();
      for (View root : roots(activity)) {
        collectTexts(root, now);
      }
      if (!now.equals(texts)) {
        texts = now;
        stableSince = System.currentTimeMillis();
      } else if (open[0] && System.currentTimeMillis() - stableSince > 1000) {
        break;
      }
    }

    System.out.println("Texts on screen (" + view + "):");
    for (String text : texts) {
      System.out.println("  " + text);
    }
    if (!Runner.NATIVE_GRAPHICS) {
      System.out.println("No window capture: Robolectric's native graphics are not available on " + System.getProperty("os.arch"));
      return;
    }
    // The last root is the dialog's when one shows, otherwise the activity's. Its size sets the
    // bitmap, clamped to at least 1x1 because a view that is not laid out reports 0.
    View top = roots(activity).get(roots(activity).size() - 1);
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
    // Every root is drawn into the same bitmap in order, so a showing dialog paints over the
    // activity window.
    for (View root : roots(activity)) {
      finishAnimations(root);
      root.draw(new Canvas(bitmap));
    }
    // A relative path, resolved against the working directory; mkdirs creates target when it is
    // missing.
    File file = new File("target/screen.png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Window written to " + file.getAbsolutePath());
  }

  /** The activity's window, then a dialog window the SDK shows its layer in (layer type 2). */
  private static List<View> roots(Activity activity) {
    List<View> roots = new ArrayList<>();
    roots.add(activity.getWindow().getDecorView());
    // Only the most recent dialog is considered; an older dialog that is still showing is left
    // out.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      roots.add(dialog.getWindow().getDecorView());
    }
    return roots;
  }

  /**
   * No frames are rendered here, so a view animation (the title's fade-in) would stay on its first
   * frame: it is moved to its end before the capture.
   */
  private static void finishAnimations(View view) {
    if (view.getAnimation() != null) {
      // Long.MIN_VALUE / 2 puts the start far in the past, and halving keeps the current time
      // minus the start within long range. The next frame therefore computes as already finished.
      view.getAnimation().setStartTime(Long.MIN_VALUE / 2);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        finishAnimations(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  /** TextViews' texts and hints, and the words the SDK's MultiTextViews draw. */
  private static void collectTexts(View view, List<String> texts) throws ReflectiveOperationException {
    // Hidden and gone subtrees are skipped entirely, so, for example, a layer root set to GONE by
    // removeSelf contributes nothing.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView textView = (TextView) view;
      // The hint is used when the text is empty, so an empty input field still lists its
      // placeholder.
      CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
      if (text != null && text.length() > 0) {
        texts.add(text.toString());
      }
    }
    if (view instanceof MultiTextView) {
      // Reads private fields by name: MultiTextView's texts list, and each entry's words array
      // joined with single spaces. If a field is renamed, the lookup throws a
      // ReflectiveOperationException out of run.
      Field textsField = MultiTextView.class.getDeclaredField("texts");
      textsField.setAccessible(true);
      for (Object text : (List<?>) textsField.get(view)) {
        Field words = text.getClass().getDeclaredField("words");
        words.setAccessible(true);
        texts.add(String.join(" ", (String[]) words.get(text)));
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
