/*
 * Both methods get the InputMethodManager from the editor's context. Showing asks for the keyboard
 * only implicitly, while hiding goes by the editor's window token.
 */
package com.pelbevio.common.widgets.keyboard.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows the soft keyboard for an editor (giving it the focus) and hides it again.
 */
public class KeyboardUtil {

    public static void showKeyboard(EditText editText) {
        // Focus is requested first because the input method only serves the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
