/*
 * Builds a confirmation dialog from the custom_exit_dialog layout. The Builder collects the title,
 * the message or a content view, and the two button texts with their listeners. create() inflates
 * the layout, hides each part whose value is null and wires the buttons, returning a dialog
 * without a window title. Nothing appears until the caller shows the dialog.
 */
package com.pelbevio.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

/**
 * Confirmation dialog with a title, a message or a custom content view, and up to two buttons.
 * A button only calls its listener; closing the dialog is left to the listener.
 */
public class CustomExitDialog extends Dialog {

    public CustomExitDialog(Context context) {
        super(context);
    }

    /**
     * Setters return the builder so calls can be chained; nothing is built until create().
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            // Resource ids are resolved right away with the builder's context, so the id must name
            // a string resource.
            this.title = context.getString(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Replaces the message area with the given view.
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(positiveButtonText), listener);
        }

        /**
         * A null text hides the button.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(negativeButtonText), listener);
        }

        /**
         * A null text hides the button.
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomExitDialog create() {
            final CustomExitDialog dialog = new CustomExitDialog(context);
            // Must come before setContentView, which the platform enforces; the layout supplies
            // its own title view instead.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated without a parent, so the root's own layout params are not applied; the
            // dialog sets this view as its content below.
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_exit_dialog, null);

            TextView titleView = (TextView) layout.findViewById(R.id.title);
            // A null title hides the title view, while an empty string still shows it.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = (TextView) layout.findViewById(R.id.message);
            // A content view wins over the message: the content container is emptied and the view
            // is added at full width. The view must not already have a parent, because addView
            // rejects one. The message view is hidden only when neither a content view nor a
            // message is set.
            if (contentView != null) {
                LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
                content.removeAllViews();
                content.addView(contentView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }

            // Each button passes its own which constant, so one listener shared by both buttons
            // can tell them apart.
            bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);

            // The inflated layout becomes the whole dialog content.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * A button with text but no listener just closes the dialog.
         */
        private void bindButton(final CustomExitDialog dialog, Button button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // Checked before wiring, so a hidden button gets no click listener.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener receives the dialog itself, so it can dismiss it when done.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
