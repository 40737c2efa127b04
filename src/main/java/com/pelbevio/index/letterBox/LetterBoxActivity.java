/*
 * Shows a letter box screen: a tab strip over a ViewPager, plus a drop-down popup for switching
 * between the three box types. The popup list is fed by typeList, which is built from tabNames.
 * Picking an entry goes through selectType, which retitles the screen and swaps the pager
 * adapter's titles, showing the tab strip only for the first type. The plus button opens
 * LetterSubmitActivity from the current page's fragment. On destroy, the screen writes IS_READ = 0
 * through MessageDao and posts a ModuleInfo event carrying the activity's simple class name.
 */
package com.pelbevio.index.letterBox;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.index.adapter.GroupAdapter;
import com.pelbevio.index.model.ModuleInfo;
import com.pelbevio.index.dynamic.message.MessageDao;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterBoxActivity extends BaseActivity {
    /**
     * Popup labels; each index becomes the "type" value of a typeList entry, and selectType maps 0
     * to all tabs, 1 to sent only and 2 to draft only.
     */
    private String[] tabNames = new String[] { "收件箱", "发件箱", "草稿" };
    /**
     * Filled once by buildTypes; it must be populated before initTypePopup hands it to
     * GroupAdapter.
     */
    private JSONArray typeList = new JSONArray();
    private GroupAdapter typeAdapter;
    private RotateAnimation arrowDownAnim;
    private RotateAnimation arrowUpAnim;
    private TextView titleView; // 标题
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LetterBoxPagerAdapter pagerAdapter;
    private TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
    private TextView topicButton;
    private TextView actionButton;
    private LinearLayout titleLayout;

    private PopupWindow typePopup;
    /**
     * Starts at 0, the first entry; selectType compares against it so that re-picking the current
     * type does not rebuild the pager titles.
     */
    private int selectedType;// 选中的信箱类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_box);
        super.initActivity();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a still-showing popup from outliving its
        // activity window.
        if (typePopup != null && typePopup.isShowing()) {
            typePopup.dismiss();
        }
        super.onDestroy();
        // Runs after the activity is torn down: it sets IS_READ to 0 through MessageDao with a
        // last argument of 0, then announces this screen's class name on the default EventBus.
        ContentValues uValues = new ContentValues();
        uValues.put("IS_READ", 0);
        MessageDao.updateMessages(AppDatabaseHelper.getInstance().getReadableDatabase(), uValues, 0);
        EventBus.getDefault().post(new ModuleInfo(getClass().getSimpleName()));
    }

    @Override
    public void initViews() {
        // buildTypes must precede initTypePopup because the popup adapter is constructed over
        // typeList. The popup can be built before the title views are looked up because it is only
        // shown from a click.
        buildTypes();
        initAnimations();
        initTypePopup();

        titleView = (TextView) findViewById(R.id.id_text_title);
        titleView.setText(R.string.title_get_letterBox);
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        titleLayout.setOnClickListener(this);

        topicButton = (TextView) findViewById(R.id.imageViewTopic);
        topicButton.setOnClickListener(this);

        actionButton = (TextView) findViewById(R.id.action);
        actionButton.setText(R.string.fa_plus);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.fa_size_L));
        actionButton.setOnClickListener(this);

        // Must come after actionButton is assigned, since it hides that view.
        hideActionIfReadOnly();

        viewPager = (ViewPager) findViewById(R.id.paper);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The initial three titles are the same set that showAllTabs restores.
        pagerAdapter = new LetterBoxPagerAdapter(getSupportFragmentManager(), this, new String[] { "全部", "已读",
                "未读" });
        viewPager.setAdapter(pagerAdapter);
        // Keeps the tab selection following page swipes. setupWithViewPager then builds the tabs
        // from the adapter's titles.
        pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Only an extra CURRENT_ROLE equal to 3 hides the plus button; missing extras or a missing key
     * leave it visible. The button is both removed from layout (GONE) and disabled.
     */
    private void hideActionIfReadOnly() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("CURRENT_ROLE")) {
            int roleId = bundle.getInt("CURRENT_ROLE");
            if (roleId == 3) {
                actionButton.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        }
    }

    /**
     * Index i yields an entry such as {"type": 1, "name": "发件箱"}; the catch only prints the stack
     * trace, and the entry is still appended.
     */
    private void buildTypes() {
        for (int i = 0; i < tabNames.length; i++) {
            JSONObject type = new JSONObject();
            try {
                type.put("type", i);
                type.put("name", tabNames[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            typeList.put(type);
        }
    }

    /**
     * The down animation turns the arrow from 0 to -180 degrees around its centre in 180 ms, and
     * the up animation turns it back. setFillAfter keeps the final angle, so the arrow stays
     * flipped while the popup is open.
     */
    private void initAnimations() {
        arrowDownAnim = new RotateAnimation(0f, -180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        arrowDownAnim.setDuration(180);
        arrowDownAnim.setFillAfter(true);

        arrowUpAnim = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        arrowUpAnim.setDuration(180);
        arrowUpAnim.setFillAfter(true);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, topicButton, "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, actionButton, "iconfont_pelbevio.ttf");
    }

    /**
     * The popup fills the parent. Tapping its background layout closes it with the up arrow, and
     * tapping a row goes to LetterTypeClickListener. Being outside-touchable with a non-null
     * background drawable lets a touch outside it dismiss it, and being non-focusable leaves key
     * events with the activity.
     */
    private void initTypePopup() {
        View typeListView = getLayoutInflater().inflate(R.layout.group_list, null, false);
        LinearLayout letterTypeLayout = (LinearLayout) typeListView.findViewById(R.id.lvGroupLayout);
        ListView letterTypeListView = (ListView) typeListView.findViewById(R.id.lvGroup);

        // selectedType is still 0 here; showTypePopup re-syncs the highlighted row each time the
        // popup opens.
        typeAdapter = new GroupAdapter(this, typeList, selectedType);
        letterTypeListView.setAdapter(typeAdapter);

        letterTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (typePopup != null) {
                    topicButton.startAnimation(arrowUpAnim);
                    typePopup.dismiss();
                }
            }
        });

        letterTypeListView.setOnItemClickListener(new LetterTypeClickListener());
        typePopup = new PopupWindow(typeListView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        typePopup.setTouchable(true);
        typePopup.setAnimationStyle(R.style.PopupWindowAnimation);
        typePopup.setFocusable(false);
        typePopup.setOutsideTouchable(true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * 显示类型
     */
    private void showTypePopup() {
        topicButton.startAnimation(arrowDownAnim);
        typePopup.showAsDropDown(titleLayout);
        // Re-applies the current type so the highlighted row matches after earlier selections.
        typeAdapter.setSelectedPosition(selectedType);
    }

    /**
     * Example: picking position 1 while on 0 plays the up arrow, dismisses the popup, sets the
     * title to typeList[1].name, calls showSentOnly, and stores 1. Re-picking the current position
     * only resets the title.
     */
    private void selectType(int position) {
        topicButton.startAnimation(arrowUpAnim);
        if (typePopup != null) {
            typePopup.dismiss();
        }

        JSONObject typeItem = typeList.optJSONObject(position);
        String circleName = typeItem.optString("name");

        titleView.setText(circleName);

        if (position == 0 && selectedType != 0) {
            showAllTabs();
        }

        if (position == 1 && selectedType != 1) {
            showSentOnly();
        }

        if (position == 2 && selectedType != 2) {
            showDraftOnly();
        }
        selectedType = position;
    }

    /**
     * setupWithViewPager is called again so the tabs are rebuilt from the restored three titles
     * after being hidden.
     */
    private void showAllTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        pagerAdapter.setTitles(new String[] { "全部", "已读", "未读" });
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A single page needs no tab strip, so it is hidden.
     */
    private void showSentOnly() {
        pagerAdapter.setTitles(new String[] { "发件箱" });
        tabLayout.setVisibility(View.GONE);
    }

    private void showDraftOnly() {
        Log.d("replace", "替换为草稿信箱界面");
        pagerAdapter.setTitles(new String[] { "草稿箱" });
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * 信箱类型点击事件
     */
    class LetterTypeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectType(position);
        }

    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
        case R.id.id_fa_back:
            onBackPressed();
            break;
        case R.id.action:
            // The fragment for the current page is fetched and the activity is started from it, so
            // the result for request 0 is delivered to that fragment's onActivityResult. The cast
            // requires every page to be a LetterListFragment.
            Intent mIntent = new Intent(getApplicationContext(), LetterSubmitActivity.class);
            LetterListFragment fragment = (LetterListFragment) pagerAdapter.instantiateItem(
                    viewPager, viewPager.getCurrentItem());
            fragment.startActivityForResult(mIntent, 0);
            break;
        // The arrow icon and the whole title area both open the type popup.
        case R.id.imageViewTopic:
            showTypePopup();
            break;
        case R.id.titleLayout:
            showTypePopup();
            break;
        default:
            break;
        }
    }
}
