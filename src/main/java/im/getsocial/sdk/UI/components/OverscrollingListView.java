/*
 * Hosts a ListView whose content scrolls beneath two floating bars pinned to the top and bottom of
 * a FrameLayout, and lets optional edge views be stretched by dragging past either end. Each bar's
 * height is copied into the list's top or bottom padding, and since the list does not clip to its
 * padding, rows stay drawn under the bars. The edge views are one-pixel header and footer rows
 * that grow while the user drags at the start or end and report the visible pixel count to
 * themselves. On release, a posted snap-back asks the edge view how many pixels to keep and
 * scrolls the rest away. Separately, each run of more than 32 pixels of finger movement in one
 * direction slides both bars out or back in, using TranslateAnimations that are rebuilt whenever a
 * bar's size changes.
 */
package im.getsocial.sdk.UI.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * OverscrollingListView
 *
 * Wraps the ActualOverscrollingListView and provides mechanism to add Views at the top or bottom before or after the ListView.
 *
 */
@SuppressLint("ViewConstructor")
public class OverscrollingListView extends FrameLayout {

    /**
     * Evaluates to 384 ms, because 1000 / 60 truncates to 16 in integer arithmetic and 24 * 16 =
     * 384; it is passed as the duration of each smoothScrollBy during snap-back.
     */
    private final static int SNAP_BACK_ANIMATION_DURATION = 24 * (1000 / 60);

    private ActualOverscrollingListView actualOverscrollingListView;
    private LinearLayout floatingViewsAtStart;
    private LinearLayout floatingViewsAtEnd;

    private TranslateAnimation floatingViewsAtStartAnimation;
    private TranslateAnimation floatingViewsAtEndAnimation;

