/*
 * Hosts one circle's group chat and, for preschool circles, a second camera-list tab that shares
 * the title bar with it. The circle arrives as the JSON string extra "circleJsonStr", which
 * initUserData parses into circleInfo; that object feeds the id, name, status, role and preschool
 * flags used everywhere else. The member list is fetched from the server into memberList and saved
 * to the local database, and nickname and avatar lookups fall back from memory to that database.
 * Schedule, cookbook, homework, notice and camera screens are started for results that
 * onActivityResult forwards to the chat fragment as messages. Image, video and recorder overlays
 * sit on the chat container's back stack, and onBackPressed closes them.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.VideoPlayFragment;
import com.pelbevio.common.base.VideoRecordFragment;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.photopicker.utils.CameraIntentHelper;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.HttpClient.HttpCallback;
import com.pelbevio.common.util.IconFontUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天
 */
public class ChattingAndCameraListActivity extends BaseActivity implements View.OnClickListener {

    private final String className = this.getClass().getSimpleName();

    /**
     * Writable database from the app manager, used to cache circle members and to look them up
     * when memberList has no entry.
     */
    private SQLiteDatabase database;

    private FragmentManager fragmentManager;
    /**
     * Reassigned for every tab switch, because a committed transaction cannot be committed again.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * The chat and camera-list fragments are declared in the layout and found by container id in
     * initUserData. The three overlay fields below are set only by the show* methods and are
     * tested in onBackPressed.
     */
    private GroupchatFragment groupchatFragment;
    private CameraListFragment cameraListFragment;
    private VideoRecordFragment videoRecorderFragment;
    private VideoPlayFragment videoPlayFragment;
    private ImagePagerFragment imagePagerFragment;

    private CameraIntentHelper cameraIntentHelper;

    /**
     * Parsed once from the intent. If parsing fails it stays null, and the getters then fall back
     * to 0, null or false.
     */
    private JSONObject circleInfo;
    private JSONArray memberList;   //圈成员

    private Button groupChatButton;
    private Button cameraListButton;

