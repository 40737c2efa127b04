/*
 * Draws a single-line progress bar in three pieces laid out left to right: a thick coloured bar,
 * the percentage text, and a thin grey bar. The setters store a value and then invalidate;
 * setReachedBarHeight also requests a new layout because bar heights feed into the measured
 * height.
 */
package com.pelbevio.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A horizontal progress bar with the percentage written where the reached part ends: the reached
 * part on the left, then the text, then the unreached part.
 */
public class NumberProgressBar extends View {

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is the gap, 3dp, left on each side of the text between it and the two bars.
     */
    private final float textOffset;

    private float reachedBarHeight;
    private float unreachedBarHeight;
    private int max = 100;
    private int progress;

    public NumberProgressBar(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        reachedBarHeight = 1.5f * density;
        unreachedBarHeight = 1f * density;
        textOffset = 3 * density;
        reachedPaint.setColor(0xFFFF3D7F);
        unreachedPaint.setColor(0xFFCCCCCC);
        textPaint.setColor(0xFFFF3D7F);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setReachedBarColor(int color) {
        reachedPaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    public void setReachedBarHeight(float height) {
        reachedBarHeight = height;
        requestLayout();
        invalidate();
    }

    public void setMax(int max) {
        // Values of zero or below are ignored, so onDraw never divides by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // A value outside 0..max is ignored and the previous progress stays.
        if (progress >= 0 && progress <= max) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textHeight = textPaint.descent() - textPaint.ascent();
        // The height is the tallest of the text and the two bars, plus vertical padding. The width
        // is whatever the parent offers.
        int height = (int) (getPaddingTop() + getPaddingBottom() + Math.max(textHeight, Math.max(reachedBarHeight, unreachedBarHeight)));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division is used, so progress 1 of max 3 shows "33%".
        String text = progress * 100 / max + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;

        // For example, with a 200 px track, max 100 and progress 40, the reached bar ends at 80
        // and the text starts at 83 when the offset is 3 px.
        float reachedEnd = left + (right - left) * progress / max;
        float textStart = reachedEnd;
        if (progress > 0) {
            textStart = reachedEnd + textOffset;
        }
        // Near the end the text would run past the right edge. It is pinned against the edge
        // instead, and the reached bar is pulled back to stop one offset short of it.
        if (textStart + textWidth > right) {
            textStart = right - textWidth;
            reachedEnd = Math.max(left, textStart - textOffset);
        }
        // At progress 0 there is no reached bar, and the text starts right at the left padding.
        if (progress > 0 && reachedEnd > left) {
            canvas.drawRect(left, centerY - reachedBarHeight / 2, reachedEnd, centerY + reachedBarHeight / 2, reachedPaint);
        }
        // The ascent is negative, so this baseline centres the text's full height on centerY.
        float textBaseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, textStart, textBaseline, textPaint);
        // At 100% the text sits flush right, so this start lies past the right edge and no grey
        // bar is drawn.
        float unreachedStart = textStart + textWidth + textOffset;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - unreachedBarHeight / 2, right, centerY + unreachedBarHeight / 2, unreachedPaint);
        }
    }
}
