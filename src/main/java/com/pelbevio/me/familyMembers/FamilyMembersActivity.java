/*
 * Lists the family members the current user has invited in a three-column grid and opens a
 * member's profile on tap. onRefresh posts the base user parameters to the invited-family endpoint
 * and hands a non-empty invitedFamilys array to FamilyMembersAdapter; an empty or missing array
 * shows the error view instead. The activity registers with the default EventBus once user data is
 * set up and unregisters in onDestroy, and each UpdateEvent reloads the list on the main thread.
 * The add action opens InviteFamilyMemberActivity. A tapped item's JSON goes to
 * FamilyMemberProfile as a string extra, with the item's image as the shared element.
 */
package com.pelbevio.me.familyMembers;

import okhttp3.Request;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FamilyMembersActivity show all family members.
 */
public class FamilyMembersActivity extends BaseActivity  {

    protected RecyclerView recyclerView;
    protected RelativeLayout errorTipsLayout;
    private FamilyMembersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_members);
        super.initActivity();
    }


    @Override
    public void initUserData() {
        super.initUserData();
        // Registration here pairs with the unregister in onDestroy. Without it, update would never
        // receive the UpdateEvent that InviteFamilyMemberActivity posts after a successful invite.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

    }

    @Override
    public void initViews() {
        TextView titleView = (TextView) findViewById(R.id.id_text_title);
        titleView.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.action).setOnClickListener(this);

        errorTipsLayout = (RelativeLayout) findViewById(R.id.errorTips);

        recyclerView = (RecyclerView) findViewById(R.id.xRecyclerView);
        // Lets RecyclerView skip re-measuring the grid itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        // The click listener is handed to the adapter, which reports item taps back through
        // onItemClick2.
        adapter = new FamilyMembersAdapter(this, new FamilyMemberClickListener());
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(adapter);
        // The first load runs only after the adapter is attached, because the response callback
        // writes straight into it.
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.action://添加家庭成员
                // The intent uses the application context, but on Lollipop and later the scene
                // transition options still come from this activity.
                Intent intent = new Intent(getApplicationContext(),
                        InviteFamilyMemberActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                } else {
                    startActivity(intent);
                }
                break;
            // Tapping the error tips only hides them; no new request is sent here.
            case R.id.errorTips:
                toggleErrorView(false, recyclerView);
                break;
        }
    }


    /**
     * Delivered on the main thread; any non-null event triggers a full reload of the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(UpdateEvent updateEventObject) {
        if (updateEventObject != null) {
            onRefresh();
        }
    }

    @Subscribe
    private void onRefresh() {
        HttpClient.send("https://api.app.example/user/invitedFamilyList.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // The error view is hidden first and shown again only when status is 0 but the
                // array is missing or empty. A nonzero status leaves it hidden.
                toggleErrorView(false, recyclerView);
                if (response != null && response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0) {
                        if (response.has("invitedFamilys")) {
                            JSONArray invitedfamilysInfo = response.optJSONArray("invitedFamilys");
                            if (invitedfamilysInfo != null && invitedfamilysInfo.length() > 0) {
                                // The whole array from this response is passed to the adapter.
                                adapter.setData(invitedfamilysInfo);
                            } else {
                                toggleErrorView(true, recyclerView);
                            }
                        } else {
                            toggleErrorView(true, recyclerView);
                        }
                    }
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                toggleErrorView(true, recyclerView);
            }
        });
    }


    class FamilyMemberClickListener implements com.pelbevio.common.base.ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            // Only taps on the member layout itself open the profile; other views reported to this
            // listener are ignored.
            if (view.getId() == R.id.familyMemberLayout) {

                JSONObject invitedFamilyMemberInfo = adapter.getItem(position);

                Intent intent = new Intent(getApplicationContext(), FamilyMemberProfile.class);
                // The full member JSON is sent as a string, and FamilyMemberProfile parses it
                // again to read only invitedId.
                intent.putExtra("SELECTED_INVITED_FAMILYMEMBER",invitedFamilyMemberInfo.toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Pairs the head image inside the tapped item with the transition name "head".
                    // The profile's image must carry the same name for the shared element to
                    // match.
                    Pair<View, String> pair = Pair.create(view.findViewById(R.id.id_image), "head");
                    startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(FamilyMembersActivity.this, pair).toBundle());
                } else {
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
