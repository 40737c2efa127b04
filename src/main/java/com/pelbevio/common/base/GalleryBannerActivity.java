/*
 * Paged article list. onRefresh loads page 1 into the adapter and onLoadMore appends the next
 * page. Both send the shared userParams object from BaseActivity to getUrl(). The page number is
 * written into userParams before each request, and the filter fields from the type picker go into
 * the same object, so they stay in every later request. An empty or failed first page swaps the
 * list for the error view, and tapping that view retries; tapping a row opens the article with its
 * JSON as a string extra.
 */
package com.pelbevio.common.base;

import okhttp3.Request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.ArticleContentActivity;
import com.pelbevio.index.ArticleTypePicker;
import com.pelbevio.index.adapter.ArticleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章列表界面
 */
public class GalleryBannerActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private String tag = getClass().getSimpleName();
    private XRecyclerView recyclerView;
    private ArticleAdapter articleAdapter;
    private String url;
    /**
     * Last page requested. onRefresh resets it to 1 and onLoadMore raises it before sending.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encyclopedia);
        super.initActivity();
    }

    @Override
    public void initViews() {
        findViewById(R.id.errorTips).setOnClickListener(this);
        findViewById(R.id.id_menu).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(true);
        articleAdapter = new ArticleAdapter(this, new ArticleClickListener());
        recyclerView.setAdapter(articleAdapter);
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        //初始化标题
        ((TextView) findViewById(com.pelbevio.common.R.id.id_text_title)).setText(getTitle());
        //初始化标题图标
        IconFontUtil.setIconFont(this, findViewById(com.pelbevio.common.R.id.id_fa_back), "iconfont_pelbevio.ttf");//图标字体
        IconFontUtil.setIconFont(this, findViewById(R.id.id_menu), "iconfont_pelbevio.ttf");//图标字体
        findViewById(com.pelbevio.common.R.id.id_fa_back).setOnClickListener(this);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onLoadMore() {
        try {
            // Pre-increment: from page 1 the request asks for page 2, and the counter already
            // holds 2 while the request is in flight.
            getUserParams().putOpt("page", ++page);//增加页数值
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send(getUrl(), getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            /**
             * handle response data.
             * @param response
             */
            public void handleResponse(JSONObject response) {
                // A null response or an empty or missing article array only ends the loading
                // indicator; later pages never show the error view.
                if (response != null) {
                    if (response.has("articles")) {
                        JSONArray articles = response.optJSONArray("articles");
                        if (articles != null && articles.length() > 0) {
                            articleAdapter.addArticles(articles);
                        }
                    }
                }
                recyclerView.loadMoreComplete();
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                // Steps the counter back so the failed page is asked for again on the next load-more.
                page--;
                recyclerView.loadMoreComplete();
            }
        });
    }

    @Override
    public void onRefresh() {
        try {
            // Both the request field and the counter go back to 1, so the next load-more asks for
            // page 2.
            getUserParams().putOpt("page", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        page = 1;
        HttpClient.send(getUrl(), getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            /**
             * handle response data.
             * @param response
             */
            public void handleResponse(JSONObject response) {
                // Hides any earlier error first. The error view is shown again, with the
                // empty-data message, for a null response, a missing articles key or an empty
                // array.
                toggleErrorView(false, recyclerView);
                if (response != null) {
                    if (response.has("articles")) {
                        JSONArray articles = response.optJSONArray("articles");
                        if (articles != null && articles.length() > 0) {
                            articleAdapter.setArticles(articles);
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
                // The exception type picks the message; for example, UnknownHostException shows
                // the no-network text.
                showErrorView(true, recyclerView, e);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.pelbevio.common.R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.id_menu:
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(new Intent(this, ArticleTypePicker.class), 1);
                break;
            case R.id.errorTips:
                onRefresh();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result is expected to carry an Intent, since data is read without a null check.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String classify = data.getStringExtra("classify");
            String beginPeriod = data.getStringExtra("beginPeriod");
            String endPeriod = data.getStringExtra("endPeriod");
            try {
                getUserParams().put("page", 1);
                // putOpt skips null values, so a filter the picker did not return keeps whatever
                // value an earlier pick stored.
                getUserParams().putOpt("classify", classify);
                getUserParams().putOpt("beginPeriod", beginPeriod);
                getUserParams().putOpt("endPeriod", endPeriod);
                onRefresh();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class ArticleClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            // The adapter index is the position minus the header views. When the adapter returns
            // null for it, only a toast is shown.
            JSONObject article = (JSONObject) articleAdapter.getItem(position - recyclerView.getHeaderViewsCount());
            if (article != null) {
                Intent intent = new Intent();
                intent.putExtra("article_info", article.toString());
                intent.setClass(getApplicationContext(), ArticleContentActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), "文章过期", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
