package it.madein.beaconattitude.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView: a pull down from the top of the list longer than PULL_DISTANCE, or a
 * refresh() call, asks the listener to refresh. It draws no indicator of its own, so
 * onRefreshComplete() only ends a pull that is still being tracked.
 */
public class DragListView extends ListView {

    public interface OnRefreshLoadingMoreListener {
        void onDragRefresh();

        void onDragLoadMore();
    }

    /** Pull needed to refresh, in dp. */
    private static final int PULL_DISTANCE = 80;

    /** True while a pull that started at the top of the list is being tracked. */
    public boolean mIsRecord = false;

    private float mStartY;
    private OnRefreshLoadingMoreListener mListener;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
        mListener = listener;
    }

    public void refresh() {
        if (mListener != null)
            mListener.onDragRefresh();
    }

    public void onRefreshComplete() {
        mIsRecord = false;
    }

    /**
     * Watches every touch, including those that rows consume, so the pull is seen wherever it
     * starts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // canScrollVertically(-1) is false only at the top of the list; a touch that
                // starts lower down is never tracked.
                if (!canScrollVertically(-1)) {
                    mIsRecord = true;
                    mStartY = ev.getY();
                }
                break;
            // The pull is measured in pixels: at density 2, the finger must travel more than 160
            // px downward.
            case MotionEvent.ACTION_UP:
                // mIsRecord is cleared first, so the refresh can rebuild the list.
                boolean pulled = mIsRecord
                        && ev.getY() - mStartY > PULL_DISTANCE * getResources().getDisplayMetrics().density;
                mIsRecord = false;
                if (pulled)
                    refresh();
                break;
            // A cancelled gesture, for example one taken over by a parent view, never triggers a
            // refresh.
            case MotionEvent.ACTION_CANCEL:
                mIsRecord = false;
                break;
        }
        // The event is always passed on, so rows and scrolling behave as usual.
        return super.dispatchTouchEvent(ev);
    }
}
