/*
 * Shows a kindergarten profile as a vertical ViewFlipper of sections built from JSON passed in the
 * launching intent: a cover, a summary, and the list sections cert, teacher and student, each with
 * an inner horizontal flipper of image cards. In edit mode the action button makes
 * ProfileViewManager editable, appends blank cards, and turns into a save button. Saving first
 * sends changed base information, uploading a local cover image to OSS first when needed. It then
 * sends each changed list item to an add or update endpoint, counting responses to find the end of
 * the batch. Vertical flings change section, horizontal flings change card, and a picked photo is
 * written into whichever PreSchoolImageView was set as the current edit target.
 */
package com.pelbevio.index.kindergarten;

import okhttp3.Request;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.oss.OssClientManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 园所简介页面
 */
public class KindergartenProfileActivity extends BaseActivity implements GestureDetector.OnGestureListener{
    private ViewFlipper viewFlipper;
    private TextView backButton;
    private TextView actionButton;
    private GestureDetector gestureDetector;


    /**
     * Singleton helper handed to ProfileViewManager when the sections are built.
     */
    private KindergartenProfileHelper subTypeRegistry;
    /**
     * Holds the section views keyed by type and the changed base and sub information that the save
     * methods read and then clear.
     */
    private ProfileViewManager sectionManager;

    /**
     * Stays null when the intent has no profile extra or its JSON fails to parse; every builder
     * checks for null before reading it.
     */
    private JSONObject profileJson;

    /**
     * Target for the next picked photo; setCurrentEditImage must set it before openPhotoPicker, or
     * the result only shows a toast.
     */
    private PreSchoolImageView currentEditImage;

    /**
     * The same code is passed to startActivityForResult and matched in onActivityResult.
     */
    private int pickerRequestCode = 1;

    /**
     * May be null; uploadPendingImages then dismisses the dialog without uploading.
     */
    private OSS ossClient;
    private String lastOssObjectKey;

