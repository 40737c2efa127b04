/*
 * Builds the prenatal checkup reminder list from a local SQLite table keyed by user id and shows
 * it in a RecyclerView. initViews reads the user id and birthday from UserSession and loads that
 * user's pregnancy_care rows. When the user has none, it first copies the template rows whose
 * userid is null. For each row it computes a date from the birthday and the row's week offset,
 * writes it back as p_date, and adds the row to a JSON array for CheckTimeAdapter. Tapping a row
 * opens CheckTimeContentActivity with its cleaned-up text, and the remind view opens
 * CheckTimeRemindActivity.
 */
package com.pelbevio.index;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.index.adapter.CheckTimeAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产检提醒页面
 */
public class CheckTimeActivity extends BaseActivity {
    //当前类名
    private final String className = this.getClass().getSimpleName();

    //检查提醒
    private CheckTimeAdapter checkTimeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_checktime);
        super.initActivity();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void initViews() {
        // The back button finishes the activity directly instead of going through onBackPressed.
        findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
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
                r_content.setClass(CheckTimeActivity.this, CheckTimeRemindActivity.class);
                startActivity(r_content);
            }


        });

        //绑定RecyclerView
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler_view_id);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the fragment manager, and its items are filled from the database before
        // it is attached at the end of initViews.
        checkTimeAdapter = new CheckTimeAdapter(this, new CheckTimeItemListener(),getSupportFragmentManager());

     /*
    * 获取本地数据库SQL相关数据
    */

                JSONObject user = UserSession.getUserInfo();
                String userId = user.optString("userId");
                String birthday = user.optString("birthday");
                // df both parses the birthday and formats each computed p_date, so the birthday
                // must be in yyyy-MM-dd form, and the stored dates use that form too.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                DatabaseHelper dbManager = new DatabaseHelper(this);
                SQLiteDatabase db = dbManager.openDatabase(R.raw.pregnancycare, "pregnancycare.db");
                // Columns are read by index below, so the select * column order must be id,
                // p_keypoint, p_examinecount, p_status, p_context, userid and then the week offset
                // (p_space in the insert statement). Rows are ordered by id, which fixes the list
                // order.
                Cursor cur = db.rawQuery("select * from pregnancy_care where userid = ? order by id asc", new String[]{userId});
                JSONArray jsonArray = new JSONArray();

                if (cur != null) {
               if (cur.moveToFirst()) {
                   do {
                       JSONObject object = new JSONObject();
                       try {
                           String p_id = cur.getString(0);
                           object.putOpt("p_id", p_id);
                           object.putOpt("p_keypoint", cur.getString(1));
                           object.putOpt("p_examinecount", cur.getString(2));
                           object.putOpt("p_status", cur.getString(3));
                           object.putOpt("p_context", cur.getString(4));
                           object.putOpt("userid", cur.getString(5));
                           // space counts weeks, and the date is that many weeks before the
                           // birthday; for example, space 4 moves the calendar back 28 days. If
                           // the birthday fails to parse, the calendar keeps the current time, so
                           // the date is counted back from today.
                           int space = cur.getInt(6);
                           Calendar fromCal = Calendar.getInstance();
                           try {
                               Date birdy = df.parse(birthday);
                               fromCal.setTime(birdy);
                           } catch (ParseException e) {
                               e.printStackTrace();
                           }
                           fromCal.add(Calendar.DATE, -space * 7);
                           ContentValues contentValues = new ContentValues();
                           String p_date = df.format(fromCal.getTime());
                           contentValues.put("p_date", p_date);
                           // Each computed date is written back to the row's p_date column and
                           // also put into the JSON item, so the table and the list hold the same
                           // value.
                           db.update("pregnancy_care", contentValues, "id=?", new String[]{p_id});
                           object.putOpt("p_date", p_date);
                           jsonArray.put(object);
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   } while (cur.moveToNext());
               } else {
                   // 复制模板记录给当前用户
                   db.execSQL("insert into pregnancy_care (p_keypoint,p_examinecount,p_status,p_context,userid,p_space) select p_keypoint,p_examinecount,p_status,p_context,?,p_space from pregnancy_care where userid is null", new Object[]{userId});
                   // The template rows just copied now carry userId, so this second query returns
                   // them for the same per-row processing as above. If there are no template rows,
                   // the cursor is empty and the list stays empty.
                   Cursor cursor = db.rawQuery("select * from pregnancy_care where userid = ? order by id asc", new String[]{userId});
                   if (cursor !=null && cursor.moveToFirst()){
                       do{
                           JSONObject object = new JSONObject();
                           try {
                               String p_id = cursor.getString(0);
                               object.putOpt("p_id", p_id);
                               object.putOpt("p_keypoint", cursor.getString(1));
                               object.putOpt("p_examinecount", cursor.getString(2));
                               object.putOpt("p_status", cursor.getString(3));
                               object.putOpt("p_context", cursor.getString(4));
                               object.putOpt("userid", cursor.getString(5));
                               int space = cursor.getInt(6);
                               Calendar fromCal = Calendar.getInstance();
                               try {
                                   Date birdy = df.parse(birthday);
                                   fromCal.setTime(birdy);
                               } catch (ParseException e) {
                                   e.printStackTrace();
                               }
                               fromCal.add(Calendar.DATE, -space * 7);
                               ContentValues contentValues = new ContentValues();
                               String p_date = df.format(fromCal.getTime());
                               contentValues.put("p_date", p_date);
                               db.update("pregnancy_care", contentValues, "id=?", new String[]{p_id});
                               object.putOpt("p_date", p_date);
                               jsonArray.put(object);
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                       } while (cursor.moveToNext());
                   }
                   // The second cursor is closed here, and the first one is closed after either
                   // branch.
                   if (cursor != null) {
                       cursor.close();
                   }
               }
                cur.close();
                }
                // The helper is closed only after both cursors are finished, and then the filled
                // array becomes the adapter's items.
                dbManager.close();
                checkTimeAdapter.setItems(jsonArray);


        recyclerView.setAdapter(checkTimeAdapter);



    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }


    /**
     * 每个待检条目的事件监听器
     */
    class CheckTimeItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            switch (view.getId()){

                //待检项目内容
                case R.id.checkTimeId:
                    // position indexes the adapter's items array directly, with no offset.
                    JSONObject checkTime = (JSONObject) checkTimeAdapter.getItems().opt(position);
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), CheckTimeContentActivity.class);
                    Bundle bundle = new Bundle();
                    //key-value-pair
                    String p_context = checkTime.optString("p_context").toString().replace("\\n","").replace("\\","");
                    // The text is wrapped in a div that justifies it, with line height 2 and a
                    // 16px font, before CheckTimeContentActivity loads it into a WebView.
                    p_context = "<div style='text-align:justify;line-height:2;padding: 0 0;font-size:16px;'>"+p_context+"</div>";
                    bundle.putString("p_context", p_context);
                    // p_examinecount is passed as a string, and the content screen cuts it at its
                    // first space to build its title.
                    bundle.putString("p_examinecount", checkTime.opt("p_examinecount").toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }

    }

}
