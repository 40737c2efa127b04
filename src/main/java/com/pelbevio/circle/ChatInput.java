package com.pelbevio.circle;

import android.widget.EditText;

/**
 * The chat screen's text input, as seen by the panels around it (expression grid, send buttons).
 */
public class ChatInput {

    public interface ChatInputListener {
        /** The field the user types the message into. */
        EditText getEditText();

        /** Sends what the field holds as a text message. */
        void onSendText();
    }
}
