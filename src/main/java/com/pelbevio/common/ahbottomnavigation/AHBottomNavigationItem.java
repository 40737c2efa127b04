package com.pelbevio.common.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One tab of AHBottomNavigation, given as resource ids: title, icon when selected, icon when not
 * selected, and the bar color used in colored mode (same argument order as TabItem).
 */
public class AHBottomNavigationItem {

    private int titleRes;
    private int activeIconRes;
    private int inactiveIconRes;
    private int colorRes;

    public AHBottomNavigationItem(int title, int activeIcon, int inactiveIcon, int color) {
        titleRes = title;
        activeIconRes = activeIcon;
        inactiveIconRes = inactiveIcon;
        colorRes = color;
    }

    public String getTitle(Context context) {
        return context.getString(titleRes);
    }

    public Drawable getActiveIcon(Context context) {
        return ContextCompat.getDrawable(context, activeIconRes);
    }

    public Drawable getInactiveIcon(Context context) {
        return ContextCompat.getDrawable(context, inactiveIconRes);
    }

    public int getColor(Context context) {
        return ContextCompat.getColor(context, colorRes);
    }
}
