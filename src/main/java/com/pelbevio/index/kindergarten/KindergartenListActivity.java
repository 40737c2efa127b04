/*
 * Shows a list of kindergarten profiles parsed from a JSON array string passed in the launching
 * intent's extras under INTRODUCTIONINFO_KEY, and opens KindergartenProfileActivity for a tapped
 * item. initViews builds the list and fills it through onRefresh, which pull-to-refresh also
 * calls, so every refresh re-parses the same extras. Tapping an item forwards the launching intent
 * with that key narrowed to the single chosen profile.
 */
package com.pelbevio.index.kindergarten;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenListActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private XRecyclerView recyclerView;
    private KindergartenProfileAdapter adapter;
    public static String CURRENT_ROLE_KEY = "CURRENT_ROLE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kindergarten_list);

        super.initActivity();
    }


    @Override
    public void initViews() {
        ((TextView)findViewById(R.id.id_text_title)).setText(R.string.kindergartenProfile);
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLoadingListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter must be created before onRefresh below, because onRefresh calls
        // adapter.setData.
        adapter = new KindergartenProfileAdapter(this, new KindergartenItemClickListener());
        recyclerView.setAdapter(adapter);

        // Initial fill uses the same path as pull-to-refresh.
        onRefresh();
    }

    /**
     * Returns an empty array when there are no extras, the key is absent or the string fails to
     * parse, so the list then shows nothing instead of crashing; parse errors are only printed.
     */
    private JSONArray getKindergartenInfos() {
        JSONArray kindergartenInfos = new JSONArray();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("INTRODUCTIONINFO_KEY")) {
            try {
                kindergartenInfos = new JSONArray(bundle.getString("INTRODUCTIONINFO_KEY"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return kindergartenInfos;
    }

    @Override
    public void initTitleBar() {
        // Applies the icon font to the back view so its glyph renders as an icon.
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch(v.getId())
        {
            case (R.id.id_fa_back):
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onRefresh() {
        // Parsing is synchronous, so the data is ready before the refresh indicator is stopped on
        // the next line.
        adapter.setData(getKindergartenInfos());
        recyclerView.refreshComplete();
    }

    @Override
    public void onLoadMore() {

    }

    class KindergartenItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // Only clicks on the item layout itself open a profile.
            if (view.getId() == R.id.kindergartenItemLayout) {
                // The click position counts the list's header views, so they are subtracted; with
                // one header, position 1 maps to profile 0.
                JSONObject profile=adapter.getProfile(position-recyclerView.getHeaderViewsCount());
                // Copies the launching intent so the original extras carry over. Only
                // INTRODUCTIONINFO_KEY is replaced with the single chosen profile.
                Intent intent = new Intent(getIntent());
                intent.setClass(getApplicationContext(), KindergartenProfileActivity.class);
                intent.putExtra("INTRODUCTIONINFO_KEY", profile.toString());
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
