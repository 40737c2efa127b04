/*
 * Shows a B-ultrasound reference page with two parts: a three-column grid of detail items read
 * from the bchaodetail table, and a table of reference values for the pregnancy week picked in a
 * dialog. Both reads open the bundled bchao.db through DatabaseHelper and close it when done.
 * Tapping the week field opens showNumberPicker, whose NumberSelectListener writes the chosen week
 * back to the spinner text. It then either fills the value table through loadBchaoData or, for
 * weeks 1 to 4, shows a short message instead. Tapping a grid item sends its name and an
 * HTML-wrapped description to BchaoContentActivity.
 */
package com.pelbevio.index;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.common.util.manager.FullyGridLayoutManager;
import com.pelbevio.index.adapter.BchaoDetailAdapter;
import com.pelbevio.index.adapter.TimeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * B超单详情页面
 * ==========================
 *
 *
 */
public class BchaoActivity extends BaseActivity {

    private RecyclerView bchaoList;
    private BchaoDetailAdapter bchaoAdapter;
    /**
     * Week picker dialog, created in showNumberPicker and dismissed by NumberSelectListener once a
     * week is chosen.
     */
    private AlertDialog dialog;
    private LinearLayout spinnerLayout;
    /**
     * Adapter of the most recently opened picker; NumberSelectListener reads the chosen week from
     * it by position, so it is replaced each time the picker opens.
     */
    private TimeAdapter numberAdapter;
    /**
     * The activity itself, used as the Context for the views built in loadBchaoData and in the
     * listeners.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bchao);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is hidden because initViews puts the page title in the id_text_title
        // view instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());

        // detail list view init
        bchaoList = (RecyclerView) findViewById(R.id.recycler_b_id);
        // Lays the detail items out three per row.
        FullyGridLayoutManager gridLayoutManager= new FullyGridLayoutManager(this, 3);
        spinnerLayout= (LinearLayout) findViewById(R.id.spinner_liner_id);
        spinnerLayout.setOnClickListener(this);

        //初始化焦点
        ScrollView scrollView = (ScrollView) findViewById(R.id.bDetailsctollId);
        // The scroll view takes focus so that no child view holds it when the page opens.
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();

        bchaoList.setLayoutManager(gridLayoutManager);
        bchaoList.setHasFixedSize(true);

        bchaoAdapter = new BchaoDetailAdapter(this, new DetailClickListener());
        JSONArray jsonArray = new JSONArray();
        /// 获取数据库里面的内容
        DatabaseHelper dbManager = new DatabaseHelper(this);
        SQLiteDatabase database = dbManager.openDatabase(R.raw.bchao, "bchao.db");
        // Each row gives column 1 as the item name and column 2 as its description, and the id
        // ordering sets the grid order; column 0 is not read.
        Cursor cur = database.rawQuery("select * from bchaodetail order by id asc", null);
        if (cur != null && cur.moveToFirst()) {
            do {
                JSONObject bchaoDetail = new JSONObject();
                // putOpt can throw JSONException; a row that fails is logged and left out, so the
                // grid just has one item fewer.
                try {
                    bchaoDetail.putOpt("name", cur.getString(1));
                    bchaoDetail.putOpt("description", cur.getString(2));
                    jsonArray.put(bchaoDetail);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } while (cur.moveToNext());

        }
        // Closed only after every row has been copied into JSON, since the cursor reads from this
        // database.
        dbManager.closeDatabase();
        bchaoAdapter.setItems(jsonArray);
        bchaoList.setAdapter(bchaoAdapter);

        /// 初始化显示怀孕40周的数据
        TextView spinner = (TextView) findViewById(R.id.spinner_id);
        // The value table is filled on open only when the layout's spinner text is exactly "40";
        // otherwise it stays empty until a week is picked.
        if( spinner.getText().equals("40")) {
            TableLayout bchaoData = (TableLayout) findViewById(R.id.bchao_data_id);
            bchaoData.setPadding(0, 30, 0, 30); //设置TableLayout上下内边距
            loadBchaoData( bchaoData, "40");
        }

    }


    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.unit_id), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.spinner_liner_id:
                showNumberPicker();
                break;
            case R.id.id_fa_back:
                onBackPressed();
                break;
        }
    }

    /**
     * 选择孕周
     */
    protected void showNumberPicker( ){

       // The custom layout is set on the window after show(), so it replaces the dialog's default
       // content rather than being replaced by it.
       dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_bchao_info);

