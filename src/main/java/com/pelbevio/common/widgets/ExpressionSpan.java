package com.pelbevio.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Span that shows one expression drawable in place of its token, sized to a square of the given
 * size and placed on the line by the given alignment (DynamicDrawableSpan.ALIGN_BOTTOM or
 * ALIGN_BASELINE).
 */
public class ExpressionSpan extends DynamicDrawableSpan {

    private final Context context;
    private final int resourceId;
    private final int size;
    private final int textSize;
    private Drawable drawable;

    public ExpressionSpan(Context context, int resourceId, int size, int alignment, int textSize) {
        super(alignment);
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
        this.textSize = textSize;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            drawable = context.getResources().getDrawable(resourceId);
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        int transY;
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY = y - b.getBounds().bottom;
        } else {
            // Centred on the middle of the text, kept inside the line.
            transY = y - textSize / 2 - size / 2;
            transY = Math.max(top, Math.min(transY, bottom - size));
        }
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
