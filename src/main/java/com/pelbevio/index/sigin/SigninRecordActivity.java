/*
 * Shows sign records handed over in the intent extras, under a header banner whose ring displays
 * the sign rate; nothing is fetched from the network. initViews calls addSignBanner before it
 * creates the adapter, because that call parses the "signs" extra into signRecords, which is the
 * array the adapter then receives. Pull-to-refresh only rebinds that same array. Tapping a row's
 * card image opens it in an image pager fragment, and back plays the pager's exit animation before
 * popping it.
 */
package com.pelbevio.index.sigin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widget.RingView;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninRecordActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private XRecyclerView recyclerView;
    private SignRecordAdapter adapter;
    private ImagePagerFragment imagePager;
    /**
     * Replaced by the parsed "signs" extra, and stays empty if that string is not valid JSON.
     */
    private JSONArray signRecords = new JSONArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_record);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The toolbar shows no up arrow; the layout's own back view handles navigation.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        // Must run after recyclerView is assigned, because the header is added only when it is
        // non-null, and before adapter.setData, so that the parsed records are the ones bound.
        addSignBanner();
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(false);

        adapter = new SignRecordAdapter(this, new ItemListener());
        adapter.setData(signRecords);
        recyclerView.setAdapter(adapter);
    }

    private void addSignBanner() {
        View bannerView = LinearLayout.inflate(this, R.layout.banner_signin_record, null);
        Intent it = getIntent();
        Bundle bundle = it.getExtras();
        int signSize = bundle.getInt("signSize");
        try {
            signRecords = new JSONArray(bundle.getString("signs"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The float cast avoids integer division: signSize 14 gives 14 / 21 * 100 = 66.67, which
        // is shown as "66.7%", while the ring angle gets the unrounded value.
        float signRate = (float) signSize / 21 * 100;
        String s1 = String.format("%.1f", signRate);
        final RingView ringView = (RingView) bannerView.findViewById(R.id.id_ring);
        ringView.setAngle(signRate);
        ringView.setText(s1 + "%");

        if (recyclerView != null) {
            recyclerView.addHeaderView(bannerView);
        }

    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }


    @Override
    public void onRefresh() {
        // Rebinds the array parsed at startup; no new data is requested.
        adapter.setData(signRecords);
        recyclerView.refreshComplete();
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onBackPressed() {
        // While the pager is visible, back runs its exit animation and pops it afterwards; with no
        // visible pager it falls through to the default.
        if (imagePager != null && imagePager.isVisible()) {
            imagePager.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    class ItemListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // Subtracting the header count maps the list position to an adapter index.
            JSONObject ekeySiginInfo = (JSONObject) adapter.getItem(position - recyclerView.getHeaderViewsCount());
            if (ekeySiginInfo != null) {
                final String cardImgUrl = ekeySiginInfo.optString("cardImg");
                // Only a tap on the card image with a non-empty URL opens the pager.
                if (view.getId() == R.id.cardImage && !TextUtils.isEmpty(cardImgUrl)) {
                    List<String> list = new ArrayList<String>();
                    list.add(cardImgUrl);
                    int[] screenLocation = new int[2];
                    view.getLocationOnScreen(screenLocation);
                    imagePager = ImagePagerFragment.newInstance(list, 1, screenLocation, view.getWidth(), view.getHeight());
                    // Stored so onBackPressed can tell whether the pager is showing and animate it
                    // out.
                    showFragment(imagePager);
                }
            }


        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    }

}
