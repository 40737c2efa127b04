/*
 * Lists the user's point detail records page by page from one endpoint. onRefresh asks for page 1
 * and replaces the adapter's details. It shows the error view when the status is non-zero or the
 * list is missing or empty. onLoadMore asks for page + 1 and appends what comes back. Because page
 * only moves forward when a non-empty page arrives, a failed or empty load-more leaves it
 * unchanged, and the next attempt asks for the same page again.
 */
package com.pelbevio.index.scores;

import okhttp3.Request;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDetailActivity extends BaseActivity implements XRecyclerView.LoadingListener {


    private XRecyclerView recyclerView;
    private ScoreDetailAdapter adapter;
    /**
     * Holds the last loaded page. Refresh sets it to 1 and load-more asks for the next one,
     * advancing it once that page arrives.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_detail);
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

        adapter = new ScoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);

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

    @Override
    public void onRefresh() {
        try {
            // The page number is written into the user parameters that the request below sends.
            getUserParams().putOpt("page", 1);
            page = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/index/pointsDetail.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jo) {
                // Clearing the error first means a successful refresh hides an error left by an
                // earlier attempt.
                toggleErrorView(false, recyclerView);
                if (jo.has("status")) {
                    int status = jo.optInt("status");
                    if (status == 0 && jo.has("details")) {
                        JSONArray details = jo.optJSONArray("details");
                        // An empty first page is treated as an error, not as an empty list.
                        if (details != null && details.length() > 0) {
                            adapter.setDetails(details);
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
                toggleErrorView(true, recyclerView);
                recyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void onLoadMore() {
        try {
            // Asks for the next page; page only advances when that page arrives.
            getUserParams().putOpt("page", page + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/index/pointsDetail.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jo) {
                // A non-zero status or an empty list is silent here: no error view and no change
                // to page.
                toggleErrorView(false, recyclerView);
                if (jo.has("status")) {
                    int status = jo.optInt("status");
                    if (status == 0 && jo.has("details")) {
                        JSONArray details = jo.optJSONArray("details");
                        if (details != null && details.length() > 0) {
                            adapter.appendDetails(details);
                            // Example: after a refresh page is 1, load-more asks for 2, and page
                            // becomes 2 only once that page has rows, so the next load-more asks
                            // for 3.
                            page++;
                        }
                    }
                }
                recyclerView.loadMoreComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                // A network failure shows the error view; page is unchanged, so the same page is
                // asked for next time.
                toggleErrorView(true, recyclerView);
                recyclerView.loadMoreComplete();
            }
        });
    }
}
