/*
 * Shows the members of one circle in a pull-to-refresh list, loaded from the server for the
 * circleId carried by the launching intent. initViews sets up the list and adapter, registers a
 * receiver and runs the first onRefresh. Each refresh sends circleId with the shared user params,
 * then either gives the returned members array to the adapter or shows the error view. The last
 * array fetched is kept in members, so a tapped row can open MeActivity with that member's
 * nickname, circle, admin flag and muted state. An ACTION_UPDATE_MEMBER_LIST broadcast runs the
 * fetch again, and the receiver is unregistered in onDestroy.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.CircleMemberAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleMemberListActivity extends BaseActivity implements  XRecyclerView.LoadingListener {
    private XRecyclerView recyclerView;
    private CircleMemberAdapter memberAdapter;
    /**
     * Holds the members array from the last non-null server response, or null if that response had
     * none. Row taps read it to work out the muted flag.
     */
    JSONArray members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_circle_request_list);
        super.initActivity();
    }

    @Override
    public void initViews() {
        // The receiver field is set during construction, before initViews runs, so it is non-null
        // here. It stays registered until onDestroy.
        registerReceiver(memberUpdateReceiver,new IntentFilter("ACTION_UPDATE_MEMBER_LIST"));

        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());

        findViewById(R.id.errorTips).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is used. onLoadMore is empty, so load-more is switched off.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);
        memberAdapter = new CircleMemberAdapter(this,new MemberClickListener());
        recyclerView.setAdapter(memberAdapter);
        // Runs the first load straight away, so the list fills without a manual pull.
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.errorTips:
                // Hides the error view before the retry. If the retry fails, the callback shows
                // the error view again.
                toggleErrorView(false,recyclerView);
                onRefresh();
            default:
                break;
        }
    }

    /**
     * Both helpers read the launching intent's extras on every call, so that intent must carry
     * extras. A missing key gives 0 or false.
     */
    private int getCircleId() {
        return  getIntent().getExtras().getInt("circleId");
    }

    private boolean isAdmin() {
        return  getIntent().getExtras().getBoolean("USER_IS_ADMIN");
    }


    private class MemberClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View itemView,int position) {
            // List positions are one higher than adapter indices, so a tap at list position 1
            // reads adapter item 0.
            JSONObject item = memberAdapter.getItem(position-1);
            int id = item.optInt("id");
            Intent intent = new Intent();
            intent.setClass(CircleMemberListActivity.this,MeActivity.class);
            intent.putExtra("MEMBER_NICKNAME_INCIRCLE",item.optString("nickName"));
            intent.putExtra("MEMBER_CURRENT_CIRCLEID",getCircleId());
            intent.putExtra("USER_IS_ADMIN",isAdmin());
            intent.putExtra("MEMBER_ISMUTING", ChatDbHelper.isMemberMuted(members,id));
            intent.putExtra("MEMBER_ID",id);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(View itemView, int position) {

        }
    }

    @Override
    public void onRefresh() {
        try {
            // circleId is written into the shared user params object, so it goes out with this
            // request and with any later request that uses getUserParams.
            getUserParams().putOpt("circleId",getCircleId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://app.example/circle/member.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject json) {
                if(json != null){
                    members = json.optJSONArray("members");
                    // An absent or empty members array is handled like a failed load. The error
                    // view is shown and setData is not called, so rows already in the adapter
                    // stay.
                    if(members != null && members.length()>0){
                        memberAdapter.setData(members);
                    }else{
                        toggleErrorView(true, recyclerView);
                    }

                }else{
                    toggleErrorView(true, recyclerView);
                }
                // Called on both branches and in onError, so the refresh indicator stops whatever
                // the result.
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, recyclerView,e);
                recyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void onLoadMore() {

    }

    private BroadcastReceiver memberUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_UPDATE_MEMBER_LIST")) {
                onRefresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (memberUpdateReceiver != null) {
            unregisterReceiver(memberUpdateReceiver);
        }
    }


}
