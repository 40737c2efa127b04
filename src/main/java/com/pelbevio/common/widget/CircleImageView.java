/*
 * Clips the image drawing to a circle centred in the view, with a radius equal to the shorter
 * half-side. For example, a 200 by 100 view gives centre (100, 50) and radius 50.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its drawable clipped to the largest circle centred in the view.
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The one path is reused on each draw, so it is reset first; otherwise earlier circles
        // would pile up.
        clipPath.reset();
        clipPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring the saved count removes the clip, so anything drawn on this canvas afterwards
        // is not cut.
        canvas.restoreToCount(save);
    }
}
