package com.pelbevio.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

/**
 * A bar with one line of text shown over the top of a given view (for example the toolbar), laid
 * over the window content. SnackbarManager queues the bars and times them out; duration follows
 * SnackbarManager's rules (-2 stays, -1 is short, a positive value is milliseconds, any other is
 * long).
 */
public class TSnackbar {

    private final View anchor;
    private final FrameLayout parent;
    private final LinearLayout view;
    private final int duration;

    private final SnackbarManager.SnackbarCallback managerCallback = new SnackbarManager.SnackbarCallback() {
        @Override
        public void onShown() {
            showView();
        }

        @Override
        public void onEvent(int event) {
            hideView();
        }
    };

    private TSnackbar(View anchor, int duration) {
        this.anchor = anchor;
        this.duration = duration;
        this.parent = (FrameLayout) anchor.getRootView().findViewById(android.R.id.content);
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setClickable(true);
        int horizontal = (int) (16 * density);
        int vertical = (int) (14 * density);
        view.setPadding(horizontal, vertical, horizontal, vertical);

        TextView textView = new TextView(context);
        textView.setId(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Holds the callback (and so this bar) strongly while the view is on screen; the manager
        // keeps only a weak reference. A bar whose window goes away is dismissed.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                SnackbarManager.getInstance().dismiss(managerCallback);
            }
        });
    }

    public static TSnackbar make(View view, int resId, int duration) {
        TSnackbar snackbar = new TSnackbar(view, duration);
        ((TextView) snackbar.view.findViewById(R.id.snackbar_text)).setText(resId);
        return snackbar;
    }

    public View getView() {
        return view;
    }

    public void show() {
        SnackbarManager.getInstance().show(duration, managerCallback);
    }

    private void showView() {
        if (view.getParent() == null) {
            // The bar's top lines up with the anchor's top inside the content frame.
            int[] anchorLocation = new int[2];
            int[] parentLocation = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            parent.getLocationInWindow(parentLocation);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            params.topMargin = Math.max(0, anchorLocation[1] - parentLocation[1]);
            parent.addView(view, params);
        }
        SnackbarManager.getInstance().restartTimeout(managerCallback);
    }

    private void hideView() {
        // Dismissed first, so the detach that removing the view causes finds nothing to dismiss.
        SnackbarManager.getInstance().dismiss(managerCallback);
        ViewGroup viewParent = (ViewGroup) view.getParent();
        if (viewParent != null) {
            viewParent.removeView(view);
        }
    }
}
