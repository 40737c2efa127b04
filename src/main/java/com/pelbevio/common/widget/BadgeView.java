/*
 * Draws a count as white text on a red rounded background and places it over a target view's
 * top-right corner. setBadgeCount updates the text and the visibility. setTargetView moves the
 * badge into the target's FrameLayout parent, wrapping the target in one first when needed.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small red count shown at the top right corner of a target view.
 */
public class BadgeView extends TextView {

    private boolean hideOnNull = true;
    /**
     * Kept so that setHideOnNull can apply visibility again to the current count.
     */
    private int badgeCount;

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        // A 16dp minimum square with an 8dp corner radius makes a single digit a circle; longer
        // counts stretch into a pill.
        setMinWidth(dip(16));
        setMinHeight(dip(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dip(8));
        setBackgroundDrawable(background);
        // These params carry the top-right gravity, which applies once the badge is added to a
        // FrameLayout without params of its own.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        // Starts at 0, so with hideOnNull true a new badge is hidden.
        setBadgeCount(0);
    }

    /**
     * When true, a count of 0 or less hides the badge instead of showing "0".
     */
    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        setBadgeCount(badgeCount);
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        setText(String.valueOf(count));
        setVisibility(hideOnNull && count <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts the badge over the target. A target whose parent is not a FrameLayout is first wrapped
     * in one that takes its place and its layout params.
     */
    public void setTargetView(View target) {
        // A view may have only one parent, so the badge leaves its old one before joining any new
        // one.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // A null target just leaves the badge detached.
        if (target == null) {
            return;
        }
        ViewParent parent = target.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).addView(this);
        } else if (parent instanceof ViewGroup) {
            ViewGroup parentContainer = (ViewGroup) parent;
            int index = parentContainer.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parentContainer.removeView(target);

            FrameLayout container = new FrameLayout(getContext());
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
            // The wrapper takes the target's index and layout params, so the siblings and the
            // layout keep their places. A target whose parent is not a ViewGroup gets no badge.
            parentContainer.addView(container, index, targetParams);
        }
    }

    private int dip(float value) {
        // Converts dp to pixels and truncates: at density 2.0, dip(5) gives 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
