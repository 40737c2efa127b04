/*
 * Shows one article's details. onCreate keeps the screen awake and calls initActivity.
 * initUserData parses the "article_info" intent extra, puts its articleId into the user params and
 * requests the detail. The response goes through bindArticle (title, star, HTML in the WebView or
 * a video in the player), then updateVoteCounts, then showRelativeArticles. onContentLoaded then
 * reveals the hidden sections and enables star and share. The favourite, vote and share actions
 * send the same user params, so the articleId and any "ifUp" flag stored there carry over between
 * requests. Tapping a related article replaces articleInfo and reloads this screen in place.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.videoPlayer.JCVideoPlayer;
import com.pelbevio.index.adapter.CommentAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情页面
 */
public class ArticleContentActivity extends BaseActivity {

    private ScrollView scrollView; // activity 主 scrollview
    private WebView webView; // 文本以及视频的详情内容
    private JCVideoPlayer videoPlayer; // video player
    private ListView relativeList; // 相关文章列表
    private TextView titleView; // 文章标题
    private TextView starView; // 用于点击控制“收藏”状态的按钮
    private TextView upCountView; // for painting up count
    private TextView downCountView; // for painting down count
    /**
     * Feeds the related-articles list; it starts empty and showRelativeArticles swaps in the
     * server's array through setComments.
     */
    private CommentAdapter relativeAdapter;
    private JSONObject articleInfo; // 从 intent 传入的文章信息
    /**
     * Created once in initUserData and reconfigured from scratch on every share tap.
     */
    private OnekeyShare oneKeyShare;
    /**
     * Filled by bindArticle with "description" (the article title) and "url", and read by
     * showShareDialog; until a detail has loaded, optString on it yields empty strings.
     */
    private JSONObject shareInfo = new JSONObject();

