/*
 * Shows one day's class schedule for a circle, taken from the newest SCHOOLTABLE chat message of
 * that day, whose MSG_CONTENT is the path of a JSON file holding the morning and afternoon text.
 * initViews opens the database and calls loadDate, which shows either the message passed in the
 * intent or today's newest message. The previous, today and next buttons move currentDate, then
 * rerun queryScheduleByDate and showSchedule. currentDate is the shared state and must be set
 * before showSchedule, because the title is built from it. Admins can open
 * ClassSchedulePublishAndSumitActivity, and its successful result is handed on to this screen's
 * caller.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级群内张贴的课表列表。与{@link ClassSchedulePublishAndSumitActivity}：单条课表的编辑和发布
 * 
 */
public class ClassScheduleListActivity extends BaseActivity {

	private TextView titleView;
	private TextView morningView ;
	private TextView afternoonView ;
	private LinearLayout subLayout;
	private TextView actionView;

	private Intent intent;

	private JSONObject scheduleJson = null;

	private SQLiteDatabase database;
	private AppDatabaseHelper dbHelper;
	/**
	 * Day on screen as yyyy-MM-dd; every query and the title read it, and the day buttons step
	 * from it.
	 */
	private String currentDate;
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_activity_class_schedule);
		super.initActivity();
	
	}

	@Override
	public void initViews() {
		dbHelper = AppDatabaseHelper.getInstance();
		// One readable database handle is kept for the activity's life and reused by every query.
		database = dbHelper.getReadableDatabase();
		intent = getIntent();

		titleView = (TextView) findViewById(R.id.id_text_title);
		setTitleText(getTitle().toString());
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		findViewById(R.id.previousDay).setOnClickListener(this);
		findViewById(R.id.today).setOnClickListener(this);
		findViewById(R.id.nextDay).setOnClickListener(this);
		findViewById(R.id.errorTips).setOnClickListener(this);
		contentView = findViewById(R.id.content);
		subLayout =(LinearLayout) findViewById(R.id.classScheduleSub_layout);
		morningView = (TextView) findViewById(R.id.morning);
		afternoonView = (TextView) findViewById(R.id.afternoon);
		actionView= (TextView) findViewById(R.id.action);
		actionView.setOnClickListener(this);
		loadDate();

		// Non-admins still see the action view but it is disabled, so the R.id.action click case
		// is never reached for them.
		if (isAdminUser()) {
			actionView.setText(R.string.publish);
		}else{
			actionView.setEnabled(false);
		}
	}

	private void setTitleText(String title) {
		titleView.setText(title);
	}

	private void loadDate() {// 加载课表数据
		// When opened from a chat message, that message is shown as passed, and its MSG_TIME sets
		// currentDate so the day buttons step from the message's day.
		if (intent.hasExtra(GroupchatFragment.EXTRA_MESSAGE_INFO)) {
			ContentValues scheduleValues = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
			currentDate = FriendlyDateUtils.toIsoDateString(scheduleValues
					.getAsString("MSG_TIME"));
			showSchedule(scheduleValues);
		} else {
			// 没有传入消息时，显示今天的课表
			currentDate = FriendlyDateUtils.formatIsoDate(new Date());
			showSchedule(queryScheduleByDate(currentDate));
		}
		
	}

	/**
	 * 指定日期的课表订阅消息。
	 * 
	 * @param date yyyy-MM-dd格式的日期
	 * @return 该日期最新的一条课表消息，没有时为null
	 */
	private ContentValues queryScheduleByDate(String date) {// 根据具体日期，查询课表
		List<ContentValues> homeWorks = new ArrayList<ContentValues>();
		// strftime compares only the date part of MSG_TIME, so the date argument must be
		// yyyy-MM-dd; newest rows come first.
		String sql = "select * from " + UserSession.getChatMessageTable()
				+ " where MSG_BODY_TYPE =? and strftime('%Y-%m-%d',MSG_TIME)=? and CIRCLE_ID =? ORDER BY MSG_TIME DESC";
		String[] args = new String[] {"SCHOOLTABLE", date, getCircleId() };
		Cursor cursor = database.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			ContentValues cv = new ContentValues();
			// Columns are read by position 0 to 13, so this copy depends on the table's column
			// order.
			cv.put("ID", cursor.getInt(0));
			cv.put("MSG_ID", cursor.getString(1));
			cv.put("SUPER_ID", cursor.getString(2));
			cv.put("MSG_FROM", cursor.getInt(3));
			cv.put("TO_ID", cursor.getInt(4));
			cv.put("CIRCLE_ID", cursor.getInt(5));
			cv.put("MSG_TYPE", cursor.getString(6));
			cv.put("MSG_BODY_TYPE", cursor.getString(7));
			cv.put("MSG_CONTENT", cursor.getString(8));
			cv.put("VOICE_DURATION", cursor.getString(9));
			cv.put("IS_HEARD", cursor.getString(10));
			cv.put("IS_READ", cursor.getString(11));
			cv.put("STATUS", cursor.getString(12));
			cv.put("MSG_TIME", cursor.getString(13));
			homeWorks.add(cv);
		}
		cursor.close();
		// Every row is copied but only the first, the newest, is returned; null when the day has
		// no schedule.
		return homeWorks.size() > 0 ? homeWorks.get(0) : null;
	}

	private void showSchedule(ContentValues scheduleValues) {
		// The title is set before the content check, so an empty or failing day still shows its
		// date.
		setTitleText(FriendlyDateUtils.formatDateTitle(currentDate) + "宝宝课表");
		// Clears any error left from the previously shown day before loading this one.
		toggleErrorView(false, contentView);
		if (scheduleValues != null) {
			String scheduleJsonFile = scheduleValues.getAsString("MSG_CONTENT");
			File scheduleFile = new File(scheduleJsonFile);
			// A message whose file is gone shows the error view rather than the empty hints.
			if (scheduleFile.exists()) {
				subLayout.setVisibility(View.VISIBLE);
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(scheduleFile);
					// The buffer is sized from available() and filled by a single channel read.
					ByteBuffer buffer = ByteBuffer.allocate(inputStream
							.available());
					FileChannel channel = inputStream.getChannel();
					channel.read(buffer);
					byte[] jsonString = buffer.array();

					JSONObject json = new JSONObject(new String(jsonString));
					String morning = getResources().getString(R.string.morning);
					String afternoon = getResources().getString(R.string.afternoon);
					// Keys are the localized morning and afternoon strings, the same keys the
					// publish screen writes; a missing key leaves the view's earlier text in
					// place.
					if(json.has(morning)){
						morningView.setText(json.optString(morning));
					}
					if(json.has(afternoon)){
						afternoonView.setText(json.optString(afternoon));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					showErrorView(true, contentView, e);
				} catch (IOException e) {
					e.printStackTrace();
					showErrorView(true, contentView, e);
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorView(true, contentView, e);
				}finally{
					if(inputStream != null){
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}
					
				}
			} else {
				toggleErrorView(true, contentView);
			}
		} else {
		
			// An empty day clears both fields and shows the nothing hint instead.
			morningView.setText(null);
			morningView.setHint(R.string.nothing);
			afternoonView.setText(null);
			afternoonView.setHint(R.string.nothing);
		}
	}

	/** The circle the screen was opened for: the circleId of its CIRCLE_INFO. */
	private String getCircleId() {
		try {
			// A missing circleId becomes 0 through optInt, and unparseable JSON also yields "0",
			// so the query then looks for circle 0.
			return String.valueOf(new JSONObject(intent.getStringExtra("CIRCLE_INFO")).optInt("circleId"));
		} catch (JSONException e) {
			return "0";
		}
	}

	private boolean isAdminUser() {
		// An absent extra counts as not admin.
		return intent.hasExtra("USER_IS_ADMIN") ? intent.getBooleanExtra("USER_IS_ADMIN", false) : false;
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.id_fa_back:
			onBackPressed();
			break;
		case R.id.action:
			// Request code 3 is the one onActivityResult waits for.
			startActivityForResult(new Intent(this, ClassSchedulePublishAndSumitActivity.class),3);
			break;
			
		case R.id.errorTips:	
			toggleErrorView(false, contentView);
			// Retry goes through loadDate again, so currentDate resets to the message's day or
			// today, not the day last viewed.
			loadDate();
			break;
		case R.id.previousDay:
			// shiftDate(1) steps back a day; any other value, as with shiftDate(0) below, steps
			// forward.
			shiftDate(1);
			showSchedule(queryScheduleByDate(currentDate));
			break;
		case R.id.today:
			currentDate = FriendlyDateUtils.formatIsoDate(new Date());
			showSchedule(queryScheduleByDate(currentDate));
			break;
		case R.id.nextDay:
			shiftDate(0);
			showSchedule(queryScheduleByDate(currentDate));
			break;
		default:
			break;
		}
	}

	// shift为1时前一天，否则后一天
	private String shiftDate(int shift) {
		Date iso = FriendlyDateUtils.parseIsoDate(currentDate);
		// An unparseable currentDate is left as is, so the same day is queried again.
		if (iso != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(iso);
			if (shift == 1) {
				// On the first of a month the day becomes 0, and the lenient Calendar rolls it to
				// the last day of the previous month; +1 on a month's last day likewise rolls to
				// the next month's first.
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
			} else {
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
			}
			currentDate = FriendlyDateUtils.formatIsoDate(c.getTime());
		}
		return currentDate;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The publish result is passed straight up and this screen closes, leaving the actual
		// sending to its caller.
		if(resultCode == RESULT_OK && requestCode == 3){
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
