/*
 * Draws one grey dot per page of the pager's adapter, plus a darker dot on top at the current
 * position. It tracks that position by registering itself as the ViewPager's page-change listener.
 * onPageScrolled feeds scrollPage and pageOffset for the follow mode, onPageSelected feeds
 * currentPage for snap mode, and the idle scroll state resets all three from the pager's current
 * item. The page count is read again on every measure and draw, and is 0 while there is no pager
 * or adapter.
 */
package com.pelbevio.common.widgets.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled. With snap on the
 * filled dot jumps to a page when it is selected; otherwise it follows the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    /**
     * Dot centres are 4 radii apart, which leaves a gap of 2 radii between neighbouring dots.
     */
    private final float spacing;

    private ViewPager viewPager;
    private boolean snap;
    private int currentPage;
    /**
     * The page the scroll is leaving and how far it has moved toward the next one, from 0 up to 1.
     */
    private int scrollPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 4 * radius;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(0xFFCCCCCC);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF888888);
    }

    public void setViewPager(ViewPager view) {
        // Setting the same pager again is a no-op, so the listener is never registered twice. The
        // view passed in must not be null.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // The old pager stops reporting to this indicator.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        scrollPage = currentPage;
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // For example, at density 2 (radius 6, spacing 24) with 4 pages the width is 4*12 + 3*12 +
        // 1 = 85 px, plus horizontal padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * (spacing - 2 * radius) + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = (count - 1) * spacing;
        // Centres the row of dot centres, which spans (count-1)*spacing, inside the padded width.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, pagePaint);
        }
        // In follow mode, page 1 with offset 0.5 puts the filled dot halfway between dots 1 and 2.
        float position = snap ? currentPage : scrollPage + pageOffset;
        canvas.drawCircle(left + position * spacing, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap the scroll callbacks already redraw, so only snap mode invalidates here.
        currentPage = position;
        if (snap) {
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Once the scroll settles, both positions are resynced to the pager so no partial
            // offset is left showing.
            currentPage = viewPager.getCurrentItem();
            scrollPage = currentPage;
            pageOffset = 0;
            invalidate();
        }
    }
}
