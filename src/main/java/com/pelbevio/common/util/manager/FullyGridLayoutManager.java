package com.pelbevio.common.util.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Vertical grid for a RecyclerView placed inside a ScrollView: it measures to the full height of
 * all its rows and leaves the scrolling to the enclosing ScrollView.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
