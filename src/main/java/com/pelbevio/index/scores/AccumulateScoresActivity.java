/*
 * Shows the user's point total in a list header, with two task sections below it. onRefresh
 * fetches the points data and builds one JSONArray for ScoreListAdapter from section headers,
 * score items and empty placeholders, which are told apart by TYPE_KEY. The header buttons open
 * the score detail and rule screens. Tapping a row's status view hands that row's url to
 * ScoreNavigator. Once the screen has been stopped, each later onResume reloads the data.
 */
package com.pelbevio.index.scores;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccumulateScoresActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private XRecyclerView recyclerView;
    private ScoreListAdapter adapter;
    private TextView scoreDetailButton;
    private TextView scoreRuleButton;
    private TextView scoresText;

    // onStop 后置为 2，回到页面时在 onResume 中重新加载
    private int needRefresh = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accumulate_scores);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLoadingListener(this);
        recyclerView.setHasFixedSize(true);

        // The layout manager and adapter use the application context, not this activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ScoreListAdapter(getApplicationContext(), new ScoreItemListener());
        recyclerView.setAdapter(adapter);

        // The header, which holds the total and both buttons, is added after the adapter is set;
        // onRefresh later fills in its total.
        addHeaderView();

        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * Handles the back button and both header buttons; the Intent is only used by the two header
     * cases.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.scoreDetail:
                intent.setClass(getApplicationContext(), ScoreDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.scoreRule:
                intent.setClass(getApplicationContext(), ScoreRuleActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void addHeaderView() {
        View headView = LayoutInflater.from(this).inflate(R.layout.activity_header_scores, null);

        scoresText = ((TextView) headView.findViewById(R.id.scores));

        scoreDetailButton = (TextView) headView.findViewById(R.id.scoreDetail);
        scoreDetailButton.setOnClickListener(this);
        IconFontUtil.setIconFont(getApplicationContext(), headView.findViewById(R.id.faScoreDetail), "iconfont_pelbevio.ttf");

        scoreRuleButton = (TextView) headView.findViewById(R.id.scoreRule);
        scoreRuleButton.setOnClickListener(this);
        IconFontUtil.setIconFont(getApplicationContext(), headView.findViewById(R.id.faScoreRule), "iconfont_pelbevio.ttf");
        recyclerView.addHeaderView(headView);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Header height is half the screen width in pixels with integer division, e.g. a 1080 px
        // wide screen gives a 540 px tall header.
        int picWidth = dm.widthPixels/ 2;
        headView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, picWidth));
    }

    private void showTotalPoints(int sumPoints) {
        scoresText.setText(String.valueOf(sumPoints));
    }

    @Override
    public void onRefresh() {
        HttpClient.send("https://api.example/index/myPoints.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jo) {
                // The error view is cleared at the start of every response, so a good reload hides
                // an earlier error.
                toggleErrorView(false, recyclerView);
                if (jo.has("status")) {
                    int status = jo.optInt("status");
                    // Needs status 0 and a myPoints object; if sumPoints is absent the total text
                    // keeps its previous value.
                    if (status == 0 && jo.optJSONObject("myPoints") != null) {
                        JSONObject myPoints = jo.optJSONObject("myPoints");
                        if (myPoints != null) {
                            boolean f = myPoints.has("sumPoints");
                            if (f) {
                                showTotalPoints(myPoints.optInt("sumPoints"));
                            }
                        }

                        // Example: two everydayPoints entries and no disposablePoints give [header
                        // "每日任务", item, item, header "新手任务", empty placeholder]; each section
                        // always has at least one row below its header.
                        JSONArray scoreData = new JSONArray();

                        scoreData.put(createTypeHeader(2));
                        JSONArray everydayPoints = myPoints.optJSONArray("everydayPoints");
                        if (everydayPoints != null && everydayPoints.length() > 0) {
                            appendScores(scoreData, everydayPoints);
                        } else {
                            scoreData.put(createEmptyItem());
                        }

                        scoreData.put(createTypeHeader(3));
                        JSONArray disposablePoints = myPoints.optJSONArray("disposablePoints");
                        if (disposablePoints != null && disposablePoints.length() > 0) {
                            appendScores(scoreData, disposablePoints);
                        } else {
                            scoreData.put(createEmptyItem());
                        }

                        adapter.setScores(scoreData);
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
                toggleErrorView(true, recyclerView);
                recyclerView.refreshComplete();
            }
        });
    }

    private void appendScores(JSONArray scoreData, JSONArray scoreResult) {
        for (int i = 0; i < scoreResult.length(); i++) {
            scoreData.put(scoreResult.optJSONObject(i));
        }
    }

    private JSONObject createTypeHeader(int scoreType) {
        JSONObject scoreTypeData = new JSONObject();
        try {
            // TYPE_KEY 0 marks a section header, and createEmptyItem uses -1 for an empty
            // placeholder.
            scoreTypeData.put("TYPE_KEY", 0);
            // scoreType 3 gives "新手任务"; any other value gives "每日任务"; only 2 and 3 are passed.
            scoreTypeData.put("name", scoreType == 3 ? "新手任务" : "每日任务");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scoreTypeData;
    }

    private JSONObject createEmptyItem() {
        JSONObject none = new JSONObject();
        try {
            none.put("TYPE_KEY", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return none;
    }

    class ScoreItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View v, int pos) {
            // The header view counts as a header row, so it is subtracted to index the combined
            // score array.
            JSONObject item = adapter.getScores().optJSONObject(pos - recyclerView.getHeaderViewsCount());
            switch (v.getId()) {
                // Only clicks on the row's status view navigate, and only when the row carries a
                // url, which is passed on as it is.
                case R.id.status:
                    if (item.has("url")) {
                        String id = item.optString("url");
                        ScoreNavigator.navigate(AccumulateScoresActivity.this, id);
                    }
                    break;
            }
        }

        @Override
        public void onItemLongClick(View v, int pos) {

        }
    }

    @Override
    public void onLoadMore() {
        // This list has no paging, so load-more ends at once.
        recyclerView.loadMoreComplete();
    }

    @Override
    protected void onStop() {
        super.onStop();
        needRefresh = 2;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needRefresh starts at 1, so the first onResume does not repeat the load that initViews
        // already started; after any onStop it stays 2, so every later resume reloads.
        if (needRefresh == 2) {
            onRefresh();
        }
    }
}