        //Recycler view init
        RecyclerView recyclerView = (RecyclerView) window.findViewById(R.id.recycler_view_id);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mlinearLayoutManager);
        recyclerView.setHasFixedSize(true);

        //初始化孕周数据
        JSONArray array = new JSONArray();
        // Builds 40 items, {"num":1} through {"num":40}, so list position p holds week p + 1.
        int num = 1;
        for (int i = num; i<= 40;i++){
            JSONObject object = new JSONObject();
            try {
                object.putOpt("num", i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }

        TextView spinner= (TextView) findViewById(R.id.spinner_id);
        CharSequence textValue = spinner.getText();
        int mSelectedPosition;           //未选择时默认为第40周
        // Maps the current week text to a list position: empty text selects week 40 (position 39),
        // and "12" gives 12 - 1 = 11. The text has to be a whole number from 1 to 40 to land
        // inside the list.
        if( TextUtils.isEmpty( textValue )){
            mSelectedPosition = 39;
        }else {
            mSelectedPosition = Integer.valueOf(textValue.toString())-1;
        }

        numberAdapter = new TimeAdapter(this, array, new NumberSelectListener(), mSelectedPosition);
        recyclerView.setAdapter( numberAdapter );
        // Scrolls so the preselected week is visible when the dialog opens.
        recyclerView.scrollToPosition( mSelectedPosition );
    }

    /**
     * 加载数据库内容
     */
    public void loadBchaoData(TableLayout bchaoData, String value) {
        DatabaseHelper dbManager = new DatabaseHelper(context);
        SQLiteDatabase database = dbManager.openDatabase(R.raw.bchao, "bchao.db");
        // Looks up rows whose yunzhou column equals the week text, which is bound as a query
        // parameter; if no row matches, the table keeps whatever it showed before.
        Cursor cur = database.rawQuery("select * from bchao where yunzhou = ?", new String[]{ value });
        if (cur != null && cur.moveToFirst()) {
            do {
                String[] culumnNames = cur.getColumnNames();
                // Each matching row clears the table before adding its own rows, so with several
                // matches only the last one stays on screen.
                bchaoData.removeAllViews();

                TableRow tableRow2 = new TableRow(context);
                TextView dataTitle = new TextView(context);
                dataTitle.setText("B超单相关对应值如下:");
                dataTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
                tableRow2.addView(dataTitle);
                bchaoData.addView(tableRow2);

                for (String name : culumnNames) {
                    int dex = cur.getColumnIndex(name);
                    // Columns 0 and 1 and NULL values are skipped; every other column becomes one
                    // row of label, unit and value, in the table's column order.
                    if (cur.getString(dex) != null && dex != 0 && dex != 1) {
                        TableRow tableRow = new TableRow(context);
                        // Centimetres is the default unit and only the H column switches it to a
                        // count; a column not listed in the switch keeps its raw name as the
                        // label.
                        String unit = "(厘米)";
                        switch (name) {
                            case "BPD" :
                                name = "BPD双顶径";
                                break;
                            case "HC":
                                name = "HC头围";
                                break;
                            case "AC":
                                name = "AC腹围";
                                break;
                            case "HL":
                                name = "HL肱骨长";
                                break;
                            case "FL":
                                name = "FL股骨长";
                                break;
                            case "H":
                                name = "H胎心";
                                unit = "(次)";
                                break;
                            case "AFI":
                                name = "AFI羊水指数";
                                break;
                            case "CRL":
                                name= "CRL顶臀长";
                                break;
                        }
                        TextView dataName = new TextView(context);
                        dataName.setText(name);
                        dataName.setTextColor(ContextCompat.getColor(context, R.color.black));

                        TextView dataView = new TextView(context);
                        dataView.setTextColor(ContextCompat.getColor(context, R.color.black));
                        dataView.setTextSize(10);
                        dataView.setText(unit);

                        LinearLayout hNameLayout = new LinearLayout(context);
                        hNameLayout.setGravity(Gravity.CENTER_VERTICAL);
                        // The name block gets a fixed width from dimens so the value boxes line up
                        // across rows.
                        int bchao_name_width = (int) getResources().getDimension(R.dimen.bchao_name_width);
                        hNameLayout.setLayoutParams(new LinearLayout.LayoutParams( bchao_name_width, LinearLayout.LayoutParams.WRAP_CONTENT));
                        hNameLayout.setOrientation(LinearLayout.HORIZONTAL);
                        hNameLayout.addView(dataName);
                        hNameLayout.addView(dataView);

                        TextView view = new TextView(context);
                        view.setGravity(Gravity.CENTER);
                        DisplayMetrics metric = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metric);
                        int widthPixels = metric.widthPixels;  // 屏幕宽度（像素）
                        int heightPixels = metric.heightPixels;  // 屏幕高度（像素）
                        float density = metric.density;  // 屏幕密度
                        int densityDpi = metric.densityDpi;  // 屏幕密度DPI
                        int bchao_width = (int) getResources().getDimension(R.dimen.bchao_width);
                        // The value box has a fixed width from dimens and is 80 px high, with
                        // centred text.
                        view.setLayoutParams(new LinearLayout.LayoutParams( bchao_width, 80));
                        // setBackground is available from API 16; below that the box is shown
                        // without the drawable background.
                        if (Build.VERSION.SDK_INT >= 16) {
                            view.setBackground( ContextCompat.getDrawable(context, R.drawable.shape_detail_bchao));
                        }
                        view.setClickable(false);
                        view.setText(cur.getString(dex));

                        LinearLayout hObjectLayout = new LinearLayout(context);
                        hObjectLayout.setPadding(0,5,0,5);
                        hObjectLayout.setGravity(Gravity.CENTER_VERTICAL);
                        hObjectLayout.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        hObjectLayout.setOrientation(LinearLayout.HORIZONTAL);
                        hObjectLayout.addView(hNameLayout);
                        hObjectLayout.addView(view);

                        tableRow.addView(hObjectLayout);
                        bchaoData.addView(tableRow);
                    }

                }
            } while (cur.moveToNext());
        }
        dbManager.closeDatabase();
    }

    /**
     * Receives the week chosen in the picker and updates the value table, the spinner text and the
     * dialog in turn.
     */
    class NumberSelectListener implements ItemClickListener {
        @Override
        public void onItemLongClick(View view, int position) {

        }

        @Override
        public void onItemClick2(View view, int position) {
            TableLayout bchaoData = (TableLayout) findViewById(R.id.bchao_data_id);
            bchaoData.setPadding(0, 30, 0, 30);
            JSONObject object = numberAdapter.getItem(position);
            String num = object.optString("num");
            // Weeks 1 to 4 show a coloured HTML message instead of querying the table: week 3
            // gives the message, while week 5 calls loadBchaoData with "5".
            if( Integer.valueOf(num)<=4 ){
                bchaoData.removeAllViews();
                TextView textView = new TextView( context );
                textView.setText(Html.fromHtml("<font color=#72bb38>亲~</font><font color=black>您现在是孕早期，这个时候B超是为了确定宫内妊娠是否正常</font>"));
                bchaoData.addView(textView);
            }else {
                loadBchaoData(bchaoData, num);
            }
            ((TextView)findViewById(R.id.spinner_id)).setText( num );
            dialog.dismiss();
        }
    }

    /**
     * Opens the content page for a tapped grid item; taps on other view ids inside the item are
     * ignored.
     */
    class DetailClickListener implements ItemClickListener {
        @Override
        public void onItemLongClick(View view, int position) {

        }

        @Override
        public void onItemClick2(View view, int position) {
            switch (view.getId()){
                case R.id.bchao_detail_id:
                    // position indexes the same JSON array the adapter was given in initViews.
                    JSONObject bchao = (JSONObject) bchaoAdapter.getItems().opt(position);
                    Intent intent = new Intent();
                    intent.setClass(BchaoActivity.this.getApplicationContext(), BchaoContentActivity.class);
                    Bundle bundle = new Bundle();
                    String description =   bchao.optString("description").toString();
                    // Wraps the text in a justified, double-spaced div so the WebView on the next
                    // page renders it at 16px.
                    description = "<div style='text-align:justify;line-height:2;padding: 0 0;font-size:16px;'>" + description + "</div>";
                    // The keys "description" and "name" must match the ones BchaoContentActivity
                    // reads.
                    bundle.putString("description", description);
                    bundle.putString("name", bchao.opt("name").toString());
                    intent.putExtras( bundle );
                    startActivity( intent );
                    break;
            }

        }

    }

}
