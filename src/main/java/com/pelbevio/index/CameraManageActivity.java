/*
 * Lists cameras grouped by circle and lets the user open a camera's edit screen or flip its status
 * switch. onRefresh requests the list, flattens the grouped response into one JSON array of tag
 * rows and camera rows, and hands it to CameraControlAdapter. It runs when the views are set up,
 * on pull-to-refresh, on tapping the error tip, after a successful status update, and when the
 * edit screen returns RESULT_OK. CameraItemListener sends row clicks either to
 * CameraControlEditActivity with request code 0 or to updateCameraStatus. Loading more is switched
 * off, so onLoadMore stays empty.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.EmptyDataException;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.cameraManager.CameraControlAdapter;
import com.pelbevio.index.cameraManager.CameraControlEditActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像头设置页面
 */
public class CameraManageActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    //设置列表
    private XRecyclerView recyclerView;
    //摄像头控制列表适配器
    private CameraControlAdapter cameraAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_manage);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        //标题栏返回
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        //错误提示
        findViewById(R.id.errorTips).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);

        recyclerView.setHasFixedSize(true);
        // The activity is its own loading listener, so pull-to-refresh calls onRefresh below;
        // load-more is disabled on the next line.
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created and attached before the first onRefresh, so setData has a target
        // when the response arrives.
        cameraAdapter = new CameraControlAdapter(this, new CameraItemListener());
        recyclerView.setAdapter(cameraAdapter);

        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.errorTips:
                onRefresh();
                break;
        }
    }

    @Override
    public void onLoadMore() {
        //暂不支持加载更多
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////接口///////////////////////////////////////

    /**
     * 获取摄像头列表
     * 接口：/circle/cameraListByRole.jspx
     */
    @Override
    public void onRefresh() {
        // The request carries only the parameters returned by getUserParams.
        JSONObject jsonObject = getUserParams();
        String url = "https://api.example/circle/cameraListByRole.jspx";
        HttpClient.send(url, jsonObject, new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object data) {
                handleResponse((JSONObject) data);
            }

            @Override
            public void onError(Request request, Exception error) {
                // refreshComplete is called here on failure and again at the end of
                // handleResponse, so the pull-to-refresh indicator stops on every outcome.
                recyclerView.refreshComplete();
                showErrorView(true, recyclerView, error);
            }

            public void handleResponse(JSONObject jsonObject) {
                // The expected shape is a result object whose keys are circle names and whose
                // values are arrays of camera objects. A missing result or an empty object shows
                // the empty-data error, and a non-empty object is flattened.
                if (jsonObject.has("result")) {
                    JSONObject result = jsonObject.optJSONObject("result");
                    if (result != null && result.length() > 0) {
                        JSONArray circleNames = result.names();
                        if (circleNames != null) {
                            JSONArray cameraManagerAdapterData = new JSONArray();
                            // Flattening example: result {"A":[c1,c2],"B":[c3]} becomes [tag A,
                            // c1, c2, tag B, c3]. Each tag row is a new object holding TYPE_TAG
                            // and the name, and each camera object gets type TYPE_CONTROL. Groups
                            // appear in the order result.names() returns them.
                            for (int i = 0; i < circleNames.length(); i++) {
                                try {
                                    String circleName = (String) circleNames.opt(i);
                                    JSONObject circleNameJson = new JSONObject();
                                    circleNameJson.putOpt("type", CameraControlAdapter.TYPE_TAG);
                                    circleNameJson.putOpt("name", circleName);
                                    cameraManagerAdapterData.put(circleNameJson);

                                    JSONArray videoJsonArray = result.optJSONArray(circleName);
                                    for (int videoIndex = 0; videoIndex < videoJsonArray.length(); videoIndex++) {
                                        // put writes the type into the camera object taken from
                                        // the response array itself, so the adapter receives the
                                        // server's objects with the extra type field.
                                        cameraManagerAdapterData.put(((JSONObject) videoJsonArray.opt(videoIndex)).put("type", CameraControlAdapter.TYPE_CONTROL));
                                    }
                                } catch (JSONException e) {
                                    // A JSONException while building one group shows the error
                                    // view, and the loop moves on to the next group.
                                    showErrorView(true, recyclerView, e);
                                    e.printStackTrace();
                                }
                            }
                            toggleErrorView(false, recyclerView);
                            cameraAdapter.setData(cameraManagerAdapterData);
                        } else {
                            toggleErrorView(true, recyclerView);
                        }
                    } else {
                        showErrorView(true, recyclerView, new EmptyDataException());
                    }
                } else {
                    showErrorView(true, recyclerView, new EmptyDataException());
                }
                // This runs after every branch above, including the empty-data ones.
                recyclerView.refreshComplete();
            }
        });
    }

    /**
     * 主动更新摄像头控制的事件
     * 接口：/circle/updateCameraInfo.jspx
     */
    private void updateCameraStatus(final int position) {
        JSONObject jsonObject = getUserParams();
        // The request body comes only from getUserParams, and the server's status and msg fields
        // decide what happens next.
        HttpClient.send("https://api.example/circle/updateCameraInfo.jspx", jsonObject, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleResponse((JSONObject) data);
            }

            @Override
            public void handleError(Request request, JSONObject jsonObject) {
                super.handleError(request, jsonObject);
                // A server-reported error and a transport failure both rebind the tapped row with
                // notifyItemChanged. The row is then redrawn from the adapter's data instead of
                // keeping the state left by the tap.
                cameraAdapter.notifyItemChanged(position);
            }

            @Override
            public void onError(Request request, Exception error) {
                cameraAdapter.notifyItemChanged(position);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject.has("status")) {
                    int status = jsonObject.optInt("status");
                    // Only status 0 together with a msg field is treated as success: the message
                    // is toasted and the whole list is reloaded from the server. Any other status,
                    // or a 0 without msg, leaves the list as it is.
                    if (status == 0) {
                        //操作成功
                        if (jsonObject.has("msg")) {
                            String msg = jsonObject.optString("msg");
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            //重新刷新摄像头列表
                            onRefresh();
                        }
                    }
                }
            }
        });
    }

    /**
     * 设置页面更新了数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one used when opening CameraControlEditActivity, so the list
        // reloads only after the edit screen reports RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                //重新刷新摄像头列表
                onRefresh();
            }
        }
    }

    /**
     * 设备选择监听、跳转到设备编辑页面
     */
    class CameraItemListener implements ItemClickListener {

        /**
         * The adapter item is read at position - 1, while the view holder is looked up at position
         * itself, so the two indexes are one apart.
         */
        @Override
        public void onItemClick2(View view, int position) {
            //摄像头控制列表
            JSONObject mCameraInfo = (JSONObject) cameraAdapter.getItem(position - 1);
            switch (view.getId()) {
                case R.id.camera_control_layout:
                    // The edit screen receives the camera JSON, plus the title, work date and
                    // switch state as they are currently shown in the row's view holder.
                    CameraControlAdapter.CameraControlViewHolder viewHolder = (CameraControlAdapter.CameraControlViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    Intent intent = new Intent(getApplicationContext(), CameraControlEditActivity.class);
                    intent.putExtra(CameraControlEditActivity.INFO_KEY, mCameraInfo.toString());
                    intent.putExtra(CameraControlEditActivity.NAME_KEY, viewHolder.titleView.getText());
                    intent.putExtra(CameraControlEditActivity.WORKDATE_KEY, viewHolder.workDateView.getText());
                    intent.putExtra(CameraControlEditActivity.STATUS_KEY, viewHolder.statusSwitch.isChecked());
                    startActivityForResult(intent, 0);
                    break;
                case R.id.status_switch:
                    boolean isChecked = ((SwitchCompat) view).isChecked();
                    JSONObject cameraInfoSaveParames = getUserParams();
                    try {
                        // cameraStatus is 1 when the switch is on and 0 when it is off. cameraId
                        // comes from optInt, which gives 0 when the item has no id.
                        cameraInfoSaveParames.putOpt("cameraId", mCameraInfo.optInt("id"));
                        cameraInfoSaveParames.putOpt("cameraStatus", isChecked ? 1 : 0);
                        updateCameraStatus(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If building the parameters throws, the row is rebound so the switch is
                        // redrawn from adapter data.
                        cameraAdapter.notifyItemChanged(position);
                    }
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
