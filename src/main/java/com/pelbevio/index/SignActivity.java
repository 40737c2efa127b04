/*
 * Shows a month calendar of the user's sign-ins and lets the user page between months. initViews
 * wires the buttons and loads the current month. loadSignData posts the month as yyyyMM to the
 * server and turns the returned sign times into day dates. The month view is then added as the
 * SignCalendar's fifth child. The child count is the shared state: navigation removes the fifth
 * child before reloading, so it works only while a month is shown, and the error-tip reload works
 * only while none is. The total button opens the record screen with the last loaded data.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widget.MonthSignData;
import com.pelbevio.common.widget.MonthSignView;
import com.pelbevio.common.widget.SignCalendar;
import com.pelbevio.index.sigin.SigninRecordActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends BaseActivity {

	private final String className = getClass().getSimpleName();
	private String logTag = className;
    /**
     * Number of sign times that parsed in the last successful load; this can be fewer than the
     * entries in signs.
     */
    private int signCount;
    /**
     * Raw sign entries from the last successful load, passed as a string to the record screen; it
     * stays null until a response arrives.
     */
    private JSONArray signs;
    private LinearLayout signContainer;
    private SignCalendar signCalendar;
    private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
        super.initActivity();

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar_id);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		// Make sure the toolbar exists in the activity and is not null
		setSupportActionBar(toolbar);

		// Get the ActionBar here to configure the way it behaves.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
		}
	}


	@Override
	public void initViews() {
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.id_text_title);
		titleView.setText(getTitle());

        // 上个月
        findViewById(R.id.id_start).setOnClickListener(this);
        // 本月
        findViewById(R.id.id_middle).setOnClickListener(this);
        // 下个月
        findViewById(R.id.id_end).setOnClickListener(this);

        // 重新加载
        findViewById(R.id.errorTips).setOnClickListener(this);

        //累计签到
        findViewById(R.id.total_id).setOnClickListener(this);

        signContainer = (LinearLayout) findViewById(R.id.id_sign);


        // The first load uses today, so the current month is shown with today marked.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);// 获取年份
        int month = c.get(Calendar.MONTH);// 获取月份
        int day = c.get(Calendar.DATE);// 获取日

        loadSignData(year, month, day);

	}




    /**
     * 创建给定的月日期View
     */
    private LinearLayout createMonthView(SignCalendar signCalendar, int year, int month, int day, ArrayList<Date> signDates) {

		// Wraps a MonthSignView for the given month in a full-width container, after updating the
		// shared calendar's title and marked day.
		LinearLayout dateContainer = new LinearLayout(this);

		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dateContainer.setLayoutParams(containerParams);
		dateContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_pager_background));


        // Calendar months are zero-based, so the title gets month + 1 (index 0 shows as 1).
        signCalendar.setTitleContent(year, month + 1);

        MonthSignData monthData = new MonthSignData();
        monthData.setYear(year);
        monthData.setMonth(month);
        monthData.setSignDates(signDates);
        // The deprecated Date constructor counts years from 1900 and months from zero, matching
        // the values from Calendar.
        Date today = new Date(year - 1900, month, day);
        signCalendar.setToday(today);

        MonthSignView monthSignView = new MonthSignView(this);
        monthSignView.setSignCalendar(signCalendar);
        monthSignView.setMonthSignData(monthData);


		LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pagerParams.leftMargin = (int)getResources().getDimension(R.dimen.cal_pager_h_margin);
		pagerParams.rightMargin = (int)getResources().getDimension(R.dimen.cal_pager_h_margin);
		monthSignView.setLayoutParams(pagerParams);

		dateContainer.addView(monthSignView);

        return dateContainer;
	}

	@Override
	public void onClick(View v) {
        // The base class handles the click first, and each case below then reacts to its own view
        // id.
        super.onClick(v);

        int year;
        int month;
        // 当前日期
        Calendar c = Calendar.getInstance();

        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.total_id:
                // Before the first successful load there is nothing to pass on, so the tap is
                // ignored.
                if (signCalendar == null || signs == null) {
                    break;
                }
                year = signCalendar.year;
                month = signCalendar.month;

                Intent r_content = new Intent();
                r_content.setClass(SignActivity.this, SigninRecordActivity.class);
                r_content.putExtra("year", year);
                r_content.putExtra("month", month);
                r_content.putExtra("signSize", signCount);
                r_content.putExtra("signs", signs.toString());
                startActivity(r_content);
                break;

            // 上一个月
            case R.id.id_start:
                signCalendar = (SignCalendar) findViewById(R.id.my_sign_calendar);
                int count = signCalendar.getChildCount();
                // Only when a month view is present; it is removed before loading, so repeated
                // taps during a request do nothing until the response adds a view again.
                if (count == 5) {
                    signCalendar.removeViewAt(4);
                    int year2 = signCalendar.year;
                    int month2 = signCalendar.month -1;
                    // signCalendar.month is treated as one-based, so 1 is subtracted; starting
                    // from day 1 keeps the month step from spilling over when a month is shorter
                    // than 31 days.
                    c.set(year2,month2,1);
                    c.add(Calendar.MONTH, -1);
                    // Past months mark their last day, such as 28 or 29 for February, unless the
                    // target is the current month, which marks today.
                    int day2 = c.getActualMaximum(Calendar.DATE);
                    Calendar today = Calendar.getInstance();
                    int nowMonth = today.get(Calendar.MONTH);
                    if (nowMonth == c.get(Calendar.MONTH) && today.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
                        day2 = today.get(Calendar.DATE);
                    }
                    loadSignData(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day2);
                }

                break;
            // 本月
            case R.id.id_middle:
                signCalendar = (SignCalendar) findViewById(R.id.my_sign_calendar);
                count = signCalendar.getChildCount();
                if (count == 5) {
                    signCalendar.removeViewAt(4);
                    int year2 = c.get(Calendar.YEAR);// 获取年份
                    int month2 = c.get(Calendar.MONTH);// 获取月份
                    int day2 = c.get(Calendar.DATE);// 获取日
                    loadSignData(year2, month2, day2);
                }
                break;
            // 下一个月
            case R.id.id_end:
                signCalendar = (SignCalendar) findViewById(R.id.my_sign_calendar);
                count = signCalendar.getChildCount();
                if (count == 5){
                    signCalendar.removeViewAt(4);
                    int year2 = signCalendar.year;
                    // Same steps as the previous-month case, but one month forward; a step past
                    // December rolls into January of the next year.
                    int month2 = signCalendar.month -1;
                    c.set(year2,month2,1);
                    c.add(Calendar.MONTH, 1);
                    int year3 = c.get(Calendar.YEAR);
                    int month3 = c.get(Calendar.MONTH);
                    int day2 = c.getActualMaximum(Calendar.DATE);
                    Calendar today = Calendar.getInstance();
                    int nowMonth = today.get(Calendar.MONTH);
                    if (nowMonth == c.get(Calendar.MONTH) && today.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
                        day2 = today.get(Calendar.DATE);
                    }
                    loadSignData(year3,month3,day2);
                }
                break;
            case R.id.errorTips:
                signCalendar = (SignCalendar) findViewById(R.id.my_sign_calendar);
                count = signCalendar.getChildCount();
                // Four children means no month view is shown, as after a failed request, so the
                // current month is loaded again.
                if (count == 4) {
                    int year2 = c.get(Calendar.YEAR);// 获取年份
                    int month2 = c.get(Calendar.MONTH);// 获取月份
                    int day2 = c.get(Calendar.DATE);// 获取日
                    loadSignData(year2, month2, day2);
                }
                break;
            default:
                break;
        }
	}

	/**
	 * Fetches one month of sign-ins; month is zero-based and day is the date to mark as today in
	 * the resulting view.
	 */
	public void loadSignData(final int year, final int month, final int day) {
		String yearMonth;
		int i = month + 1;
		// Builds yyyyMM, so month index 2 gives the year followed by "03" and index 10 gives the
		// year followed by "11".
		if (i < 10) {
			yearMonth = year + "0" + i;
		} else {
			yearMonth = "" + year + i;
		}

		try {
			getUserParams().putOpt("month", yearMonth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request runs through HttpClient with a callback, so the response handling below
		// happens after loadSignData has returned.
		HttpClient.send("https://app.example/circle/getCircleSign.jspx", getUserParams(),
				new HttpClient.HttpCallback(this) {

					@Override
					public void onResponse(Object response) {
						JSONObject jsonObject = (JSONObject) response;
						handleSignResponse(jsonObject);
					}


                    public void handleSignResponse(JSONObject jsonObject) {
                        toggleErrorView(false, signContainer);
                        // Anything other than status 0, or a null body, leaves the calendar
                        // without a month view; the error view is still hidden.
                        if (jsonObject != null) {
                            int status = jsonObject.optInt("status");
                            if (status == 0) {
                                ArrayList<Date> signDates = new ArrayList<>();
                                signs = jsonObject.optJSONArray("signs");
                                if (signs != null && signs.length() > 0) {
                                    for (int i = 0; i < signs.length(); i++) {
                                        // Each signTime must match yyyy-MM-dd HH:mm:ss; an entry
                                        // that fails to parse is skipped, so it is not counted.
                                        String signTime = signs.optJSONObject(i).optString("signTime");
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        try {
                                            Date time = dateFormat.parse(signTime);
                                            Calendar startdate = Calendar.getInstance();
                                            startdate.setTime(time);
                                            // Drops the time of day so each date falls at midnight
                                            // and compares as a plain day.
                                            Date date = new Date(startdate.get(Calendar.YEAR) - 1900, startdate.get(Calendar.MONTH),startdate.get(Calendar.DAY_OF_MONTH));
                                            signDates.add(date);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // An empty array keeps signs non-null, so the total button can
                                    // still open the record screen with zero entries.
                                    signs = new JSONArray();
                                }
                                signCount = signDates.size();
                                signCalendar = (SignCalendar) findViewById(R.id.my_sign_calendar);
                                signCalendar.workView.setText("本月考勤为" + signDates.size() + "天");
                                // A month view is only added when the calendar holds just its four
                                // fixed children.
                                if (signCalendar.getChildCount() == 4) {
                                    // This check also keeps a late response from stacking a second
                                    // month view on top of one already shown.
                                    signCalendar.addView(createMonthView(signCalendar, year, month, day, signDates));
                                }
                            }
                        }
                    }

					@Override
					public void onError(Request request, Exception e) {
                        // On failure no month view is added, so the error tips become the way to
                        // retry.
                        showErrorView(true, signContainer, e);
					}
				});
	}

	@Override
	public void initTitleBar() {
        // Applies the icon font to the back, arrow and total buttons.
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.total_id), "iconfont_pelbevio.ttf");
	}
}
