/*
 * Hides a bottom view in a CoordinatorLayout when nested scrolling or flinging reports direction
 * 1, and shows it again on -1, fading a tab view along with it. The base class turns scroll and
 * fling events into a direction and calls onScrollDirection or onFlingDirection, and both feed
 * handleScroll. The hidden flag holds the current state, so a run of events in one direction
 * starts only one animation. One cached animator is reused, and any run still in progress is
 * cancelled before the next starts. The tab view is looked up during layout, using an id read from
 * the layout attributes.
 */
package com.pelbevio.common.ahbottomnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.pelbevio.R;

public class AHBottomNavigationBehavior<V extends View> extends VerticalScrollingBehavior<V> {
    private TabLayout tabLayout;
    /**
     * Set to -1 when the attribute is absent, and left at 0 by the no-argument constructor; with
     * either value no tab layout is ever found.
     */
    private int tabLayoutId;

    /**
     * True once the bar has been moved down by its height; handleScroll checks it so repeated
     * events in the same direction do not restart the animation.
     */
    private boolean hidden = false;

    // Animators to animate the BottomNavigation View
    private ViewPropertyAnimatorCompat animator;
    /**
     * Faded out while the bar is hidden; stays null when no tab layout was found, and then
     * animateTabChild does nothing.
     */
    private View firstTab;

    // Interpolator to use for the Animator
    private static final Interpolator interpolator = new LinearOutSlowInInterpolator();

    public AHBottomNavigationBehavior() {
        super();
    }

    public AHBottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain the tab layout id set in the layout attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AHBottomNavigationBehavior_Params);
        tabLayoutId = a.getResourceId(R.styleable.AHBottomNavigationBehavior_Params_tabLayoutId, -1);
        a.recycle();
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        boolean layout = super.onLayoutChild(parent, child, layoutDirection);

        // Try to find the tabs layout
        if (tabLayout == null && tabLayoutId != -1) {
            // The search runs inside the child's own subtree, so the tab layout must be a
            // descendant of this view. While the lookup returns null it is retried on every layout
            // pass.
            tabLayout = findTabLayout(child);
            initTabChild();
        }

        return layout;
    }

    private TabLayout findTabLayout(View child) {
        // Zero is what the no-argument constructor leaves, and it is never a valid view id.
        if (tabLayoutId == 0) {
            return null;
        } else {
            return (TabLayout) child.findViewById(tabLayoutId);
        }
    }

    /**
     * Overscroll does not move the bar.
     */
    @Override
    public void onOverScroll(CoordinatorLayout coordinatorLayout, V child, int direction, int currentOverScroll, int totalOverScroll) {

    }

    @Override
    public void onScrollDirection(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int[] consumed, int scrollDirection) {
        handleScroll(child, scrollDirection);
    }

    // -1 shows the bar again, 1 hides it
    private void handleScroll(V child, int scrollDirection) {
        // A direction of 0 from the base class matches neither branch, so nothing moves. Example:
        // two events of 1 in a row animate once, because the second one sees hidden already true.
        if (scrollDirection == -1 && hidden) {
            hidden = false;
            animateBottomBar(child, 0);
        } else if (scrollDirection == 1 && !hidden) {
            hidden = true;
            // Translating by the full current height moves the view one height below its laid-out
            // position.
            animateBottomBar(child, child.getHeight());
        }
    }

    @Override
    protected boolean onFlingDirection(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, int scrollDirection) {
        handleScroll(child, scrollDirection);
        // The fling is reported as handled whatever its direction, and this value becomes
        // onNestedFling's result.
        return true;
    }

    private void animateBottomBar(V child, int offset) {
        setupAnimator(child);
        animator.translationY(offset).start();
        animateTabChild(offset);
    }

    private void animateTabChild(int offset) {
        if (firstTab != null) {
            // An offset of 0 means shown, so the tab becomes fully opaque; any positive offset
            // fades it out over the same 300 ms as the bar.
            int alpha = (offset > 0) ? 0 : 1;
            ViewCompat.animate(firstTab).alpha((float) alpha).setDuration(300L).start();
        }
    }

    private void setupAnimator(V child) {
        if (animator == null) {
            animator = ViewCompat.animate(child);
            animator.setDuration(300L);
            animator.setInterpolator(interpolator);
        }else{
            // Cancelling stops a run still in progress, so a quick reversal animates from the
            // view's current translation. Duration and interpolator are set only when the animator
            // is created.
            animator.cancel();
        }
    }

    /**
     * Keeps a reference to the first child of the tab layout
     */
    private void initTabChild() {
        if(tabLayout != null){
            firstTab = tabLayout.getChildAt(0);
        }
    }

}
