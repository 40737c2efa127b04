/*
 * Shows a paged list of letters for one status and opens a letter's detail screen on tap. A status
 * code, from the constructor, the pager adapter or saved state, is stored in currentStatus.
 * setBoxStatus maps it to mailBoxStatus (0 inbox, 1 outbox, 2 drafts), and getStatusParam derives
 * the mailStatus request field from both. initViews builds the list and starts the first
 * onRefresh. Refresh replaces the adapter's data with page 1, and load-more appends later pages.
 * Tapping the error tip, or returning RESULT_OK from the detail screen, reloads the list.
 */
package com.pelbevio.index.letterBox;

import okhttp3.Request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterListFragment extends BaseFragment implements XRecyclerView.LoadingListener {

    private View rootView;
    private String className3 = getClass().getSimpleName();
    private XRecyclerView recyclerView;
    private LetterBoxActivity activity;
    private LetterAdapter adapter;
    /**
     * Last page requested; refresh puts it back to 1, so the next load-more sends 2.
     */
    private int page = 1;
    /**
     * Status codes as the pager adapter assigns them: 4 all, 1 read, 0 unread, 3 outbox, 2 drafts.
     */
    private int currentStatus;

    /**
     * Stays null until setCurrentStatus runs, and a code outside 0–4 leaves it unchanged;
     * getStatusParam unboxes it, so a null value throws there.
     */
    private Integer mailBoxStatus;
    public LetterListFragment() {
        super();
    }

    /**
     * When the framework rebuilds the fragment it uses the no-arg constructor, so the status comes
     * back through the saved-state path in onViewCreated instead.
     */
    public LetterListFragment(int currentLetterStatus) {
        super();
        setCurrentStatus(currentLetterStatus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentLetterStatus", currentStatus);
    }

    public void setBoxStatus(Integer currentLetterStatus) {
        // Switching on the Integer unboxes it, so a null argument throws; codes 4, 0 and 1 all
        // fall into the inbox.
        switch (currentLetterStatus) {
            case 4:
            case 0:
            case 1:
                // 收信箱
                mailBoxStatus = 0;
                break;
            case 3:
                // 发件箱
                mailBoxStatus = 1;
                break;
            case 2:
                // 草稿箱
                mailBoxStatus = 2;
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LetterBoxActivity) {
            this.activity = (LetterBoxActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_letter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A saved status, when present, overrides whatever the constructor or adapter set.
        if (savedInstanceState != null && savedInstanceState.containsKey("currentLetterStatus")) {
            setCurrentStatus(savedInstanceState.getInt("currentLetterStatus"));
        }
        super.onViewCreated(view, savedInstanceState);
        rootView = getView();
    }

    public void setCurrentStatus(int currentLetterStatus) {
        this.currentStatus = currentLetterStatus;
        setBoxStatus(currentStatus);
    }

    @Override
    public void initViews() {
        View errorTips = rootView.findViewById(R.id.errorTips);
        // Clicks on the error tip go to this fragment's onClick, which hides the tip and
        // refreshes.
        errorTips.setOnClickListener(this);

        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);

        // activity stays null if the host is not a LetterBoxActivity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);

        adapter = new LetterAdapter(activity, new LetterItemListener());
        recyclerView.setAdapter(adapter);

        onRefresh();
    }

    @Override
    public void initData() {
    }

    @Override
    public void releaseResources() {
    }

    /**
     * 只有收信箱的未读(0)、已读(1)传状态值，其余传空字符串
     */
    private String getStatusParam() {
        // Worked cases: outbox (mailBoxStatus 1) forces 4, giving ""; inbox with currentStatus 1
        // gives "1"; inbox with currentStatus 4 (all) gives "".
        int mailStatus;
        if (mailBoxStatus != 0) {
            mailStatus = 4;
        } else {
            mailStatus = currentStatus;
        }

        String statusParam;
        switch (mailStatus) {
            case 0:
            case 1:
                statusParam = String.valueOf(mailStatus);
                break;
            default:
                statusParam = "";
        }

        return statusParam;
    }

    @Override
    public void onRefresh() {
        // Refresh sends page 1, the status filter and the box type together, so the server filters
        // by both.
        JSONObject parames = getAuthParams();
        try {
            parames.put("page", 1);
            parames.put("mailStatus", getStatusParam());
            parames.put("mailBoxStatus", mailBoxStatus);

            page = 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/index/mailList.jspx", parames, new HttpClient.HttpCallback(activity) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jo) {

                if (jo.has("status")) {
                    int status = jo.optInt("status");
                    // A non-zero status, a missing list or an empty list all show the error view,
                    // so an empty first page is shown as an error; refreshComplete runs on every
                    // path.
                    if (status == 0 && jo.has("mailList")) {
                        JSONArray mailJSONArray = jo.optJSONArray("mailList");
                        if (mailJSONArray != null && mailJSONArray.length() > 0) {
                            adapter.setData(mailJSONArray);
                        } else {
                            toggleErrorView(true, recyclerView);
                        }
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                toggleErrorView(true, recyclerView);
                recyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void onLoadMore() {
        JSONObject parames = getAuthParams();
        try {
            // Pre-increment: page advances before the request and steps back if the
            // request fails. Right after a refresh this sends 2.
            parames.put("page", ++page);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/index/mailList.jspx", parames, new HttpClient.HttpCallback(activity) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jo) {
                if (jo.has("status")) {
                    int status = jo.optInt("status");
                    // On load-more an empty list is not an error: the list stays as it is and page
                    // keeps its advanced value.
                    if (status == 0 && jo.has("mailList")) {
                        JSONArray mailJSONArray = jo.optJSONArray("mailList");
                        if (mailJSONArray != null && mailJSONArray.length() > 0) {
                            adapter.appendData(mailJSONArray);
                        }
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }

                recyclerView.loadMoreComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                page--;
                recyclerView.loadMoreComplete();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.errorTips:
                toggleErrorView(false, recyclerView);
                onRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the one LetterItemListener uses to open the detail screen, so a
        // successful return reloads the list.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    /**
     * 点击信件条目之后，查看具体内容。
     */
    private class LetterItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View v, int pos) {
            // Positions from XRecyclerView count header rows, so the header count is subtracted to
            // index the adapter's data.
            JSONObject jo = adapter.getLetter(pos - recyclerView.getHeaderViewsCount());

            Intent intent = new Intent(activity, LetterDetailActivity.class);
            intent.putExtra("LETTER_SELECTED_KEY", jo.toString());
            // The detail screen gets the box type (0, 1 or 2), not the finer read/unread status.
            intent.putExtra("LETTERBOX_STATUS", mailBoxStatus);
            startActivityForResult(intent, 0);
        }

        @Override
        public void onItemLongClick(View v, int pos) {
        }
    }
}
