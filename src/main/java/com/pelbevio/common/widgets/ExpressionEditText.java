/*
 * EditText that applies ExpressionHandler.addExpressions to its own editable text after every text
 * change. The emoji size, alignment, system-emoji flag and default text size come from the
 * Emojicon styled attributes. With only a context, the size and default size both equal the
 * current text size, alignment stays 0 and the system flag stays false.
 */
package com.pelbevio.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelbevio.common.R;

public class ExpressionEditText extends EditText {
	private int emojiconSize;
	private int emojiconAlignment;
	private int defaultTextSize;
	private boolean useSystemDefault = false;
	
	 public ExpressionEditText(Context context) {
	        super(context);
	        // In this constructor alignment stays 0, whereas the attribute path defaults it to 1.
	        emojiconSize = (int) getTextSize();
	        defaultTextSize=(int) getTextSize();
	    }

    public ExpressionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ExpressionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        emojiconSize = (int) typedArray.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiconAlignment = typedArray.getInt(R.styleable.Emojicon_emojiconAlignment, 1);
        useSystemDefault = typedArray.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        typedArray.recycle();
        defaultTextSize=(int) getTextSize();
        // Re-setting the current text triggers onTextChanged, so the expressions are applied with
        // the values just loaded.
        setText(getText());
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The handler works on getText(), the live editable, so it changes the text in place
        // rather than returning a new one.
        applyEmojicons();
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        // A new size is applied to the current text at once.
        applyEmojicons();
    }

    private void applyEmojicons() {
        ExpressionHandler.addExpressions(getContext(), getText(),
                emojiconSize, emojiconAlignment, defaultTextSize,useSystemDefault);
    }

    /**
     * use the emojis from the system
     * @param useSystemDefault
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        // Nothing is re-applied here; the flag takes effect at the next text change.
        this.useSystemDefault = useSystemDefault;
    }

}
