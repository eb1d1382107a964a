/*
 * Stand-in for the support library's GridLayoutManager (not served by any registry here): holds
 * its span count.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        // No relayout follows, unlike the library.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
