/*
 * Draws a fixed grey ring, an accent arc over it whose length comes from setAngle, and an optional
 * centred text. The ring is the largest circle that fits the shorter side of the view, centred in
 * it. The percentage is stored as given and clamped only when drawing.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelbevio.R;

/**
 * Ring chart: a grey ring with an arc for the given percentage (0-100), drawn clockwise from the
 * top, and a text in the middle.
 */
public class RingView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle;
    private String text = "";

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    /**
     * @param angle the share of the ring to fill, in percent; values beyond 0-100 are clamped
     */
    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width so the whole stroke stays inside the square.
        // For example, a 200 x 300 view with an 8-pixel stroke gives size 200 and an oval from (4,
        // 54) to (196, 246).
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawOval(oval, ringPaint);
        // Converts percent to degrees: 25 becomes 90 degrees, while -10 or 150 become 0 or 360.
        float sweep = Math.max(0, Math.min(100, angle)) * 360 / 100;
        // A start angle of -90 is the top of the oval, and positive sweeps run clockwise. The
        // round cap extends past each end of the arc by half the stroke.
        canvas.drawArc(oval, -90, sweep, false, arcPaint);
        // A null text skips drawing the label.
        if (text != null) {
            // Half of ascent plus descent is subtracted so the text is centred vertically on the
            // view's middle.
            float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
        }
    }
}
