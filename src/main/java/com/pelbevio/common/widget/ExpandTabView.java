/*
 * Shows a row of equal-width tab labels, each tied by index to a panel view, and drops the chosen
 * panel below the row in one reused PopupWindow. A tap on another tab swaps the panel in place,
 * and a tap on the open tab dismisses the popup. Every dismissal, whether by tab, by onPressBack
 * or otherwise, runs onDismiss to hide the panel and clear the selection. Panels that are
 * ViewBaseAction get show() and hide() calls around these moves, and the selected tab is drawn in
 * the accent colour.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.ArrayList;

/**
 * Row of filter tabs. Tapping a tab drops its panel down below the row; tapping the same tab
 * again, or onPressBack(), closes it. A panel that is a ViewBaseAction with a matrix scale above
 * 0 gets that share of the screen height; other panels wrap their content.
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {

    private final ArrayList<TextView> tabButtons = new ArrayList<>();
    /**
     * Same length and order as tabButtons; the tab at index i opens the panel at index i.
     */
    private final ArrayList<View> panels = new ArrayList<>();
    /**
     * Created on the first tap and then kept; it holds one panel at a time inside popupContainer.
     */
    private PopupWindow popupWindow;
    private FrameLayout popupContainer;
    /**
     * -1 while no panel is open; otherwise the index of the panel in the popup.
     */
    private int selectedPosition = -1;
    private int accentColor;
    private OnButtonClickListener onButtonClickListener;

    public ExpandTabView(Context context) {
        this(context, null);
    }

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    /**
     * One tab per title, each opening the panel at the same index.
     */
    public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
        removeAllViews();
        tabButtons.clear();
        panels.clear();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The panel list sets the tab count: missing titles show as empty and extra titles are
        // ignored.
        for (int i = 0; i < viewArray.size(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(i < textArray.size() ? textArray.get(i) : "");
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setTextColor(Color.DKGRAY);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            tabButtons.add(tab);
            panels.add(viewArray.get(i));
            // Zero width with weight 1 splits the row equally between the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void onTabClick(int position) {
        // Only a tap on the tab whose panel is showing closes it; any other tap opens or swaps a
        // panel. The listener is told in both cases.
        if (popupWindow != null && popupWindow.isShowing() && selectedPosition == position) {
            popupWindow.dismiss();
        } else {
            showPanel(position);
        }
        if (onButtonClickListener != null) {
            onButtonClickListener.onClick(position);
        }
    }

    private void showPanel(int position) {
        if (popupWindow == null) {
            popupContainer = new FrameLayout(getContext());
            popupWindow = new PopupWindow(popupContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(this);
        }
        hideSelectedPanel();
        View panel = panels.get(position);
        // A view has only one parent, so the panel is taken out of wherever it sits, this
        // container included, before it is added again.
        if (panel.getParent() != null) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        popupContainer.removeAllViews();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (panel instanceof ViewBaseAction && ((ViewBaseAction) panel).getMatrixScale() > 0) {
            // A share of the full screen height in pixels: a scale of 0.5 on a 1920-pixel screen
            // gives 960.
            height = (int) (getResources().getDisplayMetrics().heightPixels * ((ViewBaseAction) panel).getMatrixScale());
        }
        popupContainer.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        selectedPosition = position;
        updateTabs();
        if (panel instanceof ViewBaseAction) {
            ((ViewBaseAction) panel).show();
        }
        // When the popup is already open only its content has changed, so it is updated in place
        // rather than shown again.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(this);
        } else {
            popupWindow.update();
        }
    }

    private void hideSelectedPanel() {
        // The bounds check covers a selection left over after setValue has replaced the lists with
        // fewer panels.
        if (selectedPosition >= 0 && selectedPosition < panels.size()
                && panels.get(selectedPosition) instanceof ViewBaseAction) {
            ((ViewBaseAction) panels.get(selectedPosition)).hide();
        }
    }

    private void updateTabs() {
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setTextColor(i == selectedPosition ? accentColor : Color.DKGRAY);
        }
    }

    @Override
    public void onDismiss() {
        // Runs on every dismissal, so the panel's hide() and the reset of the tab colours happen
        // however the popup closed.
        hideSelectedPanel();
        selectedPosition = -1;
        updateTabs();
    }

    /**
     * Closes the open panel.
     *
     * @return true if a panel was open
     */
    public boolean onPressBack() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    public String getTitle(int position) {
        // Out-of-range positions give an empty string, and setTitle ignores them.
        if (position >= 0 && position < tabButtons.size()) {
            return tabButtons.get(position).getText().toString();
        }
        return "";
    }

    public void setTitle(String title, int position) {
        if (position >= 0 && position < tabButtons.size()) {
            tabButtons.get(position).setText(title);
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener l) {
        onButtonClickListener = l;
    }

    public interface OnButtonClickListener {
        void onClick(int selectPosition);
    }
}
