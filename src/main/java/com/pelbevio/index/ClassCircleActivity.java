/*
 * Lists the class circles the user belongs to and opens a circle's chat and camera screen when one
 * is tapped. initViews builds a refresh-only list backed by MyCircleAdapter and calls
 * loadCircleList, which also runs on pull-to-refresh and on a tap on the error view. A successful
 * response replaces the adapter's data with the myCircle array. A non-zero status or an empty or
 * missing array shows the error view instead.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.MyCircleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级圈列表页面
 */
public class ClassCircleActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private XRecyclerView recyclerView;
    private MyCircleAdapter adapter;
    private final String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_circle);
        super.initActivity();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar with its own title hidden; initViews puts the screen
        // title on id_text_title instead.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());
        findViewById(R.id.errorTips).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Load-more is off, so onLoadMore stays empty and the whole list comes from one request.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);

        adapter = new MyCircleAdapter(this, new CircleItemClickListener());
        recyclerView.setAdapter(adapter);

        loadCircleList();
    }

    private void loadCircleList() {
        HttpClient.send("https://api.service.example/circle/circleList.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleCircleList((JSONObject) data);
            }

            public void handleCircleList(JSONObject response) {
                // Clears any earlier error view before deciding whether to show it again.
                toggleErrorView(false, recyclerView);

                int status = response.optInt("status");
                if (status == 0) {
                    JSONArray result = response.optJSONArray("myCircle");
                    if (result != null && result.length() > 0) {
                        adapter.setData(result);
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
                // Runs after every response outcome, so the refresh indicator always stops.
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                // A failed request shows the error view, and tapping that view calls
                // loadCircleList again.
                showErrorView(true, recyclerView, e);
                recyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.id_fa_back) {
            onBackPressed();
        } else if (id == R.id.errorTips) {
            loadCircleList();
        }
    }

    @Override
    public void onRefresh() {
        loadCircleList();
    }

    @Override
    public void onLoadMore() {

    }

    class CircleItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // The recycler position is one higher than the adapter index, so it is shifted before
            // the lookup.
            openCircleDetail(view, position - 1);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    private void openCircleDetail(View view, int position) {
        // Only the circle's JSON string goes to the next screen, whose settings load the banner
        // from its address; the banner's drawing, full width on a dense screen, would not fit in
        // the intent.
        JSONObject circle = (JSONObject) adapter.getItem(position);

        Intent intent = new Intent(this, ChattingAndCameraListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("circleJsonStr", circle.toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
