/*
 * An ImageSpan that draws a bitmap aligned to the line bottom and returns the token string it was
 * built with as its source.
 */
package com.pelbevio.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

public class ExpressionImageSpan extends ImageSpan {

    private String source;

    public ExpressionImageSpan(Context context, Bitmap b, String source) {
        super(context, b, ALIGN_BOTTOM);
        this.source = source;
    }

    @Override
    public String getSource() {
        return this.source;
    }
}
