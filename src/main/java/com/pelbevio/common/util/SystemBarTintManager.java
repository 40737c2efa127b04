/*
 * The constructor reads the window's translucent flags once, builds one tint view per bar with the
 * platform's bar height, and appends both, hidden, to the decor view. The setters later only
 * switch visibility or set a background. Because the flags are read at construction, the
 * FLAG_TRANSLUCENT_* flags must be set on the window before this object is created; flags added
 * later never enable a tint.
 */
package com.pelbevio.common.util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar (and navigation bar) on Android 4.4 by placing
 * a view of the bar's height at the top (and bottom) of the window's decor view. Takes effect only
 * when the window has the matching FLAG_TRANSLUCENT_* flag set.
 */
public class SystemBarTintManager {

    private final View statusBarTintView;
    private final View navigationBarTintView;
    /**
     * Snapshot of the window flags taken in the constructor, never updated afterwards.
     */
    private final boolean statusBarTranslucent;
    private final boolean navigationBarTranslucent;

    public SystemBarTintManager(Activity activity) {
        Window window = activity.getWindow();
        // The gravity set below is honoured only because the decor view lays out its children as a
        // FrameLayout.
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        int flags = window.getAttributes().flags;
        statusBarTranslucent = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        navigationBarTranslucent = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        Resources res = activity.getResources();

        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getDimension(res, "status_bar_height"));
        statusParams.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(statusParams);
        statusBarTintView.setVisibility(View.GONE);
        // Appended as the last child, so it is drawn above the content. Building a second manager
        // for the same activity adds a second pair of views.
        decorView.addView(statusBarTintView);

        navigationBarTintView = new View(activity);
        FrameLayout.LayoutParams navigationParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getDimension(res, "navigation_bar_height"));
        navigationParams.gravity = Gravity.BOTTOM;
        navigationBarTintView.setLayoutParams(navigationParams);
        navigationBarTintView.setVisibility(View.GONE);
        decorView.addView(navigationBarTintView);
    }

    /**
     * Looks up a dimension of the platform ("android" package), for example status_bar_height. If
     * no such resource exists it gives 0, and the tint view has zero height.
     */
    private static int getDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        // Passing true still keeps the view GONE when the status bar wasn't translucent at
        // construction.
        statusBarTintView.setVisibility(enabled && statusBarTranslucent ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarTintView.setVisibility(enabled && navigationBarTranslucent ? View.VISIBLE : View.GONE);
    }

    /**
     * res is a drawable or colour resource id, used as the status tint view's background.
     */
    public void setStatusBarTintResource(int res) {
        statusBarTintView.setBackgroundResource(res);
    }
}
