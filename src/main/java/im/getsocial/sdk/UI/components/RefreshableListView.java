/*
 * Adds pull-to-load to a ListView, with a loading indicator in a header row and another in a
 * footer row. A touch-down records a reference Y. Each move compares the finger against it, and
 * onScroll supplies whether the first or last row is showing. Pulling down at the top asks the
 * listener for newer items, and pushing up at the bottom asks for older ones. While isLoading is
 * set, no further load starts, until requestComplete clears it and hides the indicators.
 * setOnRefreshListener must be called before a touch can trigger a load, because onTouch calls the
 * listener without checking for null.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.getsocial.sdk.Utilities;

public class RefreshableListView extends ListView implements AbsListView.OnScrollListener, View.OnTouchListener {

    private OnRefreshListener onRefreshListener;

    /**
     * The last state reported to onScrollStateChanged; it decides whether a pull at either end may
     * start a load.
     */
    private int currentScrollState;

    private LoadingIndicator headerViewLayout;
    private LoadingIndicator footerBar;

    /**
     * This switch disables only the pull at the top; loading older items at the bottom ignores it.
     */
    public boolean isCanPullRefresh = true;

    private float lastY = -1;
    private boolean isLoading = false;
    private int initialY;
    private LinearLayout headerView;
    private LinearLayout footer;

    private boolean isBottom;
    private boolean isStart;

    private LinearLayout.LayoutParams headerLayoutParams;

    private Utilities.Scaler scaler;


    public interface OnRefreshListener {
        public abstract void onLoadNewer();

        public abstract void onLoadOlder();

        public abstract void isStart();

        public abstract void onAutoRefreshComplete(int scrollState);
    }

    /**
     * Constructor for customlistview programatic usage only
     */
    public RefreshableListView(Context context) {
        super(context);

        this.scaler = new Utilities.Scaler(this.getContext());

        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        this.setCacheColorHint(Color.TRANSPARENT);
        this.setDividerHeight(0);

        headerView = new LinearLayout(this.getContext());
        headerView.setGravity(Gravity.CENTER);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerView.setId(View.NO_ID);
        headerView.setClickable(false);
        headerView.setFocusable(false);
        headerView.setFocusableInTouchMode(false);

        headerViewLayout = new LoadingIndicator(this.getContext());
        headerViewLayout.setPadding(scaler.scale(12), scaler.scale(12), scaler.scale(12), scaler.scale(12));
        // The indicator is 48 scaled pixels tall, and a top margin of the same negative amount
        // cancels that height, so the header takes no visible space until showHeader sets the
        // margin to zero.
        headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, scaler.scale(48));
        headerLayoutParams.setMargins(0, -scaler.scale(48), 0, 0);
        headerViewLayout.setLayoutParams(headerLayoutParams);

        headerView.addView(headerViewLayout);

        footer = new LinearLayout(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER);

        footerBar = new LoadingIndicator(context);
        footerBar.setPadding(scaler.scale(12), scaler.scale(12), scaler.scale(12), scaler.scale(12));
        footerBar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, scaler.scale(48)));
        // The footer indicator starts hidden and is shown only while an older-items load is
        // running.
        footerBar.setVisibility(View.GONE);

        footer.addView(footerBar);

        this.addHeaderView(headerView);
        this.addFooterView(footer);

        // The view listens to its own touches; onTouch returns false, so ListView still handles
        // every event normally.
        this.setOnTouchListener(this);
        this.setOnScrollListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Uses getY, which is relative to this view, matching the getY that onTouch compares
        // against.
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch takes its own reference, for a pull at the top as for a push at the
                // bottom.
                initialY = y;
                lastY = y;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                lastY = event.getY();
                float diff = lastY - initialY;

                // Example: initialY is 200 and a move reaches 230, so diff = 30. If the first row
                // is showing and no fling is running, newer items are requested once.
                if (isCanPullRefresh && !isLoading && isStart && diff > 0 && (currentScrollState != SCROLL_STATE_FLING)) {
                    isLoading = true;
                    showHeader();
                    onRefreshListener.onLoadNewer();
                }

                // The bottom load needs a non-idle scroll state, so it starts only while the list
                // is scrolling. Because the top check sets isLoading first, a single move can
                // never start both loads.
                if (!isLoading && isBottom && diff < 0 && (currentScrollState != SCROLL_STATE_IDLE)) {
                    isLoading = true;
                    showFooter();
                    onRefreshListener.onLoadOlder();
                }
                break;
        }

        return false;
    }

    /**
     * Resets the loading guard so the next pull can start a load, and hides whichever indicator is
     * currently showing.
     */
    public void requestComplete() {
        isLoading = false;
        if (headerViewLayout.getVisibility() == View.VISIBLE) {
            hideHeader();
        }
        if ((footerBar.getVisibility() == View.VISIBLE)) {
            hideFooter();
        }

    }

    private void hideFooter() {
        footerBar.setVisibility(View.GONE);
    }

    private void showFooter() {
        footerBar.setVisibility(View.VISIBLE);
    }

    private void showHeader() {
        headerViewLayout.setVisibility(View.VISIBLE);
        // Setting the margin to zero reveals the full 48-pixel indicator; hideHeader restores the
        // negative margin.
        headerLayoutParams.setMargins(0, 0, 0, 0);
        headerViewLayout.setLayoutParams(headerLayoutParams);
        headerViewLayout.requestLayout();
    }

    private void hideHeader() {
        headerViewLayout.setVisibility(View.GONE);
        headerLayoutParams.setMargins(0, -scaler.scale(48), 0, 0);
        headerViewLayout.setLayoutParams(headerLayoutParams);
        headerViewLayout.requestLayout();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Uses >=, so isBottom is also true when every row fits on screen.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            isBottom = true;
        } else {
            isBottom = false;
        }

        if (firstVisibleItem == 0) {
            isStart = true;
        } else {
            isStart = false;
        }

        // The listener is notified on every onScroll callback while the first row is visible, not
        // just once on arrival.
        if (isStart && onRefreshListener != null) {
            onRefreshListener.isStart();
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }
}
