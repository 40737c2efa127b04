/*
 * Shows the user's cameras grouped by class and decides, for each camera, whether a tap opens live
 * video, playback or nothing. initViews sets up a refresh-only list and calls loadCameraList,
 * which fetches the camera map and flattens it into header and camera rows for CameraAdapter. The
 * same load runs again on pull-to-refresh and on a tap on the error view. On a camera tap,
 * getPlayStatus combines the camera's work days, the adapter's live-window check and the playback
 * rules in canPlayback and isInPlayTime into a status code. After a network check, that code goes
 * with the camera JSON to CameraPlayActivity.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.circle.CameraPlayActivity;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.NetworkStateManager;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.CameraAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频列表页面
 */
public class ChildrenVideoActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private final String tag = getClass().getSimpleName();
    private CameraAdapter adapter;
    /**
     * Holds the activity itself so the inner click listener and the dialog callbacks can build
     * toasts, dialogs and intents.
     */
    private Context context;
    private XRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_video);
        super.initActivity();
    }

    @Override
    public void initViews() {
        context = this;
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.errorTips).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is used, and onLoadMore stays empty, because the whole list comes
        // in one response.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);
        adapter = new CameraAdapter(this, new CameraItemClickListener());
        recyclerView.setAdapter(adapter);

        loadCameraList();
    }

    private void loadCameraList() {
        HttpClient.send("https://api.service.example/circle/circleCameraList.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleCameraList((JSONObject) data);
            }

            // Turns the result object, whose keys are class names and whose values are camera
            // arrays, into one flat array. Each class gives a TYPE_TAG row with its name, followed
            // by its cameras marked TYPE_CAMERA. For {"A":[c1,c2],"B":[c3]} this gives [tag A, c1,
            // c2, tag B, c3]. A non-zero status, a missing result or a result with no keys shows
            // the error view instead. refreshComplete runs on every path.
            public void handleCameraList(JSONObject response) {
                // Hides any earlier error view first, so a successful reload clears it.
                toggleErrorView(false, recyclerView);
                int status = response.optInt("status");
                if (status == 0) {
                    JSONObject result = response.optJSONObject("result");
                    if (result != null) {
                        JSONArray circleNames = result.names();//取班级名称合集
                        if (circleNames != null) {
                            JSONArray childrenVideoAdapterData= new JSONArray();
                            for (int i = 0; i < circleNames.length(); i++) {
                                try {
                                    String circleName = (String) circleNames.opt(i);
                                    JSONObject circleNameJson = new JSONObject();
                                    circleNameJson.putOpt("type", CameraAdapter.TYPE_TAG);
                                    circleNameJson.putOpt("name",circleName);
                                    childrenVideoAdapterData.put(circleNameJson);

                                    JSONArray videoJsonArray = result.optJSONArray(circleName);
                                    for (int f = 0; f < videoJsonArray.length(); f++) {
                                        JSONObject jsonObject = videoJsonArray.optJSONObject(f);
                                        // The type field is added to the received camera object
                                        // itself, not to a copy.
                                        jsonObject.put("type",CameraAdapter.TYPE_CAMERA);
                                        childrenVideoAdapterData.put(jsonObject);
                                    }

                                } catch (JSONException e) {
                                    // A failed put shows the error view, but the loop goes on, so
                                    // the adapter still gets the rows built so far and the
                                    // remaining classes.
                                    showErrorView(true, recyclerView, e);
                                    e.printStackTrace();
                                }
                            }
                            adapter.setData(childrenVideoAdapterData);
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
                // Stops the refresh indicator before showing the error view, so a failed pull does
                // not keep spinning.
                recyclerView.refreshComplete();
                showErrorView(true, recyclerView, e);
            }
        });
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        // The base activity's click handling runs first. The switch then handles the back button
        // and the retry tap on the error view.
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.errorTips:
                loadCameraList();
                break;
        }
    }


    @Override
    public void onRefresh() {
        loadCameraList();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * TAG说明
     * 1.工作日在直播时间内
     * 2.工作日在可回放时间内,非直播时间内
     * 3.非工作日,当前时间在可回放时间内
     * 4.不在直播时间内且无法回放
     */
    public int getPlayStatus(JSONObject cameraInfo) {
        // Starts at 4 and upgrades it. A work day inside the adapter's live window gives 1. A work
        // day outside that window with playback allowed gives 2. A non-work day with playback
        // allowed gives 3. Live is tested before playback, so a camera that is both live and
        // replayable reports 1.
        int tag = 4;
        //该摄像头是否属于工作日
        if (isWorkDay(cameraInfo, Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
            //当前时间是否在直播时间段内
            if (adapter.isCurrentTimeInRange(cameraInfo)) {
                tag = 1;
            } else {
                //非直播时间段是否可以回放
                if (canPlayback(cameraInfo)) {
                    tag = 2;
                }
            }
        } else {
            //非工作日是否可以回放
            if (canPlayback(cameraInfo)) {
                tag = 3;
            }
        }
        return tag;
    }

    /**
     * 是否可以回放
     */
    private boolean canPlayback(JSONObject cameraInfo) {
        // backTime is the number of hours that may be replayed. Missing or 0 means no playback,
        // and isInPlayTime is only consulted when backTime is non-zero.
        int backTime = 0;
        if (cameraInfo.has("backTime")) {
            backTime = cameraInfo.optInt("backTime");
        }
        return backTime != 0 && isInPlayTime(cameraInfo);
    }

    /**
     * 是否为工作日
     */
    public boolean isWorkDay(JSONObject cameraInfo, int dayOfWeek) {
        // workDate is a comma-separated list matched as exact strings against the value
        // FriendlyDateUtils.toIsoWeekday gives for the Calendar day. So "1,2,3" matches only those
        // three entries, and an entry with a space such as " 2" never matches. A null cameraInfo,
        // a missing key or an empty string all give false.
        if (cameraInfo != null && cameraInfo.has("workDate")) {
            String workDate = cameraInfo.optString("workDate");
            if (!TextUtils.isEmpty(workDate)) {
                List workDates = Arrays.asList(workDate.split(","));
                return workDates.contains(String.valueOf(FriendlyDateUtils.toIsoWeekday(dayOfWeek)));
            }
        }
        return false;
    }

    /**
     * 当前时间是否在回放时间内
     */
    public boolean isInPlayTime(JSONObject cameraInfo) {
        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");
        int backTime = cameraInfo.optInt("backTime");
        // A missing morning end or afternoon begin time marks a day with no midday break, and that
        // time is then never parsed.
        boolean isamEndTimeNULL = false, ispmBeginTimeNULL = false;
        if (TextUtils.isEmpty(amEndTime)) {
            isamEndTimeNULL = true;
        }
        if (TextUtils.isEmpty(pmBeginTime)) {
            ispmBeginTimeNULL = true;
        }

        // Every time is reduced to HH:mm and parsed back, so all values below are times of day on
        // one reference date and the comparisons ignore the actual day. If the morning begin or
        // afternoon end time is missing, or any configured time is not in HH:mm form, parse throws
        // and the method returns false.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        try {
            //当前时间
            long backBegin = simpleDateFormat.parse(simpleDateFormat.format(now.getTime())).getTime();
            //结束时间
            Log.d(tag, "回放结束时间:" + simpleDateFormat.format(now.getTime()));
            boolean todayIsInWorkDate = isWorkDay(cameraInfo, now.get(Calendar.DAY_OF_WEEK));
            //当前时间减去可回放的小时数
            now.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) - backTime);
            //回放起始时间
            Log.d(tag, "回放开始时间:" + simpleDateFormat.format(now.getTime()));
            boolean backDayIsInWorkDate = isWorkDay(cameraInfo, now.get(Calendar.DAY_OF_WEEK));
            // Playback is refused only when neither today nor the day the window starts on is a
            // work day.
            if (!todayIsInWorkDate && !backDayIsInWorkDate) {
                Log.d(tag, "不在工作日内无法回放");
                return false;
            } else {
                //起始时间
                long backEnd = simpleDateFormat.parse(simpleDateFormat.format(now.getTime())).getTime();
                //上午起始时间
                long amBeginPlayTime = simpleDateFormat.parse(amBeginTime).getTime();
                //上午结束时间
                long amEndPlayTime = isamEndTimeNULL ? 0 : simpleDateFormat.parse(amEndTime).getTime();
                //下午起始时间
                long pmBeginPlayTime = ispmBeginTimeNULL ? 0 : simpleDateFormat.parse(pmBeginTime).getTime();
                //下午结束时间
                long pmEndPlayTime = simpleDateFormat.parse(pmEndTime).getTime();
                //回放时间段完全在下午结束时间之后或上午起始时间之前
                if (backEnd <= backBegin
                        ? (backEnd >= pmEndPlayTime || backBegin <= amBeginPlayTime)
                        : (backEnd >= pmEndPlayTime && backBegin <= amBeginPlayTime)) {
                    return false;
                }
                //上午结束时间与下午起始时间均已设置
                else if (!isamEndTimeNULL && !ispmBeginTimeNULL) {
                    Log.d(tag, "上午与下午直播有间隔");
                    // Take amEnd 11:30 and pmBegin 14:00. A window from 12:00 to 13:00 lies inside
                    // the break and is rejected, while 11:00 to 13:00 passes.
                    if (backEnd >= amEndPlayTime && backBegin <= pmBeginPlayTime) {
                        Log.d(tag, "回放时间段在上下午直播间隔内");
                        return false;
                    }
                    Log.d(tag, "回放");
                } else {
                    Log.d(tag, "上午与下午直播无间隔");
                }
                // Any window not rejected above is accepted, including every window when no midday
                // break is set.
                return true;

            }
        } catch (ParseException ignore) {
        }
        return false;
    }

    /**
     * Acts only on taps on camera_item views; any other view id reaches the empty default branch.
     */
    class CameraItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(final View view, int position) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.camera_item:
                    // The tapped position is one above the adapter index, so position 1 reads item
                    // 0.
                    final JSONObject cameraInfo = (JSONObject) adapter.getItem(position-1);
                    // Status 4 ends here with a toast; any other status is passed on as
                    // CAMERAPLAY_STATUS.
                    final int playStatus = getPlayStatus(cameraInfo);

                    //直播是否在摄像头工作时间内
                    if (playStatus == 4) {
                        Toast.makeText(context, R.string.notInCameraPlaySlots, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //当前网络情况
                    NetworkInfo networkInfo = NetworkStateManager.fetchActiveNetworkInfo();
                    // A null active network shows only a no-network toast. A connection other than
                    // Wi-Fi asks for confirmation first, and Wi-Fi starts playback at once with
                    // the same extras.
                    if (null != networkInfo) {
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            CustomExitDialog.Builder alert = new CustomExitDialog.Builder(context);
                            alert.setTitle("提示");
                            alert.setMessage("当前不在WIFI网络下,是否继续?");
                            alert.setPositiveButton("继续播放", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(context,
                                            CameraPlayActivity.class);
                                    intent.putExtra("CAMERAPLAY_STATUS", playStatus);
                                    // The camera goes as its JSON string, and playStatus is the
                                    // value computed before the dialog opened.
                                    intent.putExtra("cameraInfo", cameraInfo.toString());
                                    context
                                            .startActivity(intent);
                                }

                            });
                            alert.setNegativeButton("取消播放", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.create().show();
                        } else {
                            Intent intent = new Intent(context, CameraPlayActivity.class);
                            intent.putExtra("CAMERAPLAY_STATUS", playStatus);
                            intent.putExtra("cameraInfo", cameraInfo.toString());
                            context.startActivity(intent);
                        }
                    } else {
                        Toast.makeText(context, R.string.noNetwork, Toast.LENGTH_SHORT).show();
                    }
                default:
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

}
