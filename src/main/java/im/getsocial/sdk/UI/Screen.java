/*
 * Builds and runs a modal window: a full-size dimmed background view plus a centered panel holding
 * a header (back button, title, close button) and a horizontal strip of ContentView pages, each
 * one page width wide. Pages are pushed with addContentView and popped with removeContentViews.
 * Both slide the strip with an animation, then set its left margin in updatePosition so the last
 * child is the one shown. The removing and animatingContent flags are shared between these calls
 * and the animation callbacks, to swallow touches and refuse overlapping pops while a slide runs.
 * Closing hides the soft keyboard, plays ScreenAnimator's out animation, then asks the controller
 * to remove the screen.
 */
package im.getsocial.sdk.UI;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.util.CompatibilityManager;

import java.util.ArrayList;

public class Screen implements View.OnClickListener {
    //IDs
    private static final int ID_HEADER = 1;
    private static final int ID_CONTENT = 2;
    /**
     * ID_BACK and ID_CLOSE are the values onClick switches on; the other ids are only set on the
     * header and the strip.
     */
    private static final int ID_BACK = 3;
    private static final int ID_CLOSE = 5;

    //Sizes
    private static final int SIZE_HEADER_BUTTON_WIDTH = 33;
    /**
     * Unscaled button size, always passed through scaler.scale; the width is also added to the
     * title's side margins so the title text stays clear of both buttons.
     */
    private static final int SIZE_HEADER_BUTTON_HEIGHT = 38;

    private Utilities.Scaler scaler;
    private Configuration configuration = GetSocial.getInstance().getConfiguration();

    private ScreenAnimator screenAnimator;
    /**
     * Panel size read by the constructor for the panel layout, the page width and the animator;
     * they are static and not assigned in this class, so they have to hold the size before a
     * Screen is built.
     */
    public static int windowWidth, windowHeight;

    FrameLayout root;

    private View background;
    private RelativeLayout screen;
    private RelativeLayout header;
    private AssetButton backButton;
    private Title title;
    private AssetButton closeButton;
    private LinearLayout content;
    /**
     * Width of one page: the panel width minus the content container's left and right padding.
     * Every page is laid out at this width, and every slide moves the strip by whole multiples of
     * it.
     */
    private int width;
    /**
     * True while close or a pop animation runs; removeContentViews does nothing while it is set,
     * so two pops cannot overlap.
     */
    private boolean removing;
    /**
     * True while the strip slides; the strip's dispatchTouchEvent swallows every touch while it is
     * set, so pages cannot be tapped mid-slide.
     */
    private boolean animatingContent;

    /**
     * Builds the whole view tree and starts the in animation on the background and panel straight
     * away.
     */
    Screen(Activity activity) {
        scaler = new Utilities.Scaler(activity);

        root = new FrameLayout(activity);

        // Tapping outside the panel closes the screen; listen makes only the first touch call
        // close, and every touch is consumed.
        background = new View(activity) {
            private boolean listen = true;

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (listen) {
                    listen = false;
                    close(true);
                }

                return true;
            }
        };
        background.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.setBackgroundColor(configuration.getColor("modal"));
        root.addView(background);

        FrameLayout.LayoutParams screenLayoutParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        screenLayoutParams.gravity = Gravity.CENTER;

        // Consumes every touch on the panel so taps inside it do not fall through to the
        // background view beneath, which would close the screen.
        screen = new RelativeLayout(activity) {
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);

