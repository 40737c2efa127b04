/*
 * Builds a row of tabs in code from AHBottomNavigationItem entries and repaints them from shared
 * state whenever a setting changes. createItems creates one icon, title and badge view per item
 * and keeps them in lists indexed like items. updateItems then colors the icons and titles, shows
 * or hides titles and badges, and paints the background. It reads currentItem, the color fields
 * and the notification counts. Each setter stores its value and calls updateItems, so calls may
 * come in any order, before or after addItems.
 */
package com.pelbevio.common.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar of equal-width tabs, each an icon over a title with an optional count badge.
 * Tapping a tab selects it and reports it to the OnTabSelectedListener, with wasSelected true
 * when it was already the current tab.
 */
public class AHBottomNavigation extends LinearLayout {

    /**
     * Parallel to the three view lists below: index i in each list refers to the same tab, and
     * createItems rebuilds them together.
     */
    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    private final ArrayList<ImageView> iconViews = new ArrayList<>();
    private final ArrayList<TextView> titleViews = new ArrayList<>();
    private final ArrayList<TextView> badgeViews = new ArrayList<>();
    /**
     * Badge counts by tab position, where missing positions read as 0; counts set before addItems
     * are kept and shown once the tabs exist.
     */
    private final SparseIntArray notifications = new SparseIntArray();
    private OnTabSelectedListener tabSelectedListener;
    private int currentItem = 0;
    private int accentColor;
    private int inactiveColor = Color.GRAY;
    private int notificationBackgroundColor = Color.RED;
    private boolean colored = false;
    private boolean forceTitlesDisplay = false;
    private boolean forceTint = false;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    /**
     * Sets a minimum height of 56 dp; the accent color starts from the colorAccent resource until
     * setAccentColor is called.
     */
    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setMinimumHeight(dip(56));
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    /**
     * Appends to the existing items and rebuilds every tab, so a second call keeps the first items
     * and adds the new ones after them.
     */
    public void addItems(List<AHBottomNavigationItem> items) {
        this.items.addAll(items);
        createItems();
    }

    private void createItems() {
        // Old views are dropped first so the view lists never hold tabs from an earlier build.
        removeAllViews();
        iconViews.clear();
        titleViews.clear();
        badgeViews.clear();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());

            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            column.addView(icon, new LayoutParams(dip(24), dip(24)));
            TextView title = new TextView(getContext());
            title.setText(items.get(i).getTitle(getContext()));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            column.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tab.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dip(16));
            badge.setPadding(dip(4), 0, dip(4), 0);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, dip(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The badge is centered at the top and shifted 20 dp right, which puts it toward the
            // upper right of the 24 dp icon.
            badgeParams.leftMargin = dip(20);
            badgeParams.topMargin = dip(4);
            tab.addView(badge, badgeParams);

            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before setCurrentItem changes currentItem, so a tap on the current tab
                    // reports true.
                    boolean wasSelected = currentItem == position;
                    setCurrentItem(position);
                    if (tabSelectedListener != null) {
                        tabSelectedListener.onTabSelected(position, wasSelected);
                    }
                }
            });

            iconViews.add(icon);
            titleViews.add(title);
            badgeViews.add(badge);
            // Zero width with weight 1 gives every tab an equal share of the bar's width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateItems();
    }

    private void updateItems() {
        // The size check keeps colored mode from reading an item when none have been added; in
        // that case the bar stays white.
        if (colored && currentItem < items.size()) {
            setBackgroundColor(items.get(currentItem).getColor(getContext()));
        } else {
            setBackgroundColor(Color.WHITE);
        }
        int selectedColor = colored ? Color.WHITE : accentColor;
        // In colored mode, unselected tabs use white at alpha 160 of 255, about 63 percent opaque.
        int unselectedColor = colored ? Color.argb(160, 255, 255, 255) : inactiveColor;
        for (int i = 0; i < iconViews.size(); i++) {
            boolean selected = i == currentItem;
            int color = selected ? selectedColor : unselectedColor;
            Drawable icon = selected ? items.get(i).getActiveIcon(getContext()) : items.get(i).getInactiveIcon(getContext());
            if (icon != null && forceTint) {
                // mutate keeps the color filter from spreading to other drawables loaded from the
                // same resource.
                icon = icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            iconViews.get(i).setImageDrawable(icon);

            TextView title = titleViews.get(i);
            title.setTextColor(color);
            // For example, with four items and no forcing, only the current tab shows its title;
            // with three items or fewer, every tab does.
            title.setVisibility(forceTitlesDisplay || items.size() <= 3 || selected ? View.VISIBLE : View.GONE);

            TextView badge = badgeViews.get(i);
            int count = notifications.get(i, 0);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(notificationBackgroundColor);
            badgeBackground.setCornerRadius(dip(8));
            badge.setBackgroundDrawable(badgeBackground);
            // A count of 150 shows "99+"; zero or negative counts hide the badge.
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When enabled inside a CoordinatorLayout, the bar hides on scrolling down and comes back on
     * scrolling up (AHBottomNavigationBehavior); when disabled it stays put.
     */
    public void setBehaviorTranslationEnabled(boolean behaviorTranslationEnabled) {
        // Only a child of a CoordinatorLayout is affected; with other layout params, or none, the
        // call does nothing.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
            if (!behaviorTranslationEnabled) {
                coordinatorParams.setBehavior(null);
            } else if (!(coordinatorParams.getBehavior() instanceof AHBottomNavigationBehavior)) {
                coordinatorParams.setBehavior(new AHBottomNavigationBehavior<AHBottomNavigation>());
            }
            // Puts the bar back at its resting position in case the behavior had moved it
            // off-screen.
            setTranslationY(0);
        }
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        updateItems();
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        updateItems();
    }

    public void setNotificationBackgroundColorResource(int colorResource) {
        this.notificationBackgroundColor = ContextCompat.getColor(getContext(), colorResource);
        updateItems();
    }

    /**
     * Colored mode paints the bar in the current item's color, with white icons and titles.
     */
    public void setColored(boolean colored) {
        this.colored = colored;
        updateItems();
    }

    /**
     * Shows every title; otherwise, with more than three items, only the current one has a title.
     */
    public void setForceTitlesDisplay(boolean forceTitlesDisplay) {
        this.forceTitlesDisplay = forceTitlesDisplay;
        updateItems();
    }

    /**
     * Tints the icons with the accent (current item) or inactive color.
     */
    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        updateItems();
    }

    /**
     * Selects the item without calling the listener.
     */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        currentItem = position;
        updateItems();
    }

    /**
     * Shows count on the badge of the item at position; 0 hides the badge.
     */
    public void setNotification(int count, int position) {
        // Positions without a tab are stored too, and they show only if enough items are added
        // later.
        notifications.put(position, count);
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position, boolean wasSelected);
    }

    private int dip(float value) {
        // Truncates to whole pixels; on a screen with density 1.5, 24 dp becomes 36 px and 16 dp
        // becomes 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
