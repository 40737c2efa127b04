/*
 * Shows one day's class schedule for each of the user's circles, grouped under a header row per
 * circle, with buttons to step the day back or forward or jump to today. Startup fetches the
 * circle list first, because buildSchedules needs myCircles to group rows. Then loadLocalSchedules
 * queries the local message table for SCHOOLTABLE rows on currentDate. When none are found it
 * fetches that day's records from the server, shows them right away, and downloads any OSS object
 * they reference. Each download that finishes inserts a row and reloads from the local table.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.ServiceException;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.util.oss.OssClientManager;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.ClassScheduleAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own XRecyclerView loading listener, so pull-to-refresh reaches onRefresh.
 * Load-more is switched off in initViews.
 */
public class ChildrenClassScheduleActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private XRecyclerView recyclerView;
    private TextView titleView;
    private ClassScheduleAdapter adapter;
    /**
     * Holds the day being shown as an ISO date string. The title, the local query's strftime match
     * and the remote startTime/endTime all read it, so every path that changes it has to reload
     * afterwards.
     */
    private String currentDate;
    private AppDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Names the chat message table of the current session. Schedule rows are stored there and
     * filtered by MSG_BODY_TYPE.
     */
    private String tableName;
    /**
     * Stays null until the circle list request returns a non-empty array. While it is null,
     * buildSchedules hands the adapter an empty list.
     */
    private JSONArray myCircles;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_classschedule);
        super.initActivity();
    }

    /**
     * The database, table name and adapter are set up before fetchCircleList runs, because its
     * callback goes on to query and bind through them.
     */
    @Override
    public void initViews() {
        tableName = UserSession.getChatMessageTable();
        dbHelper = AppDatabaseHelper.getInstance();
        database = dbHelper.getReadableDatabase();
        setProgressMessage(R.string.roaming);
        titleView = (TextView) findViewById(R.id.id_text_title);

        findViewById(R.id.previousDay).setOnClickListener(this);
        findViewById(R.id.today).setOnClickListener(this);
        findViewById(R.id.nextDay).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);
        // The adapter starts empty. buildSchedules later replaces its data with a mixed list of
        // header, schedule and placeholder rows.
        adapter = new ClassScheduleAdapter(this, new ArrayList(), new ScheduleItemListener());
        // Circle members are read once here. They are not refreshed when the day changes.
        adapter.setCircleMembers(ChatDbHelper.queryAllCircleMembers(database));
        recyclerView.setAdapter(adapter);
        // The screen opens on today's date. The first data load is left to the circle list
        // callback.
        currentDate = FriendlyDateUtils.formatIsoDate(new Date());
        updateTitle();
        fetchCircleList();
    }


    /**
     * 更新标题
     */
    private void updateTitle() {
        titleView.setText(FriendlyDateUtils.formatDateTitle(currentDate) + "宝宝课表");
    }

    /**
     * 改变日期
     *
     * @param shiftDay 1 前一天, 其它 后一天
     */
    private String shiftDate(int shiftDay) {
        // If parsing fails, currentDate is left as it is, and the method returns it unchanged.
        Date date = FriendlyDateUtils.parseIsoDate(currentDate);
        if (date != null) {
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);
            // Calendar is lenient by default, so setting day-of-month to 0 rolls back to the last
            // day of the previous month. A value one past the month's length rolls forward in the
            // same way.
            if (shiftDay == 1)
                calender.set(Calendar.DAY_OF_MONTH, calender.get(Calendar.DATE) - 1/*减一天*/);
            else
                calender.set(Calendar.DAY_OF_MONTH, calender.get(Calendar.DATE) + 1/*加一天*/);
            String currentDate = FriendlyDateUtils.formatIsoDate(calender.getTime());
            // The local variable hides the field, so this.currentDate is needed to store the
            // result. The caller also assigns the returned value.
            this.currentDate = currentDate;
        }
        return currentDate;
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onRefresh() {
        // A refresh reloads only local data. The server is asked again only when the local query
        // finds nothing for the day.
        loadLocalSchedules();
    }

    /**
     * Asks for the current user's SCHOOLTABLE messages, with start and end both set to
     * currentDate, so the server returns a single day.
     */
    private void fetchRemoteSchedules() {
        try {
            getUserParams().put("msgToUser", getUserInfo().optInt("userId"));
            getUserParams().put("type", "SCHOOLTABLE");
            getUserParams().put("startTime", currentDate);
            getUserParams().put("endTime", currentDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A response without a records key counts as an error and shows the error view. A records
        // array that is present but empty still reaches buildSchedules and shows placeholders.
        HttpClient.send("https://api.example/circle/getCircleMsg.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object object) {
                handleRecords((org.json.JSONObject) object);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                showErrorView(true,recyclerView,e);
                dismissProgressDialog();
            }

            public void handleRecords(org.json.JSONObject responseObject) {
                if (responseObject != null && responseObject.has("records")) {
                    JSONArray recordArray = responseObject.optJSONArray("records");
                    saveRecords(recordArray);
                }
                else{
                    toggleErrorView(true,recyclerView);
                    dismissProgressDialog();
                }
            }
        });
    }


    /**
     * 处理服务器返回的课表记录
     *
     * @param records 服务器返回的记录
     */
    private void saveRecords(JSONArray records) {
        // Converts server records into rows shaped like the local table. They are shown at once
        // through buildSchedules, while any referenced OSS objects download in the background.
        List<ContentValues> schedules = new ArrayList<>();
        // A null array still goes through buildSchedules, so the progress dialog is dismissed and
        // each circle gets its header.
        if (records == null) {
            buildSchedules(schedules);
            return;
        }
        int count = records.length();
        // Every record is used, so each circle with a schedule that day shows it.
        for (int i = 0; i < count; i++) {
            JSONObject iObject = records.optJSONObject(i);
            JSONObject msgBody = iObject.optJSONObject("body");
            String bodyType = iObject.optString("bodyType");
            int msgFrom = iObject.optInt("msgFrom");
            String msgId = iObject.optString("msgId");
            String msgTime = iObject.optString("msgTime");
            int msgTo = iObject.optInt("msgTo");
            String msgType = iObject.optString("msgType");
            ContentValues value = new ContentValues();
            value.put("MSG_ID", msgId);
            value.put("SUPER_ID", "");
            value.put("MSG_FROM", msgFrom);
            value.put("CIRCLE_ID", msgTo);
            value.put("MSG_TIME", msgTime);
            value.put("MSG_TYPE", msgType);
            value.put("MSG_BODY_TYPE", bodyType);
            value.put("IS_HEARD", 0);
            value.put("IS_READ", 0);
            value.put("STATUS", 0);
            value.put("TO_ID", 0);
            // Stays null for records whose body is a JSON object. Those records are displayed but
            // never downloaded or inserted locally.
            String ossObjectKey = null;
            if (msgBody != null) {
                value.put("MSG_CONTENT", msgBody.optString("BODY_STR"));
            } else {
                String bodyString = iObject.optString("body");
                // Keeps the text after the last colon, skipping one more character, and drops the
                // last two characters. For a body of {"key":"a/b.png"} this yields a/b.png. A
                // record whose body is too short to hold a key is skipped.
                if (bodyString.length() < bodyString.lastIndexOf(":") + 4) continue;
                ossObjectKey = bodyString.substring(bodyString.lastIndexOf(":") + 2, bodyString.length() - 2);
                value.put("MSG_CONTENT", ossObjectKey);
            }
            //避免重复下载
            if (!ChatDbHelper.hasMessage(database, msgId, msgTo) && ossObjectKey != null)
                downloadMedia(value, "SCHOOLTABLE");
            // The displayed row is a copy. Once the download finishes, the callback writes the
            // file path into the original, and the row already on screen keeps the object key.
            schedules.add(new ContentValues(value));
        }
        buildSchedules(schedules);
    }


    /**
     * 下载OSS
     */
    private void downloadMedia(final ContentValues message, final String msgType) {
        // The object key read here is also used to build the local cache path, so one key always
        // maps to the same file.
        final String ossObjectKey = message.getAsString("MSG_CONTENT");
        final File mediaStorageDir = new File(CacheDirs.getFilePath(ossObjectKey, msgType));
        // 构造下载文件请求
        GetObjectRequest getRequest = new GetObjectRequest(OssClientManager.bucketName, ossObjectKey);
        OSS ossClientService = OssClientManager.getOssClient();
        // When no OSS client is available, nothing is downloaded and nothing is inserted. The
        // record stays visible only from the server response.
        if (ossClientService != null) {
            ossClientService.asyncGetObject(getRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    writeToFile(request, result);
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    handleFailure(request, clientException, serviceException);
                }

                // Runs on the SDK's callback thread. The row is inserted only after every byte has
                // been copied without an IOException.
                public void writeToFile(GetObjectRequest request, GetObjectResult result) {
                    FileOutputStream fileOutputStream = null;
                    InputStream inputContent = result.getObjectContent();
                    try {
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        fileOutputStream = new FileOutputStream(mediaStorageDir);
                        if (!mediaStorageDir.exists()) {
                            mediaStorageDir.mkdirs();
                        }
                        while ((len = inputContent.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        // MSG_CONTENT is replaced with the local file path before insert, so rows
                        // read back from the table point at the file rather than the object key.
                        message.put("MSG_CONTENT", mediaStorageDir.getAbsolutePath());
                        insertMessage(message);
                        fileOutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputContent.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Only client-side exceptions are printed. A ServiceException is ignored, and the
                // record is simply not stored locally.
                public void handleFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常
                        clientException.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Wraps a single insert in a transaction. A successful insert triggers a reload, which now
     * finds a local row, so the remote fetch is not repeated for that day.
     */
    private void insertMessage(ContentValues values) {
        database.beginTransaction();
        // The second argument is the nullColumnHack column. insert returns -1 on failure, and that
        // value selects the toast branch.
        long insertId = database.insert(tableName, "id", values);
        if (insertId != -1) {
            database.setTransactionSuccessful();
            dismissProgressDialog();
            // The reload is posted to the view's thread because it touches the adapter and the
            // recycler view.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    loadLocalSchedules();
                }
            });
        } else {
            // The insert runs on the download's thread, so the toast goes to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChildrenClassScheduleActivity.this, "漫游数据失败", Toast.LENGTH_SHORT).show();
                }
            });
            dismissProgressDialog();
        }
        // The transaction is ended on both branches. Only the success branch marks it successful,
        // so a failed insert is rolled back.
        database.endTransaction();
    }

    @Override
    public void onLoadMore() {
    }


    /**
     * Local data takes priority. Only an empty result for currentDate falls through to the
     * network, which means a day with at least one stored row never asks the server again.
     */
    private void loadLocalSchedules() {
        updateTitle();
        ArrayList<ContentValues> classSchedules = new ArrayList<>();
        // The table name is joined into the SQL text, while the body type and date are bound as
        // arguments. strftime reduces MSG_TIME to its date part so it can be compared with
        // currentDate, and the newest rows come first.
        String sql = "select * from " + tableName + " where " + "MSG_BODY_TYPE" + " =? " +
                "and strftime('%Y-%m-%d'," + "MSG_TIME" + ")=? ORDER BY " + "MSG_TIME" + " DESC";
        String[] selectionArgs = new String[]{"SCHOOLTABLE", currentDate};
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            // Columns are read by position, so the table's column order must match these indexes 0
            // through 13.
            values.put("ID", cursor.getInt(0));//本地id
            values.put("MSG_ID", cursor.getString(1));//消息id
            values.put("SUPER_ID", cursor.getString(2));//父消息ID
            values.put("MSG_FROM", cursor.getInt(3));//发送者ID
            values.put("TO_ID", cursor.getInt(4));//接收者ID
            values.put("CIRCLE_ID", cursor.getInt(5));//群ID
            values.put("MSG_TYPE", cursor.getString(6));//消息类型
            values.put("MSG_BODY_TYPE", cursor.getString(7));//消息主体类型
            values.put("MSG_CONTENT", cursor.getString(8));//消息正文
            values.put("VOICE_DURATION", cursor.getString(9));//语音时长
            values.put("IS_HEARD", cursor.getString(10));//是否听过
            values.put("IS_READ", cursor.getString(11));//已读
            values.put("STATUS", cursor.getString(12));
            values.put("MSG_TIME", cursor.getString(13));//消息时间
            classSchedules.add(values);
        }
        cursor.close();
        if (classSchedules.size() > 0)
            buildSchedules(classSchedules);
        else {
            showProgressDialog();
            fetchRemoteSchedules();
        }
        // Called on both branches to stop the pull-to-refresh indicator, even while the remote
        // fetch is still running.
        recyclerView.refreshComplete();
    }


    /**
     * 构建作业数据源 [{TYPE:1,name},{TYPE:2,课表},{TYPE:3}]
     *
     * @param classScheduleData 作业数据
     */
    private void buildSchedules(List classScheduleData) {
        // Produces the adapter list. For each circle it adds a TYPE 1 header, then every record
        // whose CIRCLE_ID matches as TYPE 2, or a single TYPE 3 placeholder if none match.
        List homeworks = new ArrayList();
        // If myCircles is missing or empty, nothing is grouped, and the adapter is cleared to an
        // empty list.
        if (myCircles != null && myCircles.length() > 0 && classScheduleData != null) {
            int myCircleListLenght = myCircles.length();
            for (int i = 0; i < myCircleListLenght; i++) {
                JSONObject circle = myCircles.optJSONObject(i);
                ContentValues circleType = new ContentValues();
                circleType.put("TYPE", 1);
                circleType.put("name", circle.optString("name"));
                int circleId = circle.optInt("circleId");
                homeworks.add(circleType);
                // Is set on any mismatch and added only when no record matched this circle. So
                // circles A(id 5) and B(id 7) with two records for 5 give: header A, record,
                // record, header B, placeholder.
                ContentValues noting = null;
                boolean flag = false;
                int homeWorkLenght = classScheduleData.size();
                if (homeWorkLenght > 0) {
                    for (int f = 0; f < classScheduleData.size(); f++) {
                        ContentValues contentValues = (ContentValues) classScheduleData.get(f);
                        int msgToCircleId = contentValues.getAsInteger("CIRCLE_ID");
                        if (circleId == msgToCircleId) {
                            flag = true;
                            homeworks.add(contentValues);
                            // TYPE is set on the record object itself after it has been added.
                            // That same object is in both lists, so the caller's list is changed
                            // too.
                            contentValues.put("TYPE", 2);
                        } else {
                            noting = new ContentValues();
                            noting.put("TYPE", 3);
                        }
                    }
                    if (null != noting && !flag)
                        homeworks.add(noting);
                } else {
                    // With no records at all, every circle gets its header followed by one
                    // placeholder.
                    ContentValues emptyItem = new ContentValues();
                    emptyItem.put("TYPE", 3);
                    homeworks.add(emptyItem);
                }
            }
        }
        // Also dismisses the progress dialog that loadLocalSchedules showed before falling back to
        // the network.
        adapter.setData(homeworks);
        dismissProgressDialog();
    }

    /**
     * 宝宝 circleList
     */
    private void fetchCircleList() {
        // Loads the user's circles. Only a status of 0 with a non-empty myCircle array stores them
        // and starts the schedule load.
        HttpClient.send("https://api.example/circle/circleList.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object object) {
                handleCircleList((JSONObject) object);
            }

            @Override
            public void handleError(Request request, JSONObject errorInfo) {
                super.handleError(request, errorInfo);
                Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true,recyclerView,e);
                e.printStackTrace();
                recyclerView.refreshComplete();
                Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
            }

            public void handleCircleList(JSONObject circleList) {
                // Hides any earlier error view first, so a retry from errorTips clears it when the
                // response comes back.
                toggleErrorView(false,recyclerView);
                int status = circleList.optInt("status");
                if (status == 0) {
                    JSONArray result = circleList.optJSONArray("myCircle");
                    if (result != null) {
                        // An empty array leaves myCircles unchanged and loads nothing, and it does
                        // not show the error view either.
                        if (result.length() > 0) {
                            myCircles = result;
                            loadLocalSchedules();
                        }
                    } else {
                        toggleErrorView(true,recyclerView);
                    }
                }else {
                    toggleErrorView(true,recyclerView);
                }
                // Stops the refresh indicator on every branch of the response.
                recyclerView.refreshComplete();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog, because download or request callbacks may have left it showing
        // when the screen closes.
        dismissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.previousDay:
                // A code of 1 steps back one day. Any other code steps forward, as nextDay does
                // with 0.
                currentDate = shiftDate(1);
                loadLocalSchedules();
                break;
            case R.id.today:
                currentDate = FriendlyDateUtils.formatIsoDate(new Date());
                loadLocalSchedules();
                break;
            case R.id.nextDay:
                currentDate = shiftDate(0);
                loadLocalSchedules();
                break;
            // Tapping the error tip restarts the full chain from the circle list, not just the
            // schedule fetch.
            case R.id.errorTips:
                fetchCircleList();
                break;
            default:
                break;
        }
    }

    /**
     * Receives item clicks from the adapter. Both handlers are empty, so taps and long presses on
     * rows do nothing.
     */
    class ScheduleItemListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {

        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

}
