/*
 * Shows one B-ultrasound item: the name from the launching intent goes in the title bar, the HTML
 * description is rendered in a WebView, and the back icon closes the page.
 */
package com.pelbevio.index;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;

/**
 *
 * B超单项内容页面
 * ==========================
 *
 *
 */
public class BchaoContentActivity extends BaseActivity {


    private String simpleName = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_bchao);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void initViews() {

        // 获取显示内容
        Intent cdsIntent = getIntent();
        // Expects the "description" and "name" extras that BchaoActivity's DetailClickListener
        // puts in; both keys must match those on the sending side.
        Bundle cdsBundle = cdsIntent.getExtras();
        String description =  cdsBundle.getString("description");
        String name = cdsBundle.getString("name");

        // init top bar
        findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.id_text_title)).setText( name );
        WebView webView = (WebView) findViewById(R.id.web_view_id);
        // The charset in the MIME type makes the WebView read the HTML as UTF-8, so the Chinese
        // text displays correctly. "%" and "#" are escaped, as loadData reads the data as a URL.
        webView.loadData( description.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null );
    }

    /**
     * Nothing to load here, because all the content arrives through the intent extras read in
     * initViews.
     */
    @Override
    public void initUserData() {

    }

    @Override
    public void initTitleBar() {
       // Applies the icon font so the back glyph in id_fa_back renders.
       IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

}
