/*
 * Shows a day's cookbook messages grouped under each of the user's circles, reading local rows
 * first and going to the server only when a day has none. initViews opens the database, sets the
 * date to today and fetches the circle list; once circles arrive, reloadHomeworks queries local
 * rows for currentDate and hands them to bindHomeworks, which builds header, item and placeholder
 * rows for the adapter. When the local query is empty, fetchCookbookMessages pulls that day's
 * records, saveCookbookMessages binds them at once and starts a download for each new media
 * record. Each finished download inserts its row and posts a reload, so the list moves from object
 * keys to local rows. The day buttons only change currentDate and reload, and every step shares
 * currentDate, myCircles, database and tableName.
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

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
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
import com.pelbevio.index.adapter.CookbookAdapter;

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
 * Implements the XRecyclerView loading listener so that pull-to-refresh calls onRefresh; loading
 * more is switched off in initViews.
 */
public class ChildrenCookbookActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private final String className = getClass().getSimpleName();
    private XRecyclerView recyclerView;
    private CookbookAdapter homeworkAdapter;
    private TextView titleView;
    /**
     * Compared in the local query against strftime('%Y-%m-%d', MSG_TIME), so it must be in that
     * form for any stored row to match.
     */
    private String currentDate;
    /**
     * Stays null until fetchCircleList gets a non-empty list; while it is null, bindHomeworks
     * shows an empty list whatever records it gets.
     */
    private JSONArray myCircles;

    private AppDatabaseHelper dbHelper;
    /**
     * The single handle for both the reads in reloadHomeworks and the inserts in insertMessage.
     */
    private SQLiteDatabase database;
    /**
     * The chat message table of the current session; cookbook rows live there and are told apart
     * by MSG_BODY_TYPE.
     */
    private String tableName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_cookbook);
        //初始化界面和数据
        super.initActivity();
    }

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

        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Only refresh is possible, so the list always holds a single day.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);

        homeworkAdapter = new CookbookAdapter(this, new ArrayList<ContentValues>(), new CookbookItemListener());
        // Circle members are loaded once here and are not refreshed when the day changes.
        homeworkAdapter.setCircleMembers(ChatDbHelper.queryAllCircleMembers(database));
        recyclerView.setAdapter(homeworkAdapter);
        currentDate = FriendlyDateUtils.formatIsoDate(new Date());
        updateTitle();
        // Circles come first: cookbook rows are only loaded from fetchCircleList's success path,
        // because grouping needs myCircles.
        fetchCircleList();
    }

    private void updateTitle() {
        // Rebuilt from currentDate at every reload, so the title follows the day buttons.
        titleView.setText(FriendlyDateUtils.formatDateTitle(currentDate) + "宝宝食谱");
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_left), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onRefresh() {
        reloadHomeworks();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Asks for one day's COOKBOOK messages for this user by sending currentDate as both start and
     * end time; a JSON error while filling the params is only logged and the request is still
     * sent.
     */
    private void fetchCookbookMessages() {
        try {
            getUserParams().put("msgToUser", getUserInfo().optInt("userId"));
            getUserParams().put("type", "COOKBOOK");
            getUserParams().put("startTime", currentDate);
            getUserParams().put("endTime", currentDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/circle/getCircleMsg.jspx", getUserParams(), new HttpClient.HttpCallback<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject response) {
                // A response without records counts as an error and leaves the list as it was.
                if (response != null && response.has("records")) {
                    JSONArray records = response.optJSONArray("records");
                    saveCookbookMessages(records);
                } else {
                    toggleErrorView(true, recyclerView);
                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                showErrorView(true, recyclerView, e);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Turns server records into rows for display right away; storing is left to downloadMedia, so
     * only media records that finish downloading reach the database.
     */
    private void saveCookbookMessages(JSONArray records) {
        List data = new ArrayList<>();
        if (records != null) {
            int length = records.length();
            // Every record is turned into a row, so each circle with a cookbook that day shows it.
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = records.optJSONObject(i);
                JSONObject body = jsonObject.optJSONObject("body");
                String bodyType = jsonObject.optString("bodyType");
                int msgFrom = jsonObject.optInt("msgFrom");
                String msgId = jsonObject.optString("msgId");
                String msgTime = jsonObject.optString("msgTime");
                int msgTo = jsonObject.optInt("msgTo");
                String msgType = jsonObject.optString("msgType");
                ContentValues message = new ContentValues();
                message.put("MSG_ID", msgId);
                // Local-only fields get fixed defaults, since the server record does not carry
                // them.
                message.put("SUPER_ID", "");
                message.put("MSG_FROM", msgFrom);
                message.put("CIRCLE_ID", msgTo);
                message.put("MSG_TIME", msgTime);
                message.put("MSG_TYPE", msgType);
                message.put("MSG_BODY_TYPE", bodyType);
                message.put("IS_HEARD", 0);
                message.put("IS_READ", 0);
                message.put("STATUS", 0);
                message.put("TO_ID", 0);
                String msgContent = null;
                // A body object gives its BODY_STR as content and leaves msgContent null, so no
                // download is started for such records.
                if (body != null) {
                    message.put("MSG_CONTENT", body.optString("BODY_STR"));
                } else {
                    String sBody = jsonObject.optString("body");
                    // Takes the text from two characters past the last colon up to two characters
                    // before the end, dropping the closing quote and brace; a body of
                    // {"k":"a.jpg"} yields a.jpg. A record whose body is shorter than that span is
                    // skipped.
                    if (sBody.length() < sBody.lastIndexOf(":") + 4) continue;
                    msgContent = sBody.substring(sBody.lastIndexOf(":") + 2, sBody.length() - 2);
                    message.put("MSG_CONTENT", msgContent);
                }
                // Downloads only records not already stored for that message id and circle, and
                // only those whose content is a string key.
                if (!ChatDbHelper.hasMessage(database, msgId, msgTo) && msgContent != null) {
                    downloadMedia(message, "COOKBOOK");
                }
                // A copy is listed because the download later rewrites MSG_CONTENT in the original
                // to a file path; the copy keeps the object key.
                data.add(new ContentValues(message));
            }
        }
        // Binds even when there are no records, so each circle still gets its placeholder row.
        bindHomeworks(data);

    }


    /**
     * Fetches the object named by MSG_CONTENT into the cache path that CacheDirs gives for that
     * key and type; with no OSS client nothing is fetched and no row is stored.
     */
    private void downloadMedia(ContentValues message, String msgType) {

        String objectKey = message.getAsString("MSG_CONTENT");
        File outputFile = new File(CacheDirs.getFilePath(objectKey, msgType));
        GetObjectRequest downloadRequest = new GetObjectRequest(OssClientManager.bucketName, objectKey);
        OSS ossClient = OssClientManager.getOssClient();
        if (ossClient != null) {
            ossClient.asyncGetObject(downloadRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    FileOutputStream outputStream = null;
                    InputStream objectContent = result.getObjectContent();
                    try {
                        // Copies the object in 1 KB chunks until read returns -1.
                        byte[] buffer = new byte[1024];
                        outputStream = new FileOutputStream(outputFile);
                        if (!outputFile.exists()) {
                            outputFile.mkdirs();
                        }
                        int len = 0;
                        while ((len = objectContent.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        // The row stores the local path in place of the key, so later reloads
                        // point at the cached file.
                        message.put("MSG_CONTENT", outputFile.getAbsolutePath());
                        // Reached only when the whole copy succeeded; an IOException leaves no
                        // row, so that day is fetched again on its next empty reload.
                        insertMessage(message);
                        outputStream.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed whether the copy succeeded or failed.
                        try {
                            objectContent.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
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
                        clientException.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Wraps one insert in a transaction; insert returns -1 on failure, and only a good insert
     * marks the transaction successful and triggers a reload.
     */
    private void insertMessage(ContentValues messages) {
        database.beginTransaction();
        long cid = database.insert(tableName, "id", messages);
        if (cid != -1) {
            database.setTransactionSuccessful();
            dismissProgressDialog();
            // Posting to the list view runs the query and adapter update on the UI thread rather
            // than the download thread.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    reloadHomeworks();
                }
            });
        } else {
            // The insert runs on the download's thread, so the toast goes to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChildrenCookbookActivity.this, "漫游数据失败", Toast.LENGTH_SHORT).show();
                }
            });
            dismissProgressDialog();
        }
        // Commits if the transaction was marked successful, otherwise rolls the insert back.
        database.endTransaction();
    }


    /**
     * Reads the current day's COOKBOOK rows, newest first, into ContentValues; columns are read by
     * position 0 to 13, so the table's column order must match this mapping.
     */
    private void reloadHomeworks() {
        updateTitle();
        ArrayList<ContentValues> homeWorks = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from " + tableName + " where MSG_BODY_TYPE =? and strftime('%Y-%m-%d',MSG_TIME)=? ORDER BY MSG_TIME DESC", new String[]{"COOKBOOK", currentDate});
        while (cursor.moveToNext()) {
            ContentValues message = new ContentValues();
            message.put("ID", cursor.getInt(0));
            message.put("MSG_ID", cursor.getString(1));
            message.put("SUPER_ID", cursor.getString(2));
            message.put("MSG_FROM", cursor.getInt(3));
            message.put("TO_ID", cursor.getInt(4));
            message.put("CIRCLE_ID", cursor.getInt(5));
            message.put("MSG_TYPE", cursor.getString(6));
            message.put("MSG_BODY_TYPE", cursor.getString(7));
            message.put("MSG_CONTENT", cursor.getString(8));
            message.put("VOICE_DURATION", cursor.getString(9));
            message.put("IS_HEARD", cursor.getString(10));
            message.put("IS_READ", cursor.getString(11));
            message.put("STATUS", cursor.getString(12));
            message.put("MSG_TIME", cursor.getString(13));
            homeWorks.add(message);
        }
        // An empty day goes to the server; that path binds directly and does not call back here,
        // so an empty reply does not cause a loop.
        if (homeWorks.size() > 0) {
            bindHomeworks(homeWorks);
        } else {
            showProgressDialog();
            fetchCookbookMessages();
        }
        recyclerView.refreshComplete();
    }

    /**
     * For each circle it adds a TYPE 1 header with its name, then each record with a matching
     * CIRCLE_ID tagged TYPE 2, and a TYPE 3 placeholder when none matched. Example: circles 1 and
     * 2 with one record for circle 1 gives header 1, that record, header 2, placeholder. An empty
     * record list gives a header and placeholder for every circle.
     */
    private void bindHomeworks(List homeworkDataFromDB) {
        List homeworks = new ArrayList();
        if (myCircles != null && myCircles.length() > 0) {
            if (homeworkDataFromDB != null) {
                int myCircleListLenght = myCircles.length();
                for (int i = 0; i < myCircleListLenght; i++) {
                    JSONObject circle = myCircles.optJSONObject(i);
                    ContentValues circleType = new ContentValues();
                    circleType.put("TYPE", 1);
                    circleType.put("name", circle.optString("name"));
                    int circleId = circle.optInt("circleId");
                    homeworks.add(circleType);
                    ContentValues noting = null;
                    boolean flag = false;
                    int homeWorkLenght = homeworkDataFromDB.size();
                    if (homeWorkLenght > 0) {
                        for (int f = 0; f < homeworkDataFromDB.size(); f++) {
                            ContentValues homeWork = (ContentValues) homeworkDataFromDB.get(f);
                            int msgToCircleId = homeWork.getAsInteger("CIRCLE_ID");
                            if (circleId == msgToCircleId) {
                                flag = true;
                                homeworks.add(homeWork);
                                // The tag is set on the object already added, so the adapter sees
                                // TYPE 2.
                                homeWork.put("TYPE", 2);
                            } else {
                                noting = new ContentValues();
                                noting.put("TYPE", 3);
                            }
                        }
                        if (noting != null && !flag) {
                            homeworks.add(noting);
                        }
                    } else {
                        ContentValues noting1 = new ContentValues();
                        noting1.put("TYPE", 3);
                        homeworks.add(noting1);
                    }
                }
            }
        }


        // With no circles or a null list this sets an empty list, which clears the screen.
        homeworkAdapter.setData(homeworks);
        dismissProgressDialog();
    }


    /**
     * Loads the user's circles; only status 0 with a non-empty myCircle array stores them and goes
     * on to load cookbook rows, every other outcome shows the error view. Runs at start and again
     * when the error tips are clicked.
     */
    private void fetchCircleList() {
        HttpClient.send("https://server.example/circle/circleList.jspx", getUserParams(), new HttpClient.HttpCallback<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject response) {
                // Hides the error view first; the branches below show it again when the reply is
                // unusable.
                toggleErrorView(false, recyclerView);
                int status = response.optInt("status");
                if (status == 0) {
                    JSONArray result = response.optJSONArray("myCircle");
                    if (result != null) {
                        if (result.length() > 0) {
                            myCircles = result;
                            reloadHomeworks();
                        } else {
                            toggleErrorView(true, recyclerView);
                        }
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }

                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                recyclerView.refreshComplete();
                showErrorView(true, recyclerView, e);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.errorTips:
                fetchCircleList();
                break;
            case R.id.previousDay: {
                // An argument of 1 moves back one day; any other value moves forward.
                shiftDate(1);
                reloadHomeworks();
                break;
            }
            case R.id.today: {
                currentDate = FriendlyDateUtils.formatIsoDate(new Date());
                reloadHomeworks();
                break;
            }
            case R.id.nextDay: {
                shiftDate(0);
                reloadHomeworks();
                break;
            }
        }
    }

    /**
     * Moves currentDate by one day and returns it; an unparsable date leaves it unchanged.
     * Calendar is lenient by default, so setting the day of month to 0 on the first of a month
     * rolls to the last day of the month before, and a day past the end rolls into the next month.
     */
    private String shiftDate(int previous) {
        Date date = FriendlyDateUtils.parseIsoDate(currentDate);
        if (date != null) {
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);
            if (previous == 1) {
                calender.set(Calendar.DAY_OF_MONTH, calender.get(Calendar.DAY_OF_MONTH) - 1);
            } else {
                calender.set(Calendar.DAY_OF_MONTH, calender.get(Calendar.DAY_OF_MONTH) + 1);
            }
            currentDate = FriendlyDateUtils.formatIsoDate(calender.getTime());
        }
        return currentDate;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog still open when the screen is destroyed.
        dismissProgressDialog();
    }

    /**
     * Both click handlers are empty, so cookbook rows do nothing when tapped or long-pressed.
     */
    class CookbookItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {

        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
