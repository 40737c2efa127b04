/*
 * Draws a one-line footer along the bottom edge of a row of tabs, with an upward triangular notch
 * centred under the selected child, and colours each child TextView as selected or unselected. The
 * constructor reads colours and the notch size from styled attributes before setup builds the
 * paint, which copies the line colour at that moment. setSelectedView stores the chosen child and
 * requests a redraw. Each dispatchDraw recolours the children and rebuilds the notch path from the
 * chosen child's current position.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

public class TabIndicator extends LinearLayout {
    private View selectedView;
    private int unSelectedColor;

    private Path mArrow;
    private int mLineColor, mSelectedColor,mEquilateralSize;
    private Paint mPaintFooterIndicator;

    public TabIndicator(Context context) {
        super(context);
        setup();
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TabIndicatorAttr);
        // indices: 0 line color, 1 selected color, 2 unselected color, 3 arrow size
        mLineColor = ta.getColor(0, 0xffffffff);
        mSelectedColor = ta.getColor(1, 0xffffffff);
        unSelectedColor = ta.getColor(2, 0xffffffff);
        mEquilateralSize = (int) ta.getDimension(3, 0);
        ta.recycle();
        // setup must run after the attributes are read, because the paint takes mLineColor only
        // once, here.
        setup();
    }

    public void setSelectedView(View view){
        // A null view keeps the previous selection but still redraws.
        if(view != null)
            selectedView = view;
        this.invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mArrow = new Path();

        float y = this.getHeight();
        TextView tv = null;
        // With no selection the first child is used, and the cast requires the chosen child to be
        // a TextView.
        if(selectedView != null){
            tv = (TextView)selectedView;
        }else {
            tv = (TextView) this.getChildAt(0);
        }
        for (int index = 0; index < this.getChildCount(); index++){
            if(getChildAt(index) instanceof TextView){
                TextView view = (TextView) this.getChildAt(index);
                if(tv == view)
                    ((TextView)this.getChildAt(index)).setTextColor(mSelectedColor);
                else
                    ((TextView)this.getChildAt(index)).setTextColor(unSelectedColor);
            }
        }
        // Left foot of the notch: a child at x 100 with width 80 and size 10 gives 100 + 40 - 10 =
        // 130; the apex is at (140, y - 10) and the right foot at 150. The width is halved in
        // integer maths, so 81 also gives 40.
        float x = tv.getX() + tv.getWidth() / 2 - mEquilateralSize;


        mArrow.moveTo(x, y);
        mArrow.lineTo(x + mEquilateralSize, y - mEquilateralSize);
        mArrow.lineTo(x + mEquilateralSize * 2, y);
        // After the notch the path runs to the right edge; the segment from 0 to the left foot is
        // drawn separately below.
        mArrow.lineTo(this.getWidth(), y);

        canvas.drawLine(0, y, x, y, mPaintFooterIndicator);
        canvas.drawPath(mArrow, mPaintFooterIndicator);
        // The children draw after the footer, so they paint over it wherever they overlap.
        super.dispatchDraw(canvas);
    }

    private void setup() {
        mPaintFooterIndicator = new Paint();
        mPaintFooterIndicator.setAntiAlias(true);
        mPaintFooterIndicator.setStyle(Paint.Style.STROKE);
        mPaintFooterIndicator.setColor(mLineColor);
        mPaintFooterIndicator.setStrokeWidth(1.2f);
    }
}
