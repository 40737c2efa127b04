/*
 * Shows a fixed header followed by the points rules fetched from one endpoint, with
 * pull-to-refresh and no paging. onRefresh sends the user parameters and clears the error view on
 * any response. It then passes the response to showRules, which fills ScoreRuleAdapter or shows
 * the error view.
 */
package com.pelbevio.index.scores;

import okhttp3.Request;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreRuleActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private XRecyclerView recyclerView;
    private ScoreRuleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_rule);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLoadingListener(this);
        // Load-more is switched off here, and onLoadMore throws if it is ever invoked.
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new ScoreRuleAdapter(this);
        recyclerView.setAdapter(adapter);

        // initViews sets recyclerView just above, so the null checks in addHeaderView pass on this
        // path.
        addHeaderView();

        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
        }
    }

    /**
     * 积分规则头部
     */
    private void addHeaderView() {
        if (recyclerView != null) {
            View headView = LayoutInflater.from(this).inflate(R.layout.score_rule_header, null);
            if (headView != null) recyclerView.addHeaderView(headView);
        }
    }

    @Override
    public void onRefresh() {
        HttpClient.send("https://api.example/index/pointsRule.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jo) {
                // The error view is cleared before parsing, so a good response after a failure
                // hides the old error.
                toggleErrorView(false, recyclerView);
                showRules(jo);
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                toggleErrorView(true, recyclerView);
                recyclerView.refreshComplete();
            }
        });
    }

    private void showRules(JSONObject jo) {
        // Three cases show the error view: no status field, a non-zero status or missing rules,
        // and an empty rules array.
        if (jo.has("status")) {
            int status = jo.optInt("status");
            if (status == 0 && jo.has("rules")) {
                JSONArray rules = jo.optJSONArray("rules");
                if (rules != null && rules.length() > 0) {
                    adapter.setRules(rules);
                } else {
                    toggleErrorView(true, recyclerView);
                }
            } else {
                toggleErrorView(true, recyclerView);
            }
        } else {
            toggleErrorView(true, recyclerView);
        }
    }

    @Override
    public void onLoadMore() {
        throw new UnsupportedOperationException();
    }
}
