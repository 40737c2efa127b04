package com.pelbevio.common.widgets.edittext.helper;

import android.widget.EditText;

/**
 * Turns an EditText into a read-only text: no background, and no cursor; the caller makes it unfocusable.
 */
public class EditTextHelper {

    public static void applyReadOnly(EditText editText) {
        editText.setBackground(null);
        editText.setCursorVisible(false);
    }
}