                return true;
            }
        };

        screen.setLayoutParams(screenLayoutParams);
        CompatibilityManager.viewSetBackground(screen, configuration.getDrawable("window"));

        root.addView(screen);

        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                configuration.getDimension("header", scaler));
        header = new RelativeLayout(activity);
        header.setId(ID_HEADER);
        header.setLayoutParams(headerLayoutParams);
        CompatibilityManager.viewSetBackground(header, configuration.getDrawable("header"));

        RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(
                scaler.scale(SIZE_HEADER_BUTTON_WIDTH),
                scaler.scale(SIZE_HEADER_BUTTON_HEIGHT));
        backButtonLayoutParams.leftMargin = configuration.getDimension("backButtonMarginLeft", scaler);
        backButtonLayoutParams.topMargin = configuration.getDimension("backButtonMarginTop", scaler);
        backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton = new AssetButton(activity, "backButtonNormal", "backButtonPressed");
        backButton.setId(ID_BACK);
        backButton.setLayoutParams(backButtonLayoutParams);
        backButton.setContentDescription("Navigation Button");
        backButton.setOnClickListener(this);
        header.addView(backButton);

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.topMargin = configuration.getDimension("titleMarginTop", scaler);
        // Each side margin is the button's own margin plus one scaled button width, so the centred
        // title sits between the back and close buttons.
        titleLayoutParams.leftMargin = configuration.getDimension("backButtonMarginLeft", scaler) + scaler.scale(SIZE_HEADER_BUTTON_WIDTH);
        titleLayoutParams.rightMargin = configuration.getDimension("closeButtonMarginRight", scaler) + scaler.scale(SIZE_HEADER_BUTTON_WIDTH);
        title = new Title(activity);
        title.setLayoutParams(titleLayoutParams);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        header.addView(title);

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
                scaler.scale(SIZE_HEADER_BUTTON_WIDTH),
                scaler.scale(SIZE_HEADER_BUTTON_HEIGHT));
        closeButtonLayoutParams.topMargin = configuration.getDimension("closeButtonMarginTop", scaler);
        closeButtonLayoutParams.rightMargin = configuration.getDimension("closeButtonMarginRight", scaler);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton = new AssetButton(activity, "closeButtonNormal", "closeButtonPressed");
        closeButton.setId(ID_CLOSE);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setContentDescription("Close Button");
        closeButton.setOnClickListener(this);
        header.addView(closeButton);

        RelativeLayout.LayoutParams contentContainerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout contentContainer = new FrameLayout(activity);
        contentContainer.setLayoutParams(contentContainerLayoutParams);
        contentContainer.setPadding(
                configuration.getDimension("contentMarginLeft", scaler),
                configuration.getDimension("contentMarginTop", scaler),
                configuration.getDimension("contentMarginRight", scaler),
                configuration.getDimension("contentMarginBottom", scaler));

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        content = new LinearLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (animatingContent) {
                    return true;
                }

                return super.dispatchTouchEvent(ev);
            }
        };
        content.setId(ID_CONTENT);
        content.setLayoutParams(contentLayoutParams);
        // Horizontal so pages sit side by side; updatePosition shifts the strip left so only the
        // last page is inside the panel.
        content.setOrientation(LinearLayout.HORIZONTAL);

        contentContainer.addView(content);
        screen.addView(contentContainer);

        // The header is added after the content container so it is drawn on top of it.
        screen.addView(header);

        // For example, a 600 px panel with 20 px of padding on each side gives pages 560 px wide.
        width = windowWidth
                - contentContainer.getPaddingLeft()
                - contentContainer.getPaddingRight();

        screenAnimator = new ScreenAnimator(windowWidth, windowHeight);
        screenAnimator.animateIn(background, screen);
    }

    public void onTitleChanged(ContentView contentView, String titleString) {
        // Only the topmost (last) page may set the title; changes from pages lower in the stack
        // are ignored.
        if (contentView == content.getChildAt(content.getChildCount() - 1)) {
            title.clear();
            title.addText(titleString, configuration.getTextStyle("header"));
            title.fadeIn(128);
        }
    }

    public void onNetworkStateChanged(boolean boolOnline) {
        // Forwards the network state to every page in the stack, shown or not.
        int num = content.getChildCount();
        for (int i = 0; i < num; i++) {
            ((ContentView)content.getChildAt(i)).onNetworkStateChanged(boolOnline);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case ID_CLOSE:
                close(true);
                break;
            case ID_BACK:
                // Back asks the controller to pop one page rather than popping here directly.
                GetSocial.getController().removeContentView();
                break;
        }
    }

    /**
     * Hides the keyboard and sets removing so pops are refused. When the out animation ends it
     * asks the controller to remove the screen, passing forever through, and only then clears
     * removing.
     */
    protected void close(final boolean forever) {
        InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        removing = true;
        screenAnimator.animateOut(background, screen, new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                GetSocial.getController().removeScreen(forever);

                removing = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Walks pages from top to bottom and destroys each. Only the top page is paused, because lower
     * pages were already paused when a page was pushed over them. Pages stay attached to the
     * strip.
     */
    public void onDispose() {
        final int num = content.getChildCount();

        for (int i = num - 1; i >= 0; i--) {
            ContentView contentView = (ContentView)content.getChildAt(i);

            if (i == num - 1) {
                contentView.pause();
            }

            contentView.onDestroy();
        }
    }

    /**
     * Pushes a page: hides the keyboard, keeps the strip within its cap, adds the page at one page
     * width and either shows it at once or slides to it.
     */
    public void addContentView(ContentView contentView) {
        InputMethodManager imm = (InputMethodManager)root.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // Cap of 20 pages: at 20 children the oldest is destroyed and removed before the new one
        // is added, and the margin is recomputed for the shorter strip.
        if (content.getChildCount() >= 20) {
            ContentView contentViewToDispose = (ContentView)content.getChildAt(0);
            contentViewToDispose.onDestroy();

            content.removeViewAt(0);
            updatePosition();
        }

        // Every page gets exactly one page width so the margin arithmetic in updatePosition lines
        // up.
        contentView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(contentView);

        // First page: there is nothing to slide from, so it is placed, attached to this screen and
        // resumed at once.
        if (content.getChildCount() == 1) {
            updatePosition();
            contentView.setScreen(this);
            contentView.resume();
        } else {
            ((ContentView)content.getChildAt(content.getChildCount() - 2)).pause();
            animatingContent = true;

            // The type arguments are Animation.ABSOLUTE, so the whole strip moves left by
            // exactly one page width.
            TranslateAnimation contentTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -width, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            contentTranslateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            contentTranslateAnimation.setFillAfter(true);
            contentTranslateAnimation.setDuration(128);
            contentTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    animatingContent = false;
                    // Moves the strip by margin to where the slide left it, so the kept transform
                    // can then be cleared without the strip moving.
                    updatePosition();
                    content.clearAnimation();

                    contentView.setScreen(Screen.this);
                    contentView.resume();
                }
            });
            content.startAnimation(contentTranslateAnimation);

            // The title fades out over half the slide: 64 ms of the 128 ms.
            title.fadeOut(contentTranslateAnimation.getDuration() / 2);
        }

        // The back button shows only when there is a page below the top one to go back to.
        backButton.setVisibility(
                content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    public void removeContentView() {
        removeContentViews(1);
    }

    /**
     * Pops num pages in one slide. If that would leave no page, the whole screen closes instead.
     * Calls made while removing is set are ignored.
     */
    public void removeContentViews(final int num) {
        InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        if (!removing) {
            // For example, with 3 pages num 3 closes the screen, while num 2 slides back to the
            // first page.
            if (content.getChildCount() <= num) {
                close(true);
            } else {
                removing = true;
                animatingContent = true;

                // Slides the strip right by num pages, taking 128 ms per page; for example, num 2
                // with 560 px pages moves 1120 px over 256 ms.
                TranslateAnimation contentTranslateAnimation = new TranslateAnimation(0, width * num, 0, 0);
                contentTranslateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                contentTranslateAnimation.setFillAfter(true);
                contentTranslateAnimation.setDuration(128 * num);
                contentTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        animatingContent = false;

                        // Takes the top num pages off the end one at a time, pausing and
                        // destroying each; the new top page is then resumed and its title shown.
                        for (int i = 0; i < num; i++) {
                            ContentView contentView = (ContentView)content.getChildAt(content.getChildCount() - 1);
                            content.removeViewAt(content.getChildCount() - 1);

                            contentView.pause();
                            contentView.onDestroy();
                        }

                        ContentView contentView = (ContentView)content.getChildAt(content.getChildCount() - 1);
                        contentView.resume();

                        backButton.setVisibility(
                                content.getChildCount() > 1 ? View.VISIBLE : View.GONE);

                        // The margin is recomputed from the new child count before the animation's
                        // kept transform is cleared.
                        updatePosition();
                        content.clearAnimation();

                        title.clear();
                        title.addText(contentView.getTitle(), configuration.getTextStyle("header"));
                        title.fadeIn(128);

                        // removing is cleared last, so another pop can start only after the strip
                        // and title have settled.
                        removing = false;
                    }
                });
                content.startAnimation(contentTranslateAnimation);

                // Here the title fades for the whole slide, unlike the half-length fade used on a
                // push.
                title.fadeOut(contentTranslateAnimation.getDuration());
            }
        }
    }

    /**
     * Pauses and returns every page in stack order, bottom first; the pages remain children of the
     * strip.
     */
    public ArrayList<ContentView> extractContent() {
        ArrayList<ContentView> contentViews = new ArrayList<ContentView>();

        int num = content.getChildCount();

        for (int i = 0; i < num; i++) {
            ContentView contentView = (ContentView)content.getChildAt(i);
            contentView.pause();

            contentViews.add(contentView);
        }

        return contentViews;
    }

    /**
     * Shows the last page by giving the strip a negative left margin of width times (child count −
     * 1); for example, 3 pages of 560 px give −1120 px.
     */
    private void updatePosition() {
        ViewGroup.MarginLayoutParams contentLayout = (ViewGroup.MarginLayoutParams)content.getLayoutParams();
        contentLayout.setMargins(-width * (content.getChildCount() - 1), 0, 0, 0);
        content.setLayoutParams(contentLayout);
    }

    /**
     * Header title that fades in and out. The two animations are reused and keep their end alpha,
     * so after fadeOut the title stays invisible until fadeIn runs.
     */
    private class Title extends MultiTextView {
        private AlphaAnimation fadeIn;
        private AlphaAnimation fadeOut;

        public Title(Context context) {
            super(context);

            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setFillAfter(true);

            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setFillAfter(true);
        }

        public void fadeIn(long duration) {
            fadeIn.setDuration(duration);
            startAnimation(fadeIn);
        }

        public void fadeOut(long duration) {
            fadeOut.setDuration(duration);
            startAnimation(fadeOut);
        }
    }
}
