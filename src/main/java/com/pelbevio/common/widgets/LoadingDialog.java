/*
 * Builds a dialog without a title bar whose content is a centred vertical box holding a spinner
 * above a line of text. The box has a rounded, translucent dark background, and its sizes are
 * given in dp and converted with the screen density.
 */
package com.pelbevio.common.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinning progress indicator and an optional line of text under it.
 * The text setters all set that line; an empty text hides it.
 */
public class LoadingDialog extends Dialog {

    /**
     * The only text line in the dialog. It starts hidden, and every text setter ends up writing to
     * it through setLoadingText.
     */
    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView below, because a Dialog
        // rejects feature requests once its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only touches outside the box are ignored; the dialog stays cancelable, so the back key
        // can still close it.
        setCanceledOnTouchOutside(false);

        float density = context.getResources().getDisplayMetrics().density;
        // This is 16dp in pixels; for example, a density of 3 gives 48 px.
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        content.setMinimumWidth((int) (120 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        content.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        content.addView(progressBar);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, padding / 2, 0, 0);
        textView.setVisibility(View.GONE);
        content.addView(textView);

        setContentView(content);
        if (getWindow() != null) {
            // A transparent window background means only the rounded translucent box shows, not
            // the default dialog frame around it.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public void setLoadingText(String text) {
        textView.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so either value hides the line and leaves
        // the spinner alone.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        setLoadingText(message);
    }

    public void setProgressText(String text) {
        setLoadingText(text);
    }

    /**
     * The dialog has no title bar, so the title is shown as its text.
     */
    @Override
    public void setTitle(CharSequence title) {
        setLoadingText(title == null ? null : title.toString());
    }
}
