/*
 * Shows a paged list of foods fetched over HTTP, either for one category passed in as a JSON food
 * item or for a search keyword, and lets the user start a new search from its search box. Every
 * request sends the shared parameter object from getUserParams(). initViews, onRefresh, onLoadMore
 * and searchFood each edit that object in place, so whichever of typeId, keyword, status and page
 * it holds at send time is what the server receives. initViews picks requestUrl from the intent
 * and calls onRefresh for page one, after which the list widget drives onRefresh and onLoadMore. A
 * search from the box does not reload this list; it opens a detail screen or another instance of
 * this activity, depending on the match count.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.FoodListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodListActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private EditText searchInput;
    private ImageView clearButton;
    private TextView cancelButton;
    private final String tag = getClass().getSimpleName();
    private FoodListAdapter adapter;

    private XRecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    /**
     * Last page number requested: onRefresh resets it to 1, and onLoadMore advances it before
     * sending and rolls it back on failure.
     */
    private int page = 1;
    /**
     * Endpoint used by onRefresh and onLoadMore; it is assigned only in initViews, so it stays
     * null when the intent carries neither extra.
     */
    private String requestUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foodlist);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    public void initViews() {
        findViewById(R.id.errorTips).setOnClickListener(this);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        emptyLayout = (RelativeLayout) findViewById(R.id.foodlistid);
        clearButton = (ImageView) findViewById(R.id.search_iv_delete);
        clearButton.setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_et_input);
        searchInput.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.view_eat_esc_id);
        cancelButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.id_text_title);

        // The search key on the soft keyboard runs searchFood with the current text; returning
        // false lets the default editor handling run as well.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchText = v.getText().toString();
                    searchFood(searchText);
                }
                return false;
            }
        });
        // The clear button is visible only while the search box holds focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_eat_id);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setHasFixedSize(true);
        // Row clicks go to FoodItemListener, which opens the detail screen.
        adapter = new FoodListAdapter(this, new FoodItemListener());
        recyclerView.setAdapter(adapter);
        //接收传值
        Intent intent = getIntent();
        // A category item arrives as JSON text: its name becomes the title and its id is sent as
        // typeId, and any earlier keyword is removed so the server filters by category alone.
        String foodItemStr = intent.getStringExtra("foodItem");
        if (foodItemStr!=null) {
            try {
                JSONObject foodItem = new JSONObject(foodItemStr);
                title.setText(foodItem.optString("name"));
                int typeId = foodItem.optInt("id");
                getUserParams().put("typeId", typeId);
                if (!getUserParams().isNull("keyword")) {
                    getUserParams().remove("keyword");
                }
                requestUrl = "https://api.example/article/foodList.jspx";
                onRefresh();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A keyword extra switches to the query endpoint and drops typeId; this branch runs after
        // the category branch, so when both extras are present requestUrl ends as the query
        // endpoint.
        String keyword = intent.getStringExtra("keyword");
        String flag = intent.getStringExtra("flag");
        if (keyword != null) {
            title.setText(R.string.searchResult);
            requestUrl = "https://api.example/article/foodQuery.jspx";
            if (!getUserParams().isNull("typeId")) {
                getUserParams().remove("typeId");
            }
            // Without flag, the keyword is stored and the first page is loaded. With flag (set by
            // searchFood when the server counted zero matches), no request is sent and a not-found
            // message naming the keyword is shown instead.
            if (flag == null) {
                try {
                    getUserParams().put("keyword", keyword);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onRefresh();
            }else{
                TextView error = (TextView) findViewById(R.id.errorId);
                error.setVisibility(View.VISIBLE);
                error.setText("没有找到\""+keyword+"\"的相关结果");
            }
        }
}

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                finish();
                break;
            // Tapping the box shows the cancel button and raises the keyboard; cancel hides both
            // again.
            case R.id.search_et_input:
                cancelButton.setVisibility(View.VISIBLE);
                showKeyboard(searchInput);
                break;
            case R.id.search_iv_delete:
                searchInput.setText("");
                break;
            case R.id.view_eat_esc_id:
                cancelButton.setVisibility(View.GONE);
                hideKeyboard(searchInput);
                break;
            // Tapping the error tip retries from the first page.
            case R.id.errorTips:
                onRefresh();
            default:
                break;
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * Resets paging to page 1 and copies the signed-in user's status into the parameters before
     * sending, so each refresh starts over with the current status.
     */
    @Override
    public void onRefresh() {
        try {
            String status = UserSession.getUserInfo().optString("status");
            getUserParams().put("status", status);
            getUserParams().put("page", 1);
            page = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send(requestUrl, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleFoodList((JSONObject) data);
            }

            // Hides the empty view first, then either replaces the adapter's items or shows the
            // empty view when foods is missing or empty; refreshComplete runs in both branches to
            // stop the pull indicator.
            public void handleFoodList(JSONObject jsonObject) {
                toggleErrorView(false, emptyLayout);
                JSONArray foodList = jsonObject.optJSONArray("foods");
                if (foodList != null && foodList.length() > 0) {
                    adapter.setItems(foodList);
                } else {
                    toggleErrorView(true, emptyLayout);
                }
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, emptyLayout, e);
                recyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Increments page before the request, so the new value is the one sent; for example, after
        // page 2 the request asks for 3.
        try {
            getUserParams().put("page", ++page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send(requestUrl, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleMoreFoods((JSONObject) data);
            }

            // Appends a non-empty page; an empty or missing foods array only ends the loading
            // state and leaves the list unchanged.
            public void handleMoreFoods(JSONObject jsonObject) {
                JSONArray foodList = jsonObject.optJSONArray("foods");
                if (foodList != null && foodList.length() > 0)
                    adapter.addItems(foodList);
                recyclerView.loadMoreComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                // Rolls page back (for example, from 3 to 2) so the next onLoadMore asks for the
                // same failed page again.
                page--;
                showErrorView(true, emptyLayout, e);
                recyclerView.loadMoreComplete();
            }
        });
    }

    /**
     * Clears typeId and page so the query matches by keyword alone, then sets status and keyword
     * and posts straight to the query endpoint rather than through requestUrl.
     */
    private void searchFood(CharSequence keyword) {
        if (!getUserParams().isNull("typeId")) {
            getUserParams().remove("typeId");
        }
        if (!getUserParams().isNull("page")) {
            getUserParams().remove("page");
        }
        try {
            String status = UserSession.getUserInfo().optString("status");
            getUserParams().put("status", status);
            getUserParams().put("keyword", keyword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/article/foodQuery.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                handleSearchResult((JSONObject) data);
            }

            public void handleSearchResult(JSONObject jsonObject) {
                // Routes on count: 1 opens the detail screen with the first food, more than 1
                // opens a new list for the keyword, and 0 opens a new list with flag set so that
                // list shows the not-found message; a null or empty body shows the empty view
                // here.
                if (jsonObject != null && jsonObject.length() > 0){
                    int count = jsonObject.optInt("count");
                    JSONArray foodList = jsonObject.optJSONArray("foods");
                    if (count == 1){
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),FoodDetailActivity.class);
                        intent.putExtra("foodItem",foodList.optJSONObject(0).toString());
                        startActivity(intent);
                    }
                    if (count > 1){
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),FoodListActivity.class);
                        intent.putExtra("keyword",getUserParams().optString("keyword"));
                        startActivity(intent);
                    }
                    if (count == 0){
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),FoodListActivity.class);
                        intent.putExtra("keyword",getUserParams().optString("keyword"));
                        intent.putExtra("flag","flag");
                        startActivity(intent);
                    }
                } else {
                    toggleErrorView(true, emptyLayout);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, emptyLayout, e);
            }
        });
    }

    /**
     * Re-enables focus and requests it before asking the input method to show, because the
     * keyboard attaches to the focused view.
     */
    private void showKeyboard(View view) {
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.requestFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Makes the view unfocusable so it gives up focus, then hides the keyboard through the view's
     * window token. A null token (view not attached) skips the call, and any exception from the
     * input method is ignored.
     */
    private void hideKeyboard(View view) {
        view.setFocusableInTouchMode(false);
        view.setFocusable(false);
        view.requestFocus();
        try{
            IBinder binder = view.getWindowToken();
            if(binder != null)
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(binder, 0);
        }catch (Exception e){}
    }

    /**
     * Opens the detail screen for a tapped row, passing the item as JSON text under foodItem, the
     * same extra that initViews reads.
     */
    private class FoodItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            switch (view.getId()) {
                case R.id.foodList_item_id:
                    // The click position is one higher than the item's index in the adapter's
                    // array, so position 1 maps to item 0.
                    JSONObject foodItem = (JSONObject) adapter.getItems().opt(position - 1);
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), FoodDetailActivity.class);
                    intent.putExtra("foodItem", foodItem.toString());
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
