/*
 * Draws a green stroked oval around the view's centered text, for example the recording time. The
 * paint is set up once in init and reused on each onDraw.
 */
package com.pelbevio.common.videoRecorder.wxlikevideo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 拍视频的时候，时间文字背景描绘圆圈的控件
 */

public class CircleBackgroundTextView extends TextView {
    /**
     * Stroke width in pixels. Half of it lies outside the oval's path, which is why onDraw insets
     * the oval.
     */
    private static final int DEFAULT_STROKE_WIDTH = 2;
    private Paint paint;
    private RectF rectF = new RectF();


    public CircleBackgroundTextView(Context context) {
        this(context, null);
    }

    public CircleBackgroundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBackgroundTextView(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff00ff00);
        paint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by 1 on each side keeps the outer half of the 2-pixel stroke inside the
        // canvas; e.g. a 100x40 canvas gives an oval from (1,1) to (99,39).
        rectF.set(1, 1, canvas.getWidth() - 1, canvas.getHeight() - 1);
        canvas.drawOval(rectF, paint);
    }
}
