/*
 * Lists one member's sign records for a single month and opens a tapped card image in a pager
 * fragment. Every request value comes from the extras set by the statistics screen: circleId picks
 * between the circle endpoint and the teacher endpoint, childName is sent only when present, and
 * month is sent as given. initViews binds an adapter to an empty array and calls onRefresh, whose
 * response either replaces the adapter data or shows the error view. onBackPressed and
 * showFragment share the fragment back stack, so the pager plays its exit animation before it is
 * popped.
 */
package com.pelbevio.index.sigin;

import okhttp3.Request;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleSignTotalDetailActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private XRecyclerView recyclerView;
    private SignRecordAdapter adapter;
    private ImagePagerFragment imagePager;
    /**
     * Starts as an empty array so the adapter has non-null data before the first response arrives.
     */
    private JSONArray signRecords = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_sign_total_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.errorTips).setOnClickListener(this);
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.xRecyclerView);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        // Only pull-to-refresh is used; onLoadMore does nothing.
        recyclerView.setLoadingMoreEnabled(false);
        adapter = new SignRecordAdapter(this, new ItemListener());
        adapter.setData(signRecords);
        recyclerView.setAdapter(adapter);
        onRefresh();
    }


    @Override
    public void onRefresh() {
        String requestUrl = "https://api.example/circle/getMonthSignRecord.jspx";
        try {
            int circleId = getCircleId();
            // With no circle, the teacher endpoint is given the member's id instead, taken from
            // the "userId" extra.
            if (circleId != 0) {
                getUserParams().putOpt("circleId", circleId);
            } else {
                requestUrl = "https://api.example/circle/getTeacherMonthSignRecord.jspx";
                getUserParams().putOpt("signUserId", getUserId2());
            }

            String childName = getChildName();
            // Skipped when the name is null or empty, so no blank name is sent.
            if (!TextUtils.isEmpty(childName)) {
                getUserParams().putOpt("childName", childName);
            }
            getUserParams().putOpt("month", getMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send(requestUrl, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                processResponse((JSONObject) data);
            }

            public void processResponse(JSONObject response) {
                if (response != null) {
                    signRecords = response.optJSONArray("signRecord");
                    // Unlike the statistics screen, an empty month shows the error view instead of
                    // a no-data layout, and the adapter keeps the rows it already had.
                    if (signRecords == null || signRecords.length() <= 0) {
                        toggleErrorView(true, recyclerView);
                    } else {
                        adapter.setData(signRecords);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
                // Runs on every path so the refresh indicator stops.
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
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }


    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back: {
                onBackPressed();
                break;
            }
            case R.id.errorTips:
                toggleErrorView(false, recyclerView);
                onRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
    }

    class ItemListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // Subtracting the header count turns the list position into an adapter index.
            JSONObject ekeySiginInfo = (JSONObject) adapter.getItem(position - recyclerView.getHeaderViewsCount());
            if (ekeySiginInfo != null) {
                final String cardImgUrl = ekeySiginInfo.optString("cardImg");
                // Only a tap on the card image with a non-empty URL opens the pager; other taps on
                // the row do nothing.
                if (view.getId() == R.id.cardImage && !TextUtils.isEmpty(cardImgUrl)) {
                    List<String> list = new ArrayList<String>();
                    list.add(cardImgUrl);
                    int[] screenLocation = new int[2];
                    // The thumbnail's on-screen position and size are passed to the pager fragment
                    // along with the single URL.
                    view.getLocationOnScreen(screenLocation);
                    imagePager = ImagePagerFragment.newInstance(list, 1, screenLocation, view.getWidth(), view.getHeight());
                    // Kept in imagePager so onBackPressed can check whether the pager is showing.
                    showFragment(imagePager);
                }
            }


        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    }


    @Override
    public void showFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        FragmentManager manager = getSupportFragmentManager();
        // Returns true when an entry with this class name is already on the back stack, popping
        // back to it instead of adding a second copy.
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped) { // fragment not in back stack, create it.
            FragmentTransaction ft = manager.beginTransaction();
            // The class name serves as both the tag and the back-stack name, which is what the pop
            // above matches against.
            ft.replace(R.id.fragment_container, fragment, backStateName);
            ft.addToBackStack(backStateName);

            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // While the pager is visible, back first plays its exit animation and pops it only
        // afterwards; otherwise the default back handling closes the activity.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private int getUserId2() {
        // Bundle.getInt yields 0 and getString yields null when a key is absent; a zero circleId
        // selects the teacher endpoint.
        return getIntent().getExtras().getInt("userId");
    }

    private int getCircleId() {
        return getIntent().getExtras().getInt("circleId");
    }

    private String getChildName() {
        return getIntent().getExtras().getString("childName");
    }

    private String getMonth() {
        return getIntent().getExtras().getString("month");
    }
}
