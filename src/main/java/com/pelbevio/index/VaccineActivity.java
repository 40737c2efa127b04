/*
 * Builds a vaccination schedule for the signed-in user's baby from a bundled SQLite database,
 * timed in months after the birthday stored in the session. onCreate reads the user's rows,
 * copying the template rows with a null userid the first time, groups them by v_time and counts
 * the days to each upcoming due date. The smallest count drives the countdown text, goes to
 * VaccineAdapter with the grouped rows and becomes remindDate, which the remind button passes to
 * RemindActivity. Without a parseable birthday the screen shows a hint and finishes.
 */
package com.pelbevio.index;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.index.adapter.VaccineAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * 疫苗接种信息
 *
 */

public class VaccineActivity extends BaseActivity {

    /**
     * Read when the activity object is constructed, before onCreate, so the session must already
     * hold the user info; a missing birthday gives an empty string that fails to parse.
     */
    private final String birthdayText = UserSession.getUserInfo().optString(
            "birthday");
    private final String simpleName = getClass().getSimpleName();
    private Date birthDate;
    private Date today;
    private Date remindDate;

    /**
     * 返回两个日期相差天数
     */
    private static int daysBetween(Date smdate, Date bdate) throws ParseException {
        // Both dates are formatted and reparsed as yyyy-MM-dd to drop the time of day, so only
        // calendar days count. The millisecond gap is divided by one day and rounded, which
        // absorbs a 23 or 25 hour day at a daylight saving change; e.g. today to a date three days
        // later gives 3, and an earlier bdate gives a negative count.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale
                .getDefault());
        Date date = sdf.parse(sdf.format(smdate));
        Date date1 = sdf.parse(sdf.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long time1 = cal.getTimeInMillis();
        cal.setTime(date1);
        long time2 = cal.getTimeInMillis();
        long between_days = Math.round((time2 - time1) / (1000d * 3600 * 24));
        return Integer.parseInt(String.valueOf(between_days));
    }

    /**
     * 根据日期追加指定月份数
     *
     * @param date  日期
     * @param month 月份数目
     * @return date
     */
    private static Date addMonths(final Date date, final int month) {
        // A null date or zero months returns the same instance. Calendar.add clamps the day, so
        // day 31 plus one month into a 30-day month lands on day 30.
        if (date == null || month == 0) {
            return date;
        }
        Calendar calendar = toCalendar(date);
        calendar.add(Calendar.MONTH, month);
        return calendar.getTime();
    }

    private static Calendar toCalendar(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 根据日期追加指定天数
     *
     * @param date 日期
     * @param day  天数目
     * @return date
     */
    private static Date addDays(final Date date, final int day) {
        // A null date or zero days returns the same instance; otherwise Calendar adds the days and
        // rolls over month and year ends.
        if (date == null || day == 0) {
            return date;
        }
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(date);
        fromCal.add(Calendar.DATE, day);
        return fromCal.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_vaccine);
        super.initActivity();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Days until each upcoming due date; the smallest becomes the countdown and the reminder
        // offset.
        List<Integer> days = new ArrayList<>();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date currentTime = new Date();

        // Parse errors are swallowed, leaving birthDate null; the schedule is counted from the
        // birthday, so without one the screen asks for it and closes. today is midnight of the
        // current day, so equals() against birthDate compares whole days.
        try {
            this.birthDate = df.parse(birthdayText);
            this.today = df.parse(df.format(currentTime));
        } catch (ParseException e) {
        }
        if (birthDate == null) {
            Toast.makeText(this, R.string.bindStatus_hint, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        findViewById(R.id.id_fa_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        TextView remind = (TextView) findViewById(R.id.remind_id);
        remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent r_content = new Intent();
                r_content.setClass(getApplicationContext(), RemindActivity.class);
                r_content.putExtra("remindDate", remindDate);
                startActivity(r_content);
            }
        });

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_id);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        List<Map<Integer, List<ContentValues>>> adapterData = new ArrayList<>();
        List<ContentValues> allList = new ArrayList<>();
        Map<Integer, List<ContentValues>> map;
        List<ContentValues> typeList;
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.openDatabase(R.raw.vaccine,
                "vaccine.db");

        // 获取当前用户ID
        JSONObject user = UserSession.getUserInfo();
        String userId = user.optString("userId");

