/*
 * Lets the user pick an article category and returns the choice to the calling activity. initViews
 * sets up a vertical list of age ranges and a two-column grid of categories. After a 200 ms delay
 * it posts the user params to the classify endpoint. onRefresh turns "ages" into type rows and
 * "result" into grid items, or into a notice built in code when the result is empty, and stores
 * the response's period range. Tapping a range writes its periods into the user params and
 * refreshes. Tapping a grid item finishes with RESULT_OK and the category code and periods.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.CategoryAdapter;
import com.pelbevio.index.adapter.TextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章类型选择界面
 */
public class ArticleTypePicker extends BaseActivity implements XRecyclerView.LoadingListener {
    private RecyclerView typeRecyclerView;
    private XRecyclerView contentList;
    private CategoryAdapter typeAdapter;
    private TextAdapter contentAdapter;
    /**
     * The body that onRefresh sends. Each caller in this class sets it from getUserParams() just
     * before refreshing.
     */
    private JSONObject requestParams;

    /**
     * 存储响应返回的开始和结束时间范围
     */
    private String beginPeriod;
    /**
     * Together with beginPeriod, taken from the last successful response and returned with the
     * chosen category.
     */
    private String endPeriod;
    private LinearLayout pickerContainer;
    /**
     * The empty notice currently added to pickerContainer, kept so the next response can remove it
     * and at most one notice is ever present.
     */
    private View emptyTipsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_type_picker);
        this.initActivity();
    }

    @Override
    public void initViews() {
        // events
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        this.typeRecyclerView = (RecyclerView) findViewById(R.id.articleType);
        this.pickerContainer = (LinearLayout) findViewById(R.id.type_picker);
        this.typeRecyclerView.setHasFixedSize(true);
        this.typeRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.typeAdapter = new CategoryAdapter(new JSONArray(), new TypeClickListener());
        this.typeRecyclerView.setAdapter(typeAdapter);

        // content list
        this.contentList = (XRecyclerView) findViewById(R.id.articleContent);
        this.contentList.setPullRefreshEnabled(true);
        // Loading more is off, which is why onLoadMore() is empty.
        this.contentList.setLoadingMoreEnabled(false);
        this.contentList.setHasFixedSize(true);
        // Categories are shown two per row.
        this.contentList.setLayoutManager(new GridLayoutManager(this, 2));
        this.contentList.setLoadingListener(this);

        this.contentAdapter = new TextAdapter(new JSONArray(), new ContentClickListener());
        this.contentList.setAdapter(this.contentAdapter);

        // send request
        this.contentList.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestParams(getUserParams());
                onRefresh();
            }
        }, 200);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * show article type
     */
    private void showArticleTypes(JSONArray ages) {
        // Turns each object in "ages" into an entry with a drawable resource id, a name and a
        // begin and end period; entries that are not objects are skipped. The "img" file name
        // loses its extension before lookup, so "baby3.png" looks up drawable "baby3". A missing
        // "img" falls back to "baby1". getIdentifier returns 0 when no such drawable exists.
        JSONArray types = new JSONArray();
        for (int i = 0; i < ages.length(); i++) {
            JSONObject age = ages.optJSONObject(i);

            if (age != null) {
                JSONObject typeObject = new JSONObject();

                String img = null;
                if (age.has("img")) {
                    img = age.optString("img");
                    img = img.substring(0, img.lastIndexOf("."));
                }

                Resources resources = this.getResources();
                int resId = resources.getIdentifier(img == null ? "baby1" : img, "drawable", getPackageName());

                try {
                    typeObject.putOpt("img", resId);
                    typeObject.putOpt("name", age.optString("name"));
                    typeObject.putOpt("beginPeriod", age.optString("beginPeriod"));
                    typeObject.putOpt("endPeriod", age.optString("endPeriod"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                types.put(typeObject);
            }
        }

        // The type list is replaced as a whole on each call.
        this.typeAdapter.setTypes(types);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                this.onBackPressed();
                break;

            case R.id.errorTips:
                // Retrying after an error rebuilds the request params and falls through to the
                // default break.
                this.setRequestParams(this.getUserParams());
                this.onRefresh();
            default:
                break;
        }
    }

    //======================================================================

    /**
     * 设置请求参数
     * @param params 请求参数
     */
    public void setRequestParams(JSONObject params) {
        this.requestParams = params;
    }

    /**
     * 加载文章
     */
    @Override
    public void onRefresh() {
        // 加载文章分类
        HttpClient.send("https://api.example/article/classify.jspx", this.requestParams, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // reset views
                toggleErrorView(false, pickerContainer);
                if (emptyTipsView != null) {
                    pickerContainer.removeView(emptyTipsView);
                    emptyTipsView = null;
                }
                contentList.setVisibility(View.VISIBLE);

                // show types
                JSONArray ages = response.optJSONArray("ages");
                // A missing or empty "ages" leaves the previous type rows in place.
                if (ages != null && ages.length() > 0) {
                    showArticleTypes(ages);
                }

                // article list
                JSONArray articles = response.optJSONArray("result");
                // With no results the grid is hidden rather than cleared, and the notice takes its
                // place in pickerContainer.
                if (articles != null && articles.length() > 0) {
                    contentAdapter.setItems(articles);
                } else {
                    contentList.setVisibility(View.GONE);

                    LinearLayout emptyTipsLayout = new LinearLayout(ArticleTypePicker.this);
                    emptyTipsLayout.setOrientation(LinearLayout.VERTICAL);
                    emptyTipsLayout.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    emptyTipsLayout.setLayoutParams(layoutParams);

                    //set width and height
                    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.food_img_width), (int) getResources().getDimension(R.dimen.food_img_width));
                    ImageView articleImageView = new ImageView(ArticleTypePicker.this);
                    articleImageView.setLayoutParams(imageLayoutParams);
                    articleImageView.setImageResource(R.drawable.not_data);

                    // set margins and other
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The text-size dimension is reused as the gap between the image and the text.
                    int top = (int) getResources().getDimension(R.dimen.cal_title_text_size);
                    textParams.setMargins(0, top, 0, 0);

                    TextView emptyTips = new TextView(ArticleTypePicker.this);
                    emptyTips.setTextColor(ContextCompat.getColor(ArticleTypePicker.this, R.color.gray_text));
                    emptyTips.setText(R.string.nothing);
                    emptyTips.setGravity(Gravity.CENTER);
                    emptyTips.setLayoutParams(textParams);

                    //add views
                    emptyTipsLayout.addView(articleImageView);
                    emptyTipsLayout.addView(emptyTips);
                    pickerContainer.addView(emptyTipsLayout);
                    emptyTipsView = emptyTipsLayout;
                }

                // optString stores "" when the response lacks these keys.
                beginPeriod = response.optString("beginPeriod");
                endPeriod = response.optString("endPeriod");
                // refresh finished
                contentList.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();

                contentList.refreshComplete();

                showErrorView(true, pickerContainer, e);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // do not support
    }

    //======================================================================

    private class TypeClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // Unlike the content grid, this plain RecyclerView's position maps directly onto the
            // adapter's list.
            JSONObject typeObject = typeAdapter.getType(position);

            try {
                // The chosen range goes into the user params, which persist, so later refreshes,
                // including error retries, keep filtering by it.
                getUserParams().putOpt("beginPeriod", typeObject.optString("beginPeriod"));
                getUserParams().putOpt("endPeriod", typeObject.optString("endPeriod"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setRequestParams(getUserParams());
            onRefresh();
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    private class ContentClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // The position is shifted down by one before lookup, so a tap reported at position 1
            // reads item 0.
            JSONObject article = contentAdapter.getItem(position - 1);

            Intent data = new Intent();
            data.putExtra("classify", article.optString("code"));
            // These periods come from the last response, not from the type row that was tapped.
            data.putExtra("beginPeriod", beginPeriod);
            data.putExtra("endPeriod", endPeriod);

            // The caller receives "classify", "beginPeriod" and "endPeriod" with RESULT_OK, and
            // this picker then closes.
            setResult(Activity.RESULT_OK, data);

            finish();
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
