/*
 * Keeps a view's enabled state in step with a text field and passes each edit on to an optional
 * callback. Once the watcher is attached to the field, onTextChanged fires the callback during the
 * edit. afterTextChanged then decides from the final text whether the linked view is enabled.
 */
package com.pelbevio.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/*
	能够根据输入框的文本的为空和不为空来动态改变相关联的按钮的可用性
 */
public class EnableOnInputWatcher implements TextWatcher {
    private View view;
    private TextChangeCallback callback;

    public EnableOnInputWatcher(View viewEnableWhenInputing, TextChangeCallback callback) {
        this.view = viewEnableWhenInputing;
        this.callback = callback;
    }

    /**
     * A null text or view leaves the current state alone. trim already strips leading and trailing
     * newlines, so any non-empty trimmed text starts with some other character. The view is
     * therefore enabled exactly when the text has a non-whitespace character: "  a\n" enables it
     * and "\n \n" disables it.
     */
    private void updateEnabled(Editable s) {
        if (s == null || view == null) return;
        String realContent = s.toString().trim();
        boolean isEnable = false;
        for (int i = 0; i < realContent.length(); i++) {
            if (realContent.charAt(i) != '\n') {
                isEnable = true;
            }
        }
        view.setEnabled(isEnable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The callback is optional, and a null one is skipped.
        if (callback != null) {
            callback.onChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateEnabled(s);
    }

    public interface TextChangeCallback {
        public void onChanged();
    }
}
