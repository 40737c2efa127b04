/*
 * Shows a blood-pressure article fetched from the server inside a WebView, with a back button and
 * a tappable error tip. onCreate inflates the layout and sets up the toolbar, and initViews wires
 * the clicks and starts loadContent. The callback then either hides the error view and renders the
 * returned HTML, or shows the error view in place of the WebView. Tapping the error tip sends the
 * same request again.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONObject;

/**
 * 密切关注血压变化内容
 */
public class BloodContentActivity extends BaseActivity {
    // 当前类名
    private String className = this.getClass().getSimpleName();

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before initActivity and the toolbar lookup, because findViewById
        // returns null for views that are not yet inflated.
        setContentView(R.layout.activity_content_blood);
        super.initActivity();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());

        webView = (WebView) findViewById(R.id.web_view_id);
        webView.setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        loadContent();


    }

    /////////////////////////////////////////////////////
    ///////////////////////接口//////////////////////////
    //////////////////////////////////////////////////////

    /**
     * 获取血压内容
     * 接口：/user/blood.jspx
     */
    private void loadContent() {
        // The request body is an empty JSON object, so no user parameters are sent for this
        // endpoint.
        JSONObject jsonObject = new JSONObject();
        String url = "https://api.example/user/blood.jspx";

        HttpClient.send(url, jsonObject, new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object data) {
                handleResponse((JSONObject) data);
            }

            @Override
            public void onError(Request request, Exception error) {
                error.printStackTrace();
                showErrorView(true, webView, error);
            }

            public void handleResponse(JSONObject jsonObject) {
                // The error view is hidden first, so a reload after an earlier failure brings the
                // WebView back.
                toggleErrorView(false, webView);

                JSONObject content = jsonObject.optJSONObject("content");
                // The HTML to render is read from content.result in the response.
                String result = content.optString("result");

                // The UTF-8 default and the charset in the MIME type let non-ASCII text display
                // correctly, and the null encoding argument means the data is not treated as
                // base64.
                webView.getSettings().setDefaultTextEncodingName("UTF-8");
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient());
                webView.loadData(result, "text/html; charset=UTF-8", null);


            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only the back button and the error tip are handled here; a click on the WebView reaches
        // super.onClick and matches no case.
        switch (v.getId()){
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.errorTips:
                //重新加载数据
                loadContent();
                break;
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }
}
