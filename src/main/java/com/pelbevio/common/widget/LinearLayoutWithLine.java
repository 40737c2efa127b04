/*
 * Draws a horizontal line through the layout's vertical middle, with a small stroked circle at
 * each end. Children are drawn over it, since onDraw runs before they are.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelbevio.R;

public class LinearLayoutWithLine extends LinearLayout {
    private String TAG  = getClass().getSimpleName();
    public LinearLayoutWithLine(Context context) {
        super(context);
    }
    public LinearLayoutWithLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor calls setup, so a layout created from code alone keeps a default
        // paint and never runs onDraw.
        setup();
    }

    private final Paint mBorderPaint = new Paint();
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(0, getHeight()/2, getWidth(),getHeight()/2,mBorderPaint);
        // Both circles have radius 5 and sit on the midline, centered 2.5 px left of x 0 and 2.5
        // px left of the right edge.
        canvas.drawCircle(-2.5f,getHeight()/2,5,mBorderPaint);
        canvas.drawCircle(-2.5f+getWidth(),getHeight()/2,5,mBorderPaint);
        super.onDraw(canvas);
    }

    private void setup() {
        // A view group skips onDraw unless told otherwise.
        setWillNotDraw(false);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(getResources().getColor(R.color.line_color));
        mBorderPaint.setStrokeWidth(5f);
    }
}
