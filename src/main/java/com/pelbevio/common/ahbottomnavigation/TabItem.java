/*
 * Describes one navigation tab by string, drawable and color resource ids, and resolves them
 * against a Context each time a getter is called. An id of 0 means unset. In that case the title
 * falls back to an empty string, the color to gray, the active icon to the defaultIcon field and
 * the inactive icon to null.
 */
package com.pelbevio.common.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class TabItem {

    private String defaultTitle = "";
    private Drawable defaultIcon;
    private int defaultColor = Color.GRAY;

    private int titleRes = 0;
    private int activeIconRes = 0;
    private int inactiveIconRes = 0;
    private int colorRes = 0;

    public TabItem() {
    }

    /**
     * Each argument is a resource id, stored without checks; passing 0 for any of them selects
     * that value's fallback.
     */
    public TabItem(int title, int actvieIcondrawable, int inactiveIcondrawable, int headerColor) {
        titleRes = title;
        activeIconRes = actvieIcondrawable;
        inactiveIconRes = inactiveIcondrawable;
        colorRes = headerColor;
    }

    public Drawable getInactiveIcon(Context context) {
        return inactiveIconRes != 0 ? ContextCompat.getDrawable(context, inactiveIconRes) : null;
    }

    public String getTitle(Context context) {
        return titleRes != 0 ? context.getString(titleRes) : defaultTitle;
    }

    public int getColor(Context context) {
        return colorRes != 0 ? ContextCompat.getColor(context, colorRes) : defaultColor;
    }

    public Drawable getActiveIcon(Context context) {
        return activeIconRes != 0 ? ContextCompat.getDrawable(context, activeIconRes) : defaultIcon;
    }
}
