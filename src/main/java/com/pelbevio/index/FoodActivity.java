/*
 * Shows a three-column grid of food categories loaded from the server, above a search box that
 * sends the user to another screen. initViews wires the listeners, builds the grid adapter and
 * starts loadFoodTypes, whose callback fills the adapter or shows the error view over the
 * foodTypeId container. Tapping a category opens FoodListActivity with that category's JSON. The
 * keyboard's search action posts the keyword to the server, and the count in the reply decides
 * whether FoodDetailActivity or FoodListActivity opens. Tapping the error view hides it and
 * reloads the categories.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.index.adapter.FoodTypeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FoodTypeAdapter foodTypeAdapter;
    /**
     * Visible only while the search field has focus, as the focus listener in initViews sets it.
     */
    private ImageView deleteButton;
    private EditText searchEdit;
    private TextView escView;

    /**
     * Only a click on the child view with id view_circle_id inside a grid cell opens a screen, and
     * clicks on any other child view are ignored.
     */
    private class FoodTypeClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            switch (view.getId()) {
                case R.id.view_circle_id:
                    // Reads the category at the clicked position from the adapter's current
                    // JSONArray, which loadFoodTypes replaced when the list was last loaded.
                    JSONObject foodType = (JSONObject) foodTypeAdapter.getItems().opt(position);

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), FoodListActivity.class);
                    // The category is passed as a JSON string under the key foodItem, because an
                    // Intent extra cannot hold a JSONObject.
                    intent.putExtra("foodItem", foodType.toString());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }

        /**
         * Long presses are deliberately ignored.
         */
        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food);
        // Runs after setContentView, so any view lookups made during base initialization can find
        // the views of activity_food.
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The toolbar's own title is hidden; initViews puts the activity title into the
            // id_text_title TextView instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    public void initViews() {
        findViewById(R.id.errorTips).setOnClickListener(this);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        deleteButton = (ImageView) findViewById(R.id.search_iv_delete);
        deleteButton.setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.search_et_input);
        searchEdit.setOnClickListener(this);
        //获取主界面id
        recyclerView = (RecyclerView) findViewById(R.id.recycler_eat_id);
        escView = (TextView) findViewById(R.id.view_eat_esc_id);
        escView.setOnClickListener(this);
        //设置布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        foodTypeAdapter = new FoodTypeAdapter(this, new FoodTypeClickListener());
        recyclerView.setAdapter(foodTypeAdapter);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a query. Returning false leaves the event
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Copies the current text into a String before the asynchronous request, so
                    // later typing does not change the keyword being sent.
                    CharSequence searchText = v.getText().toString();
                    searchFoods(searchText);
                }
                return false;
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasfocus) {
                if (hasfocus) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });
        // Called last, because the response callback writes into foodTypeAdapter, which must
        // already exist.
        loadFoodTypes();
    }

    /**
     * 初始化标题栏布局
     */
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
            // Tapping the field shows the cancel text and the keyboard, and view_eat_esc_id
            // reverses both steps.
            case R.id.search_et_input:
                escView.setVisibility(View.VISIBLE);
                showKeyboard(searchEdit);
                break;
            case R.id.search_iv_delete:
                searchEdit.setText("");
                break;
            case R.id.view_eat_esc_id:
                escView.setVisibility(View.GONE);
                hideKeyboard(searchEdit);
                break;
            case R.id.errorTips:
                // Hides the error view before retrying; loadFoodTypes shows it again if the new
                // attempt fails or comes back empty.
                toggleErrorView(false, findViewById(R.id.foodTypeId));
                loadFoodTypes();
                break;

        }

    }

    /**
     * Adds the user's status from UserSession to the request params and posts them to the category
     * endpoint. If the put throws a JSONException, the exception is only printed and the request
     * is still sent.
     */
    private void loadFoodTypes() {
        try {
            String status = UserSession.getUserInfo().optString("status");
            getUserParams().put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/article/foodType.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object ret) {
                handleResponse((JSONObject) ret);
            }

            public void handleResponse(JSONObject jo) {
                try {
                    // getJSONArray throws when "articles" is missing or is not an array, and the
                    // catch below shows the error view. An empty array also leads to the error
                    // view.
                    JSONArray foodType = jo.getJSONArray("articles");

                    if (foodType != null && foodType.length() > 0) {
                        foodTypeAdapter.setItems(foodType);
                    } else {
                        toggleErrorView(true, findViewById(R.id.foodTypeId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    toggleErrorView(true, findViewById(R.id.foodTypeId));
                }

            }

            @Override
            public void onError(Request request, Exception e) {
                // Network or transport failures pass the exception to showErrorView over the same
                // container.
                showErrorView(true, findViewById(R.id.foodTypeId), e);
            }
        });
    }

    /**
     * Sends status and keyword, then routes on the reply's count. For example, count 1 opens the
     * detail of the first entry in "foods"; count 5 opens the list for the keyword; count 0, or a
     * reply without "count" because optInt falls back to 0, opens the list with an extra "flag". A
     * negative count opens nothing.
     */
    private void searchFoods(CharSequence keyword) {
        try {
            String status = UserSession.getUserInfo().optString("status");
            getUserParams().put("status", status);
            getUserParams().put("keyword", keyword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/article/foodQuery.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object ret) {
                handleResponse((JSONObject) ret);
            }

            public void handleResponse(JSONObject jo) {
                // A null reply or an empty JSON object shows the error view instead of navigating.
                if (jo != null && jo.length() > 0) {
                    int count = jo.optInt("count");
                    JSONArray foodList = jo.optJSONArray("foods");
                    if (count == 1) {

                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), FoodDetailActivity.class);
                        // Uses the foodItem key, which FoodDetailActivity.initViews parses to get
                        // the food id.
                        intent.putExtra("foodItem", foodList.optJSONObject(0).toString());
                        startActivity(intent);
                    }


                    if (count > 1) {

                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), FoodListActivity.class);
                        // The keyword is read back through getUserParams(), not from the method
                        // argument.
                        intent.putExtra("keyword", getUserParams().optString("keyword"));
                        startActivity(intent);
                    }

                    if (count == 0) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), FoodListActivity.class);
                        intent.putExtra("keyword", getUserParams().optString("keyword"));
                        // Marks the zero-result case, so the list screen receives the same keyword
                        // as when count is above 1, plus this extra.
                        intent.putExtra("flag", "flag");
                        startActivity(intent);
                    }
                } else {
                    toggleErrorView(true, findViewById(R.id.foodTypeId));
                }

            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, findViewById(R.id.foodTypeId), e);
            }
        });
    }

    /**
     * 显示输入法
     */
    private void showKeyboard(View v) {
        // Focusability is switched back on first, because hideKeyboard turns it off, and
        // requestFocus does nothing on a view that cannot take focus.
        v.setFocusableInTouchMode(true);
        v.setFocusable(true);
        v.requestFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyboard(View v) {
        // Turning focusability off takes focus away from the field, which makes the focus listener
        // hide the delete icon.
        v.setFocusableInTouchMode(false);
        v.setFocusable(false);
        v.requestFocus();
        try {
            // The token is null while the view is detached from a window, and in that case no hide
            // request is made. Any exception thrown here is ignored.
            IBinder windowToken = v.getWindowToken();
            if (windowToken != null) {
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {

        }
    }


}