    /**
     * Sums the measured height of every row plus the dividers between them, then fixes that as the
     * list's height, so the whole list lays out inside the ScrollView. For example, 3 rows of
     * 100px with a 2px divider give 300 + 2 × 2 = 304px. Its only caller passes an adapter that
     * already holds at least one row.
     */
    private static void fitListHeight(ListView listView) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // A spec of 0 is MeasureSpec UNSPECIFIED, so each row reports its natural height,
            // unconstrained by the list.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight +
                listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate, so the window stays awake from the start while an
        // article is read or a video plays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_content);
        this.initActivity();
    }

    @Override
    public void initUserData() {
        super.initUserData();

        // Paired with ShareSDK.stopSDK in onDestroy.
        ShareSDK.initSDK(this, false);

        oneKeyShare = new OnekeyShare();

        Intent intent = getIntent();
        try {
            articleInfo = new JSONObject(intent.getStringExtra("article_info"));
            if (articleInfo != null) {
                // Every request made by this screen sends the user params, so this articleId
                // selects the article for detail, favourite and vote calls alike.
                getUserParams().put("articleId", articleInfo.opt("articleId"));

                this.loadArticleDetail();
            } else {
                this.toggleErrorView(true, findViewById(R.id.loading_layout));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If the extra cannot be parsed, the error view is shown over the loading layout and
            // no request is sent.
            this.showErrorView(true, findViewById(R.id.loading_layout), e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception thrown while restoring saved view state is discarded, so the activity
        // carries on with its default view state.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void initViews() {
        this.scrollView = (ScrollView) findViewById(R.id.id_scrollview_content);
        this.titleView = (TextView) findViewById(R.id.id_text_title);

        TextView publishDayView = (TextView) findViewById(R.id.id_text_publishday);
        // articleInfo must already be parsed here, so initUserData has to have run before this
        // method.
        publishDayView.setText(articleInfo.optString("date"));

        // events
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.id_fa_share).setOnClickListener(this);
        findViewById(R.id.id_layout_up).setOnClickListener(this);
        findViewById(R.id.id_layout_down).setOnClickListener(this);
        // A tap on the error tip retries the detail request; see the errorTips case in onClick.
        findViewById(R.id.errorTips).setOnClickListener(this);

        // updated view
        this.upCountView = (TextView) findViewById(R.id.id_text_up_count);
        this.downCountView = (TextView) findViewById(R.id.id_text_down_count);

        // bind list
        this.relativeList = (ListView) findViewById(R.id.list);
        // Selecting a related article reloads this same screen in place, with that article's info.
        this.relativeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The related adapter's items are the JSONObjects from "relativeArticles", so each
                // one can stand in for articleInfo.
                Object itemObject = parent.getItemAtPosition(position);
                articleInfo = (JSONObject) itemObject;
                try {
                    getUserParams().put("articleId", articleInfo.opt("articleId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadArticleDetail();
            }
        });

        // create and bind adapter
        this.relativeAdapter = new CommentAdapter(this, new JSONArray());
        this.relativeList.setAdapter(this.relativeAdapter);

        // init web view
        this.webView = (WebView) findViewById(R.id.webView);

        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // A colour of 0 is fully transparent, so the page background shows through the HTML.
        this.webView.setBackgroundColor(0);
        this.webView.setWebChromeClient(new WebChromeClient());

        this.starView = (TextView) findViewById(R.id.id_fa_star);
        this.starView.setOnClickListener(this);

        this.videoPlayer = (JCVideoPlayer) findViewById(R.id.id_surfaceview);
        this.videoPlayer.e = false;
    }

    @Override
    public void initTitleBar() {
        // The same icon font is applied to the three title-bar glyphs and to the stop, up and down
        // glyphs.
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_star), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_share), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.stop), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.up), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.down), "iconfont_pelbevio.ttf");
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            // The WebView steps back in its history first. The event is still passed to the
            // superclass, so the default back handling is not suppressed.
            webView.goBack();
        }

        return super.onKeyDown(key, event);
    }

    //===========================================================

    /**
     * 加载文章详细信息
     */
    private void loadArticleDetail() {
        // Sends the user params, which carry the current articleId, to the detail endpoint.
        // onResponse casts the result to JSONObject and hands it to handleResponse.
        HttpClient.send("https://api.example/article/show.jspx", this.getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // bind views
                bindArticle(response);
                updateVoteCounts(response);

                // 存在相关文章
                if (response.has("relativeArticles")) {
                    showRelativeArticles(response.optJSONArray("relativeArticles"));
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();

                // showLoadError also disables share and star.
                showLoadError(e);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                this.onBackPressed();
                break;

            case R.id.id_fa_star:
                toggleFavorite();
                break;

            case R.id.id_fa_share:
                showShareDialog();
                break;

            case R.id.id_layout_up:
                upVote();
                break;

            case R.id.id_layout_down:
                downVote();
                break;

            case R.id.errorTips:
                // The retry hides the error view before reloading. The case then falls through to
                // default, which only breaks.
                this.toggleErrorView(false, findViewById(R.id.loading_layout));
                loadArticleDetail();
            default:
                break;
        }
    }

    /**
     * 文章收藏
     */
    private void toggleFavorite() {
        // The server's reply decides the star: updateFavoriteState repaints it from the returned
        // "ifFavorite".
        HttpClient.send("https://api.example/article/favorite.jspx", this.getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                updateFavoriteState(response);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                // Unlike showLoadError, this leaves the share and star buttons enabled.
                showErrorView(true, findViewById(R.id.loading_layout), e);
            }
        });
    }

    /**
     * 显示分享视图
     */
    private void showShareDialog() {
        // May be null when articleInfo has no usable "images".
        String imgURL = this.getCoverImageUrl();
        oneKeyShare.disableSSOWhenAuthorize();//去掉分享菜单的sso
        oneKeyShare.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // For the platform named "SinaWeibo", the link is folded into the text after a run
                // of spaces and the separate URL is cleared.
                if (platform.getName().equals("SinaWeibo")) {
                    paramsToShare.setText(shareInfo.optString("description") + "               " + shareInfo.optString("url"));
                    paramsToShare.setUrl(null);
                }
            }
        });
        // The title comes from the intent's articleInfo, while the text and URLs come from
        // shareInfo, which bindArticle built from the response.
        oneKeyShare.setTitle(articleInfo.optString("title"));  //分享文件的标题
        oneKeyShare.setTitleUrl(shareInfo.optString("url"));   //分享出去图片点击时跳转的url
        oneKeyShare.setText(shareInfo.optString("description"));
        oneKeyShare.setImageUrl(imgURL); //分享图片的url
        oneKeyShare.setUrl(shareInfo.optString("url"));
        oneKeyShare.setComment("我是写评论文本的");
        oneKeyShare.setSite(this.getString(R.string.app_name));
        oneKeyShare.setSiteUrl(shareInfo.optString("url"));
        oneKeyShare.show(this);
    }

    /**
     * 像上投票操作
     */
    private void upVote() {
        try {
            // "ifUp" remains in the user params after this call. Later detail and favourite
            // requests also send it, until downVote overwrites it with false.
            getUserParams().putOpt("ifUp", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/article/upDown.jspx", this.getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // The toast and the count repaint happen only when the reply has "msg". Any other
                // reply changes nothing on screen.
                if (response.has("msg")) {
                    Toast.makeText(ArticleContentActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                    updateVoteCounts(response);
                }

            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                showLoadError(e);
            }
        });
    }

    /**
     * 想下投票操作
     */
    private void downVote() {
        try {
            // Overwrites the same "ifUp" key that upVote sets, so the shared params hold whichever
            // vote was made last.
            getUserParams().put("ifUp", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        HttpClient.send("https://api.example/article/upDown.jspx", this.getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // Same handling as upVote: the toast and new counts appear only for a reply with
                // "msg".
                if (response.has("msg")) {
                    Toast.makeText(ArticleContentActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                    updateVoteCounts(response);
                }
            }

            @Override
            public void handleError(Request request, JSONObject response) {
                super.handleError(request, response);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                showLoadError(e);
            }
        });
    }

    /**
     * 根据包含文章详细信息的json对象重新绑定视图
     */
    private void bindArticle(JSONObject article) {
        // bind title
        this.titleView.setText(article.optString("title"));

        // update
        this.updateFavoriteState(article);

        // 文本
        String content = article.optString("content");

        // The type always comes from the screen's article info, not from the response. A value
        // other than 0 to 5 matches neither branch, so onContentLoaded never runs and the loading
        // layout stays up.
        int articleType = articleInfo.optInt("type");

        // 1: 视频, 0/2/3/4/5: 用 web view 显示内容
        if (articleType == 0 || articleType == 2 || articleType == 3 || articleType == 4 || articleType == 5) {
            // The unused player is hidden.
            this.videoPlayer.setVisibility(View.GONE);

            // load to web view
            this.webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            // The client is attached after the load is queued. Its onPageFinished calls
            // onContentLoaded, which makes the still-hidden WebView visible.
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    onContentLoaded();
                }
            });
        } else if (articleType == 1) {
            // For video, the WebView is hidden in the same way the player is for HTML.
            this.videoPlayer.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.GONE);

            // For type 1 the "content" field is used as the video source, and the cover image and
            // title come along with it.
            videoPlayer.setUp(content, getCoverImageUrl(), article.optString("title"));

            // show content after layout
            this.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    ArticleContentActivity.this.onContentLoaded();
                }
            });
        }
        // description in share info
        try {
            // The article title serves as the share description.
            shareInfo.putOpt("description", article.optString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // url put into share info
        try {
            shareInfo.putOpt("url", article.optString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * bind relative list data
     */
    private void showRelativeArticles(JSONArray relativeArticles) {
        // With a null or empty array, the "no related" tip stays and the adapter keeps its
        // previous rows. The scroll back to the top happens either way.
        if (relativeArticles != null && relativeArticles.length() > 0) {
            findViewById(R.id.id_text_no_relative).setVisibility(View.GONE);

            relativeAdapter.setComments(relativeArticles);
            // fit list height
            fitListHeight(this.relativeList);
        }

        // scroll to top
        this.scrollView.scrollTo(0, 0);
    }

    /**
     * Reveals the sections that stay hidden while loading and enables star and share. The WebView
     * is shown only for non-video types, since the video branch of bindArticle hid it.
     */
    private void onContentLoaded() {
        // hide progress
        this.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        this.findViewById(R.id.errorTips).setVisibility(View.GONE);

        // show view
        if (articleInfo.optInt("type") != 1) {
            this.webView.setVisibility(View.VISIBLE);
        }
        this.titleView.setVisibility(View.VISIBLE);
        this.findViewById(R.id.id_linearlayout_app).setVisibility(View.VISIBLE);

        this.findViewById(R.id.prasie_layout).setVisibility(View.VISIBLE);
        this.findViewById(R.id.re_layout).setVisibility(View.VISIBLE);
        this.relativeList.setVisibility(View.VISIBLE);

        // enable button after loaded
        this.starView.setEnabled(true);
        findViewById(R.id.id_fa_share).setEnabled(true);
    }

    /**
     * 获取当前内容的预览视图url
     */
    private String getCoverImageUrl() {
        // "images" may arrive as a JSON string encoding an array, as a single object, or as an
        // array. The "url" of the object or first element is used. For example, the string
        // [{"url":"a.jpg"}] yields "a.jpg". The result is null if the key is missing, the string
        // does not parse, or the first element is not an object.
        String imagePath = null;

        //获取图片地址
        Object images = articleInfo.opt("images");
        if (images instanceof String) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(String.valueOf(images));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonArray != null && jsonArray.optJSONObject(0) != null) {
                imagePath = ((JSONObject) jsonArray.opt(0)).optString("url");
            }
        } else if (images instanceof JSONObject) {
            imagePath = articleInfo.optJSONObject("images").optString("url");
        } else if (images instanceof JSONArray) {
            JSONArray jsonArray = articleInfo.optJSONArray("images");
            if (jsonArray != null && jsonArray.optJSONObject(0) != null) {
                imagePath = jsonArray.optJSONObject(0).optString("url");
            }
        }

        return imagePath;
    }

    /**
     * Used for failures of the detail and vote requests: share and star are disabled, the spinner
     * is hidden, and the error view appears over the loading layout.
     */
    private void showLoadError(Exception e) {
        // disable
        findViewById(R.id.id_fa_share).setEnabled(false);
        findViewById(R.id.id_fa_star).setEnabled(false);

        // hide progress bar
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
        this.showErrorView(true, findViewById(R.id.loading_layout), e);
    }

    private void updateFavoriteState(JSONObject article) {
        int textId;
        // Only an "ifFavorite" of 1 gives the filled star in goldenrod. Any other value, including
        // a missing key (optInt gives 0), gives the outline star in the title colour.
        boolean ifM = article.optInt("ifFavorite") == 1;
        if (ifM) {
            textId = R.string.fa_star;
        } else {
            textId = R.string.fa_star_o;
        }

        this.starView.setText(textId);
        this.starView.setTextColor(ContextCompat.getColor(this, ifM ? R.color.goldenrod : R.color.colorToolbarTitle));
    }

    private void updateVoteCounts(JSONObject article) {
        // optString yields "" for a missing key and "null" for a JSON null; both show as "0". For
        // example, {"up":12} shows 12 up and 0 down.
        String up = article.optString("up");
        String down = article.optString("down");

        // update
        this.upCountView.setText((TextUtils.isEmpty(up) || up.equals("null")) ? "0" : up);
        this.downCountView.setText((TextUtils.isEmpty(down) || down.equals("null")) ? "0" : down);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops all playback whenever the activity leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases ShareSDK, which initUserData started.
        ShareSDK.stopSDK(this);
        JCVideoPlayer.releaseAllVideos();
    }
}