    /**
     * Changes only in updateCircleEnabled. While the circle JSON has no "status", it keeps its
     * previous value, which starts as false.
     */
    private boolean circleEnabled;  //圈状态 status 为 1 时为 true

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting_and_camera_list);
        super.initActivity();
    }

    @Override
    public void initUserData() {
        super.initUserData();

        database = getAppManager().getWritableDatabase();

        cameraIntentHelper = new CameraIntentHelper(this);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.commit();

        // The casts require that these layout ids hold a GroupchatFragment and a
        // CameraListFragment.
        groupchatFragment = (GroupchatFragment) fragmentManager.findFragmentById(R.id.id_fragment_groupchat);
        cameraListFragment = (CameraListFragment) fragmentManager.findFragmentById(R.id.id_fragment_cameraList);

        Bundle args = getIntent().getExtras();

        // The starting intent must carry the circle as a JSON string under "circleJsonStr". A
        // malformed string is only logged.
        String circleJsonStr = args.getString("circleJsonStr");
        try {
            circleInfo = new JSONObject(circleJsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run after circleInfo is parsed, because the request and the database saves use
        // getCircleId().
        loadMembersFromServer();    //获取圈成员

        updateCircleEnabled();
    }

    /**
     * Returns 0 when there is no circle info or no "circleId". The member lookups below also use 0
     * as the fallback circle id for a second database query.
     */
    public int getCircleId() {
        if (null != circleInfo && circleInfo.has("circleId")) {
            return circleInfo.optInt("circleId");
        }
        return 0;
    }

    public String getCircleName() {
        if (null != circleInfo && circleInfo.has("name")) {
            return circleInfo.optString("name");
        }
        return null;
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.fa_people).setOnClickListener(this);

        setupTitle();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.fa_people), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    //当前用户处于禁言中时显示禁言剩余时间
    public void showMuteInfo() {
        // The countdown starts only when getMemberInfo marked the user muted (member status 2) and
        // the remaining milliseconds are positive. It uses the "millisMuteInFuture" and "duration"
        // values built by FriendlyDateUtils.
        JSONObject muteInfo = getMemberInfo(getUserId());
        if (null != muteInfo && muteInfo.has("status")) {
            boolean status = muteInfo.optBoolean("status");
            if (status && muteInfo.has("millisMuteInFuture")) {
                long millisMuteInfFuture = muteInfo.optLong("millisMuteInFuture");
                if (millisMuteInfFuture > 0) {
                    if (muteInfo.has("millisMuteInFuture")) {
                        String friendlyRemainTime = muteInfo.optString("duration");
                        groupchatFragment.startMuteCountdown(millisMuteInfFuture, friendlyRemainTime);
                    }
                }
            }
        }
    }

    public boolean isCircleEnabled() {
        return circleEnabled;
    }

    /**
     * Status 1 gives true, and any other present value gives false. This is called once during
     * init; setCircleStatus does not call it, so callers must call it again to refresh the flag.
     */
    public void updateCircleEnabled() {
        if (null != circleInfo && circleInfo.has("status")) {
            int status = circleInfo.optInt("status");
            //状态 0: 已关闭， 1: 已开启
            circleEnabled = status == 1 ? true : false;
        }
    }

    //更改内存中圈信息的状态值
    public void setCircleStatus(int status) {
        // Only overwrites an existing "status" key, so a circle JSON without one never gains it.
        // Neither circleEnabled nor the UI changes here.
        if (null != circleInfo && circleInfo.has("status")) {
            try {
                circleInfo.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 家校圈状态更改后更改UI界面状态
     */
    public void handleCircleStatusChange() {
        // Reads the status stored by setCircleStatus. Status 0 restores the current user's own
        // mute countdown and clears the all-muted flag in the database. Status 1 mutes the chat
        // input for non-admins and sets the all-muted flag. Other values do nothing.
        if (null != circleInfo && circleInfo.has("status")) {
            int status = circleInfo.optInt("status");
            switch (status) {
                case 0:
                    showMuteInfo();
                    ChatDbHelper.setAllMuted(this, getCircleId(), false);
                    break;
                case 1:
                    if (! isAdmin()) {
                        groupchatFragment.setAllMuted(true);
                    }
                    ChatDbHelper.setAllMuted(this, getCircleId(), true);
                    break;
            }
        }
    }

    /**
     * 获取某人在本圈内的禁言信息
     */
    public JSONObject getMemberInfo(int userId) {
        // Scans the whole list without stopping, so if an id appears twice the last entry decides.
        // Returns null when the list is empty, the id is absent, "status" is missing, or
        // "muteEndTime" is missing or empty. Example: {id:7, status:2, muteEndTime:…} yields the
        // duration info with status=true, while status 1 yields status=false.
        JSONObject muteInfo = null;
        if (null != memberList && memberList.length() > 0) {
            for (int i = 0; i < memberList.length(); i++) {
                JSONObject memberInfo = memberList.optJSONObject(i);
                int iid = memberInfo.optInt("id");
                if (iid == userId) {
                    if (memberInfo.has("status")) {
                        int status = memberInfo.optInt("status");
                        try {
                            if (memberInfo.has("muteEndTime")) {
                                String muteEndTime = memberInfo.optString("muteEndTime");
                                if (! TextUtils.isEmpty(muteEndTime)) {
                                    muteInfo = FriendlyDateUtils.muteDurationInfo(muteEndTime);
                                }
                                if (null != muteInfo) {
                                    muteInfo.put("status", status == 2 ? true : false);
                                }
                            }
                        } catch (JSONException e) {
                            muteInfo = null;
                            e.printStackTrace();
                        }
                    } else {
                        muteInfo = null;
                    }
                }
            }
        }
        return muteInfo;
    }

    public JSONArray getMemberList() {
        // Lazily falls back to the members cached in the database for this circle and keeps them
        // in memory. A list loaded later from the server replaces it.
        memberList = null != memberList ? memberList : ChatDbHelper.queryCircleMembers(database, getCircleId());
        return memberList;
    }

    /**
     * 获取成员列表
     */
    private void loadMembersFromServer() {
        String url = "https://app.example/circle/member.jspx";
        try {
            // Adds the circle id to the user parameters that are sent with the request below.
            getUserParams().put("circleId", getCircleId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A non-empty "members" array replaces memberList, and each member is saved under this
        // circle. The chat then refreshes, so earlier messages show current nicknames and avatars.
        // An empty or missing array keeps the old list and skips both steps, and errors are only
        // logged.
        HttpClient.send(url, getUserParams(), new HttpCallback(this) {

            @Override
            public void onResponse(Object obj) {
                handleMembers((JSONObject) obj);
            }

            public void handleMembers(JSONObject object) {
                if (null != object && object.has("members")) {
                    JSONArray members = object.optJSONArray("members");
                    if (null != members && members.length() > 0) {
                        memberList = members;
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject member = members.optJSONObject(i);
                            ChatDbHelper.saveCircleMember(database, member, getCircleId());
                        }
                        groupchatFragment.refreshMessages();    //更新之前的信息中的用户昵称和头像信息
                    }
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
            }
        });
    }

    //从本地内存中去除圈内成员
    public void removeMember(int userId) {
        // Removes only the first entry with a matching id, then stops. When nothing is loaded yet,
        // it reloads the list from the server instead.
        if (null != memberList) {
            if (memberList.length() > 0) {
                for (int i = 0; i < memberList.length(); i++) {
                    JSONObject memberInfo = memberList.optJSONObject(i);
                    int iid = memberInfo.optInt("id");
                    if (iid == userId) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // JSONArray.remove exists only from API 19 and shifts later entries
                            // down. Older releases fall through to overwriting the slot with null,
                            // which keeps the length unchanged.
                            memberList.remove(i);
                        } else {
                            try {
                                memberList.put(i, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        } else {
            fetchMembers();
        }
    }

    //尝试重新请求接口获取成员列表
    public void fetchMembers() {
        // Sends the same member request as loadMembersFromServer, but only replaces memberList in
        // memory. It does not save to the database or refresh messages.
        String url = "https://app.example/circle/member.jspx";
        try {
            getUserParams().put("circleId", getCircleId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        HttpClient.send(url, getUserParams(), new HttpCallback(this) {

            @Override
            public void onResponse(Object obj) {
                handleMembers((JSONObject) obj);
            }

            public void handleMembers(JSONObject object) {
                if (null != object && object.has("members")) {
                    JSONArray members = object.optJSONArray("members");
                    if (null != members && members.length() > 0) {
                        memberList = members;
                    }
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
            }
        });
    }

    public boolean isPreschool() {
        // True only when "ifPreschool" is present and holds a true boolean.
        return null != circleInfo && circleInfo.has("ifPreschool") && circleInfo.optBoolean("ifPreschool");
    }

    /**
     * 更新聊天界面标题，默认为圈名称
     */
    private void setupTitle() {
        // A non-preschool circle replaces the title layout's children with one ellipsized TextView
        // holding the circle name, up to 12 ems. A preschool circle keeps the layout's two tab
        // buttons instead. The button fields are assigned only in that branch, which is the only
        // path that makes updateTabSelection and switchTab reachable.
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        if (! isPreschool()) {
            titleLayout.removeAllViews();

            TextView textView = new TextView(this);
            textView.setText(circleInfo.optString("name"));
            textView.setMaxEms(12);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextSize(18);
            textView.setTextColor(ContextCompat.getColor(this, R.color.colorToolbarTitle));

            titleLayout.addView(textView);
        } else {
            cameraListButton = (Button) findViewById(R.id.id_btn_cameraList);
            groupChatButton = (Button) findViewById(R.id.id_btn_groupChat);

            groupChatButton.setOnClickListener(this);
            cameraListButton.setOnClickListener(this);

            // Simulates a click, so onClick selects the chat tab, shows the chat fragment and
            // hides the camera list at startup.
            groupChatButton.performClick();
        }
    }

    /**
     * Selects at most one button. An id that matches neither button leaves both unselected in the
     * title color.
     */
    private void updateTabSelection(int id) {
        boolean isGroupChatSelected = false;
        boolean isCameraListSelected = false;

        if (id == R.id.id_btn_groupChat) {
            isGroupChatSelected = true;
        }

        if (id == R.id.id_btn_cameraList) {
            isCameraListSelected = true;
        }

        groupChatButton.setSelected(isGroupChatSelected);
        groupChatButton.setTextColor(setTranslucentStatus(isGroupChatSelected));

        cameraListButton.setSelected(isCameraListSelected);
        cameraListButton.setTextColor(setTranslucentStatus(isCameraListSelected));
    }

    /**
     * Returns the accent color for true and the toolbar title color for false. It supplies the tab
     * text colors.
     */
    private int setTranslucentStatus(boolean statusBarTintEnable) {
        return ContextCompat.getColor(this, statusBarTintEnable ? R.color.colorAccent : R.color.colorToolbarTitle);
    }

    public JSONObject getCircleInfo() {
        return circleInfo;
    }

    //判断用户是否是圈管理员
    public boolean isAdmin() {
        // Only role 1 counts as admin. A missing role or missing circle info gives false.
        boolean isAdmin = true;
        if (null != circleInfo && circleInfo.has("role")) {
            int role = circleInfo.optInt("role");
            isAdmin = role == 1 ? true : false;
        } else {
            isAdmin = false;
        }

        return isAdmin;
    }

    /**
     * Each open* method resets the chat's bottom icons, passes the admin flag and circle JSON, and
     * uses its own request code: 3 schedule, 4 cookbook, 5 homework, 6 notice. These codes must
     * match the branches in onActivityResult.
     */
    public void openClassSchedule() {
        groupchatFragment.resetBottomIcons();
        Intent intent = new Intent(this, ClassScheduleListActivity.class);
        intent.putExtra("USER_IS_ADMIN", isAdmin());
        intent.putExtra("CIRCLE_INFO", circleInfo.toString());
        startActivityForResult(intent, 3);
    }

    public void openCookBook() {
        groupchatFragment.resetBottomIcons();
        Intent intent = new Intent(this, CookBookListActivity.class);
        intent.putExtra("USER_IS_ADMIN", isAdmin());
        intent.putExtra("CIRCLE_INFO", circleInfo.toString());
        startActivityForResult(intent, 4);
    }

    public void openHomeWork() {
        groupchatFragment.resetBottomIcons();
        Intent intent = new Intent(this, HomeWorkListActivity.class);
        intent.putExtra("USER_IS_ADMIN", isAdmin());
        intent.putExtra("CIRCLE_INFO", circleInfo.toString());
        startActivityForResult(intent, 5);
    }

    public void openNotice() {
        groupchatFragment.resetBottomIcons();
        Intent intent = new Intent(this, NoticeListActivity.class);
        intent.putExtra("USER_IS_ADMIN", isAdmin());
        intent.putExtra("CIRCLE_INFO", circleInfo.toString());
        startActivityForResult(intent, 6);
    }

    /**
     * Always shows one of the two fragments and hides the other. Other ids only update the button
     * states.
     */
    private void switchTab(int id) {
        updateTabSelection(id);
        if (id == R.id.id_btn_groupChat) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(groupchatFragment);
            fragmentTransaction.hide(cameraListFragment);
            fragmentTransaction.commit();
        } else if (id == R.id.id_btn_cameraList) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(cameraListFragment);
            fragmentTransaction.hide(groupchatFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // This is the chat fragment's child manager, not the activity's, because the emoticon and
        // function keyboards live inside the chat fragment.
        FragmentManager fragmentManager = groupchatFragment.getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment emoticonsFragment = fragmentManager.findFragmentById(R.id.emojicons);     //表情键盘
        Fragment functionFragment = fragmentManager.findFragmentById(R.id.chatPlus);   //功能键盘
        // Checks are made in priority order: image pager, function keyboard, emoticon keyboard,
        // video recorder, video player, and finally the default back action. Only the first
        // visible one is closed per press. The overlay fields are never cleared, so isVisible
        // decides.
        if (null != imagePagerFragment && imagePagerFragment.isVisible()) {
            imagePagerFragment.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    // The pop waits until the exit animation ends. The count check avoids popping
                    // an empty back stack.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        }
        //当"表情键盘"或"功能键盘"可见时将其隐藏并返回；否则关闭录像、视频播放等界面
        else if (null != functionFragment && functionFragment.isVisible()) {
            groupchatFragment.resetBottomIcons();

            fragmentTransaction.hide(functionFragment);
            // The hide is committed on the child manager, then the activity's back stack is popped
            // as well. Allowing state loss keeps this working after the state has been saved.
            fragmentTransaction.commitAllowingStateLoss();

            getSupportFragmentManager().popBackStack();
        } else if (null != emoticonsFragment && emoticonsFragment.isVisible()) {
            groupchatFragment.resetBottomIcons();

            fragmentTransaction.hide(emoticonsFragment);
            fragmentTransaction.commitAllowingStateLoss();

            getSupportFragmentManager().popBackStack();
        } else if (null != videoRecorderFragment && videoRecorderFragment.isVisible()) {
            fragmentTransaction.hide(videoRecorderFragment).commitAllowingStateLoss();
            getSupportFragmentManager().popBackStack();
        } else if (null != videoPlayFragment && videoPlayFragment.isVisible()) {
            fragmentTransaction.hide(videoPlayFragment).commitAllowingStateLoss();
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    public void showImagePager(ImagePagerFragment imagePagerFragment) {
        this.imagePagerFragment = imagePagerFragment;
        groupchatFragment.resetBottomIcons();
        // Added on top of the chat container and pushed to the back stack, so onBackPressed can
        // pop it. showVideoPlay and showVideoRecorder work the same way; the recorder leaves the
        // bottom icons unchanged.
        getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_groupchat, this.imagePagerFragment)
                .addToBackStack((String) null).commitAllowingStateLoss();
    }

    public void showVideoPlay(VideoPlayFragment videoPlayFragment) {
        this.videoPlayFragment = videoPlayFragment;
        groupchatFragment.resetBottomIcons();
        getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_groupchat, this.videoPlayFragment)
                .addToBackStack((String) null).commitAllowingStateLoss();
    }

    public void showVideoRecorder(VideoRecordFragment videoRecorderFragment) {
        this.videoRecorderFragment = videoRecorderFragment;

        getSupportFragmentManager().beginTransaction().add(R.id.id_fragment_groupchat, this.videoRecorderFragment)
                .addToBackStack((String) null).commitAllowingStateLoss();
    }

    public void onPhotoPicked(String path) {
        // The rotation is only logged; the original path is sent unchanged.
        int rotation = BitmapCompressor.getRotationDegree(path);
        Log.d("图片旋转角度", String.valueOf(rotation));
        groupchatFragment.sendImageMessage(path);
    }

    // 拍照
    public void sendImage(String imagePath) {
        groupchatFragment.sendImageMessage(imagePath);
    }

    // 短视频
    public void sendRecordedVideo(String videoPath) {
        // Runs the back action first, so the topmost overlay, normally the recorder, closes before
        // the video is sent.
        onBackPressed();
        groupchatFragment.sendVideoMessage(videoPath);
    }

    // 《菜谱》
    public void sendCookBook(String cookBookContent) {
        groupchatFragment.sendCookbookMessage(cookBookContent);
    }

    //发送《课程表》消息
    public void sendClassSchedule(String classScheduleContent) {
        groupchatFragment.sendScheduleMessage(classScheduleContent);
    }

    //发送《作业》消息
    public void sendHomeWork(String homeWorkContent) {
        groupchatFragment.sendHomeworkFileMessage(homeWorkContent);
    }

    //发送《通告》消息
    public void sendNotice(String noticeContent) {
        groupchatFragment.sendNoticeMessage(noticeContent);
    }

    public void openCamera() {
        try {
            Intent takePictureIntent = cameraIntentHelper.createCameraIntent();

            // From API 23 on, storage and camera permissions are checked at run time, and only the
            // missing ones are requested under REQUEST_CAMERA. Once granted,
            // onRequestPermissionsResult starts the camera. Earlier releases start it directly
            // with request code 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int storagePermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                List<String> permissions = new ArrayList<>();

                if (PackageManager.PERMISSION_GRANTED != storagePermission) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (PackageManager.PERMISSION_GRANTED != cameraPermission) {
                    permissions.add(Manifest.permission.CAMERA);
                }

                if (permissions.isEmpty() || permissions.size() <= 0) {
                    startActivityForResult(takePictureIntent, 2);
                } else {
                    ActivityCompat.requestPermissions(this,
                            permissions.toArray(new String[permissions.size()]),
                            ChatPlusFragment.REQUEST_CAMERA);
                }
            } else {
                startActivityForResult(takePictureIntent, 2);
            }
        } catch (IOException ignored) {
        }
    }

    //申请权限的回调
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from an interrupted request, is ignored. Each branch decides
        // on grantResults[0] alone. For the camera request that entry is storage when both
        // permissions were asked and camera when only camera was.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == GroupchatFragment.PERMISSION_REQUEST_CODE) {
            if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                //Manifest.Permission.RECORD_AUDIO成功，从这里开始录音
                groupchatFragment.toggleVoiceInput();
            } else {
                Toast.makeText(this,
                        R.string.record_audio_permissionDenied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == ChatPlusFragment.REQUEST_PICTURE) {
            if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                //Manifest.Permission.WRITE_EXTERNAL_STORAGE成功，从这里开始显示图片选择菜单
                ChatPlusFragment chatPlusFragment = groupchatFragment.getPlusFragment();
                if (null != chatPlusFragment) {
                    chatPlusFragment.openPicturePicker();
                }
            } else {
                Toast.makeText(this,
                        R.string.picker_photo_permissionDenied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == ChatPlusFragment.REQUEST_CAMERA) {
            if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                try {
                    // Same capture as openCamera, with request code 2. If building the intent
                    // throws an IOException, nothing starts.
                    Intent takePictureIntent = cameraIntentHelper.createCameraIntent();
                    startActivityForResult(takePictureIntent, 2);
                } catch (IOException e) {
                }
            } else {
                Toast.makeText(this,
                        R.string.record_video_permissionDenied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == ChatPlusFragment.REQUEST_VIDEO) {
            if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                //执行录制短视频
                ChatPlusFragment chatPlusFragment = groupchatFragment.getPlusFragment();
                if (null != chatPlusFragment) {
                    chatPlusFragment.sendSelection();
                }
            } else {
                Toast.makeText(this,
                        R.string.record_video_permissionDenied, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == ChatPlusFragment.REQUEST_LOCATION) {
            if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                groupchatFragment.startLocation();
            } else {
                Toast.makeText(this,
                        R.string.location_permissionDenied, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.id_btn_groupChat:
                switchTab(id);
                break;
            case R.id.id_btn_cameraList:
                switchTab(id);
                break;
            case R.id.fa_people:
                // Opens circle settings with the current circle JSON, without waiting for a
                // result.
                Intent intent = new Intent(this, CircleSettingActivity.class);
                intent.putExtra("CIRCLE_INFO", circleInfo.toString());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Code 1 sends each path in SELECTED_PHOTOS in order,
        // and code 2 sends the path the camera helper captured to. Codes 3 to 5 forward their
        // content even when it is null, while code 6 skips an empty notice.
        if (resultCode == RESULT_OK) {
            // 图片选择
            if (requestCode == 1) {
                ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");

                if (null != photos && photos.size() > 0) {
                    for (String path : photos) {
                        onPhotoPicked(path);
                    }
                }
            }
            // 拍照
            else if (requestCode == 2) {
                sendImage(cameraIntentHelper.getCapturedPath());
            }
            // <<课程表>>
            else if (requestCode == 3) {
                String classScheduleContent = data.getStringExtra("CLASSSCHEDULE_PUBLISH_CONTENT");
                sendClassSchedule(classScheduleContent);
            }
            // <<菜谱>>
            else if (requestCode == 4) {
                String cookBookContent = data.getStringExtra("COOKBOOK_PUBLISH_CONTENT");
                sendCookBook(cookBookContent);
            }
            // <<作业>>
            else if (requestCode == 5) {
                String homeworkContent = data.getStringExtra("HOMEWORK_PUBLISH_CONTENT");
                //作业提交
                if (! isAdmin()) {
                    String superMessageId = data.getStringExtra("HOMEWORK_SUBMIT_SUPERID");
                    groupchatFragment.sendHomeworkMessage(homeworkContent, superMessageId);
                } else {    //作业发布
                    sendHomeWork(homeworkContent);
                }
                // <<通知>>
            } else if (requestCode == 6) {
                String noticeContent = data.getStringExtra("NOTICE_PUBLISH_CONTENT");
                if (! TextUtils.isEmpty(noticeContent)) {
                    sendNotice(noticeContent);
                }
            }
        }
    }

    public String getMemberHeadImg(int id) {
        // The in-memory scan does not stop, so the last matching entry wins. An empty result falls
        // back to the database row for this circle, and only when that row is absent to the row
        // stored under circle 0. A row in this circle without HEADIMG gives null without trying
        // circle 0.
        String headImg = null;
        if (null != memberList && memberList.length() > 0) {
            for (int i = 0; i < memberList.length(); i++) {
                JSONObject memberInfo = memberList.optJSONObject(i);
                int iid = memberInfo.optInt("id");
                if (iid == id) {
                    headImg = memberInfo.optString("headImg");
                }
            }
        }

        if (TextUtils.isEmpty(headImg)) {
            JSONObject member = ChatDbHelper.queryMemberInCircle(database, getCircleId(), id);
            if (null != member) {
                if (member.has("HEADIMG")) {
                    headImg = member.optString("HEADIMG");
                } else {
                    headImg = null;
                }
            } else {
                member = ChatDbHelper.queryMemberInCircle(database, 0, id);
                if (null != member) {
                    if (member.has("HEADIMG")) {
                        headImg = member.optString("HEADIMG");
                    } else {
                        headImg = null;
                    }
                } else {
                    headImg = null;
                }
            }
        }
        return headImg;
    }

    public String getMemberNickName(int id) {
        // Unlike getMemberHeadImg, the first in-memory match is returned at once, even if its
        // nickname is empty. The database is queried only when the id is not in memory, using the
        // same circle-then-0 order.
        String nickName = null;
        if (null != memberList && memberList.length() > 0) {
            for (int i = 0; i < memberList.length(); i++) {
                JSONObject memberInfo = memberList.optJSONObject(i);
                int iid = memberInfo.optInt("id");
                if (iid == id) {
                    nickName = memberInfo.optString("nickName");
                    return nickName;
                }
            }
        }

        JSONObject member = ChatDbHelper.queryMemberInCircle(database, getCircleId(), id);
        if (null != member) {
            if (member.has("NICKNAME")) {
                nickName = member.optString("NICKNAME");
            } else {
                nickName = null;
            }
        } else {
            member = ChatDbHelper.queryMemberInCircle(database, 0, id);
            if (null != member) {
                if (member.has("NICKNAME")) {
                    nickName = member.optString("NICKNAME");
                } else {
                    nickName = null;
                }
            } else {
                nickName = null;
            }
        }
        return nickName;
    }
}
