/*
 * TextView that converts all non-empty text passed to setText into a SpannableStringBuilder, with
 * expressions added by ExpressionHandler.addExpressionsAt, before storing it. The conversion uses
 * the emoji size, alignment, start offset, length, system-emoji flag and the default text size.
 * initAttributes loads these values, from styled attributes when present, and then re-sets the
 * current text so it is converted with them.
 */
package com.pelbevio.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelbevio.common.R;

public class ExpressionTextView extends TextView {
    private int emojiconSize;
    private int emojiconAlignment;
    private int defaultTextSize;
    private int emojiconTextStart = 0;//start的起始默认位置
    private int emojiconTextLength = -1;//length的起始默认位置
    private boolean useSystemDefault = false;


    public ExpressionTextView(Context context) {
        super(context);
        initAttributes(null);
    }

    public ExpressionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ExpressionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Captured before the attributes are read, from the text size that TextView has already
        // applied.
        defaultTextSize = (int) getTextSize();
        // A null set comes from the context-only constructor: the size follows the text size,
        // alignment stays 0, and start and length keep 0 and -1.
        if (attrs == null) {
            emojiconSize = (int) getTextSize();
        } else {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int) typedArray.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconAlignment = typedArray.getInt(R.styleable.Emojicon_emojiconAlignment, 1);
            emojiconTextStart = typedArray.getInteger(R.styleable.Emojicon_emojiconTextStart, 0);
            emojiconTextLength = typedArray.getInteger(R.styleable.Emojicon_emojiconTextLength, -1);
            useSystemDefault = typedArray.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
            typedArray.recycle();
        }

        // Re-setting the current text sends it through the overridden setText with the values now
        // loaded.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips the conversion and is stored unchanged.
        if (!TextUtils.isEmpty(text)) {
            // The handler works on this copy, and the copy replaces the text passed in.
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            ExpressionHandler.addExpressionsAt(getContext(), builder,
                    emojiconSize, emojiconAlignment, defaultTextSize,
                    emojiconTextStart, emojiconTextLength, useSystemDefault);
            text = builder;
        }
        super.setText(text, type);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        // The one-argument setText ends in the overridden two-argument form, so the already
        // spanned text is converted again with the new size.
        super.setText(getText());
    }

    /**
     * use the emojis from the system
     *
     * @param useSystemDefault
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        // Nothing is redrawn here; the flag applies at the next setText.
        this.useSystemDefault = useSystemDefault;
    }
}
