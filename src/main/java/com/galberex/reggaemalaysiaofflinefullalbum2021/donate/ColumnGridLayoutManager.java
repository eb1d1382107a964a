/*
 * A grid layout manager that picks its column count from the RecyclerView width when it is
 * attached to a window. If the view has not been measured yet, it waits for a one-shot
 * global-layout listener and calculates then. Only when ScreenUtils.isTablet is true does it
 * search counts from the current value up to eight more. It keeps the count whose column width is
 * closest to the screen width divided by the current count. The view is held weakly and dropped on
 * detach.
 */
package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    // Note: This number will be used to calculate the ideal number of span count
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount, and that is how the
     * spanCount field gets its first value.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {

        // Call parent constructor to tell number of columns on initialisation,
        // but we will change it shortly
        super(context, spanCount);

    }

    /**
     * Example: spanCount 2 on a 1200 px screen gives a target of 600. A 1800 px view tries 2 (900,
     * diff 300), 3 (600, diff 0) and 4 (450, diff 150). The diff then rises above 0, so it returns
     * 3. A spanCount of 0 would divide by zero.
     */
    protected final int calculateSpanCount(int spanCount) {
        int spanCountNew = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A width of 0 means the view has not been laid out yet; the count is returned
            // unchanged, and the listener redoes the work after layout.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.isTablet(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    int winningSpanCount = spanCount;
                    int minDifference = Integer.MAX_VALUE;
                    int previousDiff = minDifference;
                    final int screenWidth = ScreenUtils.getScreenWidth(context);
                    final int mediaThumbnailWidth =
                            screenWidth / spanCount;
                    // At most nine candidates, from spanCount to spanCount + 8.
                    for (int i = 0; i < 9; i++) {
                        int spanCountTmp = spanCount + i;
                        int nextSpanWidth =
                                recyclerViewWidth / spanCountTmp;
                        int diff = Math.abs(nextSpanWidth - mediaThumbnailWidth);
                        if (diff < minDifference) {
                            minDifference = diff;
                            winningSpanCount = spanCountTmp;
                        } else {
                            // Once the difference between the desired width (screen width /
                            // number of columns) and the actual width is greater than the previous
                            // difference, we know that we won't find a better difference, so return.
                            if (diff > previousDiff) {
                                return winningSpanCount;
                            }
                        }
                        // Updated on every pass, so the early exit compares each candidate with
                        // the one just before it, not with the best so far.
                        previousDiff = diff;
                    }
                    spanCountNew = winningSpanCount;
                }
            }
        }
        return spanCountNew;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef =
                new WeakReference<>(recyclerView);
        // Starts from the last count that was set, so a later recalculation uses the new count to
        // set its target width.
        int spanCountNew = calculateSpanCount(spanCount);
        setSpanCount(spanCountNew);

    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so a detached view is not measured or kept reachable.
        recyclerViewRef =
                new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field has no initializer, so the value stored here during the super constructor is
        // not reset to 0 afterwards.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings({"StatementWithEmptyBody", "deprecation"})
        @Override
        public final void onGlobalLayout() {
            // Removes itself before recalculating, so it runs only once; below API 16 the older
            // method name is needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses whatever manager the view holds now, cast to GridLayoutManager; if the width is
            // still 0, calculateSpanCount registers another listener.
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCountNew = calculateSpanCount(spanCount);
            layoutManager.setSpanCount(spanCountNew);
        }
    }


}