    private Interpolator normal = new LinearInterpolator();
    private Interpolator reverse = new Interpolator() {
        @Override
        public float getInterpolation(float v) {
            // Runs an animation backwards: input 0 gives 1 and input 1 gives 0, so v = 0.25 yields
            // 0.75. The hide translation (0 to -h) then plays from -h back to 0, which slides a
            // bar into view.
            return Math.abs(v - 1.f);
        }
    };

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }

    public interface OnOverscrollListener {
        void onVisiblePixelsChanged(int visible);

        /**
         *
         * @param visible number of pixels visible when released
         * @return number of pixels that stay visible after view is released
         */
        int onReleasedAt(int visible, OnOverscrollActionDoneListener onOverscrollActionDoneListener);
    }

    /**
     * The real list inside the frame; it owns the drag, overscroll and snap-back state, and it
     * calls back into the outer class to show or hide the bars.
     */
    private class ActualOverscrollingListView extends ListView implements AbsListView.OnScrollListener {

        private View before;
        private View after;

        private OnOverscrollListener beforeListener;
        private OnOverscrollListener afterListener;

        private AbsListView.LayoutParams beforeLayoutParams;
        private AbsListView.LayoutParams afterLayoutParams;

        /**
         * Both flags are rewritten on every onScroll; while both are true, every row fits on
         * screen and onTouchEvent skips all overscroll and bar handling.
         */
        private boolean atStart = true;
        private boolean atEnd = true;

        /**
         * Raw Y of the previous touch event; it is set on intercept and again at the end of every
         * onTouchEvent, so delta always spans a single event.
         */
        private float y;
        private Rect rect = new Rect();

        private int visible;
        private int topEdge;
        private int bottomEdge;

        private boolean lastScrollWasTowardsStart = true;
        private float scrollStart;
        /**
         * Raw Y where the current edge drag began; -1 means no drag is in progress, and the next
         * move at an edge records a new origin.
         */
        private float overscrollStart = -1;

        public <T extends View & OnOverscrollListener> ActualOverscrollingListView(Context context, T before, T after) {
            super(context);
            setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setHeaderDividersEnabled(false);
            setFooterDividersEnabled(false);

            if (before != null) {
                this.before = before;
                beforeListener = before;

                // Edge rows start one pixel tall, matching the + 1 in the visible computation, so
                // a drag that has not moved yet reports exactly this height.
                beforeLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
                before.setLayoutParams(beforeLayoutParams);
                addHeaderView(before);
            }

            if (after != null) {
                this.after = after;
                afterListener = after;

                afterLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
                after.setLayoutParams(afterLayoutParams);
                addFooterView(after);
            }

            // Calls super directly so that scroll callbacks are always routed to this class's own
            // onScroll.
            super.setOnScrollListener(this);
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            atStart = firstVisibleItem == 0;
            // Header and footer rows are counted in totalItemCount, so atEnd only becomes true
            // once the footer row itself is on screen.
            atEnd = firstVisibleItem + visibleItemCount == totalItemCount;

            if (before != null) {
                // Once the header leaves the screen it collapses back to one pixel, so it does not
                // reappear at its stretched height when the list returns to the top.
                if (!atStart) {
                    beforeLayoutParams.height = 1;
                    before.setLayoutParams(beforeLayoutParams);
                }
            }

            if (after != null) {
                if (!atEnd) {
                    afterLayoutParams.height = 1;
                    after.setLayoutParams(afterLayoutParams);
                }
            }

            // Reaching the first row always brings the floating bars back, even when no touch is
            // in progress.
            if (atStart) {
                onScrollTowardsStart();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            // Captures the raw Y of events that pass through interception, so the first
            // onTouchEvent measures its delta from that point.
            this.y = motionEvent.getRawY();
            return super.onInterceptTouchEvent(motionEvent);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            float y = motionEvent.getRawY();

            if (!atStart || !atEnd) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        // Positive delta means the finger moved down, that is, towards the start
                        // of the list.
                        float delta = y - this.y;

                        if (atStart && before != null) {
                            // Example: the origin is 500 and the finger is at 560, so visible =
                            // 61. The header's height only ever grows through max(), so moving
                            // back up shrinks only the reported count and not the row.
                            if (overscrollStart == -1) {
                                overscrollStart = y;
                            }

                            visible = Math.round(y - overscrollStart) + 1;
                            if (delta > 0) {
                                beforeLayoutParams.height = Math.max(visible, beforeLayoutParams.height);
                                before.setLayoutParams(beforeLayoutParams);
                            }
                            beforeListener.onVisiblePixelsChanged(visible);
                        } else if (atEnd && after != null) {
                            if (overscrollStart == -1) {
                                overscrollStart = y;
                            }

                            // Mirrors the header case with the sign flipped: origin 800 and finger
                            // at 740 give visible = 61, and the footer grows only while delta < 0.
                            visible = Math.round(overscrollStart - y) + 1;
                            if (delta < 0) {
                                afterLayoutParams.height = Math.max(visible, afterLayoutParams.height);
                                after.setLayoutParams(afterLayoutParams);
                            }
                            afterListener.onVisiblePixelsChanged(visible);
                        } else {
                            visible = 0;
                            overscrollStart = -1;
                        }

                        // When the direction reverses, the distance is measured from the turning
                        // point instead of from the earlier stroke.
                        if ((delta < 0 && lastScrollWasTowardsStart)
                                || (delta > 0 && !lastScrollWasTowardsStart)) {
                            scrollStart = y;
                        }

                        lastScrollWasTowardsStart = delta > 0;

                        float distance = Math.abs(y - scrollStart);
                        // Example: scrollStart is 300 and the finger moves down to 340, so the
                        // distance is 40, which is over 32. The bars are shown and scrollStart
                        // becomes 340, ready for the next 32-pixel step.
                        if (distance > 32) {
                            scrollStart = y;

                            if (lastScrollWasTowardsStart) {
                                onScrollTowardsStart();
                            } else {
                                onScrollTowardsEnd();
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Posting defers snap-back until after the ListView has processed this up
                        // or cancel event, so the measurement sees the resulting layout.
                        post(snapBack);
                        break;

                }
            }
            this.y = y;
            // Every event is still passed to ListView, so normal scrolling, clicks and fling keep
            // working alongside the overscroll handling.
            return super.onTouchEvent(motionEvent);
        }

        /**
         * Example: 120 px of the header are visible and onReleasedAt returns 60. The list scrolls
         * by 120 - 60 = 60, which hides that much of the header. When the listener later reports
         * done, the header is measured again and any part still showing is scrolled away, provided
         * the list is still at the start. The footer uses negated distances so that it scrolls the
         * other way.
         */
        private Runnable snapBack = new Runnable() {
            @Override
            public void run() {
                if (atStart && before != null) {
                    visible = calculateVisibleFor(before);
                    smoothScrollBy(visible - beforeListener.onReleasedAt(visible, new OnOverscrollActionDoneListener() {
                        @Override
                        public void onOverscrollActionDone() {
                            visible = atStart ? calculateVisibleFor(before) : 0;
                            if (visible != 0) {
                                smoothScrollBy(visible, SNAP_BACK_ANIMATION_DURATION);
                            }
                        }
                    }), SNAP_BACK_ANIMATION_DURATION);

                } else if (atEnd && after != null) {
                    visible = calculateVisibleFor(after);
                    smoothScrollBy(-visible + afterListener.onReleasedAt(visible, new OnOverscrollActionDoneListener() {

                        @Override
                        public void onOverscrollActionDone() {
                            visible = atEnd ? calculateVisibleFor(after) : 0;
                            if (visible != 0) {
                                smoothScrollBy(-visible, SNAP_BACK_ANIMATION_DURATION);
                            }
                        }
                    }), SNAP_BACK_ANIMATION_DURATION);
                }
            }
        };

        /**
         * Measures how much of an edge row shows between the list's padded edges, so any part
         * hidden behind a floating bar does not count. Example: the frame's top is 100 and the top
         * padding is 80, so topEdge = 180; a header whose visible bottom is 240 then yields 60. An
         * off-screen row collapses both edges to the same value and yields 0. The shared rect is
         * overwritten by both calls.
         */
        private int calculateVisibleFor(View view) {
            OverscrollingListView.this.getGlobalVisibleRect(rect);

            if (view == before) {
                topEdge = rect.top + getPaddingTop();
                bottomEdge = before.getGlobalVisibleRect(rect) ? rect.bottom : topEdge;
            } else if (view == after) {
                bottomEdge = rect.bottom - getPaddingBottom();
                topEdge = after.getGlobalVisibleRect(rect) ? rect.top : bottomEdge;
            }

            return bottomEdge - topEdge;
        }

        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            super.setPadding(left, top, right, bottom);
        }
    }

    public <T extends View & OnOverscrollListener> OverscrollingListView(Context context, T before, T after) {

        super(context);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.TOP;

        floatingViewsAtStart = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The top bar's height becomes the list's top padding, and scrollStart is reset to
                // it. The hide animation moves the bar up by exactly its own height over 200 ms.
                actualOverscrollingListView.setPadding(0, h, 0, actualOverscrollingListView.getPaddingBottom());
                actualOverscrollingListView.scrollStart = h;
                floatingViewsAtStartAnimation = new TranslateAnimation(0, 0, 0, -h);
                floatingViewsAtStartAnimation.setDuration(200);
            }
        };

        floatingViewsAtStart.setLayoutParams(frameLayoutParams);

        frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.BOTTOM;

        floatingViewsAtEnd = new LinearLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Its height becomes the list's bottom padding, so the last row ends above it.
                actualOverscrollingListView.setPadding(0, actualOverscrollingListView.getPaddingTop(), 0, h);
                // The bottom bar's hide animation moves it down by its own height over 200 ms, so
                // the reverse interpolator brings it back from below.
                floatingViewsAtEndAnimation = new TranslateAnimation(0, 0, 0, h);
                floatingViewsAtEndAnimation.setDuration(200);
            }
        };

        floatingViewsAtEnd.setLayoutParams(frameLayoutParams);

        frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        actualOverscrollingListView = new ActualOverscrollingListView(context, before, after);
        actualOverscrollingListView.setLayoutParams(frameLayoutParams);
        // Without this, rows would be clipped at the padding and would not scroll visibly under
        // the floating bars.
        actualOverscrollingListView.setClipToPadding(false);

        // FrameLayout draws its children in the order they were added, so both bars are added
        // after the list to be drawn on top of it.
        addView(actualOverscrollingListView);
        addView(floatingViewsAtStart);
        addView(floatingViewsAtEnd);
    }

    public void addFloatingViewAtStart(View view) {
        // Adding a view can change the bar's height, which reaches onSizeChanged and updates the
        // list padding and the animation.
        floatingViewsAtStart.addView(view);
    }

    public void addFloatingViewAtEnd(View view) {
        floatingViewsAtEnd.addView(view);
    }

    public void addHeaderView(View view) {
        // Headers added here come after the stretchable edge header, which the inner constructor
        // added first.
        this.actualOverscrollingListView.addHeaderView(view);
    }

    public void setAdapter(ListAdapter adapter) {
        this.actualOverscrollingListView.setAdapter(adapter);
    }

    public void setDivider(Drawable drawable) {
        this.actualOverscrollingListView.setDivider(drawable);
    }

    public void setSelectionFromTop(int position, int y) {
        this.actualOverscrollingListView.setSelectionFromTop(position, y);
    }

    public void setStackFromBottom(boolean stackFromBottom) {
        this.actualOverscrollingListView.setStackFromBottom(stackFromBottom);
    }

    public void setTranscriptMode(int mode) {
        this.actualOverscrollingListView.setTranscriptMode(mode);
    }

    public void smoothScrollToPosition(int position) {
        this.actualOverscrollingListView.smoothScrollToPosition(position);
    }

    public int getHeaderViewsCount() {
        return this.actualOverscrollingListView.getHeaderViewsCount();
    }

    public void setCacheColorHint(int color) {
        this.actualOverscrollingListView.setCacheColorHint(color);
    }

    public void setDividerHeight(int height) {
        this.actualOverscrollingListView.setDividerHeight(height);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.actualOverscrollingListView.setOnItemLongClickListener(onItemLongClickListener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.actualOverscrollingListView.setOnItemClickListener(onItemClickListener);
    }

    private void onScrollTowardsStart() {
        // Acts only when the top bar is hidden and its animation is not running; the bottom bar's
        // own state is not checked. Both hide animations are replayed through the reverse
        // interpolator with their listeners cleared, so when they end the bars are not hidden
        // again.
        if (floatingViewsAtStart.getVisibility() == GONE && !isActive(floatingViewsAtStartAnimation)) {
            floatingViewsAtStart.setVisibility(VISIBLE);
            floatingViewsAtStartAnimation.reset();
            floatingViewsAtStartAnimation.setAnimationListener(null);
            floatingViewsAtStartAnimation.setInterpolator(reverse);
            floatingViewsAtStart.startAnimation(floatingViewsAtStartAnimation);

            floatingViewsAtEnd.setVisibility(VISIBLE);
            floatingViewsAtEndAnimation.reset();
            floatingViewsAtEndAnimation.setAnimationListener(null);
            floatingViewsAtEndAnimation.setInterpolator(reverse);
            floatingViewsAtEnd.startAnimation(floatingViewsAtEndAnimation);
        }
    }

    private void onScrollTowardsEnd() {
        // Hides both bars only while the list is away from its start and the top bar is visible
        // and not animating. A TranslateAnimation does not move the view itself, so each end
        // listener sets the bar to GONE to keep it hidden after the slide.
        if (!actualOverscrollingListView.atStart && floatingViewsAtStart.getVisibility() == VISIBLE && !isActive(floatingViewsAtStartAnimation)) {
            floatingViewsAtStartAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    floatingViewsAtStart.setVisibility(GONE);
                }
            });

            floatingViewsAtStartAnimation.reset();
            floatingViewsAtStartAnimation.setInterpolator(normal);
            floatingViewsAtStart.startAnimation(floatingViewsAtStartAnimation);


            floatingViewsAtEndAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    floatingViewsAtEnd.setVisibility(GONE);
                }
            });

            floatingViewsAtEndAnimation.reset();
            floatingViewsAtEndAnimation.setInterpolator(normal);
            floatingViewsAtEnd.startAnimation(floatingViewsAtEndAnimation);
        }
    }

    private boolean isActive(Animation animation) {
        // Treats an animation that has never started as idle, so the first show or hide can begin
        // without waiting for anything.
        return animation.hasStarted() && !animation.hasEnded();
    }
}
