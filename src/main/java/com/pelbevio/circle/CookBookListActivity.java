/*
 * Shows one day's baby meal plan for a circle. The plan is a JSON file whose path sits in
 * MSG_CONTENT of a COOKBOOK chat message, which is either handed in through the intent or looked
 * up by date in the chat message table. cookBookDate is the shared state: loadCookBook, the day
 * buttons and shiftDate set it, then queryCookBook finds that day's newest message and
 * showCookBook reads the file and fills the five meal views. An admin can open the publish screen,
 * and its result is passed back to this screen's caller.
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

import org.json.JSONException;
import org.json.JSONObject;

public class CookBookListActivity extends BaseActivity {
	
	private LinearLayout cookBookLayout;
	private TextView breakfastView;
	private TextView bigBreakfastView;
	private TextView lunchView;
	private TextView afternoonSnackView;
	private TextView dinnerView;
	
	private TextView titleView;
	private TextView actionView;
	private View contentView;
	
	private Intent intent;
	
	/**
	 * Day string written by FriendlyDateUtils.formatIsoDate; every query and the title use it, and
	 * the day buttons move it.
	 */
	private String cookBookDate;
	private JSONObject cookBookJson = null;
	
	private AppDatabaseHelper dbManager;
	private SQLiteDatabase database;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_activity_cook_book);	
		super.initActivity();
	}
	
	@Override
	public void initViews(){
		dbManager = AppDatabaseHelper.getInstance();
		// The database is opened once here and kept for every later query.
		database = dbManager.getReadableDatabase();
		
		intent = getIntent();
		
		titleView = (TextView) findViewById(R.id.id_text_title);
		
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		findViewById(R.id.previousDay).setOnClickListener(this);
		findViewById(R.id.today).setOnClickListener(this);
		findViewById(R.id.nextDay).setOnClickListener(this);
		findViewById(R.id.errorTips).setOnClickListener(this);
		contentView = findViewById(R.id.content);
		cookBookLayout = (LinearLayout)findViewById(R.id.cookbookSub_layout);
		breakfastView = (TextView) findViewById(R.id.breakfast);
		bigBreakfastView = (TextView) findViewById(R.id.bigBreakfast);
		lunchView = (TextView) findViewById(R.id.lunch);
		afternoonSnackView = (TextView) findViewById(R.id.afternoonSnack);
		dinnerView = (TextView) findViewById(R.id.dinner);
		
		actionView = (TextView) findViewById(R.id.action);
		actionView.setOnClickListener(this);
		
		
		// Runs after every view and the intent are bound, since loadCookBook and showCookBook read
		// them.
		loadCookBook();
		
		// Only an intent carrying USER_IS_ADMIN true gets the publish button; for everyone else it
		// stays disabled, so its click never starts the publish screen.
		if (isAdminUser()) {
			actionView.setText(R.string.publish);
		} else {
			actionView.setEnabled(false);
		}
	}
	

	private void setTitleText(String title) {
		titleView.setText(title);
	}
	
	private void loadCookBook() {
		// A message passed in by the chat screen is shown as is, with the date taken from its
		// MSG_TIME. Without one, today's newest cookbook in the table is shown, or the empty hints
		// if there is none.
		if(intent.hasExtra(GroupchatFragment.EXTRA_MESSAGE_INFO)) {
			ContentValues cookBook = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
			cookBookDate = FriendlyDateUtils.toIsoDateString(cookBook.getAsString("MSG_TIME"));
			showCookBook(cookBook);
		} else {
			cookBookDate = FriendlyDateUtils.formatIsoDate(new Date());
			ContentValues cookBookMsg = queryCookBook(cookBookDate);
			showCookBook(cookBookMsg);
		}
	}
	
	private ContentValues queryCookBook(String whichDate){
		ArrayList<ContentValues> homeWorks = new ArrayList<ContentValues>();
		// Matches on the calendar day of MSG_TIME through SQLite strftime, so whichDate must be in
		// year-month-day form. Rows come newest first, so index 0 is the latest cookbook posted
		// that day.
		String sql = "select * from "+UserSession.getChatMessageTable()+" where MSG_BODY_TYPE =? and strftime('%Y-%m-%d',MSG_TIME)=? and CIRCLE_ID =? ORDER BY MSG_TIME DESC";
		String[] tempArgs = new String[]{"COOKBOOK",whichDate,getCircleId()};
		Cursor myCursor = database.rawQuery(sql, tempArgs);
		while (myCursor.moveToNext()) {
			ContentValues homeWork = new ContentValues();
			// Columns are read by position, so this mapping holds only while the table keeps ID
			// first and MSG_TIME at index 13 in this order.
			homeWork.put("ID", myCursor.getInt(0));
			homeWork.put("MSG_ID", myCursor.getString(1));
			homeWork.put("SUPER_ID", myCursor.getString(2));
			homeWork.put("MSG_FROM", myCursor.getInt(3));
			homeWork.put("TO_ID", myCursor.getInt(4));
			homeWork.put("CIRCLE_ID", myCursor.getInt(5));
			homeWork.put("MSG_TYPE", myCursor.getString(6));
			homeWork.put("MSG_BODY_TYPE", myCursor.getString(7));
			homeWork.put("MSG_CONTENT", myCursor.getString(8));
			homeWork.put("VOICE_DURATION", myCursor.getString(9));
			homeWork.put("IS_HEARD", myCursor.getString(10));
			homeWork.put("IS_READ", myCursor.getString(11));
			homeWork.put("STATUS", myCursor.getString(12));
			homeWork.put("MSG_TIME", myCursor.getString(13));
			homeWorks.add(homeWork);
		}
		myCursor.close();
		// Every row is copied but only the newest is returned; the result is null when the day has
		// none, which showCookBook turns into empty hints.
		return homeWorks.size()>0 ? homeWorks.get(0) : null;
	}
	
	private void showCookBook(ContentValues cookBookMsg){
		// The title and the cleared error view are set first, so they match cookBookDate even when
		// the file then fails to load.
		setTitleText(FriendlyDateUtils.formatDateTitle(cookBookDate)+"宝宝食谱");
		toggleErrorView(false, contentView);
		if(cookBookMsg != null) {
			String cookBookPath = cookBookMsg.getAsString("MSG_CONTENT");

			File cookBookFile = new File(cookBookPath);
			if(cookBookFile.exists()) {
				FileInputStream inputStream = null;
				try {
					cookBookLayout.setVisibility(View.VISIBLE);
					
					inputStream = new FileInputStream(cookBookFile);
					// The whole file goes into one buffer sized by available() and is decoded with
					// the platform default charset, the same charset getBytes() uses in the
					// publish screen's writer.
					ByteBuffer byteBuffer = ByteBuffer.allocate(inputStream.available());
					FileChannel channel  = inputStream.getChannel();
					channel.read(byteBuffer);

					byte[] jsonbyte = byteBuffer.array();
					cookBookJson = new JSONObject(new String(jsonbyte));
					
					// JSON keys are the localized meal names from string resources, the same keys
					// the publish screen's getMealKey writes. A key missing from the file leaves
					// that view's earlier text in place.
					String breakfast = getResources().getString(R.string.breakfast);
					String bigbreakfast = getResources().getString(R.string.bigBreakfast);
					String lunch = getResources().getString(R.string.lunch);
					String afterSnack = getResources().getString(R.string.afternooSnack);
					String dinner = getResources().getString(R.string.dinner);
					
					if(cookBookJson.has(breakfast)) {
						breakfastView.setText(cookBookJson.optString(breakfast));
					}
					
					if(cookBookJson.has(bigbreakfast)) {
						bigBreakfastView.setText(cookBookJson.optString(bigbreakfast));
					}
					
					if(cookBookJson.has(lunch)) {
						lunchView.setText(cookBookJson.optString(lunch));
					}
					
					if(cookBookJson.has(afterSnack)) {
						afternoonSnackView.setText(cookBookJson.optString(afterSnack));
					}

					if(cookBookJson.has(dinner)) {
						dinnerView.setText(cookBookJson.optString(dinner));
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					showErrorView(true,contentView,e);
				} catch (IOException e) {
					e.printStackTrace();
					showErrorView(true,contentView,e);
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorView(true,contentView,e);
				} finally {
					if(inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e2) {}
					}
				}
			} else {
				// A message whose file does not exist on this device shows the error view instead
				// of the meals.
				toggleErrorView(true,contentView);
			}
		} else {
			// No cookbook for the day: each view is emptied so that its nothing hint shows.
			breakfastView.setText(null);
			breakfastView.setHint(R.string.nothing);  
			bigBreakfastView.setText(null);
			bigBreakfastView.setHint(R.string.nothing);  
			lunchView.setText(null);
			lunchView.setHint(R.string.nothing);  
			afternoonSnackView.setText(null);
			afternoonSnackView.setHint(R.string.nothing);  
			dinnerView.setText(null);
			dinnerView.setHint(R.string.nothing);  
		} 
	}

	/** The circle the screen was opened for: the circleId of its CIRCLE_INFO. */
	private String getCircleId() {
		try {
			// optInt yields 0 when circleId is absent, and malformed JSON also falls back to "0",
			// so in either case the query matches circle 0.
			return String.valueOf(new JSONObject(intent.getStringExtra("CIRCLE_INFO")).optInt("circleId"));
		} catch (JSONException e) {
			return "0";
		}
	}

	private boolean isAdminUser() {
		// Gives the same result as getBooleanExtra with default false alone: true only when the
		// extra is present and true.
		return intent.hasExtra("USER_IS_ADMIN")?intent.getBooleanExtra("USER_IS_ADMIN", false):false;
	}
	
	@Override
	public void initTitleBar() {
		IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back),"iconfont_pelbevio.ttf");
		IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_right),"iconfont_pelbevio.ttf");
		IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_left),"iconfont_pelbevio.ttf");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch(id) {
		case R.id.id_fa_back:
			onBackPressed();
			break;
		case R.id.action:
			// Request code 4 is matched in onActivityResult to forward the published file path.
			startActivityForResult(new Intent(this,CookBookPublishAndSumitActivity.class), 4);
			break;
		case R.id.errorTips:
			// Reloads from the intent message or today, not from cookBookDate, so a failed day
			// reached with the day buttons is not retried.
			toggleErrorView(false, contentView);
			loadCookBook();
			break;
		case R.id.previousDay:
			// shiftDate(1) moves one day back and any other value one day forward; it updates
			// cookBookDate in place, so its return value is not needed here.
			shiftDate(1);
			ContentValues cookBookMsg = queryCookBook(cookBookDate);
			showCookBook(cookBookMsg);
			break;
		case R.id.today:
			cookBookDate = FriendlyDateUtils.formatIsoDate(new Date());
			ContentValues cookBookMsgfordate = queryCookBook(cookBookDate);
			showCookBook(cookBookMsgfordate);
			break;
		case R.id.nextDay:
			shiftDate(0);
			ContentValues cookBookMssg = queryCookBook(cookBookDate);
			showCookBook(cookBookMssg);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据传过来的数据，向前或者向后移动一天
	 * @param previous 为1时，代表前一天，其他代表后一天
	 * @return 返回移后的日期
	 */
	private String shiftDate(int previous) {
		Date date = FriendlyDateUtils.parseIsoDate(cookBookDate);
		// When parseIsoDate returns null, cookBookDate is left unchanged and the same day is
		// queried again.
		if(date != null) {
			Calendar calender = Calendar.getInstance();
			calender.setTime(date);
			if(previous == 1) {
				// Calendar is lenient by default, so a day-of-month of 0 or one past the month's
				// end rolls into the neighbouring month; for example the 1st minus one becomes the
				// last day of the previous month.
				calender.set(Calendar.DAY_OF_MONTH, calender.get(Calendar.DAY_OF_MONTH)-1);
			} else {
				calender.set(Calendar.DAY_OF_MONTH, calender.get(Calendar.DAY_OF_MONTH)+1);
			}
			cookBookDate = FriendlyDateUtils.formatIsoDate(calender.getTime());
		}
		return cookBookDate;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			if(requestCode == 4) {
				// The publish screen's result, holding COOKBOOK_PUBLISH_CONTENT with the JSON file
				// path, goes unchanged to whoever started this screen, which then closes.
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
}
