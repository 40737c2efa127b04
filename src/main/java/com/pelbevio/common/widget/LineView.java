/*
 * Draws a horizontal line below a given TextView, with a small upward notch centered under that
 * view. setDrawTextView stores the view, computes the notch's anchor point from the view's
 * position and size, then asks for a redraw. onDraw draws nothing until a view has been set.
 */
package com.pelbevio.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.common.R;

/**
 * 在指定控件的下方画一条缩进线
 */
public class LineView extends View {
    /**
     * Left foot of the notch and the line's height. They come from the text view's getX and getY,
     * which are relative to its parent.
     */
    float indicatorX;
    float indicatorY;
    Paint mPaintFooterIndicator = new Paint();
    private String TAG  = getClass().getSimpleName();
    private TextView mDrawView;

    public LineView(Context context) {
        super(context);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mDrawView != null) {
            mPaintFooterIndicator.setAntiAlias(true);
            mPaintFooterIndicator.setStyle(Paint.Style.STROKE);
            mPaintFooterIndicator.setColor(getResources().getColor(R.color.colorPrimary));
            mPaintFooterIndicator.setStrokeWidth(1.2f);
            Path indicator = new Path();
            indicator.moveTo(indicatorX, indicatorY);
            indicator.lineTo(indicatorX + 10, indicatorY - 10);
            indicator.lineTo(indicatorX + 20, indicatorY);
            indicator.lineTo(getWidth(), indicatorY);
            canvas.drawLine(0,indicatorY,indicatorX,indicatorY,mPaintFooterIndicator);
            canvas.drawPath(indicator, mPaintFooterIndicator);
        }
        requestLayout();
        super.onDraw(canvas);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setDrawTextView(TextView mDrawView) {
        this.mDrawView = mDrawView;
        Rect r = new Rect();
        CharSequence text = mDrawView.getText();
        // The text is measured with this view's paint. Only the height, descent minus ascent, is
        // used below, as the gap between the text view's bottom and the line.
        final float mTextWidth = (float) (r.right = (int) mPaintFooterIndicator.measureText(text, 0, text.length()));
        final float mTextHeight = (float) (r.bottom = (int) (mPaintFooterIndicator.descent() - mPaintFooterIndicator.ascent()));

        // Subtracting 10 from the middle centers the 20 px notch under the text view; e.g. x 0 and
        // width 200 give 90. The text view must already be laid out, or its width is 0.
        indicatorX = mDrawView.getX() + mDrawView.getWidth()/2 - 10;
        indicatorY = mDrawView.getY() + mDrawView.getHeight() + mTextHeight;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