    /**
     * pendingSaveCount is set by countSubTypes before any sub-item request goes out. savedCount is
     * reset only in onSaveFinished, failedCount only at the start of saveSubTypes. The batch
     * finishes when both counts together equal pendingSaveCount.
     */
    private int pendingSaveCount = 0;
    private int savedCount = 0;
    private int failedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kindergarten_profile);
        super.initActivity();
    }

    @Override
    public void initViews() {
        // The progress dialog shown during uploads and saves uses this message.
        setProgressMessage(R.string.uploading);
        ossClient = OssClientManager.getOssClient();
        subTypeRegistry = KindergartenProfileHelper.getInstance(this);
        // Must run before addAllSections, because the builders read profileJson and later requests
        // copy the shopId placed in the user params here.
        loadProfileFromIntent();

        backButton = (TextView) findViewById(R.id.id_fa_back);
        backButton.setOnClickListener(this);
        actionButton = (TextView) findViewById(R.id.action);
        // Editing is offered only when the role extra equals 3; otherwise the action button is
        // hidden and gets no listener.
        if(isEditMode()){
            actionButton.setOnClickListener(this);
        }else {
            actionButton.setVisibility(View.GONE);
        }

        // The activity is its own gesture listener; onTouchEvent feeds touches to this detector,
        // which calls onFling.
        gestureDetector = new GestureDetector(this, this);
        viewFlipper = (ViewFlipper) findViewById(R.id.typeViewflipper);

        addAllSections();

    }

    /**
     * False when there are no extras or the role key is absent.
     */
    private boolean isEditMode(){
        Bundle bundle = getIntent().getExtras();
        return bundle!=null && bundle.containsKey(KindergartenListActivity.CURRENT_ROLE_KEY) && bundle.getInt(KindergartenListActivity.CURRENT_ROLE_KEY)==3;
    }

    private void addAllSections(){
        // The manager starts read-only, and the order of the calls below is the top-to-bottom
        // order of pages in viewFlipper.
        sectionManager = new ProfileViewManager(subTypeRegistry,false,profileJson);

        addCoverSection("cover");
        addProfileSection("profile");
        addSectionByType("cert");
        addSectionByType("teacher");
        addSectionByType("student");
    }

    /**
     * Each view id is resolved by name from the section type, e.g. "cover" and "name" give the id
     * cover_name.
     */
    private void addCoverSection(String sectionType){
        View coverView = inflateEditView(sectionType);
        String nameId = "name";
        String adressId = "adress";
        String phoneId = "phone";
        String imgId = "bigImg";
        EditText mKindergartenName=(EditText) coverView.findViewById(getViewId(sectionType,nameId));
        PreSchoolImageView mBigImg =(PreSchoolImageView)coverView.findViewById(getViewId(sectionType,imgId));
        TextView mAdress=(TextView) coverView.findViewById(getViewId(sectionType,adressId));
        TextView mPhone=(TextView) coverView.findViewById(getViewId(sectionType,phoneId));
        IconFontUtil.setIconFont(this,coverView.findViewById(R.id.faMarker),"iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this,coverView.findViewById(R.id.faPhone),"iconfont_pelbevio.ttf");

        if(profileJson != null){
            // optString yields an empty string for a missing key, so absent fields show blank
            // rather than failing.
            mKindergartenName.setText(profileJson.optString(nameId));
            mAdress.setText(profileJson.optString(adressId));
            mPhone.setText(profileJson.optString(phoneId));
            String bigImageUrl = profileJson.optString(imgId);
            // The URL is stored on the view as well as loaded by Glide, so the path it shows can
            // be read back later.
            mBigImg.setImageUrl(bigImageUrl);
            Glide.with(this).load(bigImageUrl).placeholder(R.drawable.fade_logo).crossFade().into(mBigImg);
        }
        // As the first call in addAllSections, the cover becomes the first page of the outer
        // flipper.
        viewFlipper.addView(coverView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sectionManager.registerSection("cover",coverView);
    }

    private void addProfileSection(String sectionType){
        View profileView = inflateEditView(sectionType);
        String summaryId = "summary";
        TextView summaryView=(TextView)profileView.findViewById(getViewId(sectionType,summaryId));
        if(profileJson!=null){
            summaryView.setText(profileJson.optString(summaryId));
        }
        viewFlipper.addView(profileView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sectionManager.registerSection("profile",profileView);
    }

    /**
     * Every section type passed here goes through the image-card builder.
     */
    private void addSectionByType(String sectionType){
        addSubImages(sectionType);
    }


    /**
     * Registering under the type is what lets commitSections and enableSubImages find this page
     * again.
     */
    private void addSectionView(String sectionType, View sectionView){
        viewFlipper.addView(sectionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sectionManager.registerSection(sectionType, sectionView);
    }

    /**
     * Resolves a layout named type plus "_editview", e.g. "cert_editview".
     */
    private View inflateEditView(String sectionType){
        return LayoutInflater.from(KindergartenProfileActivity.this).inflate(getLayoutId(sectionType, "_editview"), null);
    }

    /**
     * The card layout is type plus "_sub_imgview", inflated without attaching, because the caller
     * adds it to an inner flipper.
     */
    private View inflateSubImgView(String sectionType){
        return LayoutInflater.from(KindergartenProfileActivity.this).inflate(getLayoutId(sectionType, "_sub_imgview"), null, false);
    }

    /**
     * Looked up by name at run time; getIdentifier returns 0 when no resource has that name.
     */
    private int getLayoutId(String tType,String layoutId){
        return getResources().getIdentifier(tType+layoutId,"layout", getPackageName());
    }

    /**
     * Builds names like "teacher_title" from the type and the field key.
     */
    private int getViewId(String tType,String viewId){
        return getResources().getIdentifier(tType+"_"+viewId,"id",getPackageName());
    }

    /**
     * Adds one blank card to the section's inner flipper, then puts the section itself into the
     * outer flipper.
     */
    private void addSubImageView(ViewFlipper subImgViewFliper,View infoView,String sectionType){
        View subImgView = inflateSubImgView(sectionType);
        subImgViewFliper.addView(subImgView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addSectionView(sectionType, infoView);
    }

    /**
     * Three cases. With items of this type it builds one card per JSON object and registers the
     * page. With none, an editable manager gets a single blank card. Otherwise the view goes to
     * setTypeView and is not added to the outer flipper, so a read-only profile gets no page for
     * that type.
     */
    private void addSubImages(String sectionType){
        View infoView = inflateEditView(sectionType);
        // This local shadows the field: it is the section's inner horizontal flipper, not the
        // outer one.
        ViewFlipper viewFlipper = (ViewFlipper) infoView.findViewById(R.id.subImgViewflipper);
        // Null when the profile has no introsList; an empty array when nothing matches this type.
        JSONArray subImageViewData = getIntrosByType(sectionType);
        if (subImageViewData!=null && subImageViewData.length()!=0){
            int imageCount = subImageViewData.length();
            String titleId = "title";
            String descriptionId = "description";
            String filePathId = "filePath";
            for (int j = 0; j < imageCount; j++) {
                JSONObject imgObject = subImageViewData.optJSONObject(j);
                if (imgObject!=null){
                    View subImgView = inflateSubImgView(sectionType);
                    PreSchoolImageView subImageView=(PreSchoolImageView)subImgView.findViewById(getViewId(sectionType, filePathId));
                    TextView subDirTextView=(TextView)subImgView.findViewById(getViewId(sectionType,titleId));
                    TextView subContentTextView=(TextView)subImgView.findViewById(getViewId(sectionType,descriptionId));
                    // Only the first card gets its text now, since it is shown first; e.g. three
                    // items give "1/3", and updateIndicator fills the others as they are flung to.
                    if (j==0){//设置指示器
                        TextView indicatorTextView=(TextView)subImgView.findViewById(R.id.indicator);
                        indicatorTextView.setText("1/"+imageCount);
                    }
                    // Lets long descriptions scroll inside their TextView.
                    subContentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                    subDirTextView.setText(imgObject.optString(titleId));
                    subContentTextView.setText(imgObject.optString(descriptionId));
                    String subImgUrl = imgObject.optString(filePathId);
                    subImageView.setImageUrl(subImgUrl);
                    Glide.with(KindergartenProfileActivity.this).load(subImgUrl).placeholder(R.drawable.fade_logo).crossFade().into(subImageView);
                    viewFlipper.addView(subImgView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            addSectionView(sectionType, infoView);
        }else{
            if(sectionManager.isEditable()){
                addSubImageView(viewFlipper,infoView,sectionType);
            }else {
                sectionManager.setTypeView(sectionType, infoView);
            }
        }
    }

    /**
     * Null when profileJson is null or has no "introsList" array.
     */
    private JSONArray getIntroList(){
        JSONArray introsList = null;
        if (profileJson!=null){
            introsList = profileJson.optJSONArray("introsList");
        }
        return introsList;
    }

    /**
     * Keeps the entries whose "type" equals the argument, in their original order; e.g. entries
     * typed cert, teacher, cert give two entries for "cert".
     */
    private JSONArray getIntrosByType(String type){
        JSONArray returnData = null;
        JSONArray introList = getIntroList();
        if (introList!=null){
            returnData = new JSONArray();
            for (int i=0;i<introList.length();i++){
                JSONObject dataObj = introList.optJSONObject(i);
                if (dataObj!=null){
                    String sType = dataObj.optString("type");
                    if (sType.equals(type)){
                        returnData.put(dataObj);
                    }
                }
            }
        }
        return returnData;
    }

    /**
     * A parse failure is only logged, which leaves profileJson null, so the page builds with empty
     * fields.
     */
    private void loadProfileFromIntent(){
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null && bundle.containsKey("INTRODUCTIONINFO_KEY")){
            try {
                String jsonData = bundle.getString("INTRODUCTIONINFO_KEY");
                profileJson = new JSONObject(jsonData);
                if (profileJson!=null && profileJson.has("id")){
                    // shopId goes into the shared user params, which each later request copies as
                    // its base.
                    getUserParams().put("shopId",profileJson.optInt("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the indicator inside the currently shown card, so every card layout needs one.
     * Position is 1-based: the child at index 1 of 4 shows "2/4".
     */
    private void updateIndicator(ViewFlipper subViewFlipper) {
        View currentView = subViewFlipper.getChildAt(subViewFlipper.getDisplayedChild());
        if (currentView!=null){
            TextView indicatorTextView=(TextView)currentView.findViewById(R.id.indicator);
            int position = subViewFlipper.getDisplayedChild() + 1;
            int imageCount = subViewFlipper.getChildCount();
            indicatorTextView.setText(position + "/" + imageCount);
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this,findViewById(R.id.id_fa_back),"iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaves the page; nothing unsaved is kept.
            case R.id.id_fa_back:// 返回
                finish();
                break;
            case R.id.action:// 添加编辑
                // Editable must be set before commitSections, so that list types with no items get
                // a blank card in addSubImages.
                sectionManager.setEditable(true);
                setTranslucentStatus(true);
                commitSections();
                break;
        }
    }

    /**
     * For each entry in KindergartenKeys.sectionTypes, a missing page is built now and an existing
     * one gets an extra blank card. Nothing happens when no page has been registered.
     */
    private void commitSections(){
        if (sectionManager!=null){
            Map<String,View> views = sectionManager.getViews();
            if (!views.isEmpty()){
                for(String sType:KindergartenKeys.sectionTypes){
                    boolean isExists = views.containsKey(sType);
                    if (!isExists){
                        addSectionByType(sType);
                    }else {
                        enableSubImages(sType);
                    }
                }
            }
        }
    }

    /**
     * Only list types take cards. A blank card is appended at the end of the inner flipper, the
     * shown card's indicator is refreshed so its total counts the new one, and the page's children
     * are registered again.
     */
    public void enableSubImages(String sectionType){
        if (KindergartenProfileHelper.isListType(sectionType)){
            Map<String,View> views = sectionManager.getViews();
            View sectionView = views.get(sectionType);
            ViewFlipper viewFlipper = (ViewFlipper) sectionView.findViewById(R.id.subImgViewflipper);
            if (viewFlipper!=null){
                View subImgView = inflateSubImgView(sectionType);
                subImgView.setVisibility(View.VISIBLE);
                viewFlipper.addView(subImgView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                updateIndicator(viewFlipper);
                sectionManager.registerChildViews(sectionType,sectionView);
            }
        }
    }


    /**
     * The label becomes the save text in every case, but only an editable call replaces the
     * listener. Its handler restores the edit label and the activity as listener, so the next tap
     * starts editing again.
     */
    private void setTranslucentStatus(boolean isEditable){
        actionButton.setText(R.string.save);
       if (isEditable){
           // change to save button
           actionButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   //update to server
                   actionButton.setText(R.string.edit_preschool_profile);
                   actionButton.setOnClickListener(KindergartenProfileActivity.this);
                   // Editing is switched off before the submit begins.
                   sectionManager.setEditable(false);
                   showProgressDialog();
                   submitProfileChanges();
               }
           });
       }
    }

    /**
     * Changed base fields are merged into a copy of the user params, with "name" renamed to
     * "shopName"; e.g. {name:"A", phone:"1"} adds shopName "A" and phone "1". A local bigImg path
     * is uploaded first, and with no base changes it goes straight to the sub items.
     */
    private void submitProfileChanges(){
        JSONObject changeInfo =  sectionManager.getBaseInformation();
        if (changeInfo!=null && changeInfo.names()!=null) {
            JSONObject parames = null;
            try {
                // Rebuilding from the string form puts the puts below into a separate object, not
                // the shared params.
                parames = new JSONObject(getUserParams().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(parames!=null){
                for (int i = 0; i < changeInfo.names().length(); i++) {
                    String baseInfoName = changeInfo.names().optString(i);
                    try {
                        String values = changeInfo.optString(baseInfoName);
                        if (baseInfoName.equals("name")){
                            baseInfoName="shopName";
                        }
                        parames.put(baseInfoName, values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(parames.has("bigImg")){
                    String needUploadImages = parames.optString("bigImg");
                    // An empty value or one starting with "http" needs no upload; anything else is
                    // treated as a local file path.
                    if (TextUtils.isEmpty(needUploadImages) || needUploadImages.startsWith("http")){
                        uploadShopInfo(parames);
                    }else{
                        uploadPendingImages(parames,new ImageUploadCallback(this,parames));
                    }
                }else {
                    uploadShopInfo(parames);
                }
            }
        }else {
            // Flag 1 makes an empty sub-item set report that nothing changed, instead of success.
            saveSubTypes(1);//未修改主要信息
        }
    }

    /**
     * Posted to the UI thread so the toasts and dialog calls in saveSubTypes run there, whichever
     * thread delivers the HTTP callback; flag 0 means base info was already sent.
     */
    private void onSaveComplete(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveSubTypes(0);
            }
        });
    }

    /**
     * Public so that upload callback objects can call it. Both outcomes clear the base
     * information, and an error stops the save before any sub item is sent.
     */
    public void uploadShopInfo(JSONObject parameters){
        HttpClient.send("https://app.example/index/updateShopInfo.jspx", parameters, new HttpClient.HttpCallback(this){
            @Override
            public void onResponse(Object jsonObject) {
                handleResponse((org.json.JSONObject) jsonObject);
            }

            public void handleResponse(JSONObject responseJSON){
                sectionManager.setBaseInformation(null);
                onSaveComplete();// 保存完成，继续保存subTypes
            }

            @Override
            public void onError(Request request, Exception e) {
                sectionManager.setBaseInformation(null);
                dismissProgressDialog();
                Toast.makeText(KindergartenProfileActivity.this.getApplicationContext(),"保存失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With no sub information, the dialog closes with a toast chosen by the flag; otherwise every
     * item is sent independently.
     */
    private void saveSubTypes(int noModifyMainInfoFlag){
        failedCount = 0;
        JSONObject subInfo = sectionManager.getSubInformation();
        if (subInfo!=null && subInfo.length()!=0){
            // The total must be known before the first request, because a fast response compares
            // its count against it.
            countSubTypes(subInfo);// 计算待更新的子类型个数
            for(String sType:KindergartenKeys.listTypes){// 上传文件
                JSONArray dataList = subInfo.optJSONArray(sType);
                if (dataList!=null && dataList.length()>0){
                    saveSubTypeItems(sType,dataList);
                }
            }
        }else {
            dismissProgressDialog();
            if (noModifyMainInfoFlag==1){
                Toast.makeText(this.getApplicationContext(),"您没有修改任何信息!",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this.getApplicationContext(),"保存成功!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts only non-null objects, the same filter saveSubTypeItems applies, so the total equals
     * the number of items sent; e.g. two cert items and one teacher item give 3.
     */
    private void countSubTypes(JSONObject subInfo){
        int sum=0;
        for(String sType:KindergartenKeys.listTypes){
            JSONArray dataList = subInfo.optJSONArray(sType);
            if (dataList!=null && dataList.length()>0){
                for(int i=0;i<dataList.length();i++){
                    JSONObject jsonObject = dataList.optJSONObject(i);
                    if (jsonObject!=null){
                        sum++;
                    }
                }
            }
        }
        pendingSaveCount = sum;
    }

    private void saveSubTypeItems(String sType,JSONArray dataList){
        for(int i=0;i<dataList.length();i++){
            JSONObject itemObject = dataList.optJSONObject(i);
            if (itemObject!=null){
               Map<String,JSONObject> parames = buildSubTypeRequest(sType,itemObject);
               submitSubType(parames);
            }
        }
    }

    /**
     * Returns a one-entry map from endpoint URL to params. A key named "id" in the item selects
     * the update endpoint; add requests get "type" set to the section type, and update requests
     * drop shopId. Example: {id:7, title:"x"} goes to update with id "7" and no shopId. Null when
     * the params copy or putOpt fails.
     */
    private Map buildSubTypeRequest(String sType,JSONObject infoObject){
        String requestUrl = "https://app.example/index/addShopAttch.jspx";
        JSONObject parames = null;
        try {
            parames = new JSONObject(getUserParams().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map returnData = null;
        if (parames!=null){
            returnData = new HashMap<String,JSONObject>();
            for (int i = 0; i < infoObject.names().length(); i++) {
                String baseInfoName = infoObject.names().optString(i);
                try {
                    if (baseInfoName.equals("id")){//更新
                        requestUrl = "https://app.example/index/updateShopAttch.jspx";
                    }
                    String values = infoObject.optString(baseInfoName);
                    // optString turns every value into a string, numbers included.
                    parames.put(baseInfoName, values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(requestUrl.equals("https://app.example/index/addShopAttch.jspx")){
                try {
                    parames.putOpt("type",sType);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }else {
                parames.remove("shopId");
            }
            returnData.put(requestUrl,parames);
        }
        return returnData;
    }

    /**
     * Takes the map's only key as the URL. A local filePath is uploaded first through
     * FilePathUploadCallback; otherwise the item is posted directly.
     */
    private void submitSubType(Map subInfo){
        if (subInfo!=null){
            String requestUrl = subInfo.keySet().iterator().next().toString();
            JSONObject parames =(JSONObject) subInfo.get(requestUrl);
            if (parames.has("filePath")){
                String needUploadImages = parames.optString("filePath");
                if (TextUtils.isEmpty(needUploadImages) || needUploadImages.startsWith("http")){
                    postSubType(subInfo);
                }else{
                    uploadPendingImages(subInfo,new FilePathUploadCallback(this,subInfo));
                }
            }else {
                postSubType(subInfo);
            }
        }
    }

    /**
     * Public so that upload callbacks can post once the file is stored. The count check runs in
     * both handlers, so whichever response arrives last ends the batch.
     */
    public void postSubType(Map subInfo){
        if (subInfo!=null){
            String requestUrl = subInfo.keySet().iterator().next().toString();
            JSONObject parames =(JSONObject) subInfo.get(requestUrl);
            HttpClient.send(requestUrl, parames, new HttpClient.HttpCallback(this){
                @Override
                public void onResponse(Object jsonObject) {
                    handleResponse((org.json.JSONObject) jsonObject);
                }

                // On the final response onSaveFinished receives failedCount, which is 0 only if no
                // item failed.
                public void handleResponse(JSONObject responseJSON){
                    savedCount++;
                    if (savedCount + failedCount == pendingSaveCount){
                        onSaveFinished( failedCount);
                    }
                }

                @Override
                public void onError(Request request, Exception e) {
                    // An error that ends the batch always passes 1. With three items answered
                    // success, error, success, the last success sees 2+1=3 and passes failedCount
                    // 1.
                    failedCount++;
                    if (savedCount + failedCount == pendingSaveCount){
                        onSaveFinished(1);
                    }
                }
            });
        }
    }

    /**
     * A result of 0 shows the success toast and any other value shows the failure toast; the sub
     * information is cleared in either case.
     */
    private void onSaveFinished(int result){
        savedCount = 0;
        sectionManager.setSubInformation(null);
        dismissProgressDialog();
        Toast.makeText(this.getApplicationContext(),(result==0)?"保存成功!":"保存失败!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops any automatic flipping before the detector sees the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        viewFlipper.stopFlipping();
        viewFlipper.setAutoStart(false);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;//默认返回false ，其他的返回false就行
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Vertical movement is tested first, with a 120-pixel threshold. Down moves to the previous
     * section and up to the next, so a diagonal fling with enough vertical travel changes section.
     * Otherwise horizontal travel past 120 pixels moves the inner card flipper. E.g. y 500 to 300
     * gives -200, the next section. The fling is always reported as consumed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e2.getY() - e1.getY() > 120) {

            viewFlipper.setInAnimation(this, R.anim.push_up_in);
            viewFlipper.setOutAnimation(this, R.anim.push_down_out);
            viewFlipper.showPrevious();
        } else if (e2.getY() - e1.getY() < -120) {

            viewFlipper.setInAnimation(this, R.anim.push_down_in);
            viewFlipper.setOutAnimation(this, R.anim.push_up_out);
            viewFlipper.showNext();
        } else {
            // 左右滑动
            ViewFlipper subViewFlipper = (ViewFlipper) viewFlipper.getChildAt(viewFlipper.getDisplayedChild()).findViewById(R.id.subImgViewflipper);
            if (subViewFlipper != null) {
                if (e2.getX() - e1.getX() > 120) {

                    subViewFlipper.setInAnimation(this, R.anim.push_left_in);
                    subViewFlipper.setOutAnimation(this, R.anim.push_right_out);
                    subViewFlipper.showPrevious();
                    // 更新指示器
                    updateIndicator(subViewFlipper);
                } else if (e2.getX() - e1.getX() < -120) {

                    subViewFlipper.setInAnimation(this, R.anim.push_right_in);
                    subViewFlipper.setOutAnimation(this, R.anim.push_left_out);
                    subViewFlipper.showNext();
                    //更新指示器
                    updateIndicator(subViewFlipper);
                }
            }

        }

        return true;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode,grantResults);
    }

    /**
     * Only request code 1 is handled: a grant opens the picker, and a denial or empty result shows
     * a toast.
     */
    private void handlePermissionResult(int requestCode,int[] grantResults){
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPhotoPicker();
            } else {
                Toast.makeText(this, R.string.picker_photo_permissionDenied, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Set by whoever starts a photo change, so onActivityResult knows which image to replace.
     */
    public void setCurrentEditImage(PreSchoolImageView mCurrentEditImage){
        this.currentEditImage = mCurrentEditImage;
    }

    /**
     * Picker set for one photo, with camera and preview enabled.
     */
    public void openPhotoPicker(){
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setPhotoCount(1);//设置模式为单选
        intent.setShowCamera(true);//显示拍照
        intent.setPreviewEnabled(true);
        startActivityForResult(intent, pickerRequestCode);
    }

    /**
     * Each "useId" in the directory template becomes getUserId(); the file name is the current
     * timestamp plus ".jpg", so for user 42 and timestamp T the key is the directory with 42
     * filled in, then "T.jpg".
     */
    private String buildOssObjectKey(){
        String objectKey;
        // Uploads do not wait for each other, so a key is rebuilt until its millisecond
        // timestamp differs from the previous one.
        do {
            String mediaName = FriendlyDateUtils.currentTimestamp()+".jpg";
            String ossDir = CacheDirs.ossChatDir.replace("useId",""+getUserId());
            objectKey = ossDir+mediaName;
        } while (objectKey.equals(lastOssObjectKey));
        // Remembered so the next call can detect a repeated key.
        lastOssObjectKey = objectKey;
        return objectKey;
    }

    /**
     * A ViewFlipper argument only refreshes the indicator and, when info for an already saved item
     * is given, sends a delete for its id, which is 0 if the info has no id. Any other view is
     * removed from the outer flipper.
     */
    public void removeSubImage(View viewFlipperOrImageView,JSONObject currentChildInfo){
        if (viewFlipperOrImageView instanceof ViewFlipper){
            ViewFlipper subViewFlipper = (ViewFlipper)viewFlipperOrImageView;
            updateIndicator(subViewFlipper);
            if (currentChildInfo!=null){//删除已保存的子节点
                JSONObject params = null;
                try {
                    params = new JSONObject(getUserParams().toString());
                    params.put("id",currentChildInfo.optInt("id"));
                    deleteSubImage(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            viewFlipper.removeView(viewFlipperOrImageView);
        }
    }

    /**
     * Both the response and the error are ignored, so the page is not changed by the result of the
     * delete.
     */
    private void deleteSubImage(JSONObject params){
        HttpClient.send("https://app.example/index/delShopAttch.jspx", params, new HttpClient.HttpCallback(this){
            @Override
            public void onResponse(Object jsonObject) {
                handleResponse((org.json.JSONObject) jsonObject);
            }

            public void handleResponse(JSONObject responseJSON){
            }

            @Override
            public void onError(Request request, Exception e) {
            }
        });
    }

    /**
     * The source is either the base params JSONObject, read for "bigImg", or the one-entry
     * URL-to-params map, read for "filePath". An empty path does nothing. Otherwise, on the UI
     * thread, the dialog is shown and an asynchronous put starts under a fresh key, reporting to
     * the given callback.
     */
    private void uploadPendingImages(Object pendingImageSource,OSSCompletedCallback imageOssCallback){
        String needUploadImage = null;
        if (pendingImageSource instanceof JSONObject){
            JSONObject imgObject =(JSONObject) pendingImageSource;
            needUploadImage = imgObject.optString("bigImg");
        }else if (pendingImageSource instanceof Map){
            // The cast works because buildSubTypeRequest always builds a HashMap.
            Map imgMap = (HashMap)pendingImageSource;
            JSONObject jsonObject =(JSONObject)imgMap.get( imgMap.keySet().iterator().next());
            needUploadImage = jsonObject.optString("filePath");
        }
        if (!TextUtils.isEmpty(needUploadImage)){
            final String finalNeedUploadImages=needUploadImage;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                    PutObjectRequest imageRequest = new PutObjectRequest(OssClientManager.bucketName, buildOssObjectKey(), finalNeedUploadImages);
                    if (ossClient != null) {
                        ossClient.asyncPutObject(imageRequest, imageOssCallback);
                    }else {
                        dismissProgressDialog();
                    }
                }
            });
        }
    }

    private void showNoImageToast(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "没有获取到图片", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Acts only on an OK result for the picker code. The first picked path is shown from the file
     * and stored as the view's URL, then handed to the manager. Because that path does not start
     * with "http", a later save uploads it before sending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == pickerRequestCode) {
            if (data != null) {
                ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                if (!photos.isEmpty()){
                    String imageFilePath = photos.get(0);
                    if (this.currentEditImage!=null && !TextUtils.isEmpty(imageFilePath)){
                        Glide.with(this).load(new File(imageFilePath)).placeholder(R.drawable.fade_logo).crossFade().into(currentEditImage);
                        this.currentEditImage.setImageUrl(imageFilePath);
                        sectionManager.saveEditedValue(this.currentEditImage);
                    }else {
                        showNoImageToast();
                    }
                }else {
                    showNoImageToast();
                }
            } else {
                showNoImageToast();
            }
        }
    }
}
