/*
 * Lets the user pick recipients from a list fetched over HTTP and returns the picks to the caller.
 * onRefresh loads the leader array, and markSelected flags entries whose ids appear in the
 * RECIPIENT_SELECTED_KEY extra before the adapter shows them. Row taps toggle selection, and
 * updateConfirmState enables confirm only while something is selected. Confirm returns the
 * adapter's selected items as JSON text under the same extra key with RESULT_OK.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.RecipientAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientPickerActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private XRecyclerView recyclerView;
    private RecipientAdapter adapter;
    private TextView confirmButton;
    private final String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_picker);
        super.initActivity();
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only pull-to-refresh is used; loading more is turned off and onLoadMore does nothing.
        recyclerView.setLoadingMoreEnabled(false);
        adapter = new RecipientAdapter(this, new RecipientItemListener());
        recyclerView.setAdapter(adapter);
        // Sets the confirm button's state before the first load, then fetches the list.
        updateConfirmState();
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onRefresh() {
        HttpClient.send("https://api.example/index/getRecipients.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleRecipients((JSONObject) data);
            }

            public void handleRecipients(JSONObject response) {
                // A response without leader leaves the list as it is; an empty or missing array
                // shows the error view over the list.
                if (response.has("leader")) {
                    JSONArray recipientsJsonArray = response.optJSONArray("leader");
                    if (recipientsJsonArray != null && recipientsJsonArray.length() > 0) {
                        adapter.setItems(markSelected(recipientsJsonArray));
                        updateConfirmState();
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                }
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {

                // Failures only stop the refresh indicator, so the list can be pulled again.
                recyclerView.refreshComplete();
            }
        });
    }

    /**
     * Returns null when there are no extras, no key, an empty string, or text that does not parse
     * as a JSON array.
     */
    private JSONArray getSelectedContacts() {
        JSONArray contacts = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("RECIPIENT_SELECTED_KEY")) {
            String contactsStr = bundle.getString("RECIPIENT_SELECTED_KEY");
            if (!TextUtils.isEmpty(contactsStr)) {
                try {
                    contacts = new JSONArray(contactsStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return contacts;
    }

    /**
     * Every recipient first gets SELECTED_KEY 0, then each preselected contact sets 1 on the first
     * recipient with the same id: contacts [{id:5}] over ids 3, 5, 7 give 0, 1, 0. optInt yields 0
     * when id is absent, so entries without an id match each other.
     */
    private JSONArray markSelected(JSONArray recipientsJsonArray) {
        JSONArray contacts = getSelectedContacts();
        for (int i = 0; i < recipientsJsonArray.length(); i++) {
            JSONObject object = recipientsJsonArray.optJSONObject(i);
            try {
                object.put("SELECTED_KEY", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (contacts != null) {
            for (int f = 0; f < contacts.length(); f++) {
                JSONObject contact = contacts.optJSONObject(f);
                if (contact == null) {
                    continue;
                }
                for (int i = 0; i < recipientsJsonArray.length(); i++) {
                    JSONObject recipient = recipientsJsonArray.optJSONObject(i);
                    if (recipient.optInt("id") == contact.optInt("id")) {
                        try {
                            recipient.put("SELECTED_KEY", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        Log.d(tag, recipientsJsonArray.toString());
        return recipientsJsonArray;
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.confirm:
                Intent intent = new Intent();
                intent.putExtra("RECIPIENT_SELECTED_KEY",
                        adapter.getSelectedItems().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private void updateConfirmState() {
        // Confirm is enabled only while at least one item is selected.
        boolean z = adapter.getSelectedItems().length() > 0;
        confirmButton.setEnabled(z);
    }

    class RecipientItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            switch (view.getId()) {
                case R.id.recipientItemLayout:
                case R.id.selectedFlag:
                    // The click position is one above the adapter index, so position 1 toggles
                    // item 0; the confirm state is refreshed after each toggle.
                    adapter.toggleSelection(position - 1);
                    updateConfirmState();
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }


}
