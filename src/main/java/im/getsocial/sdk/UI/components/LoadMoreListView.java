/*
 * List view that asks its listener for more items when the user keeps dragging upward once the end
 * of the list is in view. onScroll tracks whether the end is reached, and onScrollStateChanged
 * tracks whether the list is moving. onTouch fires onLoadNewer at most once, until requestComplete
 * clears the loading flag.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class LoadMoreListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    private float lastY;
    private float scale;
    private int currentScrollState;
    private boolean isBottom;
    private OnRefreshListener onRefreshListener;
    private boolean isLoading = false;

    public interface OnRefreshListener {
        public abstract void onLoadNewer();

        public abstract void onLoadOlder();

        public abstract void onLoadMoreClicked();

        public abstract void onRequestComplete();

        public abstract void onLoadMoreFinished();
    }

    public LoadMoreListView(Context context) {
        super(context);

        scale = context.getResources().getDisplayMetrics().density;

        // Height 0 with weight 1 makes it fill the remaining space of a vertical LinearLayout
        // parent.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setCacheColorHint(0x00000000);
        setDividerHeight(0);
        setOnTouchListener(this);
        setOnScrollListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float deltaY = (y - lastY);
                // deltaY < 0 means the finger moved up since the last event. A listener must be
                // set before such a drag, because it is called here without a check.
                if (!isLoading && isBottom && deltaY < 0 && currentScrollState != SCROLL_STATE_IDLE) {
                    isLoading = true;
                    onRefreshListener.onLoadNewer();
                }
                break;

            default:
                break;
        }

        lastY = y;
        // Returning false leaves the event to the list, so it still scrolls.
        return false;
    }

    public void requestComplete() {
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 10, 5 visible and 15 total gives 15 >= 15, so the bottom is
        // reached. An empty list gives 0 + 0 >= 0, which also counts as bottom.
        isBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    protected int scale(int n) {
        // Rounds density-independent units to pixels. With density 1.5 and n = 3, 4.5 + 0.5 is
        // cast to 5.
        return (int) ((n * scale) + 0.5);
    }

    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

}
