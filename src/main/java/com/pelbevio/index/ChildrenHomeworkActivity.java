/*
 * Shows one day's homework messages for the signed-in user, grouped under each of the user's
 * circles. Startup fetches the circle list first; only a non-empty list stores myCircles and calls
 * loadHomeworkFromDb, which reads the local message table for currentDate. If the table has no
 * rows for that day, the server is queried: the rows it returns are shown at once, and new ones
 * have their content downloaded through OSS and are then inserted, after which the table is read
 * again. The previous-day, today and next-day buttons change currentDate and repeat the local
 * read, so currentDate, myCircles, tableName and the database handle are the state every step
 * shares.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.ContentValues;
import android.content.Intent;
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
import com.pelbevio.circle.GroupchatFragment;
import com.pelbevio.circle.HomeWorkDetailActivity;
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
import com.pelbevio.index.adapter.HomeworkAdapter;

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

public class ChildrenHomeworkActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private XRecyclerView recyclerView;
    private HomeworkAdapter adapter;
    private TextView titleView;

    /**
     * Opened readable in initViews, yet it is also used for the inserts and transactions below.
     */
    private SQLiteDatabase database;
    private AppDatabaseHelper dbHelper;

    /**
     * Day on screen, as produced by FriendlyDateUtils.formatIsoDate. Rows match only when this
     * string equals strftime('%Y-%m-%d', MSG_TIME), and it is sent as both startTime and endTime
     * to the server.
     */
    private String currentDate;

    /**
     * Stays null until fetchCircleList gets a non-empty myCircle array; until then
     * bindHomeworkList hands the adapter an empty list.
     */
    private JSONArray myCircles;

    /**
     * Name of the chat message table from the session; the insert and the date query both use it,
     * so they always work on the same table.
     */
    private String tableName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_homework);
        super.initActivity();
    }


    @Override
    public void initViews() {
        // The table and database are set up before the adapter, because the adapter is given the
        // circle members queried from this database.
        tableName = UserSession.getChatMessageTable();
        dbHelper = AppDatabaseHelper.getInstance();
        database = dbHelper.getReadableDatabase();

        setProgressMessage(R.string.roaming);

        titleView = (TextView) findViewById(R.id.id_text_title);

        findViewById(R.id.previousDay).setOnClickListener(this);
        findViewById(R.id.today).setOnClickListener(this);
        findViewById(R.id.nextDay).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);
        adapter = new HomeworkAdapter(this, new ArrayList<ContentValues>(), new HomeworkItemClickListener());
        adapter.setCircleMembers(ChatDbHelper.queryAllCircleMembers(database));
        recyclerView.setAdapter(adapter);
        currentDate = FriendlyDateUtils.formatIsoDate(new Date());
        updateTitle();
        // Nothing is loaded here directly: the circle list response is what starts the first local
        // read.
        fetchCircleList();
    }


    private void updateTitle() {
        titleView.setText(FriendlyDateUtils.formatDateTitle(currentDate) + "宝宝作业");
    }

    /**
     * Moves currentDate one day back when i is 1 and one day forward for any other value. Calendar
     * is lenient by default, so setting the day to 0 rolls back to the last day of the previous
     * month. If the stored date cannot be parsed, currentDate is left unchanged.
     */
    private String shiftDate(int i) {
        Date date = FriendlyDateUtils.parseIsoDate(this.currentDate);
        String isoDateStr = null;
        if (date != null) {
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);
            if (i == 1) {
                calender.set(Calendar.DATE, calender.get(Calendar.DATE) - 1);
            } else {
                calender.set(Calendar.DATE, calender.get(Calendar.DATE) + 1);
            }
            isoDateStr = FriendlyDateUtils.formatIsoDate(calender.getTime());
            this.currentDate = isoDateStr;
        }
        return this.currentDate;
    }


    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
    }

    /**
     * Asks the server for HOMEWORK messages sent to this user within the single day in
     * currentDate, since startTime and endTime are the same value.
     */
    private void fetchHomeworkFromServer() {
        String queryUrl = "https://api.homework.example/circle/getCircleMsg.jspx";
        try {
            // optInt gives 0 when the user info has no userId, and that 0 is then sent as
            // msgToUser.
            getUserParams().put("msgToUser", getUserInfo().optInt("userId"));
            getUserParams().put("type", "HOMEWORK");
            getUserParams().put("startTime", currentDate);
            getUserParams().put("endTime", currentDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send(queryUrl, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object object) {
                onJsonResponse((JSONObject) object);
            }

            public void onJsonResponse(JSONObject responseJSONObject) {

                // A null response or one without records shows the error view and closes the
                // progress dialog; nothing is bound, so the list keeps its earlier content.
                if (responseJSONObject == null || !responseJSONObject.has("records")) {
                    toggleErrorView(true, recyclerView);
                    dismissProgressDialog();
                    return;
                }
                JSONArray homeworkJsonData = responseJSONObject.optJSONArray("records");

                saveHomeworkRecords(homeworkJsonData);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                showErrorView(true, recyclerView, e);
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onRefresh() {
        loadHomeworkFromDb();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still open from a server fetch that had not finished when the
        // activity was destroyed.
        dismissProgressDialog();
    }

    /**
     * Turns each server record into ContentValues keyed by table column names, with CIRCLE_ID
     * taken from msgTo and IS_HEARD, IS_READ, STATUS and TO_ID set to 0. A null array still
     * reaches bindHomeworkList, as an empty list.
     */
    private void saveHomeworkRecords(JSONArray homeworkJsonArray) {
        List homeworkDataFromServer = new ArrayList();
        if (homeworkJsonArray != null) {
            int length = homeworkJsonArray.length();
            for (int i = 0; i < length; i++) {

                JSONObject jsonObject = homeworkJsonArray.optJSONObject(i);
                JSONObject bodyJsonObject = jsonObject.optJSONObject("body");

                String bodyType = jsonObject.optString("bodyType");

                int msgFrom = jsonObject.optInt("msgFrom");
                String msgId = jsonObject.optString("msgId");
                String superId = jsonObject.optString("superId");
                String msgTime = jsonObject.optString("msgTime");

                int msgTo = jsonObject.optInt("msgTo");
                String msgType = jsonObject.optString("msgType");

                ContentValues cValues = new ContentValues();
                cValues.put("MSG_ID", msgId);
                cValues.put("SUPER_ID", superId);
                cValues.put("MSG_FROM", msgFrom);
                cValues.put("CIRCLE_ID", msgTo);
                cValues.put("MSG_TIME", msgTime);
                cValues.put("MSG_TYPE", msgType);
                cValues.put("MSG_BODY_TYPE", bodyType);
                cValues.put("IS_HEARD", 0);
                cValues.put("IS_READ", 0);
                cValues.put("STATUS", 0);
                cValues.put("TO_ID", 0);
                // Stays null when body is a JSON object, so such records are shown but never
                // inserted.
                String homework_content = null;
                if (bodyJsonObject != null) {
                    cValues.put("MSG_CONTENT", bodyJsonObject.optString("BODY_STR"));
                } else {
                    String body = jsonObject.optString("body");
                    // Without a JSON body object, the content is cut out of the raw body string:
                    // from two characters after the last ':' up to two characters before the end.
                    // For example, {"BODY_STR":"abc"} gives abc. If there is no ':', the cut
                    // starts at index 1. A record whose body is too short for the cut is skipped.
                    if (body.length() < body.lastIndexOf(":") + 4) continue;
                    homework_content = body.substring(body.lastIndexOf(":") + 2, body.length() - 2);
                    cValues.put("MSG_CONTENT", homework_content);
                }

                // A row is stored only when no message with this msgId and circle is already in
                // the table and its content came from the raw body string. The insert itself
                // happens later, after the download in insertMessage finishes.
                if (!ChatDbHelper.hasMessage(database, msgId, msgTo) && homework_content != null) {
                    insertMessage(cValues, "HOMEWORK");
                }

                // A copy is added because insertMessage later replaces MSG_CONTENT in cValues with
                // a local file path; the list keeps the content the server sent.
                homeworkDataFromServer.add(new ContentValues(cValues));
            }
        }

        // The server rows are bound before any download finishes. An empty list still yields one
        // header and one placeholder for each circle.
        bindHomeworkList(homeworkDataFromServer);
    }

    /**
     * Treats MSG_CONTENT as an object key in the OSS bucket and downloads it to the cache path
     * that CacheDirs builds from that key and the body type. When no OSS client is available,
     * nothing is downloaded or inserted.
     */
    private void insertMessage(final ContentValues message, final String msgBodyType) {
        final String filePath = message.getAsString("MSG_CONTENT");
        final File file = new File(CacheDirs.getFilePath(filePath, msgBodyType));
        GetObjectRequest getObjectRequest = new GetObjectRequest(OssClientManager.bucketName, filePath);
        OSS mOssClient = OssClientManager.getOssClient();
        if (mOssClient != null) {
            mOssClient.asyncGetObject(getObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // 请求成功
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        inputStream = result.getObjectContent();
                        byte[] buffer = new byte[1024];
                        int len;
                        fileOutputStream = new FileOutputStream(file);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Copies the object into the file in chunks of up to 1024 bytes until read
                        // returns -1.
                        while ((len = inputStream.read(buffer)) != -1) {
                            // 写入到本地

                            fileOutputStream.write(buffer, 0, len);
                        }

                        // The stored row points at the downloaded file by its absolute path, not
                        // at the OSS key.
                        message.put("MSG_CONTENT", file.getAbsolutePath());
                        insertMessage(message);
                        fileOutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {

                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Inserts one row inside a transaction. insert returns -1 on failure, and endTransaction
     * commits only when setTransactionSuccessful was called, so a failed insert leaves nothing
     * behind.
     */
    private void insertMessage(ContentValues cValues) {
        database.beginTransaction();
        long result = database.insert(tableName, "id", cValues);
        if (result != -1) {
            database.setTransactionSuccessful();
            dismissProgressDialog();
            // The reload updates the title and the adapter, so it is posted through the view and
            // runs on the UI thread.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    loadHomeworkFromDb();
                }
            });
        } else {
            // The insert runs on the download's thread, so the toast goes to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChildrenHomeworkActivity.this, "漫游数据失败", Toast.LENGTH_SHORT).show();
                }
            });
            dismissProgressDialog();
        }
        database.endTransaction();
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Selects HOMEWORK rows whose MSG_TIME falls on currentDate and whose SUPER_ID is the empty
     * string, newest first. The title is refreshed first so that it always matches the day being
     * read.
     */
    private void loadHomeworkFromDb() {
        updateTitle();
        ArrayList<ContentValues> homeWorks = new ArrayList<>();
        String sql = "select * from " + tableName + " where MSG_BODY_TYPE =? and strftime('%Y-%m-%d'," + "MSG_TIME)" + "=? and SUPER_ID ='' " + "ORDER BY MSG_TIME DESC";
        String[] selectionArgs = new String[]{"HOMEWORK", currentDate};

        Cursor cursor = database.rawQuery(sql, selectionArgs);
        while (cursor.moveToNext()) {
            ContentValues contentValue = new ContentValues();
            // Columns are read by position, so indexes 0 to 13 rely on the table's column order,
            // from ID to MSG_TIME.
            contentValue.put("ID", cursor.getInt(0));
            contentValue.put("MSG_ID", cursor.getString(1));
            contentValue.put("SUPER_ID", cursor.getString(2));
            contentValue.put("MSG_FROM", cursor.getInt(3));
            contentValue.put("TO_ID", cursor.getInt(4));
            contentValue.put("CIRCLE_ID", cursor.getInt(5));
            contentValue.put("MSG_TYPE", cursor.getString(6));
            contentValue.put("MSG_BODY_TYPE", cursor.getString(7));
            contentValue.put("MSG_CONTENT", cursor.getString(8));
            contentValue.put("VOICE_DURATION", cursor.getString(9));
            contentValue.put("IS_HEARD", cursor.getString(10));
            contentValue.put("IS_READ", cursor.getString(11));
            contentValue.put("STATUS", cursor.getString(12));
            contentValue.put("MSG_TIME", cursor.getString(13));

            homeWorks.add(contentValue);
        }
        cursor.close();
        // An empty result on the current day starts a server fetch with a progress dialog.
        // Successful inserts then post another read of the table, which finds the new rows.
        if (homeWorks.size() > 0) {
            bindHomeworkList(homeWorks);
        } else {
            showProgressDialog();
            fetchHomeworkFromServer();
        }
        // Stops the pull-to-refresh indicator whichever branch ran.
        recyclerView.refreshComplete();
    }

    /**
     * Flattens the rows into the adapter's list in circle order: TYPE 1 is a circle header, TYPE 2
     * a homework row, and TYPE 3 a placeholder for a circle with no rows. For example, circles A
     * (id 5) and B (id 7) with two rows whose CIRCLE_ID is 5 give header A, row, row, header B,
     * placeholder. Rows whose CIRCLE_ID matches no circle are dropped.
     */
    private void bindHomeworkList(List homeworkDataFromDB) {

        List homeworks = new ArrayList();
        if (myCircles != null && myCircles.length() > 0 && homeworkDataFromDB != null) {
            int myCircleListLenght = myCircles.length();
            for (int i = 0; i < myCircleListLenght; i++) {
                JSONObject circle = myCircles.optJSONObject(i);
                ContentValues circleType = new ContentValues();
                circleType.put("TYPE", 1);
                circleType.put("name", circle.optString("name"));
                int circleId = circle.optInt("circleId");
                homeworks.add(circleType);
                boolean hasId = false;
                ContentValues noting = null;
                int homeWorkLenght = homeworkDataFromDB.size();
                if (homeWorkLenght > 0) {
                    for (int f = 0; f <homeworkDataFromDB.size(); f++) {
                        ContentValues contentValues = (ContentValues) homeworkDataFromDB.get(f);
                        int msgToCircleId = contentValues.getAsInteger("CIRCLE_ID");

                        if (circleId == msgToCircleId) {
                            hasId = true;
                            homeworks.add(contentValues);

                            // TYPE is written into the caller's ContentValues itself, after the
                            // same object has already been added to the list.
                            contentValues.put("TYPE", 2);

                        } else {
                            noting = new ContentValues();
                            noting.put("TYPE", 3);
                        }

                    }
                    // The placeholder goes in only when rows exist and none of them belong to this
                    // circle.
                    if (noting != null && !hasId) {
                        homeworks.add(noting);
                    }

                } else {
                    ContentValues noting1 = new ContentValues();
                    noting1.put("TYPE", 3);
                    homeworks.add(noting1);
                }

            }

        }

        // The adapter is always replaced, with an empty list when myCircles is null or empty or
        // the rows are null.
        adapter.setData(homeworks);
        dismissProgressDialog();
    }

    /**
     * Requests the user's circles. Status 0 with a non-empty myCircle array stores it and reads
     * the table; an empty array changes nothing, and a missing array shows the error view. Any
     * other status only ends the refresh.
     */
    private void fetchCircleList() {
        String url = "https://api.homework.example/circle/circleList.jspx";
        HttpClient.send(url, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object object) {
                onCircleListResponse((JSONObject) object);
            }

            public void onCircleListResponse(JSONObject response) {
                // The error view is hidden first, so a successful retry from errorTips clears it
                // before the result is handled.
                toggleErrorView(false, recyclerView);
                int status = response.optInt("status");
                if (status == 0) {
                    JSONArray myCircleListJSONArray = response.optJSONArray("myCircle");
                    if (myCircleListJSONArray != null) {
                        if (myCircleListJSONArray.length() > 0) {
                            myCircles = myCircleListJSONArray;
                            loadHomeworkFromDb();
                        }
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                }
                recyclerView.refreshComplete();
            }

            @Override
            public void handleError(Request httpRequest, JSONObject object) {
                // The base handling runs first, and then a server-busy toast is shown.
                super.handleError(httpRequest, object);
                Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Request httpRequest, Exception e) {
                // Ends the refresh and shows the error view, whose errorTips click calls
                // fetchCircleList again.
                e.printStackTrace();
                recyclerView.refreshComplete();
                showErrorView(true, recyclerView, e);
                Toast.makeText(getApplicationContext(), R.string.serverBusy, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The day buttons change currentDate and read the local table again; errorTips restarts from
     * the circle list, because loading depends on myCircles.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.previousDay:
                // Passing 1 makes shiftDate go back one day; passing 0 at nextDay makes it go
                // forward.
                shiftDate(1);
                loadHomeworkFromDb();
                break;
            case R.id.today:
                String todayDate = FriendlyDateUtils.formatIsoDate(new Date());
                currentDate = todayDate;
                loadHomeworkFromDb();
                break;
            case R.id.nextDay:
                shiftDate(0);
                loadHomeworkFromDb();
                break;
            case com.pelbevio.R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.errorTips:
                fetchCircleList();
                break;
        }
    }

    /**
     * Handles taps on list rows; XRecyclerView positions include header views, so the header count
     * is subtracted to get the adapter index.
     */
    class HomeworkItemClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            Intent intent = new Intent();
            ContentValues contentValues = adapter.getItem(position - recyclerView.getHeaderViewsCount());
            // The whole row, including its TYPE, is passed to the detail screen as the message
            // extra.
            intent.putExtra(GroupchatFragment.EXTRA_MESSAGE_INFO, adapter.getItem(position - recyclerView.getHeaderViewsCount()));

            switch (view.getId()) {
                case R.id.homeWork_layout:
                    if (contentValues.getAsString("SUPER_ID") == "") {
                        Toast.makeText(getApplicationContext(), "漫游接口暂未完善,无法查看漫游数据", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Opens HomeWorkDetailActivity with hasActionKey set to actionHidden,
                        // alongside the message extra.
                        intent.setClass(getApplicationContext(), HomeWorkDetailActivity.class);
                        intent.putExtra(HomeWorkDetailActivity.hasActionKey, HomeWorkDetailActivity.actionHidden);
                        startActivity(intent);
                    }
            }

        }

        @Override
        public void onItemLongClick(View view, int position) {


        }
    }

}