        // Rows are read by column index, so the table's column order must stay id, v_time, v_num,
        // v_name, v_intro, v_status, v_type, v_context.
        Cursor cur = database.rawQuery(
                "select * from vaccine  where userid = ? order by v_time ",
                new String[]{userId});
        if (cur != null) {
            ContentValues contentValues;
            // TreeSet keeps each distinct v_time once, in ascending order, so groups come out
            // earliest first.
            Set<Integer> typeSet = new TreeSet<>();
            if (cur.moveToFirst()) {
                do {
                    contentValues = new ContentValues();
                    contentValues.put("id", cur.getInt(0));
                    contentValues.put("v_time", cur.getInt(1));
                    contentValues.put("v_num", cur.getString(2));
                    contentValues.put("v_name", cur.getString(3));
                    contentValues.put("v_intro", cur.getString(4));
                    contentValues.put("v_status", cur.getInt(5));
                    contentValues.put("v_type", cur.getInt(6));
                    contentValues.put("v_context", cur.getString(7));
                    typeSet.add(cur.getInt(1));
                    allList.add(contentValues);
                } while (cur.moveToNext());
            } else {
                // 为当前用户复制一份默认疫苗数据
                database.execSQL("insert into vaccine (v_time ,v_num ,v_name ," +
                        "v_intro ,v_status ,v_type ,v_context," +
                        "userid)" +
                        " select v_time ,v_num ,v_name ,v_intro ,v_status ,v_type ,v_context, " +
                        "? from vaccine where userid is null", new Object[]{userId});
                // The template rows were just copied for this user, so they are queried again to
                // fill allList.
                Cursor cursor = database.rawQuery(
                        "select * from vaccine  where userid = ? order by v_time ",
                        new String[]{userId});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            contentValues = new ContentValues();
                            contentValues.put("id", cursor.getInt(0));
                            contentValues.put("v_time", cursor.getInt(1));
                            contentValues.put("v_num", cursor.getString(2));
                            contentValues.put("v_name", cursor.getString(3));
                            contentValues.put("v_intro", cursor.getString(4));
                            contentValues.put("v_status", cursor.getInt(5));
                            contentValues.put("v_type", cursor.getInt(6));
                            contentValues.put("v_context", cursor.getString(7));
                            typeSet.add(cursor.getInt(1));
                            allList.add(contentValues);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            Integer vTime;
            Date vaccineDate;
            Iterator<Integer> iterator = typeSet.iterator();
            while (iterator.hasNext()) {
                vTime = iterator.next();
                // 将id和数据相对应
                typeList = new ArrayList<>();
                for (ContentValues object : allList) {
                    // Collects every row due at this many months; allList is scanned once per
                    // distinct v_time.
                    if (vTime.equals(object.getAsInteger("v_time"))) {
                        typeList.add(object);
                    }
                }
                // vTime counts months after birth, e.g. 2 gives the birthday plus two months.
                vaccineDate = addMonths(birthDate, vTime);
                // Born today with a dose due today counts as 0 days. Otherwise only due dates
                // after today count while today is past the birth day, e.g. a dose due in 20 days
                // adds 20; past doses, and later doses of a baby born today, add nothing.
                if (birthDate.equals(today) && vaccineDate.equals(today)) {
                    days.add(0);
                } else if (today.before(vaccineDate) && today.after(birthDate)) {
                    try {
                        days.add(daysBetween(today, vaccineDate));
                    } catch (ParseException e) {
                    }
                }
                // Before birth each group adds 0, so minDay becomes 0 and the text below shows
                // days until birth instead.
                if (birthDate.after(today)) {
                    days.add(0);
                }
                //处理数据
                map = new HashMap<>();
                // Each map holds one entry, months to its rows, and adapterData keeps them in
                // ascending month order.
                map.put(vTime, typeList);
                adapterData.add(map);
            }
            cur.close();
        }
        // Stays 0 when no dose is upcoming; the countdown row is then hidden and remindDate equals
        // today.
        Integer minDay = 0;
        if (days.size() != 0) {
            minDay = Collections.min(days);
            TextView textView = (TextView) findViewById(R.id.text_view_id);
            if (birthDate.after(today)) {
                try {
                    int day = daysBetween(today, birthDate);
                    textView.setText(Html.fromHtml("距离宝宝出生还有"
                            + "<font color=red>" + day + "</font>" + "天"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                textView.setText(Html.fromHtml("距离下次疫苗还有"
                        + "<font color=red>" + minDay + "</font>" + "天"));
            }
        } else {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.surplus_time_id);
            linearLayout.setVisibility(View.GONE);
        }
        //关闭数据库
        dbHelper.close();

        VaccineAdapter vaccineAdapter = new VaccineAdapter(this);
        vaccineAdapter.setData(adapterData, birthDate, minDay, today);
        recyclerView.setAdapter(vaccineAdapter);

        // remindDate is today plus the smallest count, e.g. 20 days ahead; the remind button
        // passes it to RemindActivity.
        remindDate = addDays(today, minDay);
    }

    /**
     * Empty because onCreate does all loading and view setup for this screen.
     */
    @Override
    public void initUserData() {

    }

    /**
     * Empty for the same reason; views are wired directly in onCreate.
     */
    @Override
    public void initViews() {

    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back),
                "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.image_view_id),
                "iconfont_pelbevio.ttf");
    }

}
