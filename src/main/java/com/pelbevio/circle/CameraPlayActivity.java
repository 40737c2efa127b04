/*
 * Plays a camera's video in landscape with the screen kept on, and switches between a live stream
 * and playback of recorded video. Camera details arrive as a JSON string in the "cameraInfo"
 * intent extra. setupPlayer configures the player, and the optional "CAMERAPLAY_STATUS" extra
 * picks the starting mode. The live flag is the shared state: a_ sets it and loads the matching
 * URL, e() reports it, and the Runnable given to the player switches back to live. Lifecycle
 * callbacks forward to the player only when it exists.
 */
package com.pelbevio.circle;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.superplayer.library.SuperPlayer;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.Base64Codec;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPlayActivity extends BaseActivity implements SuperPlayer.c, SuperPlayer.e{
    private SuperPlayer player;
    private JSONObject cameraInfo;
    /**
     * True while the live stream is shown and false during playback. It starts true, and
     * applyPlayStatus then sets the real mode through a_.
     */
    private boolean live = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is set before super.onCreate and setContentView, so the window
        // has it from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_play);
        super.initActivity();
    }



    @Override
    public void initUserData() {
        super.initUserData();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        try {
            // If the extra is malformed JSON, the exception is printed and cameraInfo stays null.
            // getCameraName and f then fall back to their defaults.
            cameraInfo = new JSONObject(getIntent().getStringExtra("cameraInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initViews() {
        setupPlayer();
    }




    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "");
    }

    private void setupPlayer() {
        player = (SuperPlayer) this.findViewById(R.id.view_super_player);
        player.setPlayState(this);
        player.b(live);
        player.d(true).a(this).a(new SuperPlayer.d() {
            @Override
            public void a() {

            }
        }).a(new Runnable(){
            @Override
            public void run() {
                // When e() reports playback mode, the Runnable shows a toast, resets live to true
                // and loads the live URL. In live mode it passes SuperPlayer.b to the player
                // instead.
                if(!e()){
                    Toast.makeText(getApplicationContext(),R.string.playBackStateChang,Toast.LENGTH_LONG).show();
                    if(!live){
                        live = true;
                        player.b(live);
                        player.a(getLiveUrl());
                    }
                }else{
                    player.a(SuperPlayer.b);
                }
            }
        }).a(new SuperPlayer.b_2() {
            @Override
            public void a(int what, int extra) {

            }
        }).a(new SuperPlayer.a_2() {
            @Override
            public void a(int what, int extra) {

            }
        });
        String title = getCameraName();
        // A title is set only when cameraInfo has a non-empty name; the null from getCameraName is
        // caught by isEmpty.
        if(!TextUtils.isEmpty(title)) {
            player.a(title);
        }
        player.setScaleType("");
        player.a(0, player.getMeasuredHeight());
        applyPlayStatus();
    }

    private void applyPlayStatus() {
        Bundle bundle = getIntent().getExtras();
        // Status defaults to 1 (live) when extras are missing or lack the key. Any other value,
        // for example 0 or 2, selects playback.
        int status = 1;
        if (bundle != null && bundle.containsKey("CAMERAPLAY_STATUS")) {
            status = bundle.getInt("CAMERAPLAY_STATUS");
        }
        if (status == 1) {
            a_(true);
        } else {
            a_(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                this.finish();
                break;
        }
    }

    @Override
    public void b_() {

    }
    @Override
    public void b() {

    }
    @Override
    public void c() {

    }

    @Override
    public void d() {
        Toast.makeText(this,"",Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only when there is no player or player.f() returns false;
        // otherwise the press is consumed here.
        if(player==null||!player.f()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(player!=null)player.c();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(player!=null)player.d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(player!=null)player.e();
    }

    private Uri getLiveUrl() {
        return buildVideoUrl("");
    }

    private Uri getPlaybackUrl() {
        return buildVideoUrl("http://video.example/videoBack/");
    }

    /**
     * The mode is stored before the URL is loaded, so e() and the player's callbacks see the new
     * value. true loads the live URL, false the playback URL.
     */
    @Override
    public void a_(boolean broadcast) {
        live = broadcast;
        if(live) {
            player.b(true);
            player.a(getLiveUrl());
        } else {
            player.b(false);
            player.a(getPlaybackUrl());
        }
    }

    private String getCameraName() {
        if( cameraInfo!=null&&cameraInfo.has("name")) {
            return cameraInfo.optString("name");
        }
        return null;
    }

    @Override
    public boolean e() {
        return live;
    }

    /**
     * Returns VISIBLE when cameraInfo or its backTime is absent, or when backTime is positive. It
     * returns GONE only for a present backTime of zero or less: backTime 0 gives GONE, 120 gives
     * VISIBLE.
     */
    @Override
    public int f() {
        if( cameraInfo!=null&&cameraInfo.has("backTime")) {
            if (cameraInfo.optInt("backTime") > 0) {
                return View.VISIBLE;
            }
            return View.GONE;
        }
        return View.VISIBLE;
    }

    /**
     * Builds the URL as prefix + user token + "/" + Base64 of a JSON object that holds the user id
     * and camera id. With token T and encoded param E, the result is prefix + "T/E". cameraInfo
     * must be non-null here, because optInt is called on it without a check.
     */
    private Uri buildVideoUrl(String prefix) {
        JSONObject param = new JSONObject();
        try {
            param.put("userId", getUserId());
            param.put("cameraId", cameraInfo.optInt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String base64Param = Base64Codec.encode(param.toString().getBytes());
        String videoPlayUrl = prefix + getUserInfo().optString("token") + "/" + base64Param + "";
        return Uri.parse(videoPlayUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape hides the toolbar; this method does not show it again on a return to
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.pelbevio_toolbar).setVisibility(View.GONE);
        }
        if(null!=player)player.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so nothing happens. Otherwise
        // only the first result is checked, and only for the request code SuperPlayer.a.
        if(grantResults.length==0)return;
        int permissionResult = grantResults[0];
        if(requestCode==SuperPlayer.a){
            if(permissionResult== PackageManager.PERMISSION_GRANTED){
                player.a();
            }else{
                Toast.makeText(this, R.string.write_permissionDenied,Toast.LENGTH_SHORT).show();
            }
        }
    }

}
