/*
 * Drives the settings screen: it opens the password, feedback and about screens, shows and clears
 * the media cache, and logs the user out. The cache size is the sum of four CacheDirs folders,
 * shown in megabytes. On Android 6.0 and later it is shown only once storage permission is held,
 * either at once or after the permission callback reports a grant. Clearing empties the same four
 * folders and then recomputes the size. Logout first drops ShareSDK authorization for three
 * platforms, then hands off to UserSession.logout.
 */
package com.pelbevio.me.aboutme;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.login.PasswordInitActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MySettingActivity extends BaseActivity {

    private final String className = this.getClass().getSimpleName();
    private TextView cacheSizeText;
    /**
     * Request code passed to requestPermissions and matched again in handlePermissionResult, so
     * results for other requests are ignored.
     */
    private int permissionRequestCode = 3;

    /**
     * Deletes all entries under dir, including the contents of subfolders. Nothing is done when
     * dir is not a directory.
     */
    private static void clearDirectory(File dir) {
        // A path that is not a directory, including a missing one, is left untouched; dir itself
        // is never deleted, only emptied.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                // Each child is emptied before it is deleted, because File.delete fails on a
                // non-empty directory; for a/b/c.jpg, c.jpg goes first, then b.
                clearDirectory(file);
                file.delete();
            }
        }
    }

    /**
     * 取得文件夹大小
     *
     * @param file
     * @return double 单位为M
     */
    public static double getFolderSize(File file) {
        double size = 0;
        // A missing path prints a message and adds 0, so an absent cache folder counts as empty.
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File subFile : file.listFiles()) {
                    size += getFolderSize(subFile);
                }
            } else {
                // Bytes are divided by 1024 twice to get megabytes; a 3,145,728-byte file gives
                // 3.0.
                size = file.length() / 1024.0 / 1024.0;
            }
        } else {
            System.out.println("文件或者文件夹不存在，请检查路径是否正确！");
        }
        return size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysetting);
        super.initActivity();
    }

    @Override
    public void initUserData() {
        super.initUserData();
        // 初始化ShareSDK
        ShareSDK.initSDK(this);
    }

    @Override
    public void initViews() {
        TextView mTitle = (TextView) findViewById(R.id.id_text_title);
        mTitle.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.id_linearlayout_opinion).setOnClickListener(this);
        findViewById(R.id.id_linearlayout_aboutme).setOnClickListener(this);
        findViewById(R.id.passwordUpdate_layout).setOnClickListener(this);
        findViewById(R.id.id_btn_logout).setOnClickListener(this);
        findViewById(R.id.cach_layout).setOnClickListener(this);
        cacheSizeText = (TextView) findViewById(R.id.id_edit_cach);
        cacheSizeText.setOnClickListener(this);

        // The size text is filled from here, either directly or later via
        // onRequestPermissionsResult.
        checkStoragePermissions();

    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_edit), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_info), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_lock), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_cach), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right0), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right1), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right2), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_right6), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Intent intent = new Intent();
        switch (viewId) {
            //返回
            case R.id.id_fa_back:
                onBackPressed();
                break;

            //密码修改
            case R.id.passwordUpdate_layout:
                intent.setClass(MySettingActivity.this, PasswordInitActivity.class);
                startActivity(intent);
                break;

            //意见反馈跳转
            case R.id.id_linearlayout_opinion:
                intent.setClass(MySettingActivity.this, OpinionActivity.class);
                startActivity(intent);
                break;

            //关于我们跳转
            case R.id.id_linearlayout_aboutme:

                intent.setClass(MySettingActivity.this, AboutUsActivity.class);
                startActivity(intent);
                break;

            //清除缓存
            case R.id.cach_layout:
                showClearCacheDialog();
                break;

            case R.id.id_edit_cach:
                showClearCacheDialog();
                break;


            //用户退出登录
            case R.id.id_btn_logout:
                // The ShareSDK authorization cache, cookies and the Weibo, QQ and WeChat accounts
                // are cleared before the session ends.
                ShareSDK.deleteCache();                                                         //删除ShareSDK授权缓存
                ShareSDK.removeCookieOnAuthorize(true);                                         //清除cookie
                ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME).removeAccount();  //移除微博平台
                ShareSDK.getPlatform(getApplicationContext(), QQ.NAME).removeAccount();         //移除QQ平台
                ShareSDK.getPlatform(getApplicationContext(), Wechat.NAME).removeAccount();     //移除微信平台
                UserSession.logout(this, true);
                break;

            default:
                break;
        }// End switch
    }// End onClick

    protected void showClearCacheDialog() {
        final CustomExitDialog.Builder builder = new CustomExitDialog.Builder(MySettingActivity.this);
        builder.setMessage("确认要清空所有缓存吗?\n\n聊天记录、缓存的视频、图片均会被清除");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only these four folders are cleared, the same ones refreshCacheSize
                        // measures.
                        File image = new File(CacheDirs.imageCacheDir);
                        clearDirectory(image);
                        File video = new File(CacheDirs.videoCacheDir);
                        clearDirectory(video);
                        File voice = new File(CacheDirs.voiceCacheDir);
                        clearDirectory(voice);
                        File file = new File(CacheDirs.fileCacheDir);
                        clearDirectory(file);
                        // Recomputing after deletion makes the text show what is left; fully
                        // cleared folders give "0M".
                        refreshCacheSize();   //清除缓存之后刷新缓存大小显示区域
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    //6.0以上动态权限请求
    public void checkStoragePermissions() {
        // Before Android 6.0 storage permission is granted at install, so the size can be read at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPermission = ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE);
            int hasWritePermission = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
            List<String> permissions = new ArrayList<>();
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission.WRITE_EXTERNAL_STORAGE);
            }

            // Only the missing permissions are requested; when both are already granted, the size
            // is shown straight away.
            if (!permissions.isEmpty() && permissions.size() > 0)
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            else
                refreshCacheSize();
        } else
            refreshCacheSize();
    }

    /**
     * Sums the four folder sizes in megabytes and writes them to cacheSizeText.
     */
    private void refreshCacheSize() {
        File image = new File(CacheDirs.imageCacheDir);
        File video = new File(CacheDirs.videoCacheDir);
        File voice = new File(CacheDirs.voiceCacheDir);
        File file = new File(CacheDirs.fileCacheDir);
        double imagesize = getFolderSize(image);
        double videosize = getFolderSize(video);
        double voicesize = getFolderSize(voice);
        double filesize = getFolderSize(file);
        double totalsize = imagesize + videosize + voicesize + filesize;
        // The pattern keeps at most two decimals and drops trailing zeros: 12.3456 shows as
        // "12.35M", 4.5 as "4.5M".
        DecimalFormat df = new DecimalFormat("#.##");
        cacheSizeText.setText(df.format(totalsize) + "M");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Only the first result is checked, which belongs to the first permission requested: read
     * access if it was missing, otherwise write access. On denial the size text is left unchanged.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // 请求被中断时结果数组为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshCacheSize();
            }
        }
    }
}
