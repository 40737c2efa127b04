/*
 * Shows one food's details: it fetches the food by id, then fills the title, a header image sized
 * from the screen width, four rated sections (pregnancy, confinement, lactation, baby) each with
 * an icon, a label and a description, and an optional tips block. initViews reads the id from the
 * foodItem extra and calls loadDetail. The response handler also fills shareParams, which share()
 * reads, so sharing before a successful load sends empty strings, since optString returns "" for
 * missing keys. onCreate starts ShareSDK and stores the window manager that getScreenWidth uses,
 * and onDestroy stops ShareSDK. Tapping the error view reloads the same id.
 */
package com.pelbevio.index;

import okhttp3.Request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodDetailActivity extends BaseActivity {
    /**
     * This is static, so it holds the application's window manager rather than an activity's.
     * getScreenWidth depends on it being assigned in onCreate.
     */
    private static WindowManager windowManager;
    private final String tag = this.getClass().getSimpleName();
    /**
     * Lets the anonymous HTTP callback reach the activity, since inside the callback `this` refers
     * to the callback object.
     */
    private final Activity activity = this;
    /**
     * Holds title, url and img, written by the detail response and read by share().
     */
    private final JSONObject shareParams = new JSONObject();
    /**
     * Kept so that tapping errorTips reloads the same item. It stays 0 if the extra has no "id".
     */
    private int foodId;
    private OnekeyShare shareKit;
    private View detailView;

    /**
     * Fills a new DisplayMetrics from the default display and returns its width in pixels.
     */
    private static int getScreenWidth() {
        DisplayMetrics metric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metric); // 获得分辨率

        return metric.widthPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_detail);
        super.initActivity();

        // Started before the OnekeyShare instance is built and stopped again in onDestroy.
        ShareSDK.initSDK(this, false);
        shareKit = new OnekeyShare();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
    }

    @Override
    public void initViews() {
        Intent intent = getIntent();
        JSONObject foodItem = null;
        try {
            // If the extra holds malformed JSON, the exception is printed, foodItem stays null and
            // no load is started.
            foodItem = new JSONObject(intent.getStringExtra("foodItem"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (foodItem != null) {
            // optInt returns 0 when "id" is missing, and that 0 is sent as foodId.
            this.foodId = foodItem.optInt("id");


            loadDetail(foodId);
        }
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.id_share).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);
        detailView = findViewById(R.id.foodDetailsctollId);
    }

    /**
     * 初始化标题栏布局
     */
    @Override
    public void initTitleBar() {
        // The back and share controls both display glyphs from the same icon font.
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_share), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.id_share:
                share();
                break;
            case R.id.errorTips:
                // Retries with the stored id; a successful response hides the error view in
                // handleResponse.
                loadDetail(foodId);
                break;
        }
    }

    /**
     * 文章分享
     */
    private void share() {
        // disable sso
        shareKit.disableSSOWhenAuthorize();
        /**
         * 自定义content,只做微博分享使用
         */
        shareKit.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            // Called for the platform the user picks, before the content is sent.
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Only for the SinaWeibo platform, the text is replaced by the title plus the
                // food page link, and the share URL is cleared.
                if (platform.getName().equals("SinaWeibo")) {
                    paramsToShare.setText(shareParams.optString("title") + " " + shareParams.optString("url"));
                    paramsToShare.setUrl(null);
                }
            }

        });
        // The url in shareParams is used as the title link, the content link and the site link.
        // The text and comment are fixed strings, and the site name comes from app_name.
        shareKit.setTitle(shareParams.optString("title"));
        shareKit.setTitleUrl(shareParams.optString("url"));
        shareKit.setText("分享自安禾孕育");
        shareKit.setImageUrl(shareParams.optString("img"));
        shareKit.setUrl(shareParams.optString("url"));
        shareKit.setComment("我是写评论文本");
        shareKit.setSite(getString(R.string.app_name));
        shareKit.setSiteUrl(shareParams.optString("url"));
        shareKit.show(getApplicationContext());
    }

    /**
     * 加载食物详情
     */
    private void loadDetail(int foodId) {
        // Puts status, foodId and page 1 into the request params and posts them. If a put throws a
        // JSONException, it is only printed and the request still goes out.
        try {
            String status = UserSession.getUserInfo().optString("status");
            getUserParams().put("status", status);
            getUserParams().put("foodId", foodId);
            getUserParams().put("page", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/article/foodDetail.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object ret) {
                handleResponse((JSONObject) ret);
            }

            public void handleResponse(JSONObject jo) {
                // Hides any earlier error view first, so a successful retry clears it.
                toggleErrorView(false, detailView);
                JSONArray foodDetail = null;
                try {
                    // If "foods" is missing or is not an array, foodDetail stays null and the else
                    // branch shows the error view.
                    foodDetail = jo.getJSONArray("foods");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // handle details
                if (foodDetail != null && foodDetail.length() > 0) {
                    try {
                        // Only the first element of "foods" is displayed.
                        JSONObject detail = foodDetail.getJSONObject(0);
                        // The share title wraps the food name in fixed text. The url comes from
                        // the top level of the response rather than from the food entry, and the
                        // share image uses smallImage while the screen shows bigImage.
                        shareParams.putOpt("title", "妈妈和宝宝能不能吃" + detail.optString("name") + "——安禾告诉你");
                        shareParams.putOpt("url", jo.optString("url"));
                        shareParams.putOpt("img", detail.optString("smallImage"));

                        String name = detail.optString("name");
                        TextView title = (TextView) findViewById(R.id.id_text_title);
                        title.setText(name);

                        String bigImage = detail.optString("bigImage");
                        // Integer arithmetic with the multiply done first: a width of 1080 gives
                        // 7560 / 12 = 630 px, and 1079 gives 7553 / 12 = 629, whereas dividing
                        // first would give 89 * 7 = 623.
                        int imgHeight = getScreenWidth() * 7 / 12;
                        ImageView imageView = (ImageView) findViewById(R.id.foodImag_id);
                        // Replaces the image's layout params with full parent width and the
                        // computed height, so the image box keeps a fixed 12:7 width-to-height
                        // ratio.
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight));
                        // centerCrop fills the fixed box and crops any overflow, and
                        // Glide.with(activity) ties the load to this activity.
                        Glide.with(activity)
                                .load(bigImage)
                                .centerCrop()
                                .into(imageView);

                        String pregnantCaneat = detail.optString("pregnantCaneat");
                        TextView img_pregnantCaneat = (TextView) findViewById(R.id.id_img_pregnantCaneat);
                        TextView text_pregnantCaneat = (TextView) findViewById(R.id.id_text_pregnantCaneat);
                        // "1" selects colorAccent, fa_duihao and caneat; "2" selects
                        // viewfinder_laser, fa_gantanhao and lesseat; any other value, including
                        // "" when the key is missing, selects red, fa_jianhao and canoteat.
                        switch (pregnantCaneat) {
                            case "1":
                                img_pregnantCaneat.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                                img_pregnantCaneat.setText(R.string.fa_duihao);
                                text_pregnantCaneat.setText(R.string.caneat);
                                break;
                            case "2":
                                img_pregnantCaneat.setTextColor(ContextCompat.getColor(activity, R.color.viewfinder_laser));
                                img_pregnantCaneat.setText(R.string.fa_gantanhao);
                                text_pregnantCaneat.setText(R.string.lesseat);
                                break;
                            default:
                                img_pregnantCaneat.setTextColor(ContextCompat.getColor(activity, R.color.red));
                                img_pregnantCaneat.setText(R.string.fa_jianhao);
                                text_pregnantCaneat.setText(R.string.canoteat);
                                break;
                        }
                        // The fa_ string resources set above are drawn as glyphs only with this
                        // icon font applied to the TextView.
                        IconFontUtil.setIconFont(activity, img_pregnantCaneat, "iconfont_pelbevio.ttf");

                        String pregnantDesc = detail.optString("pregnantDesc");
                        TextView pre_desc = (TextView) findViewById(R.id.pregnant_desc_id);
                        pre_desc.setText(pregnantDesc);

                        String confinementCaneat = detail.optString("confinementCaneat");
                        TextView img_confinementCaneat = (TextView) findViewById(R.id.id_img_confinementCaneat);
                        TextView text_confinementCaneat = (TextView) findViewById(R.id.id_text_confinementCaneat);
                        // Uses the same value-to-icon mapping as pregnantCaneat.
                        switch (confinementCaneat) {
                            case "1":
                                img_confinementCaneat.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                                img_confinementCaneat.setText(R.string.fa_duihao);
                                text_confinementCaneat.setText(R.string.caneat);
                                break;
                            case "2":
                                img_confinementCaneat.setTextColor(ContextCompat.getColor(activity, R.color.viewfinder_laser));
                                img_confinementCaneat.setText(R.string.fa_gantanhao);
                                text_confinementCaneat.setText(R.string.lesseat);
                                break;
                            default:
                                img_confinementCaneat.setTextColor(ContextCompat.getColor(activity, R.color.red));
                                img_confinementCaneat.setText(R.string.fa_jianhao);
                                text_confinementCaneat.setText(R.string.canoteat);
                                break;
                        }
                        IconFontUtil.setIconFont(activity, img_confinementCaneat, "iconfont_pelbevio.ttf");

                        String confinementDesc = detail.optString("confinementDesc");
                        TextView con_desc = (TextView) findViewById(R.id.confinement_desc_id);
                        con_desc.setText(confinementDesc);

                        String lactationCaneat = detail.optString("lactationCaneat");
                        TextView img_lactationCaneat = (TextView) findViewById(R.id.id_img_lactationCaneat);
                        TextView text_lactationCaneat = (TextView) findViewById(R.id.id_text_lactationCaneat);
                        // Uses the same value-to-icon mapping as pregnantCaneat.
                        switch (lactationCaneat) {
                            case "1":
                                img_lactationCaneat.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                                img_lactationCaneat.setText(R.string.fa_duihao);
                                text_lactationCaneat.setText(R.string.caneat);

                                break;
                            case "2":
                                img_lactationCaneat.setTextColor(ContextCompat.getColor(activity, R.color.viewfinder_laser));
                                img_lactationCaneat.setText(R.string.fa_gantanhao);
                                text_lactationCaneat.setText(R.string.lesseat);
                                break;
                            default:
                                img_lactationCaneat.setTextColor(ContextCompat.getColor(activity, R.color.red));
                                img_lactationCaneat.setText(R.string.fa_jianhao);
                                text_lactationCaneat.setText(R.string.canoteat);
                                break;
                        }
                        IconFontUtil.setIconFont(activity, img_lactationCaneat, "iconfont_pelbevio.ttf");

                        String lactationDesc = detail.optString("lactationDesc");
                        TextView lac_desc = (TextView) findViewById(R.id.lactation_desc_id);
                        lac_desc.setText(lactationDesc);


                        String babyCaneat = detail.optString("babyCaneat");
                        TextView img_babyCaneat = (TextView) findViewById(R.id.id_img_babyCaneat);
                        TextView text_babyCaneat = (TextView) findViewById(R.id.id_text_babyCaneat);
                        // Uses the same value-to-icon mapping as pregnantCaneat.
                        switch (babyCaneat) {
                            case "1":
                                img_babyCaneat.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                                img_babyCaneat.setText(R.string.fa_duihao);
                                text_babyCaneat.setText(R.string.caneat);
                                break;
                            case "2":
                                img_babyCaneat.setTextColor(ContextCompat.getColor(activity, R.color.viewfinder_laser));
                                img_babyCaneat.setText(R.string.fa_gantanhao);
                                text_babyCaneat.setText(R.string.lesseat);
                                break;
                            default:
                                img_babyCaneat.setTextColor(ContextCompat.getColor(activity, R.color.red));
                                img_babyCaneat.setText(R.string.fa_jianhao);
                                text_babyCaneat.setText(R.string.canoteat);
                                break;
                        }
                        IconFontUtil.setIconFont(activity, img_babyCaneat, "iconfont_pelbevio.ttf");

                        String babyDesc = detail.optString("babyDesc");
                        TextView baby_desc = (TextView) findViewById(R.id.baby_desc_id);
                        baby_desc.setText(babyDesc);

                        String tips = detail.optString("tips");
                        LinearLayout tip = (LinearLayout) findViewById(R.id.tip_id);
                        TextView separator_end = (TextView) findViewById(R.id.separator_end_id);
                        // An empty or missing "tips" hides both the tips block and the closing
                        // separator. Visibility is set in both branches, because a reload may
                        // replace earlier content.
                        if (tips.equals("")) {
                            tip.setVisibility(View.GONE);
                            separator_end.setVisibility(View.GONE);
                        } else {
                            tip.setVisibility(View.VISIBLE);
                            separator_end.setVisibility(View.VISIBLE);
                            TextView tips_text = (TextView) findViewById(R.id.tips_text_id);
                            tips_text.setText(tips);
                        }

                    } catch (JSONException e) {
                        // Reached when the first element is not a JSON object or when a putOpt
                        // fails; the error view then covers the details.
                        showErrorView(true, detailView, e);
                        e.printStackTrace();
                    }
                } else {
                    // A missing or empty "foods" array shows the plain error view.
                    toggleErrorView(true, detailView);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                // Network failures show the error view with the exception over the details.
                showErrorView(true, detailView, e);
            }
        });
    }

}
