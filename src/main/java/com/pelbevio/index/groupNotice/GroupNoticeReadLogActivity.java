package com.pelbevio.index.groupNotice;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.circle.ReadNoticeFragment;
import com.pelbevio.circle.ReadNoticePagerAdapter;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeReadLogActivity extends BaseActivity {

    private JSONObject noticeJson;
    private SQLiteDatabase database;
    private JSONArray circleMembers;
    private ReadNoticePagerAdapter pagerAdapter;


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
        TextView title = (TextView)findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ViewPager viewPager = (ViewPager)findViewById(R.id.paper);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        pagerAdapter = new ReadNoticePagerAdapter(getSupportFragmentManager());
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            parseNoticeFromBundle(bundle);
        }
        setupTabs();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);
    }
    public JSONObject getNotice() {
        return noticeJson;
    }

    private void parseNoticeFromBundle(Bundle bundle) {
        if ((bundle != null) && bundle.containsKey("GROUP_NOTICE_SELECTED_KEY")) {
            String noticeStr = bundle.getString("GROUP_NOTICE_SELECTED_KEY");
            if (!TextUtils.isEmpty(noticeStr)) {
                try {
                    noticeJson = new JSONObject(noticeStr);
                    if (noticeJson != null) {
                        Log.d("公告人员阅读列表", noticeJson.toString());
                        loadCircleMembers();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadCircleMembers() {
        int circleId = getCircleId();
        if (circleId != 0) {
            JSONArray members = ChatDbHelper.queryCircleMembers(database, getCircleId());
            if (members != null && members.length() > 0) {
                circleMembers = members;
            }
        }
        getReadMembers();
        getUnreadMembers();
    }

    private JSONArray getReadMembers() {
        JSONArray readMmbers = null;
        JSONObject notice = getNotice();
        JSONArray readList = null;
        if ((notice != null) && notice.has("readList")) {
            readList = notice.optJSONArray("readList");
            readMmbers = matchMembers(readList);
        }
        return readMmbers;
    }

    private JSONArray matchMembers(JSONArray users) {
        JSONArray result = null;
        if ((circleMembers != null) && (users!=null) && (users.length() > 0)) {
            JSONArray array = filterOutSelf(users);
            result = new JSONArray();
            JSONObject member;
            int memberId,readNoticeMemberId;
            for (int i = 0; i < circleMembers.length(); i++) {
                member = circleMembers.optJSONObject(i);
                memberId = member.optInt("ID");
                for (int readIndex = 0; readIndex < array.length(); readIndex++) {
                    readNoticeMemberId = array.optJSONObject(readIndex).optInt("userId");
                    if (memberId == readNoticeMemberId) {
                        result.put(member);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private JSONArray filterOutSelf(JSONArray members) {
        JSONArray result = new JSONArray();
        JSONObject user;
        int userId;
        for (int i = 0; i < members.length(); i++) {
            user = members.optJSONObject(i);
            if ((user != null) && (user.has("userId"))) {
                userId = user.optInt("userId");
                if (userId != getUserId()) {
                    result.put(user);
                }
            }

        }
        return result;
    }

    private JSONArray getUnreadMembers() {
        JSONArray unReadMmbers = null;
        JSONObject notice = getNotice();
        JSONArray unReadList = null;
        if ((notice != null) && notice.has("unreadList")) {
            unReadList = notice.optJSONArray("unreadList");
            unReadMmbers = matchMembers(unReadList);
        }
        return unReadMmbers;
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyTypeface(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    private void setupTabs() {
        JSONObject readNoticeMembers = new JSONObject();
        try {
            readNoticeMembers.put(ReadNoticeFragment.UN_READ_MEMBER_KEY, getUnreadMembers());
            readNoticeMembers.put(ReadNoticeFragment.READ_MEMBER_KEY, getReadMembers());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pagerAdapter.setReadNoticeMember(readNoticeMembers);
    }

    private int getCircleId() {
        Bundle bundle = getIntent().getExtras();
        int id = 0;
        if (bundle != null && bundle.containsKey("CIRCLEID")) {
            id = bundle.getInt("CIRCLEID");
        }
        return id;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
            default:
                break;
        }
    }
}
