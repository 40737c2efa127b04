package com.pelbevio.index;

import okhttp3.Request;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.pelbevio.R;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.adapter.ModuleAdapter;
import com.pelbevio.index.model.ModuleInfo;
import com.pelbevio.index.dynamic.CampusActivity;
import com.pelbevio.index.dynamic.GrowthrecordActivity;
import com.pelbevio.index.dynamic.message.MessageDao;
import com.pelbevio.index.kindergarten.KindergartenListActivity;
import com.pelbevio.index.kindergarten.KindergartenProfileActivity;
import com.pelbevio.index.letterBox.LetterBoxActivity;
import com.pelbevio.index.sigin.CircleSignTotalActivity;
import com.pelbevio.index.sigin.TeacherAttendanceActivity;
import com.pelbevio.login.MainActivity;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleFragment extends BaseFragment implements
        BaseSliderView.OnSliderClickListener, XRecyclerView.LoadingListener {

    private MainActivity mainActivity;
    private final String classNameUpper = this.getClass().getSimpleName().toUpperCase();
    private final String moduleCacheKey = classNameUpper + "_MODULES";

    public static final String[] MODULE_CLASS_NAMES = new String[]{LetterBoxActivity.class.getSimpleName(),
            CampusActivity.class.getSimpleName(), GrowthrecordActivity.class.getSimpleName()};
    private ModuleAdapter adapter;
    private XRecyclerView recyclerView;
    private RelativeLayout bannerView;
    private JSONArray articles;
    private int currentRole;
    private View rootView;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    /**
     * 主界面模块面板根节点
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_module, null);
    }

    @Override
    public void initUser() {
        super.initUser();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void update(ModuleInfo dynamicUnReadBadgeModify) {
        if (adapter == null) return;
        JSONArray moduleDatas = adapter.getItems();
        if (moduleDatas == null) return;
        int updateModuleIndex = 0;
        for (int i = 0; i < moduleDatas.length(); i++) {
            JSONObject moduleInfo = moduleDatas.optJSONObject(i);
            String className = moduleInfo.optString("androidParam");
            int lastDotIndex = 0;
            if (className.contains(".")) {
                lastDotIndex = className.lastIndexOf(".") + 1;
            }
            String moduleName = className.substring(lastDotIndex, className.length());
            if (TextUtils.isEmpty(moduleName)) continue;
            if (moduleName.equals(dynamicUnReadBadgeModify.getModuleName())) {
                try {
                    moduleInfo.put("badgeCount", 0);
                    updateModuleIndex = i + recyclerView.getHeaderViewsCount();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        if (updateModuleIndex != 0) {
            adapter.notifyItemChanged(updateModuleIndex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshModules();
    }

    public int getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(int currentRole) {
        this.currentRole = currentRole;
    }

    @Override
    public void releaseResources() {
        if (cache != null) {
            cache.put(moduleCacheKey, adapter.getItems());
        }
    }

    @Override
    public void initViews() {
        AppDatabaseHelper mDbOpenHelper = AppDatabaseHelper.getInstance();
        database = mDbOpenHelper.getReadableDatabase();

        rootView = getView();
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.xrecyclerView);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        //不需要加载更多的功能
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        adapter = new ModuleAdapter(this, new JSONArray(), getHalfScreenWidth(),
                new ModuleClickListener());
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.errorTips).setOnClickListener(this);

        applyBottomMargin();
    }

    private void applyBottomMargin() {
        //bottomMargin : -1 * dimen(module_margintBottom)
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = -(int) getResources().getDimension(R.dimen.module_margintBottom);
        recyclerView.setLayoutParams(layoutParams);
    }
    @Override
    public void initData() {

    }

    public void refreshModules() {
        if (cache.size() > 0) {
            JSONArray articles = (JSONArray) cache.get(moduleCacheKey);
            if (articles != null && articles.length() > 0) {
                renderContent(articles);
            } else {
                toggleErrorView(true, recyclerView);
            }
        } else {
            this.loadModules();
        }
    }

    public void loadModules() {
        HttpClient.send("https://app.example/index/module.jspx", getAuthParams(), new HttpClient.HttpCallback(mainActivity) {

            @Override
            public void onResponse(Object o) {
                this.handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject result) {
                toggleErrorView(false, recyclerView);
                JSONArray topImages = result.optJSONArray("articles");
                if (result.has("role")) {
                    setCurrentRole(result.optInt("role"));
                }

                if (topImages == null) {
                    articles = new JSONArray();
                }

                if (topImages != null) {
                    articles = topImages;
                }

                //返回的数据为空,表示用户已无返回数据,显示空数据视图
                JSONArray modules = result.optJSONArray("module");
                if (modules != null && modules.length() > 0) {
                    renderContent(modules);
                    //缓存用户数据(Module 模块数据)
                    if (cache != null) {
                        cache.put(moduleCacheKey, modules);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }

                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request httpRequest, Exception e) {
                recyclerView.refreshComplete();
                toggleErrorView(true, recyclerView, e);
            }
        });
    }

    @Override
    public void onRefresh() {
        this.loadModules();
    }

    private void renderContent(JSONArray modules) {
        if (articles != null && recyclerView.getHeaderViewsCount() < 2) {
            recyclerView.addHeaderView(createBannerView(articles));
        }

        if (modules != null && modules.length() > 0) {
            applyBadges(modules);
            adapter.setItems(modules);
            recyclerView.refreshComplete();
        }
    }

    private void applyBadges(JSONArray modules) {
        for (String moduleName : MODULE_CLASS_NAMES) {
            updateModuleBadge(modules, moduleName);
        }
    }

    private int getHalfScreenWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        return screenWidth / 2;
    }

    public boolean isKnownModule(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) return false;
        for (String module : MODULE_CLASS_NAMES) {
            if (moduleName.contains(module)) return true;
        }
        return false;
    }

    /**
     * @param imagesList 文章数组 : 每个文章都都、应一张大图像(背景)
     * @return 返回轮播界面以方便填入 recyclerView 的头部
     */
    private ViewGroup createBannerView(JSONArray imagesList) {
        bannerView = (RelativeLayout) RelativeLayout.inflate(mainActivity, R.layout.banner_article, null);
        SliderLayout mBannerSliderLayout = (SliderLayout) bannerView.findViewById(R.id.slider);
        if (imagesList != null && imagesList.length() > 0) {
            int imagesCount = imagesList.length();
            for (int i = 0; i < imagesCount; i++) {
                JSONObject object = imagesList.optJSONObject(i);
                if (object == null) continue;
                if (object.has("images")) {
                    String imageUrl = object.optString("images");
                    TextSliderView textSliderView = new TextSliderView(mainActivity);
                    Bundle imgBundle = new Bundle();
                    imgBundle.putString("article", object.toString());
                    textSliderView.bundle(imgBundle);
                    textSliderView.image(imageUrl).setScaleType(BaseSliderView.ScaleType.CenterCrop).setOnSliderClickListener(this);
                    mBannerSliderLayout.addSlider(textSliderView);
                }
            }
        }
        mBannerSliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mBannerSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
        mBannerSliderLayout.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getHalfScreenWidth()));
        return bannerView;
    }

    @Override
    public void onSliderClick(BaseSliderView baseSliderView) {
        String articleJsonStr = baseSliderView.getBundle().getString("article");
        if (!TextUtils.isEmpty(articleJsonStr)) {
            Intent intent = new Intent();
            intent.putExtra("article_info", articleJsonStr);
            intent.setClass(mainActivity, ArticleContentActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.errorTips) {
            this.loadModules();
        }
    }

    public void onMessageBadgeUpdate(String messageBodyType) {
        updateBadgeForType(messageBodyType);
    }

    class ModuleClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int i) {
            JSONObject article = adapter.getItem(i - recyclerView.getHeaderViewsCount());

            if (article == null) return;
            if (article.has("androidParam")) {
                String className = article.optString("androidParam");
                if ("ClassCircleActivity".equals(className)) { //班级圈模块
                    openClassCircle();
                } else if ("SignManagerActivity".equals(className)) {
                    openSignManager();
                } else if (className.contains("KindergartenListActivity")) {//幼儿园(园区介绍)
                    openKindergartenIntro();
                } else if (className.contains("TeacherAttendanceActivity")) {//考勤统计(考勤信息)
                    openAttendance();
                } else {
                    openModule(className);
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int i) {

        }

        /**
         * @return 格式化年月
         */
        private String currentYearMonth() {
            return String.format("%1$tY-%1$tm", new Date());
        }

        private void openAttendance() {
            Intent intent = new Intent();
            if (getCurrentRole() == 3) {
                intent.putExtra("dateTime", currentYearMonth());
                intent.setClass(mainActivity, CircleSignTotalActivity.class);
            } else {
                intent.setClass(mainActivity, TeacherAttendanceActivity.class);
            }
            startActivity(intent);
        }

        private void openModule(String className) {
            Intent intent = new Intent();
            try {
                String packageName = this.getClass().getPackage().getName();
                intent.setClass(mainActivity, Class.forName(packageName + "." + className));
                //信件箱(LetterBox)需要当前用户的角色
                if (className.contains("LetterBoxActivity")) {
                    intent.putExtra("CURRENT_ROLE", getCurrentRole());
                }
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                Toast.makeText(mainActivity, R.string.inDeveloping, Toast.LENGTH_SHORT).show();
            }
        }

        private void openClassCircle() {
            HttpClient.send("https://app.example/circle/circleList.jspx", getAuthParams(), new HttpClient.HttpCallback(mainActivity) {
                @Override
                public void onResponse(Object o) {
                    this.handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject result) {
                    int status = result.optInt("status");
                    if (status == 0) {
                        JSONArray result2 = result.optJSONArray("myCircle");
                        if (result2 != null && result2.length() > 0) {
                            if (result2.length() == 1) {
                                JSONObject circle = result2.optJSONObject(0);
                                Intent intent = new Intent(mainActivity, ChattingAndCameraListActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("circleJsonStr", circle.toString());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(mainActivity, ClassCircleActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(mainActivity, "您还没有加入任何班级圈子", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void handleError(Request httpRequest, JSONObject result) {
                    super.handleError(httpRequest, result);
                }

                @Override
                public void onError(Request httpRequest, Exception e) {
                    e.printStackTrace();
                }
            });
        }

        private void openSignManager() {
            HttpClient.send("https://app.example/circle/circleListByRole.jspx", getAuthParams(), new HttpClient.HttpCallback(mainActivity) {

                @Override
                public void onResponse(Object o) {
                    this.handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject result) {
                    if (result != null) {

                        JSONArray groups = result.optJSONArray("myCircle");
                        if (groups != null && groups.length() > 0) {
                            Intent intent = new Intent(mainActivity, SignManagerActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(mainActivity, R.string.no_circle_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onError(Request httpRequest, Exception e) {

                }
            });
        }

        private void openKindergartenIntro() {
            HttpClient.send("https://app.example/index/introduction.jspx", getAuthParams(), new HttpClient.HttpCallback(mainActivity) {

                @Override
                public void onResponse(Object o) {
                    this.handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject result) {
                    if (result.has("status")) {
                        int status = result.optInt("status");
                        if (status == 0) {
                            if (result.has("introductionInfo")) {
                                JSONArray introductionInfos = result.optJSONArray("introductionInfo");
                                if (introductionInfos != null && introductionInfos.length() > 0) {
                                    Intent intent = new Intent();
                                    intent.putExtra(KindergartenListActivity.CURRENT_ROLE_KEY, getCurrentRole());
                                    intent.putExtra("INTRODUCTIONINFO_KEY", introductionInfos.toString());
                                    if (introductionInfos.length() == 1) { //园区介绍只有一条数据,直接进入详细信息界面
                                        intent.putExtra("INTRODUCTIONINFO_KEY", introductionInfos.optJSONObject(0).toString());
                                        intent.setClass(mainActivity, KindergartenProfileActivity.class);
                                    } else {
                                        intent.setClass(mainActivity, KindergartenListActivity.class);
                                    }
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Request httpRequest, Exception e) {

                }
            });
        }
    }

    private void updateModuleBadge(JSONArray modules, String moduleName) {
        if (modules != null) {
            for (int i = 0; i < modules.length(); i++) {
                JSONObject moduleInfo = modules.optJSONObject(i);
                if (moduleInfo.has("androidParam")) {
                    String androidParam = moduleInfo.optString("androidParam");
                    if (androidParam.contains(moduleName)) {
                        try {
                            int unReadBadgeCount = queryUnreadCount(indexOfModule(moduleName));
                            moduleInfo.put("badgeCount", unReadBadgeCount);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }
        }
    }

    private int queryUnreadCount(int module) {
        Cursor cursor = MessageDao.queryMessages(database, module, true, "");
        int unReadBadgeCount = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return unReadBadgeCount;
    }

    private void updateBadgeForType(String messageBodyType) {
        if (adapter == null) return;
        JSONArray data = adapter.getItems();
        int updateModuleIndex = 0;
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject moduleInfo = data.optJSONObject(i);
                if (moduleInfo.has("androidParam")) {
                    String androidParam = moduleInfo.optString("androidParam");
                    if (androidParam.contains(moduleNameForMessage(messageBodyType))) {
                        try {
                            moduleInfo.put("badgeCount", queryUnreadCount(indexOfModule(androidParam)));
                            updateModuleIndex = i;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        adapter.notifyItemChanged(recyclerView.getHeaderViewsCount() + updateModuleIndex);
    }

    private int indexOfModule(String moduleName) {
        for (int i = 0; i < MODULE_CLASS_NAMES.length; i++) {
            String moduleNameI = MODULE_CLASS_NAMES[i];
            if (moduleName.contains(moduleNameI)) return i;
        }
        return 0;
    }

    private String moduleNameForMessage(String messageBodyType) {
        String moduleName;
        switch (messageBodyType) {
            case "NEWMAIL":
                moduleName = LetterBoxActivity.class.getSimpleName();
                break;
            case "CAMPUSACTIVITYLIKED":
            case "CAMPUSACTIVITYCOMMENT":
                moduleName = CampusActivity.class.getSimpleName();
                break;
            case "GROWTHRECORDLIKED":
            case "GROWTHRECORDCOMMENT":
                moduleName = GrowthrecordActivity.class.getSimpleName();
                break;
            default:
                moduleName = MODULE_CLASS_NAMES[0];
                break;
        }

        return moduleName;
    }

    private SQLiteDatabase database;
}
