/*
 * Overrides measurement of a linear RecyclerView layout manager so that the list sizes itself to
 * its content. Each adapter item is bound, measured and recycled. The sizes add up along the
 * orientation, and the size on the other axis comes from the first item. An EXACTLY spec on either
 * axis replaces the computed value for that axis, and layout is left to the parent class.
 */
package com.pelbevio.common.util.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 测量时逐个测量子项并累加其尺寸，以此设置列表自身的宽高
 */

public class SyLinearLayoutManager extends LinearLayoutManager {
    private final int[] scratchSize = new int[2];
    private int maxSpan = 100;
    /**
     * Holds width at index 0 and height at index 1, margins included, for the item measured last.
     */
    private int[] childDimensions = new int[2];

    public SyLinearLayoutManager(Context context) {
        super(context);
    }

    public SyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;

        // Every item in the adapter is measured, so the cost grows with the item count.
        for (int i = 0; i < getItemCount(); i++) {
            try {
                // UNSPECIFIED mode lets each child take its own height rather than being held to
                // the list's bound.
                int startSpec = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
                measureChild(recycler, i, widthSpec, startSpec, childDimensions);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                continue;
            }
            // 0 为水平方向
            if (getOrientation() == 0) {
                width += childDimensions[0];
                if (i == 0) {
                    height = childDimensions[1];
                }
            } else {
                height += childDimensions[1];
                if (i == 0) {
                    width = childDimensions[0];
                }
            }
        }
        // In AT_MOST and UNSPECIFIED modes the summed value is kept, even when it is larger than
        // the given size.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
        }
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] dimensions) {
        final View view = recycler.getViewForPosition(position);

        if (view != null) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            // The list's top and bottom padding is taken off when deriving the child's height
            // spec. The width spec goes to the child unchanged.
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height);

            view.measure(widthSpec, childHeightSpec);

            dimensions[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            dimensions[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

            // The view is returned to the recycler so that layout can reuse it.
            recycler.recycleView(view);
        }
    }

    /**
     * 投放item时的事件
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }
}
