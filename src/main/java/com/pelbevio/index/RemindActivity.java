/*
 * Shows and edits the current user's vaccine reminder, which is stored as rows of the
 * vaccine_alarm table in the bundled vaccine database. onCreate starts RemindService, loads the
 * user's rows or copies the default rows when the user has none, and renders the on/off state,
 * reminder type and time. Tapping the switch writes the new state for every row of the user.
 * Turning it on also broadcasts a trigger time to RemindService, counted back from the due date in
 * the launching intent. showNumberPickerDialog re-reads the stored values and opens a picker to
 * change them.
 */
package com.pelbevio.index;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.service.RemindService;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.ReminderPickerDialog;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class RemindActivity extends BaseActivity {

	private final String className = getClass().getSimpleName();
	private final Context context = this;
	private View firstDivider;
	private View secondDivider;
	/**
	 * Due date taken from the launching intent in onCreate; both the switch-on path and the picker
	 * dialog count the reminder from it.
	 */
	private Date remindDate;
	/**
	 * Session user captured in onCreate; showNumberPickerDialog reads its userId, so it depends on
	 * onCreate having run first.
	 */
	private JSONObject userInfo3;
	
	/**
	 * Returns the same reference unchanged when date is null or days is 0; otherwise it shifts by
	 * calendar days, rolling over month ends, so day 2 moved by -3 lands on the 30th of a
	 * preceding 31-day month.
	 */
	private static Date addDays(Date date, int days) {

		if ((date != null) && (days != 0)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_MONTH, days);
			date = cal.getTime();
		}
		return date;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		super.initActivity();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Get the ActionBar here to configure the way it behaves.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);

		}

		findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.id_text_title)).setText(getTitle());

		// The service is started before any broadcast is sent, so the switch-on path below has a
		// receiver for its trigger time.
		Intent service1 = new Intent();
		service1.setClass(this, RemindService.class);
		startService(service1);

		final ImageView onOffBtn = (ImageView) findViewById(R.id.on_off_btn_id);
		final TextView openClose = (TextView) findViewById(R.id.open_close_id);
		final RelativeLayout remindSecondLayout = (RelativeLayout) findViewById(R.id.remind_second_id);

		final ContentValues cv = new ContentValues();
		final DatabaseHelper dh = new DatabaseHelper(context);
		final SQLiteDatabase db = dh.openDatabase(R.raw.vaccine, "vaccine.db");
		
		Intent intent = getIntent();
		// The launching intent must carry extras with a Date under "remindDate", since getExtras()
		// is dereferenced directly.
		remindDate = (Date) intent.getExtras().get("remindDate");
		
		userInfo3 = UserSession.getUserInfo();
		final String userId = userInfo3.optString("userId");
		
		// Columns are read by position and assumed to be id, type, hour, minute, switch; with
		// several rows for the user, cv ends holding the last row's values.
		Cursor cur = db.rawQuery("select * from vaccine_alarm where userid = ?", new String[] {userId});
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					cv.put("id", cur.getInt(0));
					cv.put("type", cur.getInt(1));
					cv.put("hour", cur.getInt(2));
					cv.put("minute", cur.getInt(3));
					cv.put("switch", cur.getInt(4));
				} while (cur.moveToNext());
			}else {
				// 该用户还没有提醒设置时，复制默认设置
				db.execSQL("insert into vaccine_alarm(type,hour,minute,switch,userid) select type,hour,minute,switch,"
						+ "? from vaccine_alarm where userid is null ", new Object[] {userId});
				// Re-reads after the copy so cv holds the user's new rows; if the defaults (userid
				// null) are empty too, cv stays empty.
				Cursor c = db.rawQuery("select * from vaccine_alarm where userid = ? ", new String[] {userId});
				if (c.moveToFirst()) {
					do {
						cv.put("id", c.getInt(0));
						cv.put("type", c.getInt(1));
						cv.put("hour", c.getInt(2));
						cv.put("minute", c.getInt(3));
						cv.put("switch", c.getInt(4));
					} while (c.moveToNext());
				}
				c.close();
			}
			cur.close();
		}
		// The database is closed before the UI is built, so everything below works only from the
		// values already copied into cv.
		dh.close();

		Integer switch_v = cv.getAsInteger("switch");
		firstDivider = findViewById(R.id.horizontalDivider3);
		secondDivider = findViewById(R.id.horizontalDivider4);
		// 0 hides the time row and both dividers and 1 shows them; any other stored value leaves
		// the layout as inflated.
		if (switch_v == 0) {
			onOffBtn.setSelected(false);
			remindSecondLayout.setVisibility(View.INVISIBLE);
			firstDivider.setVisibility(View.INVISIBLE);
			secondDivider.setVisibility(View.INVISIBLE);
			openClose.setText("开启提醒");
		} else if (switch_v == 1) {
			onOffBtn.setSelected(true);
			firstDivider.setVisibility(View.VISIBLE);
			secondDivider.setVisibility(View.VISIBLE);
			remindSecondLayout.setVisibility(View.VISIBLE);
			openClose.setText("关闭提醒");
		}

		Integer type = cv.getAsInteger("type");
		Integer hour = cv.getAsInteger("hour");
		Integer minute = cv.getAsInteger("minute");
		String accvineHours = null;
		String accvineMinutes = null;

		TextView timeSlot = (TextView) findViewById(R.id.time_slot_id);
		String[] accvineType = getResources().getStringArray(R.array.vaccineDate);
		// The stored type is an index into the vaccineDate string array, so it must be within that
		// array's bounds.
		timeSlot.setText(accvineType[type]);

		TextView hourView = (TextView) findViewById(R.id.hours_id);
		// Zero-pads single digits, so hour 7 shows "07" while 12 shows "12"; the minute below is
		// padded the same way.
		if (hour < 10) {
			accvineHours = "0" + hour;
		} else {
			accvineHours = hour.toString();
		}
		hourView.setText(accvineHours);

		TextView minuteView = (TextView) findViewById(R.id.minute_id);
		if (minute < 10) {
			accvineMinutes = "0" + minute;
		} else {
			accvineMinutes = minute.toString();
		}
		minuteView.setText(accvineMinutes);

		// The button's selected state stands for the stored switch: selected means on, so a tap
		// writes the opposite value.
		onOffBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DatabaseHelper dh = new DatabaseHelper(context);
				SQLiteDatabase db = dh.openDatabase(R.raw.vaccine, "vaccine.db");
				Boolean flag = onOffBtn.isSelected();
				if (flag) {
					ContentValues cv = new ContentValues();
					cv.put("switch", 0);
					// The update matches by userid, so every row of the user gets the same switch
					// value.
					db.update("vaccine_alarm", cv, "userid=?", new String[] {userId});
					firstDivider.setVisibility(View.INVISIBLE);
					secondDivider.setVisibility(View.INVISIBLE);
					onOffBtn.setSelected(false);
					remindSecondLayout.setVisibility(View.INVISIBLE);
					openClose.setText("开启提醒");
					dh.close();
				} else {
					ContentValues cv = new ContentValues();
					cv.put("switch", 1);
					firstDivider.setVisibility(View.VISIBLE);
					secondDivider.setVisibility(View.VISIBLE);
					db.update("vaccine_alarm", cv, "userid=?", new String[] {userId});
					
					// 获取提前提醒的时间，这里是提前三天提醒
					Date threeDaysBefore = addDays(remindDate, -3);
					// The shifted date keeps the due date's time of day, and the stored hour and
					// minute are added on top of it.
					long timeBefore = threeDaysBefore.getTime();

					// 获取间隔的时间
					long result = 0;
					long hoursms = 0;
					long minutems =  0;
					Cursor cursor = db.rawQuery("select * from vaccine_alarm where userid = ? ", new String[] {userId});
					if (cursor.moveToFirst()) {
						do {
							int hour = cursor.getInt(2);
							// Converts to milliseconds, so hour 8 gives 28,800,000 and minute 30
							// gives 1,800,000; the last row read wins.
							hoursms = hour * 60 * 60 * 1000;
							int minute = cursor.getInt(3);
							minutems = minute * 60 * 1000;
							
							cv.put("minute", cursor.getInt(3));
						} while (cursor.moveToNext());
					}
					cursor.close();
					// Example: with the due date at midnight, 8:30 stored yields a trigger at 8:30
					// three days before the due date.
					result = timeBefore + hoursms + minutems;
					Intent intent = new Intent();
					intent.putExtra("result", result);
					intent.setAction(RemindService.ACTION);
					// RemindService receives the absolute trigger time in milliseconds as the
					// "result" long extra.
					context.sendBroadcast(intent);

					onOffBtn.setSelected(true);
					remindSecondLayout.setVisibility(View.VISIBLE);
					openClose.setText("关闭提醒");
					dh.close();
				}
			}
		});

	}

	@Override
	public void initViews() {		
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
	}

	/**
	 * Looks up the three value TextViews inside the given view so the dialog can write the picked
	 * values back into them.
	 */
	public void showNumberPickerDialog(View view) {
		TextView timeSlot = (TextView) view.findViewById(R.id.time_slot_id);
		TextView hoursView = (TextView) view.findViewById(R.id.hours_id);
		TextView minutesView = (TextView) view.findViewById(R.id.minute_id);

		String userId = userInfo3.optString("userId");
		
		final String[] accvineType = getResources().getStringArray(R.array.vaccineDate);
		final String[] accvineHours = new String[24];
		final String[] accvineMinutes = new String[60];

		ContentValues values = new ContentValues();
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase database = db.openDatabase(R.raw.vaccine, "vaccine.db");
		// 注入每次选择完成之后的初值
		Cursor cursor = database.rawQuery("select * from vaccine_alarm where userid = ? ", new String[] {userId});
		// Fresh values are read on each call so the picker opens on what was last saved, including
		// changes made by earlier picker use.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					values.put("id", cursor.getInt(0));
					values.put("type", cursor.getInt(1));
					values.put("hour", cursor.getInt(2));
					values.put("minute", cursor.getInt(3));
					values.put("switch", cursor.getInt(4));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();

		Integer type = values.getAsInteger("type");
		Integer hours = values.getAsInteger("hour");
		Integer minutes = values.getAsInteger("minute");

		// Builds the labels "0 时" to "23 时" and "0 分" to "59 分", so a label's index equals its
		// hour or minute value.
		for (int i = 0; i < 24; i++) {
			accvineHours[i] = i + " 时";
		}
		for (int i = 0; i < 60; i++) {
			accvineMinutes[i] = i + " 分";
		}

		// 传入日期，当前要改变的view，时间要改变的view，分钟要改变的view,日期，小时，分钟类型，日期和小时分钟的最大，默认初值设置
		ReminderPickerDialog dialog = new ReminderPickerDialog(this, userId,
					type, hours, minutes, accvineType, accvineHours, accvineMinutes);
		// The dialog also gets the due date, so it can work from the same date the switch-on path
		// uses.
		dialog.showVaccineReminderDialog(timeSlot, hoursView, minutesView, db,
					remindDate);
	}


	@Override
	public void initUserData() {
		
	}

}
