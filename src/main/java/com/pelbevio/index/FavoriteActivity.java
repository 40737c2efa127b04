/*
 * Shows the user's favourite articles as a paged list and opens an article when it is tapped.
 * onRefresh sets the page parameter to 1 and replaces the adapter's articles, while onLoadMore
 * asks for the next page and appends it. Both send the user parameters with a changed page value,
 * and currentPage tracks the last page requested. initViews calls onRefresh once to fill the list,
 * and a tap on the error view runs it again.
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
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.ArticleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏页面
 */
public class FavoriteActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private final String tag = getClass().getSimpleName();
    private ArticleAdapter adapter;

    private XRecyclerView recyclerView;
    /**
     * The last page asked for. Pages start at 1, and onRefresh resets this to 1.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        super.initActivity();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void initViews() {
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_favorite_id);

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());
        findViewById(R.id.errorTips).setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(true);
        adapter = new ArticleAdapter(this, new ArticleItemClickListener());
        recyclerView.setAdapter(adapter);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        try {
            getUserParams().put("page", 1);
            currentPage = 1;
        } catch (JSONException e) {
            // A failure to set the page is only logged, and the request is still sent.
            e.printStackTrace();
        }

        HttpClient.send("https://api.service.example/article/articleByFavorite.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleArticleList((JSONObject) data);
            }

            public void handleArticleList(JSONObject jsonObject) {
                toggleErrorView(false, recyclerView);
                JSONArray articles = jsonObject.optJSONArray("articles");
                // An empty or missing articles array shows the error view and leaves the adapter's
                // current articles in place.
                if (articles != null && articles.length() > 0) {
                    adapter.setArticles(articles);
                } else {
                    toggleErrorView(true, recyclerView);
                }
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, recyclerView, e);
                recyclerView.refreshComplete();
            }
        });
    }


    @Override
    public void onLoadMore() {
        try {
            // The counter advances before the request and steps back if the request fails, so
            // the next load-more asks for the failed page again.
            getUserParams().putOpt("page", ++currentPage);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Remembers which page this request is for, so the error handler can tell whether a later
        // call has moved the counter.
        final int requestedPage = currentPage;
        HttpClient.send("https://api.service.example/article/articleByFavorite.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleMoreArticles((JSONObject) data);
            }

            public void handleMoreArticles(JSONObject jsonObject) {
                JSONArray articles = jsonObject.optJSONArray("articles");
                // An empty or missing page leaves the list unchanged, and loadMoreComplete still
                // stops the indicator.
                if (articles != null && articles.length() > 0) {
                    adapter.addArticles(articles);
                }
                recyclerView.loadMoreComplete();
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
            }

            @Override
            public void onError(Request request, Exception e) {
                // Load-more errors step the counter back, stop the spinner and leave the loaded
                // list and the error view as they are.
                e.printStackTrace();
                // Steps back only if nothing changed the counter meanwhile. With currentPage 3, a
                // failed request for page 4 sets it to 3. If a refresh reset it to 1 before the
                // failure, it stays 1.
                if (currentPage == requestedPage) {
                    currentPage = requestedPage - 1;
                }
                recyclerView.loadMoreComplete();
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
        int viewId = v.getId();
        if (viewId == R.id.id_fa_back) {
            onBackPressed();
        } else if (viewId == R.id.errorTips) {
            //无数据占位图
            onRefresh();
        }
    }

    private class ArticleItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // Subtracting the recycler's header count turns the tapped position into the adapter
            // index. A null item shows a toast saying the article has expired instead of opening
            // it.
            JSONObject article = (JSONObject) adapter.getItem(position - recyclerView.getHeaderViewsCount());
            if (article != null) {
                Intent intent = new Intent();
                // The article goes to ArticleContentActivity as its JSON string under
                // article_info.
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
