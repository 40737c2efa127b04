/*
 * Shows an "about us" page inside a WebView and closes the screen when the back icon is tapped.
 * onCreate sets up the icon font, click listeners and WebView settings, then loads a server page
 * whose query string carries the app version from MyApplication.appVersionName.
 */
package com.pelbevio.me.aboutme;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.IconFontUtil;

public class AboutUsActivity extends BaseActivity {

    private WebView webView;
    private String className = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        webView = (WebView) findViewById(R.id.webView);
        // Clicks on the WebView reach onClick but fall to its default branch, so they do nothing.
        webView.setOnClickListener(this);
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Color 0 is fully transparent ARGB, so the layout background shows through the page.
        webView.setBackgroundColor(0); //透明
        webView.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links followed inside the page load in this WebView rather
        // than in an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://http.childcare-app.example/aboutUs.jspx" + "?version=" + MyApplication.appVersionName);

    }

    @Override
    public void initUserData() {

    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        TextView mTitle = (TextView) findViewById(R.id.id_text_title);
        mTitle.setText(getTitle());
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_root), "iconfont_pelbevio.ttf");

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            //返回
            case R.id.id_fa_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }



}
