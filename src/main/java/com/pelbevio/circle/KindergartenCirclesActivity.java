/*
 * Shows the circles of the shop passed in the "shop" intent extra and lets the user join one.
 * initUserData parses that extra and stores its id in the shared user params as "shopsId".
 * initViews builds the list and adapter, then calls onRefresh, which resets "page" to 1 and posts
 * the params to the circle endpoint; the reply either fills the adapter or shows the error view.
 * The join button on a row either opens a dialog that broadcasts a join request with a
 * verification message, or posts directly to the join endpoint. Every request reuses the same
 * params object, so keys put by earlier calls (shopsId, page, circleId) go out with later ones.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenCirclesActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private final String tag = getClass().getSimpleName();
    private XRecyclerView recyclerView;
    private CircleAdapter2 adapter;
    private JSONObject shopInfo;
    /**
     * Page number of the list; set to 1 on every refresh.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kindergartencircles);
        super.initActivity();
    }

    @Override
    public void initUserData() {
        super.initUserData();
        // If the extra is missing or empty, no shopsId is put, so later requests go out without
        // it. If parsing fails, the exception is only printed and shopInfo stays null.
        String shopJSONStr = getIntent().getStringExtra("shop");
        try {
            if (!TextUtils.isEmpty(shopJSONStr)) {
                shopInfo = new JSONObject(shopJSONStr);
                getUserParams().put("shopsId", shopInfo.optString("id"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText("圈子");
        findViewById(R.id.errorTips).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is enabled, so the whole list comes from the single page-1 request.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter starts empty; rows appear only after onRefresh's response calls setCircles.
        adapter = new CircleAdapter2(this, new JSONArray(), new CircleItemClickListener());
        recyclerView.setAdapter(adapter);
        // Loads data at once, so the screen does not wait for a pull gesture.
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            // Tapping the error tip retries the same request that a pull-to-refresh sends.
            case R.id.errorTips:
                onRefresh();
                break;
        }
    }

    @Override
    public void onRefresh() {

        try {
            // Page 1 is written into the shared params before sending, so a refresh always asks
            // for the first page whatever was stored before.
            getUserParams().put("page", "1");
            page = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/circle/getShopsCircle.jspx", getUserParams(), new HttpClient.HttpCallback<JSONObject>(this) {

            @Override
            public void onResponse(JSONObject jsonObject) {
                handleResponse(jsonObject);
            }


            public void handleResponse(JSONObject result) {
                // Any earlier error view is hidden first; it is shown again below only when the
                // response holds no circles.
                toggleErrorView(false, recyclerView);
                JSONArray circles = result.optJSONArray("circles");
                // A missing "circles" array and an empty one are treated alike: setCircles is not
                // called, so the adapter keeps its previous rows, and the empty view is shown.
                if (circles != null && circles.length() > 0) {
                    adapter.setCircles(circles);
                } else {
                    // no items
                    toggleErrorView(true, recyclerView);
                }
                recyclerView.y();
            }

            @Override
            public void onError(Request request,
                                Exception e) {
                // A failed request shows the error view with the exception and leaves the list as
                // it was.
                showErrorView(true, recyclerView, e);
                recyclerView.y();

            }
        });
    }

    @Override
    public void onLoadMore() {

    }


    class CircleItemClickListener implements ItemClickListener {


        @Override
        public void onItemClick2(View v, int position) {
            // The position passed in counts the list's header views, so they are subtracted to get
            // the adapter index; with one header, a tap at position 3 maps to item 2.
            position -= recyclerView.getHeaderViewsCount();
            JSONObject circleInfo = (JSONObject) adapter.getItem(position);
            int viewId = v.getId();
            switch (viewId) {
                case R.id.fa_join_circle:
                    // A missing "ifCheck" reads as false, so such circles are joined directly,
                    // without the dialog.
                    boolean ifCheck = circleInfo.optBoolean("ifCheck");
                    if (ifCheck) {
                        // join circle with reason
                        showVerifyDialog(v, circleInfo);
                    } else {
                        // join circle without reason
                        joinCircle(position);
                    }
                    break;
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {

        }

        protected void showVerifyDialog(View v, final JSONObject circleInfo) {
            final CustomExitDialog.Builder builder = new CustomExitDialog.Builder(KindergartenCirclesActivity.this);
            builder.setTitle("请输入验证信息");
            View view = View.inflate(KindergartenCirclesActivity.this, R.layout.edit_item, null);
            // Prefilled with a fixed prefix followed by the user's nickname when one is known;
            // otherwise the field starts empty.
            final TextView messageEdit = (TextView) view.findViewById(R.id.message_edit_id);
            String userName = getNickName();
            if (!TextUtils.isEmpty(userName)) {
                messageEdit.setText("我是" + userName);
            }
            builder.setContentView(view);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CharSequence message = messageEdit.getText();
                    // A blank or whitespace-only message leaves the dialog open and sends nothing.
                    if (message.toString().trim().length() > 0) {
                        // No request is made here: a broadcast limited to this app's package
                        // carries the circle id (read as an int) and the message to a receiver of
                        // CircleFragment's action. Unlike a direct join, the row stays in the
                        // list.
                        Intent intent = new Intent(CircleFragment.actionSendJoinCircleMessage);
                        intent.setPackage(getPackageName());
                        intent.putExtra(CircleFragment.circleIdKey, circleInfo.optInt("circleId"));
                        intent.putExtra(CircleFragment.contextKey, message.toString());
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        private void joinCircle(final int postion) {
            JSONObject object = (JSONObject) adapter.getItem(postion);
            try {
                // circleId is put into the shared params as a string and stays there for later
                // requests from this screen.
                getUserParams().putOpt("circleId", object.optString("circleId"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            HttpClient.send("https://api.example/circle/joinCircle.jspx", getUserParams(), new HttpClient.HttpCallback<JSONObject>(KindergartenCirclesActivity.this) {

                @Override
                public void onResponse(JSONObject jsonObject) {
                    handleResponse(jsonObject);
                }


                public void handleResponse(JSONObject result) {
                    // Any response that reaches this point counts as success, and the row at the
                    // tapped index is removed.
                    adapter.removeItem(postion);
                    // registe join circle response to UI
                    sendBroadcast(new Intent("ACTION_ONREFRESH").setPackage(getPackageName()));
                    // Once the last circle has been joined, the empty view is shown.
                    if (adapter.getItemCount() == 0) {
                        toggleErrorView(true, recyclerView);
                    }
                }

                @Override
                public void onError(Request request,
                                    Exception e) {
                    e.printStackTrace();
                    // A failed join leaves the row in place and shows the error view over the
                    // list.
                    showErrorView(true, recyclerView, e);
                }
            });
        }
    }

}
