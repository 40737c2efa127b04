/*
 * Shows and edits the current user's prenatal-check reminder, which is stored in the
 * pregnancy_alarm table of the bundled database. onCreate loads the user's rows, first copying the
 * template rows (userid null) when the user has none, then sets the switch button, dividers,
 * second row and time labels from the values read. The button listener writes the flipped switch
 * value back and toggles the same views. showNumberPickerDialog reads the rows again and hands
 * their values to a ReminderPickerDialog, which updates the three time views. userInfo2, set in
 * onCreate, supplies the userId that the picker method also uses.
 */
package com.pelbevio.index;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.ReminderPickerDialog;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;

import org.json.JSONObject;

public class CheckTimeRemindActivity extends BaseActivity {

    //三个时段提醒字符
    private final String[] periodLabels = new String[]{"产检前三天", "产检前一天", "产检当天"};

    /**
     * Shown only while the reminder is on; they are kept as fields so the click listener can
     * toggle the same views.
     */
    private View firstDivider;
    private View secondDivider;

    /**
     * Session user data read in onCreate; showNumberPickerDialog needs it for the userId and so
     * must run after onCreate.
     */
    private JSONObject userInfo2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checktime_remind);
        super.initActivity();
        //获得toolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //产检提醒开关
        final ImageView onOffBtn = (ImageView) findViewById(R.id.on_off_btn_id);
        //开启或关闭提醒
        final TextView openClose = (TextView) findViewById(R.id.open_close_id);
        //产检提醒的第二行
        final RelativeLayout remindSecondLayout = (RelativeLayout) findViewById(R.id.remind_second_id);
        // Filled from each row read, and every put overwrites the previous one, so if the user has
        // several rows the last row's values win.
        final ContentValues contentValues = new ContentValues();
        final DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.openDatabase(R.raw.pregnancycare, "pregnancycare.db");
        this.userInfo2 = UserSession.getUserInfo();
        final String userId = userInfo2.optString("userId");
        //读取当前用户的提醒设置,没有则复制默认设置(userid为空的记录)
        Cursor cur = database.rawQuery("select * from pregnancy_alarm where userid = ?", new String[]{userId});
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    contentValues.put("id", cur.getInt(0));
                    contentValues.put("type", cur.getInt(1));
                    contentValues.put("hour", cur.getInt(2));
                    contentValues.put("minute", cur.getInt(3));
                    contentValues.put("switch", cur.getInt(4));
                } while (cur.moveToNext());
            } else {
                // Copies every template row with the user's id filled in, then queries again so
                // the values, including the new ids, come from the user's own rows.
                database.execSQL("insert into pregnancy_alarm(type,hour,minute,switch,userid) select type,hour,minute,switch,? from pregnancy_alarm where userid is null ", new Object[]{userId});
                Cursor cursor = database.rawQuery("select * from pregnancy_alarm where userid = ? ", new String[]{userId});
                if (cursor.moveToFirst()) {
                    do {
                        contentValues.put("id", cursor.getInt(0));
                        contentValues.put("type", cursor.getInt(1));
                        contentValues.put("hour", cursor.getInt(2));
                        contentValues.put("minute", cursor.getInt(3));
                        contentValues.put("switch", cursor.getInt(4));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            cur.close();
        }
        dbHelper.closeDatabase();
        // A value of 0 means off and 1 means on; any other value matches neither branch, and the
        // views keep their layout defaults.
        Integer switch_v = contentValues.getAsInteger("switch");
        firstDivider = findViewById(R.id.horizontalDivider3);
        secondDivider = findViewById(R.id.horizontalDivider4);
        //初始化开关状态
        if (switch_v == 0) {
            onOffBtn.setSelected(false);
            firstDivider.setVisibility(View.INVISIBLE);
            secondDivider.setVisibility(View.INVISIBLE);
            remindSecondLayout.setVisibility(View.INVISIBLE);
            openClose.setText("开启提醒");
        } else if (switch_v == 1) {
            onOffBtn.setSelected(true);
            firstDivider.setVisibility(View.VISIBLE);
            secondDivider.setVisibility(View.VISIBLE);
            remindSecondLayout.setVisibility(View.VISIBLE);
            openClose.setText("关闭提醒");
        }
        //初始化时间段,小时和分钟数
        Integer type = contentValues.getAsInteger("type");
        Integer hour = contentValues.getAsInteger("hour");
        Integer minute = contentValues.getAsInteger("minute");
        final TextView timeSlot = (TextView) findViewById(R.id.time_slot_id);
        // For example, type 1 shows the day-before label.
        timeSlot.setText(periodLabels[type]);
        final TextView hourView = (TextView) findViewById(R.id.hours_id);
        // Pads to two digits, so hour 7 shows "07" and hour 15 shows "15"; the minutes below use
        // the same rule.
        if (hour < 10) {
            hourView.setText("0" + hour);
        } else {
            hourView.setText(hour.toString());
        }
        final TextView minuteView = (TextView) findViewById(R.id.minute_id);
        if (minute < 10) {
            minuteView.setText("0" + minute);
        } else {
            minuteView.setText(minute.toString());
        }
        //监听开启提醒按钮
        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click opens its own helper and closes it at the end of both branches.
                final DatabaseHelper dbHelper = new DatabaseHelper(CheckTimeRemindActivity.this);
                SQLiteDatabase database = dbHelper.openDatabase(R.raw.pregnancycare, "pregnancycare.db");
                // The button's selected state stands for reminder on, so a click flips it: when
                // selected, switch 0 is written and the views are hidden; otherwise switch 1 is
                // written and the views are shown.
                Boolean flag = onOffBtn.isSelected();
                if (flag) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("switch", 0);
                    firstDivider.setVisibility(View.INVISIBLE);
                    secondDivider.setVisibility(View.INVISIBLE);
                    // Matches by userid, so every row of the user gets the same switch value.
                    database.update("pregnancy_alarm", contentValues, "userid=?", new String[]{userId});
                    //关闭状态
                    onOffBtn.setSelected(false);
                    //隐藏提醒第二行
                    remindSecondLayout.setVisibility(View.INVISIBLE);
                    openClose.setText("开启提醒");
                    dbHelper.closeDatabase();
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("switch", 1);
                    firstDivider.setVisibility(View.VISIBLE);
                    secondDivider.setVisibility(View.VISIBLE);
                    database.update("pregnancy_alarm", contentValues, "userid=?", new String[]{userId});
                    //开启状态
                    onOffBtn.setSelected(true);
                    //显示提醒的第二行
                    remindSecondLayout.setVisibility(View.VISIBLE);
                    openClose.setText("关闭提醒");
                    dbHelper.closeDatabase();
                }
            }
        });

    }

    /**
     * Looks up the three text views inside the view passed in, not in the whole activity, so that
     * view must contain them. The stored values are read fresh each time, so earlier picker
     * changes saved to the table are picked up.
     */
    public void showNumberPickerDialog(View view) {
        final TextView timeSlot = (TextView) view.findViewById(R.id.time_slot_id);
        final TextView hoursView = (TextView) view.findViewById(R.id.hours_id);
        final TextView minutesView = (TextView) view.findViewById(R.id.minute_id);
        String userId = userInfo2.optString("userId");
        ContentValues contentValues = new ContentValues();
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase database = dbHelper.openDatabase(R.raw.pregnancycare, "pregnancycare.db");
        Cursor cur = database.rawQuery("select * from pregnancy_alarm where userid = ? ", new String[]{userId});
        // As in onCreate, the values of the last matching row win; if there is no row, type, hour
        // and minute stay null.
        if (cur != null && cur.moveToFirst()) {
            do {
                contentValues.put("id", cur.getInt(0));
                contentValues.put("type", cur.getInt(1));
                contentValues.put("hour", cur.getInt(2));
                contentValues.put("minute", cur.getInt(3));
                contentValues.put("switch", cur.getInt(4));
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        dbHelper.closeDatabase();
        Integer type = contentValues.getAsInteger("type");
        Integer hours = contentValues.getAsInteger("hour");
        Integer minutes = contentValues.getAsInteger("minute");
        // The index of each entry equals its value, so index 9 is "9 时" for hour 9; this lets a
        // stored hour or minute pick its entry directly.
        final String[] accvineHours = new String[24];
        for (int i = 0; i < 24; i++) {
            accvineHours[i] = i + " 时";
        }
        // Same rule as the hours, for minutes 0 to 59.
        final String[] accvineMinutes = new String[60];
        for (int i = 0; i < 60; i++) {
            accvineMinutes[i] = i + " 分";
        }
        // Gets the user id, the stored type, hour and minute, and the three label arrays. The
        // dialog is then given the three views to update together with the helper.
        final ReminderPickerDialog numberPicKDialog = new ReminderPickerDialog(this, userId, type, hours, minutes, periodLabels, accvineHours, accvineMinutes);
        numberPicKDialog.showPregnancyReminderDialog(timeSlot, hoursView, minutesView, dbHelper);
    }


    @Override
    public void initUserData() {
    }

    @Override
    public void initViews() {
        // The back icon just finishes the activity; the reminder settings are already written to
        // the database on each change.
        findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.id_text_title);
        // Uses the activity's own title, as returned by getTitle.
        title.setText(getTitle());
    }

    @Override
    public void initTitleBar() {
        // Applies the named icon font to the back view, the same view that initViews gives its
        // click handler.
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }
}
