/*
 * Shows a 42-day meal plan read from a bundled SQLite database. A horizontal strip of day labels
 * sits on top, and below it a vertical list whose header holds five meal text views and a WebView
 * for an article. initViews builds the day strip, creates the meals adapter and its header, looks
 * up the header's views and then loads the last day. Tapping a day in the strip scrolls it toward
 * the middle, clears the header texts and calls loadMeals for that day. loadMeals queries the
 * database for the chosen day, writes the menu names for each type into the header, shows or hides
 * the article, and hands up to two recommended dishes to the meals adapter.
 */
package com.pelbevio.index;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.index.adapter.DetailMealsAdapter;
import com.pelbevio.index.adapter.MonthMealsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthOfMealsActivity extends BaseActivity {

    private WindowManager windowManager;
    private RecyclerView mealsRecycler;
    private MonthMealsAdapter dayAdapter;
    private DetailMealsAdapter mealsAdapter;
    private JSONArray days;
    /**
     * Zero-based index of the day shown on open; 41 is the last of the 42 labels, so loadMeals
     * queries day 42.
     */
    private int initialDay = 41;
    private WebView contentView;
    private RecyclerView bannerRecycler;
    private LinearLayoutManager bannerLayoutManager;
    private TextView breakfastView;
    private TextView middleView;
    private TextView daytimeView;
    private TextView dinnerView;
    private TextView eveningView;
    private String tag = getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_meals);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        windowManager = getWindowManager();
    }

    /**
     * Inflates the header layout against the meals list without attaching it, then hands it to the
     * adapter; the header's text views can only be found after this runs.
     */
    private void addHeader(RecyclerView view) {
        View header = LayoutInflater.from(this).inflate(R.layout.activity_header_meals, view, false);
        mealsAdapter.setHeaderView(header);
    }

    /**
     * Current display width in pixels, used to size the dish images.
     */
    private int screenWidth() {
        windowManager = getWindowManager();
        DisplayMetrics metric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());
        bannerRecycler = (RecyclerView) findViewById(R.id.id_rec_banner);
        bannerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        bannerRecycler.setLayoutManager(bannerLayoutManager);
        // initDays has to run before setAdapter because it is what creates dayAdapter.
        initDays();
        bannerRecycler.setAdapter(dayAdapter);

        // Image height is 7/12 of the screen width; for example, a width of 1080 px gives 630 px.
        int imgHeight = screenWidth() * 7 / 12;
        mealsRecycler = (RecyclerView) findViewById(R.id.recycler_view_id);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mealsRecycler.setLayoutManager(mlinearLayoutManager);
        mealsRecycler.setHasFixedSize(true);
        mealsAdapter = new DetailMealsAdapter(this, imgHeight, new PlaceholderItemListener());
        mealsRecycler.setAdapter(mealsAdapter);
        // The header must be set before the six lookups below, which search inside it.
        addHeader(mealsRecycler);
        breakfastView = (TextView) mealsAdapter.getHeaderView().findViewById(R.id.id_breakfast_content);
        middleView = (TextView) mealsAdapter.getHeaderView().findViewById(R.id.id_middle_content);
        daytimeView = (TextView) mealsAdapter.getHeaderView().findViewById(R.id.id_daytime_content);
        dinnerView = (TextView) mealsAdapter.getHeaderView().findViewById(R.id.id_dinner_content);
        eveningView = (TextView) mealsAdapter.getHeaderView().findViewById(R.id.id_evening_content);
        contentView = (WebView) mealsAdapter.getHeaderView().findViewById(R.id.web_view_id);

        // Scrolls the strip to the opening day and loads it last, once every header field is
        // assigned, since loadMeals writes into them.
        bannerRecycler.smoothScrollToPosition(initialDay);
        loadMeals(initialDay);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }


    /**
     * Builds 42 JSON objects whose periodName is the 1-based day number plus the day suffix (index
     * 0 gets 1天), then wraps them in the strip adapter with DayItemListener.
     */
    private void initDays() {
        String[] dayLabels = new String[42];
        for (int i = 0; i < dayLabels.length; i++) {
            dayLabels[i] = (i + 1) + "天";
        }
        days = new JSONArray();
        for (int i = 0; i < dayLabels.length; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("periodName", dayLabels[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            days.put(object);
        }
        dayAdapter = new MonthMealsAdapter(days, new DayItemListener());

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns the zero-based position into the 1-based day string used by all three queries
     * (position 41 becomes 42). Each call gets a database from DatabaseHelper and closes it at the
     * end.
     */
    public void loadMeals(int position) {
        String periodName = String.valueOf(position + 1);
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase database = dbHelper.openDatabase(R.raw.yuezican, "yuezican.db");
        //文章
        Cursor cor = database.rawQuery("select * from confinement where day = ?", new String[]{periodName});
        if (cor != null) {
            if (cor.moveToFirst()) {
                // Column 1 of each row decides whether the article shows: for 1, 8, 15, 22, 27 and
                // 34, column 2 is loaded as HTML into the WebView and shown, and any other value
                // hides it. Each row overrides the previous one, so the last row decides.
                do {
                    int day = cor.getInt(1);
                    String content = cor.getString(2);
                    switch (day) {
                        case 1:
                            contentView.loadData(content, "text/html; charset=UTF-8", null);
                            contentView.reload();
                            contentView.setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            contentView.loadData(content, "text/html; charset=UTF-8", null);
                            contentView.reload();
                            contentView.setVisibility(View.VISIBLE);
                            break;
                        case 15:
                            contentView.loadData(content, "text/html; charset=UTF-8", null);
                            contentView.reload();
                            contentView.setVisibility(View.VISIBLE);
                            break;
                        case 22:
                            contentView.loadData(content, "text/html; charset=UTF-8", null);
                            contentView.reload();
                            contentView.setVisibility(View.VISIBLE);
                            break;
                        case 27:
                            contentView.loadData(content, "text/html; charset=UTF-8", null);
                            contentView.reload();
                            contentView.setVisibility(View.VISIBLE);
                            break;
                        case 34:
                            contentView.loadData(content, "text/html; charset=UTF-8", null);
                            contentView.reload();
                            contentView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            contentView.setVisibility(View.GONE);
                            break;
                    }
                } while (cor.moveToNext());
            }
            cor.close();
        }
        //今日推荐菜
        Cursor cursor = database.rawQuery("select a.* from menu a,menulink b where a.id = b.menuid  and b.dayid = ? and istop = 1 limit 0,2", new String[]{periodName});
        //今日菜单
        Cursor cur = database.rawQuery("select type,group_concat(a.name) names from menu a,menulink b where a.id = b.menuid  and b.dayid = ? group by type", new String[]{periodName});
        // cursor holds at most two of the day's dishes flagged istop = 1 (limit 0,2); cur groups
        // all of the day's dish names by type, joined by group_concat.
        JSONArray recommendList = new JSONArray();
        JSONArray menusArray = new JSONArray();
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    JSONObject menus = new JSONObject();
                    // Types 1 to 5 fill the five header fields in order; a type with no row leaves
                    // its field untouched, which is why the day listener clears them before each
                    // load.
                    int type = cur.getInt(0);
                    String names = cur.getString(1);
                    try {
                        menus.putOpt("type", type);
                        menus.putOpt("names", names);
                        switch (type) {
                            case 1:
                                breakfastView.setText(names);
                                break;
                            case 2:
                                middleView.setText(names);
                                break;
                            case 3:
                                daytimeView.setText(names);
                                break;
                            case 4:
                                dinnerView.setText(names);
                                break;
                            case 5:
                                eveningView.setText(names);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    menusArray.put(menus);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Copies columns 0 to 7 by position into named keys, so the menu table's
                    // column order must be id, name, img, review, material, method, tips, istop.
                    JSONObject contentValues = new JSONObject();
                    try {
                        contentValues.put("id", cursor.getInt(0));
                        contentValues.put("name", cursor.getString(1));
                        contentValues.put("img", cursor.getString(2));
                        contentValues.put("review", cursor.getString(3));
                        contentValues.put("material", cursor.getString(4));
                        contentValues.put("method", cursor.getString(5));
                        contentValues.put("tips", cursor.getString(6));
                        contentValues.put("istop", cursor.getInt(7));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recommendList.put(contentValues);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Closed only after all three cursors have been read and closed.
        database.close();
        // Replaces the list rows with the recommended dishes; the array is empty when the day has
        // none flagged.
        mealsAdapter.setData(recommendList);

    }

    /**
     * No-op listener; rows in the meals list have no click behavior.
     */
    private class PlaceholderItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {

        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    class DayItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            switch (view.getId()) {
                case R.id.id_item_day:
                    // Midpoint of the visible day positions; for example, first 3 and last 9 give
                    // (9-3)/2+3 = 6.
                    int preCenter = (bannerLayoutManager.findLastVisibleItemPosition() - bannerLayoutManager.findFirstVisibleItemPosition()) / 2 + bannerLayoutManager.findFirstVisibleItemPosition();
                    int i;
                    // Targets one step past the tapped day on its side of the midpoint, so it
                    // lands away from the strip edge: with a midpoint of 6, tapping 8 scrolls to 9
                    // and tapping 4 scrolls to 3.
                    if (position > preCenter) {
                        i = position + 1;  //全屏居中
                    } else {
                        i = position - 1;
                    }
                    // Position 0 is excluded from scrolling (the left branch would target -1), but
                    // its meals still load below.
                    if (position > 0 && position < dayAdapter.getItemCount()) {
                        bannerRecycler.smoothScrollToPosition(i);
                    }
                    // Clears all five meal fields so that types missing for the new day don't keep
                    // the previous day's names.
                    breakfastView.setText(null);
                    middleView.setText(null);
                    daytimeView.setText(null);
                    dinnerView.setText(null);
                    eveningView.setText(null);
                    loadMeals(position);
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

}
