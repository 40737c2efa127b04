/*
 * Turns a CoordinatorLayout's nested scroll, overscroll and fling callbacks into vertical
 * direction values, which subclasses receive through three abstract methods. Pre-scroll deltas are
 * summed in consumedTotal and unconsumed deltas in unconsumedTotal. When a new delta has the
 * opposite sign to its running sum, the sum restarts at zero and the stored direction flips.
 * Flings write the same scrollDirection field from velocityY, so later pre-scrolls keep reporting
 * the fling's direction until dy reverses against the sum. The remaining overrides only delegate
 * to the superclass.
 */
package com.pelbevio.common.ahbottomnavigation;

import android.content.Context;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Running sum of dyUnconsumed since the last sign change; only its sign is checked against the
     * next delta.
     */
    private int unconsumedTotal = 0;
    private int consumedTotal = 0;
    /**
     * Starts at 0 and becomes 1 or -1 only after a delta opposes the running sum.
     */
    private int unconsumedDirection = 0;
    /**
     * Shared by pre-scroll and fling handling. It is never reset when a scroll stops, so it
     * carries over into the next gesture.
     */
    private int scrollDirection = 0;

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only react to vertical scrolling
        return (nestedScrollAxes & 2) != 0;
    }

    // Directions passed to the callbacks below: 1 when dy is positive, -1 when it is negative
    public abstract void onOverScroll(CoordinatorLayout coordinatorLayout, V child, int scrollDirection, int currentOverScroll, int totalOverScroll);

    /**
     * Called on every pre-scroll step, before the target scrolls. The raw dx and dy arrive as the
     * consumed values, together with the array the behavior may fill to take part of the scroll.
     */
    public abstract void onScrollDirection(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int[] consumed, int scrollDirection);

    /**
     * Its result is returned from onNestedFling; a velocityY of 0 arrives as direction -1.
     */
    protected abstract boolean onFlingDirection(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, int scrollDirection);

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Example from the start: a dyUnconsumed of 8 leaves the direction at 0 and the sum at 8.
        // A following -3 resets the sum, sets the direction to -1, and then the sum becomes -3.
        if (dyUnconsumed > 0 && unconsumedTotal < 0) {
            // Reverse scrolling for OverScroll
            unconsumedTotal = 0;
            unconsumedDirection = 1;
        } else if (dyUnconsumed < 0 && unconsumedTotal > 0) {
            // Unreverse scrolling for OverScroll
            unconsumedTotal = 0;
            unconsumedDirection = -1;
        }

        unconsumedTotal += dyUnconsumed;

        // dyConsumed is passed as the current overscroll, and the running unconsumed sum as the
        // total.
        onOverScroll(coordinatorLayout, child, unconsumedDirection, dyConsumed, unconsumedTotal);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Example from the start: dy 10 leaves the direction at 0 with sum 10; dy -4 then flips it
        // to -1 with sum -4, and dy 6 flips it to 1 with sum 6. Deltas that keep the sign's
        // direction leave the stored direction unchanged.
        if (dy > 0 && consumedTotal < 0) {
            // Reverse scrolling for Scroll
            consumedTotal = 0;
            scrollDirection = 1;
        } else if (dy < 0 && consumedTotal > 0) {
            // Unreverse scrolling for Scroll
            consumedTotal = 0;
            scrollDirection = -1;
        }

        consumedTotal += dy;

        // Called on every pre-scroll, whether or not the direction changed.
        onScrollDirection(coordinatorLayout, child, target, dx, dy, consumed, scrollDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        // The superclass result is discarded; only the subclass decides the return value.
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        // Any non-positive velocity, including 0, counts as -1.
        scrollDirection = velocityY > 0 ? 1 : -1;

        return onFlingDirection(coordinatorLayout, child, target, velocityX, velocityY, scrollDirection);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return super.onSaveInstanceState(parent, child);
    }


}
