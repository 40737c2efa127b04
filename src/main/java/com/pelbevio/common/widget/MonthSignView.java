/*
 * Draws one month as a seven-column grid of square cells, with the first row starting on Sunday.
 * MonthSignData supplies the year, month and signed dates, and the SignCalendar set on the view
 * supplies today's date. onMeasure sizes the height from the row count so each row is one cell
 * high, and onDraw walks the days, filling a circle for each day that matches a signed date and
 * ringing the day that matches today. Both lookups compare year and day of year in the default
 * time zone, so the time of day is ignored.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelbevio.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Day grid of one month, weeks starting on Sunday. Signed days get a filled circle; the
 * calendar's today (when in this month) gets a ring.
 */
public class MonthSignView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SignCalendar signCalendar;
    private MonthSignData monthSignData;

    public MonthSignView(Context context) {
        this(context, null);
    }

    public MonthSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int accent = ContextCompat.getColor(context, R.color.colorAccent);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        signPaint.setColor(accent);
        todayPaint.setColor(accent);
        todayPaint.setStyle(Paint.Style.STROKE);
        todayPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public void setSignCalendar(SignCalendar signCalendar) {
        this.signCalendar = signCalendar;
        invalidate();
    }

    /**
     * requestLayout is needed as well as invalidate, because a new month can change the row count
     * and so the measured height.
     */
    public void setMonthSignData(MonthSignData monthSignData) {
        this.monthSignData = monthSignData;
        requestLayout();
        invalidate();
    }

    /**
     * Builds a Calendar for the first of the data's month at midnight. clear() drops the current
     * time and fields, so only the year, the 0-based month and the day remain. Callers must check
     * monthSignData for null first.
     */
    private Calendar firstDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(monthSignData.getYear(), monthSignData.getMonth(), 1);
        return calendar;
    }

    /**
     * Counts week rows as the blank leading cells plus the days, rounded up to whole weeks. For
     * example, a 31-day month starting on Saturday has offset 6, so (6 + 31 + 6) / 7 = 6 rows; a
     * 28-day month starting on Sunday gives 4.
     */
    private int rowCount() {
        if (monthSignData == null) {
            return 0;
        }
        Calendar calendar = firstDay();
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return (offset + days + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no data the row count is 0, so the view asks for zero height.
        int height = width / 7 * rowCount();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private boolean sameDay(Calendar day, Date date) {
        if (date == null) {
            return false;
        }
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (monthSignData == null) {
            return;
        }
        float cell = getWidth() / 7f;
        float radius = cell * 0.4f;
        Date today = signCalendar != null ? signCalendar.getToday() : null;
        Calendar day = firstDay();
        int offset = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            // The cell index counts from the Sunday of the first row. With offset 3, day 5 lands
            // at index 7, which is column 0 of row 1.
            int index = offset + d - 1;
            float cx = (index % 7) * cell + cell / 2;
            float cy = (index / 7) * cell + cell / 2;
            boolean signed = false;
            // Each day scans the whole sign list and stops at the first match, so duplicate dates
            // change nothing.
            if (monthSignData.getSignDates() != null) {
                for (Date date : monthSignData.getSignDates()) {
                    if (sameDay(day, date)) {
                        signed = true;
                        break;
                    }
                }
            }
            if (signed) {
                canvas.drawCircle(cx, cy, radius, signPaint);
                textPaint.setColor(Color.WHITE);
            } else {
                textPaint.setColor(Color.DKGRAY);
            }
            // The ring is drawn after the filled circle so it stays visible on a signed today.
            if (sameDay(day, today)) {
                canvas.drawCircle(cx, cy, radius, todayPaint);
            }
            // Shifting by half of ascent plus descent centres the digits vertically on cy.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(d), cx, baseline, textPaint);
        }
    }
}
