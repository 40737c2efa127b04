package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;

import java.util.Date;

/**
 * Sign-in calendar frame. It always holds four children of its own: the month title, the work
 * day summary (workView), the weekday header and a divider. The month view (MonthSignView) is
 * added by the host as the fifth child.
 */
public class SignCalendar extends LinearLayout {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    /** Year shown in the title. */
    public int year;
    /** Month shown in the title, 1-based. */
    public int month;
    /** Summary line under the title, filled by the host. */
    public TextView workView;

    private TextView titleView;
    private Date today;

    public SignCalendar(Context context) {
        this(context, null);
    }

    public SignCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = dip(8);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setPadding(0, padding, 0, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        workView = new TextView(context);
        workView.setGravity(Gravity.CENTER);
        workView.setPadding(0, 0, 0, padding);
        addView(workView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekHeader = new LinearLayout(context);
        weekHeader.setOrientation(HORIZONTAL);
        for (String weekDay : WEEK_DAYS) {
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setText(weekDay);
            dayView.setPadding(0, padding, 0, padding);
            weekHeader.addView(dayView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.line_color));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        setBackgroundColor(Color.WHITE);
    }

    /**
     * @param month 1-based month
     */
    public void setTitleContent(int year, int month) {
        this.year = year;
        this.month = month;
        titleView.setText(year + "年" + month + "月");
    }

    public void setToday(Date today) {
        this.today = today;
    }

    public Date getToday() {
        return today;
    }

    private int dip(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
