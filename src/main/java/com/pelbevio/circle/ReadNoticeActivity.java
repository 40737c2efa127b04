/*
 * Shows, in two tabs, which circle members have and have not read a notice. The circle id and
 * message id come from ContentValues passed in the launching Intent. Circle members and read
 * records are queried from the app database, and the current user is dropped from the member list.
 * The read and unread JSON arrays are handed to ReadNoticePagerAdapter under the fragment's keys
 * before the pager is attached to the tab layout.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadNoticeActivity extends BaseActivity {

    private ReadNoticePagerAdapter pagerAdapter;
    private SQLiteDatabase database;
    /**
     * Message values from the group chat screen. getCircleId and getNoticeMsgId read this field,
     * so it must be set before loadMemberLists runs.
     */
    private ContentValues noticeValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_notice);
        super.initActivity();
    }

    @Override
    public void initViews() {

        AppDatabaseHelper dbOpenHelper = AppDatabaseHelper.getInstance();
        database = dbOpenHelper.getReadableDatabase();

        // Parsed here, after the database is opened and before loadMemberLists below, since both
        // are needed by the member queries.
        noticeValues = parseNoticeFromIntent();

        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.paper);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        pagerAdapter = new ReadNoticePagerAdapter(getSupportFragmentManager());

        // Member data is placed on the adapter before the adapter is attached to the ViewPager.
        loadMemberLists();

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * Load the member lists
     */
    private void loadMemberLists() {
        // A circle id of 0 or an empty message id skips all queries, leaving the adapter without
        // member data.
        int circleId = getCircleId();
        String noticeMsgId = getNoticeMsgId();
        if (circleId == 0 || TextUtils.isEmpty(noticeMsgId)) {
            return;
        }

        JSONObject readNoticeMembers = new JSONObject();
        try {
            readNoticeMembers.put(ReadNoticeFragment.UN_READ_MEMBER_KEY, getUnreadMembers());
            readNoticeMembers.put(ReadNoticeFragment.READ_MEMBER_KEY, getReadMembers());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pagerAdapter.setReadNoticeMember(readNoticeMembers);
    }

    /**
     * Unread members are the circle members, minus the current user, minus the read ids. For
     * example, members 1, 2, 3, 4 with user 1 and reader 2 give 3 and 4, and each is then reloaded
     * by id. removeAll matches by Integer equality, so every copy of a read id is removed. If the
     * member list or the id array is null, the result is empty.
     */
    private JSONArray getUnreadMembers() {
        JSONArray unReadNoticeMember = new JSONArray();
        JSONArray circleMembers = ChatDbHelper.queryCircleMembers(database, getCircleId());
        circleMembers = excludeSelf(circleMembers);
        int[] readNoticeMemberId = ChatDbHelper.queryReadNoticeMemberIds(database, getCircleId(), getNoticeMsgId());

        List<Integer> circleMemberIds = new ArrayList<>();
        List<Integer> readNoticeMemberIds = new ArrayList<>();
        if (circleMembers != null && readNoticeMemberId != null) {
            for (int i = 0; i < circleMembers.length(); i++) {
                int memberId = circleMembers.optJSONObject(i).optInt("ID");
                circleMemberIds.add(memberId);
            }

            for (int i = 0; i < readNoticeMemberId.length; i++) {
                readNoticeMemberIds.add(readNoticeMemberId[i]);
            }
            circleMemberIds.removeAll(readNoticeMemberIds);

            for (Integer id : circleMemberIds) {
                JSONObject jsonObject = ChatDbHelper.queryMemberInCircle(database, getCircleId(), id);
                unReadNoticeMember.put(jsonObject);
            }
        }

        return unReadNoticeMember;
    }

    private JSONArray getReadMembers() {
        JSONArray readNoticeMembers = new JSONArray();
        JSONArray readNoticeMemberJsonArray = ChatDbHelper.queryReadNoticeMembers(database, getCircleId(), getNoticeMsgId());

        for (int i = 0; i < readNoticeMemberJsonArray.length(); i++) {
            JSONObject readNoticLog = readNoticeMemberJsonArray.optJSONObject(i);
            int readNoticeMemberId = readNoticLog.optInt("MEMBERID");
            JSONObject readNoticeMember = ChatDbHelper.queryMemberInCircle(database, getCircleId(), readNoticeMemberId);
            try {
                // A reader no longer found among the circle members still appears, as an object
                // holding only ID, with READDATE added below.
                if (readNoticeMember == null) {
                    readNoticeMember = new JSONObject().put("ID", readNoticeMemberId);
                }
                readNoticeMember.put("READDATE", readNoticLog.optString("READDATE"));
                readNoticeMembers.put(readNoticeMember);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return readNoticeMembers;
    }

    /**
     * Exclude yourself from the members
     */
    private JSONArray excludeSelf(JSONArray circleMembers) {
        // An empty input returns null instead of an empty array, and getUnreadMembers then returns
        // its empty result. Null entries are skipped, and any entry whose ID equals getUserId is
        // dropped.
        if (circleMembers.length() <= 0) {
            return null;
        }

        JSONArray ordinaryJsonArray = new JSONArray();
        for (int i = 0; i < circleMembers.length(); i++) {
            JSONObject temp = (JSONObject) circleMembers.opt(i);
            if (temp != null) {
                int memberId = temp.optInt("ID");
                if (memberId != getUserId()) {
                    ordinaryJsonArray.put(temp);
                }
            }
        }

        return ordinaryJsonArray;
    }

    /**
     * Parse the pass values from groupchat page
     */
    public ContentValues parseNoticeFromIntent() {
        ContentValues noticeMessage = null;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The message values are read only when the group chat extra is present. Otherwise this
        // returns null, and the id getters fall back to 0 and null.
        if (bundle.containsKey(GroupchatFragment.EXTRA_MESSAGE_INFO)) {
            noticeMessage = (ContentValues) bundle.getParcelable(GroupchatFragment.EXTRA_MESSAGE_INFO);
        }
        return noticeMessage;
    }

    private int getCircleId() {
        int circleId = 0;
        // 0 means no circle id, which loadMemberLists treats as nothing to load.
        if (noticeValues != null && noticeValues.containsKey("CIRCLE_ID")) {
            circleId = noticeValues.getAsInteger("CIRCLE_ID");
        }
        return circleId;
    }

    private String getNoticeMsgId() {
        String noticeMsgId = null;
        if (noticeValues != null && noticeValues.containsKey("MSG_ID")) {
            noticeMsgId = noticeValues.getAsString("MSG_ID");
        }
        return noticeMsgId;
    }

    @Override
    public void onClick(View v) {
        // Back closes the activity directly.
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
        }
    }
}
