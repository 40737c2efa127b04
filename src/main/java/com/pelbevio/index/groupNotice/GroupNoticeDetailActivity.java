package com.pelbevio.index.groupNotice;

import okhttp3.Request;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.oss.OssClientManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeDetailActivity extends BaseActivity {

    public final String tag = this.getClass().getSimpleName();
    private JSONObject noticeJson;
    private JSONObject noticeBody;
    private SQLiteDatabase database;
    private AppDatabaseHelper dbManager;
    private TextView nickNameView;
    private TextView sendTimeView;
    private TextView contentView;
    private TextView titleView;
    private LinearLayout imagesLayout;
    private LinearLayout noticeLayout;

    private int imagePadding;
    public static int columnCount = 3;
    private int imageSize;
    private ImagePagerFragment imagePagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {
        progressDialog.setCancelable(true);
        dbManager = AppDatabaseHelper.getInstance();
        database = dbManager.getReadableDatabase();
        calculateImageSize();

        ((TextView)findViewById(R.id.id_text_title)).setText(getTitle());
        noticeLayout = (LinearLayout)findViewById(R.id.noticeDetail_layout);
        imagesLayout = (LinearLayout)findViewById(R.id.id_layout_images);
        contentView = (TextView)findViewById(R.id.notice_content);
        titleView = (TextView)findViewById(R.id.noticeTitle);
        nickNameView = (TextView) findViewById(R.id.nickName);
        sendTimeView = (TextView) findViewById(R.id.sendTime);

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.readStatusAction).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        parseNoticeFromBundle(getIntent().getExtras());

        sendReadBroadcast();

        if (getNotice() != null) {
            parseNoticeBody(getNotice());
            loadNoticeContent();
        }
        showReadStatusAction();
    }

    /**
     * 仅公告发送者可查看阅读状态
     */
    private void showReadStatusAction() {
        if (getMsgFrom() == getUserId()) {
            findViewById(R.id.readStatusAction).setVisibility(View.VISIBLE);
            findViewById(R.id.readStatusAction).setEnabled(true);
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyTypeface(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyTypeface(this, findViewById(R.id.readStatusAction), "iconfont_pelbevio.ttf");
    }

    /**
     *
     * 对公告内容中的图片进行排列显示
     *
     */

    private void calculateImageSize() {
        int imageLayoutMargin = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);
        // 减去界面对称padding之和
        imageLayoutMargin *= 2;
        // 减去每列的padding之和
        int totalPadding = imagePadding * (columnCount - 1) * 2;
        DisplayMetrics dp = getResources().getDisplayMetrics();
        // 总计减去的像素
        imageSize = (dp.widthPixels - imageLayoutMargin - totalPadding) / columnCount;
    }

    private ImageView addImageView(LinearLayout imageContainer, String ImgBase64String) {
        ImageView imageView = new ImageView(this);
        imageView.setPadding(5, 0, imagePadding, 0);
        Glide.with(this)
                .load(Base64.decode(ImgBase64String, Base64.NO_WRAP))
                .placeholder(R.drawable.fade_logo)
                .crossFade()
                .centerCrop()
                .override(imageSize, imageSize)
                .into(imageView);
        //addView到倒数第二个元素之前
        imageContainer.addView(imageView, imageContainer.getChildCount() - 1);
        return imageView;
    }

    private void loadNoticeContent() {
        showProgressDialog();
        String ossObjectKey = getNoticeFileKey();
        if (TextUtils.isEmpty(ossObjectKey)) {
            toggleErrorView(true, noticeLayout);
            dismissProgressDialog();
        } else {
            File noticeContentFile = getNoticeFile(ossObjectKey);
            if (noticeContentFile.exists()) {
                loadNoticeFile(noticeContentFile);
            } else {
                downloadNoticeFile();
            }
        }
    }

    //根据用户id 获取用户昵称
    private void fetchUserInfo(final int userId) {
        try {
            getUserParams().put("generalUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/user/getUserInfo.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

            @Override
            public void onResponse(Object response) {
                handleUserInfo((JSONObject) response);
            }

            public void handleUserInfo(JSONObject response) {
                if ((response != null) && response.has("user")) {
                    JSONObject userInfo = response.optJSONObject("user");
                    if (userInfo != null) {
                        showMemberNickName(userInfo, userId);
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
                nickNameView.setText(R.string.userNotInCircle);
            }

            @Override
            public void onError(Request request, Exception e) {
                nickNameView.setText(R.string.userNotInCircle);
            }
        });
    }

    private void showMemberNickName(JSONObject memberInfo, int memberId) {
        if (memberInfo != null) {
            if (memberInfo.has("NICKNAME")) {
                String nickName = memberInfo.optString("NICKNAME");
                if (!TextUtils.isEmpty(nickName)) {
                    nickNameView.setText(nickName);
                }
            } else if (memberInfo.has("nickName")) {
                String nickName = memberInfo.optString("nickName");
                if (!TextUtils.isEmpty(nickName)) {
                    nickNameView.setText(nickName);
                }
            }
        } else {
            fetchUserInfo(memberId);
        }
    }

    private void loadNoticeFile(final File file) {
        int circleId = getCircleId();
        int memberId = getMsgFrom();
        if ((circleId == 0) || (memberId == 0)) {
            toggleErrorView(true, noticeLayout);
            dismissProgressDialog();
            return;
        }
        JSONObject memberInfo = ChatDbHelper.queryMemberInCircle(database, circleId, memberId);
        showMemberNickName(memberInfo, memberId);

        String currentMessageSendDateStr = getMsgTime();
        String time = FriendlyDateUtils.formatChineseDateTime(currentMessageSendDateStr);
        if (!TextUtils.isEmpty(time)) {
            sendTimeView.setText(time);
        }
        String title = getNoticeTitle();
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        FileInputStream stream=null;
        if (file.exists()) {
            try {
                 stream = new FileInputStream(file);
                ByteBuffer buffer = ByteBuffer.allocate(stream.available());
                stream.getChannel().read(buffer);

                byte[] bytes = buffer.array();
                JSONObject noticeContentJson = new JSONObject(new String(bytes));
                String noticeContentKey = getResources().getString(R.string.noticeKey_content);
                String noticeImagesKey = getResources().getString(R.string.noticeKey_images);

                if (noticeContentJson.has(noticeContentKey)) {
                    contentView.setText(noticeContentJson.optString(noticeContentKey));
                }
                if (noticeContentJson.has(noticeImagesKey)) {
                    final JSONArray imageJsonArray = noticeContentJson.optJSONArray(noticeImagesKey);
                    if ((imageJsonArray != null)&&(imageJsonArray.length()>0)) {
                        int imageLenght = imageJsonArray.length();
                        JSONObject imageJson;
                        String imageBaseStr;
                        for (int i = 0; i < imageLenght; i++) {
                            imageJson = (JSONObject) imageJsonArray.get(i);
                            imageBaseStr = imageJson.optString("base64");
                            ImageView imageView = addImageView(imagesLayout,imageBaseStr);
                            final int imageIndex=i;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View imageView) {
                                    //打开图片详情页面
                                    List<String> imageGalleryData =getImageList(imageJsonArray);
                                    // 获取图片在屏幕中的坐标
                                    int[] screenLocation = new int[2];
                                    imageView.getLocationOnScreen(screenLocation);
                                    imagePagerFragment = ImagePagerFragment.newInstance(imageGalleryData, imageIndex, screenLocation, imageView.getWidth(), imageView.getHeight());
                                    showFragment(imagePagerFragment);
                                }
                            });
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                toggleErrorView(true, noticeLayout);
            } catch (IOException e) {
                e.printStackTrace();
                toggleErrorView(true, noticeLayout);
            } catch (JSONException e) {
                e.printStackTrace();
                toggleErrorView(true, noticeLayout);
            }finally {
                if (stream!=null) {
                    try {
                        stream.close();
                    }catch (Exception e){

                    }
                }
                dismissProgressDialog();
            }

        } else {
            toggleErrorView(true, noticeLayout);
            dismissProgressDialog();
        }
    }

    private List<String> getImageList(final JSONArray imageJsonArray) {
        int imageLenght = imageJsonArray.length();
        JSONObject imageJson;
        String imageBaseStr;
        List<String> imageGalleryData=new ArrayList<String>();
        for (int i = 0; i < imageLenght; i++) {
            imageJson = imageJsonArray.optJSONObject(i);
            imageBaseStr = imageJson.optString("base64");
            imageGalleryData.add("Base64" + imageBaseStr);
        }
        return imageGalleryData;
    }

    private void sendReadBroadcast() {
        int noticeMsgFrom = getMsgFrom();
        if ((noticeMsgFrom != 0) && (getUserId() != noticeMsgFrom) && (!isNoticeRead())) {
            Intent intent = new Intent(CircleFragment.actionReadNotice);
            intent.putExtra(CircleFragment.circleIdKey, getCircleId());
            intent.putExtra(CircleFragment.messageIdKey, getMsgId());
            sendBroadcast(intent);
        }
    }

    private JSONObject getNotice() {
        return noticeJson;
    }

    private void parseNoticeFromBundle(Bundle bundle) {
        if ((bundle != null) && bundle.containsKey("GROUP_NOTICE_SELECTED_KEY")) {
            String noticeStr = bundle.getString("GROUP_NOTICE_SELECTED_KEY");
            if (!TextUtils.isEmpty(noticeStr)) {
                try {
                    noticeJson = new JSONObject(noticeStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public JSONObject getNoticeBody() {
        return noticeBody;
    }

    public void parseNoticeBody(final JSONObject notice) {
        JSONObject parsedBody = ChatDbHelper.parseMessageBody(notice);
        if (parsedBody != null) {
            noticeBody = parsedBody.optJSONObject("BODY_STR");
        }
    }

    private String getNoticeTitle() {
        JSONObject noticeChatMsgBody = getNoticeBody();
        return (noticeChatMsgBody == null) ? null : noticeChatMsgBody.optString("title");
    }

    private String getMsgId() {
        JSONObject notice = getNotice();
        return (notice == null) ? null : notice.optString("msgId");
    }

    private String getMsgTime() {
        JSONObject notice = getNotice();
        return (notice == null) ? null : notice.optString("msgTime");
    }

    private boolean isNoticeRead() {
        boolean isRead = false;
        JSONObject notice = getNotice();
        if (notice == null) {
            return isRead;
        }
        if (notice.has("readList")) {
            JSONObject member;
            int memberId;
            JSONArray readMember = notice.optJSONArray("readList");
            if ((readMember != null) && (readMember.length() > 0)) {
                for (int i = 0; i < readMember.length(); i++) {
                    member = readMember.optJSONObject(i);
                    if (member.has("userId")) {
                        memberId = member.optInt("userId");
                        if (memberId == getUserId()) {
                            isRead = true;
                        }
                    }
                }
            }
        }
        return isRead;
    }

    private int getCircleId() {
        JSONObject notice = getNotice();
        return (notice == null) ? 0 : notice.optInt("msgTo");
    }

    private int getMsgFrom() {
        JSONObject notice = getNotice();
        return (notice == null) ? 0 : notice.optInt("msgFrom");
    }

    private String getNoticeFileKey() {
        JSONObject noticeChatMsgBody = getNoticeBody();
        return (noticeChatMsgBody == null) ? null : noticeChatMsgBody.optString("file");
    }

    private File getNoticeFile(final String ossObjectKey) {
        return (TextUtils.isEmpty(ossObjectKey) ? null : new File(CacheDirs.getFilePath(ossObjectKey, "NOTICE")));
    }

    private void downloadNoticeFile() {
        String ossObjectKey = getNoticeFileKey();
        if (TextUtils.isEmpty(ossObjectKey)) {
            toggleErrorView(true, noticeLayout);
            dismissProgressDialog();
        } else {
            final File mediaStorageDir = new File(CacheDirs.getFilePath(ossObjectKey, "NOTICE"));
            // 创建GetObject请求
            GetObjectRequest getRequest = new GetObjectRequest(OssClientManager.bucketName, ossObjectKey);
            OSS ossClientService = OssClientManager.getOssClient();
            if (ossClientService != null) {
                // 异步下载
                ossClientService.asyncGetObject(getRequest, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<GetObjectRequest, GetObjectResult>(){
                    @Override
                    public void onSuccess(final GetObjectRequest request, GetObjectResult result) {
                        InputStream inputStream = result.getObjectContent();
                        // 接收数据
                        FileOutputStream fileOutput = null;
                        try {
                            byte[] buffer = new byte[1024];
                            fileOutput = new FileOutputStream(mediaStorageDir);
                            /**
                             * 创建对应的问价夹
                             */
                            if (!mediaStorageDir.exists()) {
                                mediaStorageDir.mkdirs();
                            }
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                fileOutput.write(buffer, 0, len);
                            }
                            fileOutput.flush();
                        }catch (IOException e) {
                            e.printStackTrace();
                            mediaStorageDir.delete();
                        }finally {
                            try {
                                inputStream.close();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            if (fileOutput != null) {
                                try {
                                    fileOutput.close();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadNoticeFile(mediaStorageDir);
                            }
                        });
                    }
                    @Override
                    public void onFailure(final GetObjectRequest request, final com.alibaba.sdk.android.oss.ClientException clientException, final com.alibaba.sdk.android.oss.ServiceException serviceException) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleErrorView(true, noticeLayout);
                                dismissProgressDialog();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.readStatusAction:
                Intent intent = getIntent();
                intent.putExtra("CIRCLEID", getCircleId());
                intent.setClass(getApplicationContext(), GroupNoticeReadLogActivity.class);
                startActivity(intent);
                break;
            case R.id.errorTips:
                loadNoticeContent();
                break;
            default:
                break;
        }
    }
}
