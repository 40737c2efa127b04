package com.pelbevio.index;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;

public class VaccineContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_vaccine);
        super.initActivity();
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(mToolBar);
        ActionBar mActionBar = this.getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        final int v_id = bundle.getInt("v_id");
        String v_name = bundle.getString("v_name");

        findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VaccineContentActivity.this.finish();
            }
        });

        ((TextView) findViewById(R.id.id_text_title)).setText(v_name);

        DatabaseHelper helper = new DatabaseHelper(this);
        SQLiteDatabase mDb = helper.openDatabase(R.raw.vaccine, "vaccine.db");
        Cursor mCursor = mDb.rawQuery("select * from vaccine  where id = " + v_id, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) { //获取第一行
                do {
                    WebView webView = (WebView) findViewById(R.id.web_view_id);
                    String data = "<div style='text-align:justify;line-height:2;font-size:16px;'>" + mCursor.getString(7) + "</div>";
                    webView.loadData(data, "text/html; charset=UTF-8", null);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back) , "iconfont_pelbevio.ttf");
    }

    @Override
    public void initUserData() {
    }
}
