/*
 * Shows a list of members tied to a notice and opens a member's profile on tap. The member
 * JSONArray given to the constructor is also stored as JSON text in the fragment arguments, so a
 * fragment rebuilt through the empty constructor can parse it back in initViews. initViews sets up
 * the RecyclerView with a ReadNoticeMemberAdapter and hands it the members. It depends on
 * rootView, which onViewCreated sets. The refresh, load-more, data and release hooks do nothing.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

/** 阅读通知
 *
 */
public class ReadNoticeFragment extends BaseFragment implements XRecyclerView.LoadingListener {
	
	public static int READ_MEMBER_TYPE = 1;
	public static  int UN_READ_MEMBER_TYPE = 2;
	
	public static String READ_MEMBER_KEY = "readMember";
	public static String UN_READ_MEMBER_KEY = "unReadMember";
	/**
	 * Argument key for the member array's JSON text.
	 */
	private static final String MEMBERS_KEY = "members";

    private BaseActivity activity;

    private View rootView;
    private RecyclerView recyclerView;

    private ReadNoticeMemberAdapter adapter;

    private JSONArray readNoticeMembers;

    /** Used by the system when it makes the page again; the members come from the arguments. */
    public ReadNoticeFragment() {
    }

    public ReadNoticeFragment(JSONArray readNoticeMembers) {
    	this.readNoticeMembers = readNoticeMembers;
        Bundle arguments = new Bundle();
        // A null array stores a null string, which leaves initViews nothing to parse.
        arguments.putString(MEMBERS_KEY, readNoticeMembers == null ? null : readNoticeMembers.toString());
        setArguments(arguments);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read_notice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView returns the view that onCreateView just returned, and initViews looks up the
        // list inside it.
        rootView = getView();
    }

    @Override
    public void initViews() {
        // 列表
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new ReadNoticeMemberAdapter(activity, new MemberClickListener());
        recyclerView.setAdapter(adapter);
        // The list shows only the members passed to the constructor, kept in the arguments.
        String members = getArguments() == null ? null : getArguments().getString(MEMBERS_KEY);
        // Parses only when the field is empty, as after the system rebuilds the page. A fragment
        // made with an array keeps that instance. Malformed text leaves the field null.
        if (readNoticeMembers == null && members != null) {
            try {
                readNoticeMembers = new JSONArray(members);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setMembers(readNoticeMembers);
    }
    

    @Override
    public void initData() {
    	
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void releaseResources() {
    }

    private class MemberClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View v, int position) {
            // optInt returns 0 when ID is absent, and the profile then opens with member id 0.
            int memberId = adapter.getMember(position).optInt("ID");
            Intent intent = new Intent(activity, UserInfoActivity.class);
            // UserInfoActivity receives the member under the MEMBER_ID extra.
            intent.putExtra("MEMBER_ID", memberId);
            startActivity(intent);
            
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }
    }
}
