/*
 * Shows one checkup tip. onCreate reads the HTML and the checkup label from the intent extras,
 * sets the title to the label's text before its first space followed by 小贴士, and loads the HTML
 * into a WebView. initUserData and initViews are left empty, since all setup happens in onCreate.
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
 * 产检提醒内容
 */
public class CheckTimeContentActivity extends BaseActivity {
    // 当前类名
    private String className = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_checktime);
        super.initActivity();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String p_context = bundle.getString("p_context");
        String p_examinecount = bundle.getString("p_examinecount");
        // For example, "第1次 产检" becomes "第1次小贴士"; the label needs at least one space for indexOf
        // to find.
        p_examinecount = p_examinecount.substring(0,p_examinecount.indexOf(" "))+"小贴士";
        findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.id_text_title)).setText(p_examinecount);
        ((WebView) findViewById(R.id.web_view_id)).loadData(p_context,"text/html; charset=UTF-8", null);

    }

    @Override
    public void initUserData() {

    }

    @Override
    public void initViews() {

    }


    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }
}
