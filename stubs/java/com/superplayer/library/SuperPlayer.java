// Stand-in for the SuperPlayer video player library (com.superplayer.library), written from this app's calls; not the library's code.
package com.superplayer.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A video player view that decodes nothing: it takes the URL and shows that it plays it (title,
 * URL, live or playback, state), tells the prepared listener, watches the network when asked and
 * offers the live/playback switch of the play state it is given.
 * Members keep the short names this app's build calls them by; each says what it does.
 */
public class SuperPlayer extends FrameLayout {

    /** Request code of the storage permission the player asks for; {@link #a()} carries on once granted. */
    public static final int a = 10;
    /** State shown when a live stream has ended, passed to {@link #a(int)}. */
    public static final int b = 2;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_ERROR = 4;
    private static final int STATE_STOPPED = 5;

    /** OnErrorListener: a(what, extra). */
    public interface a_2 {
        void a(int what, int extra);
    }

    /** OnInfoListener: a(what, extra). */
    public interface b_2 {
        void a(int what, int extra);
    }

    /** OnNetChangeListener: b_() on wifi, b() on mobile data, c() disconnected, d() no network available. */
    public interface c {
        void b_();

        void b();

        void c();

        void d();
    }

    /** OnPreparedListener: a() once the video is ready. */
    public interface d {
        void a();
    }

    /** Play state of the host: a_(live) switches live/playback, e() is live, f() the switch button's visibility. */
    public interface e {
        void a_(boolean live);

        boolean e();

        int f();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView titleView;
    private final TextView infoView;
    private final TextView switchView;

    private String title = "";
    private Uri uri;
    private boolean live;
    private int state = STATE_IDLE;
    private String scaleType = "";
    private e playState;
    private c netChangeListener;
    private d preparedListener;
    private Runnable completionListener;
    private b_2 infoListener;
    private a_2 errorListener;
    private boolean watchNetwork;
    private BroadcastReceiver networkReceiver;

    public SuperPlayer(Context context) {
        this(context, null);
    }

    public SuperPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        switchView = new TextView(context);
        switchView.setTextColor(Color.WHITE);
        switchView.setPadding(0, 16, 0, 0);
        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playState != null) {
                    playState.a_(!playState.e());
                }
            }
        });
        column.addView(titleView);
        column.addView(infoView);
        column.addView(switchView);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show();
    }

    public void setPlayState(e playState) {
        this.playState = playState;
        show();
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    /** setLive: whether the next video is a live stream. */
    public SuperPlayer b(boolean live) {
        this.live = live;
        show();
        return this;
    }

    /** setNetChangeListener: whether network changes are reported to the {@link c} listener. */
    public SuperPlayer d(boolean watch) {
        watchNetwork = watch;
        if (watch) {
            registerNetworkReceiver();
        } else {
            unregisterNetworkReceiver();
        }
        return this;
    }

    /** setOnNetChangeListener. */
    public SuperPlayer a(c listener) {
        netChangeListener = listener;
        return this;
    }

    /** onPrepared. */
    public SuperPlayer a(d listener) {
        preparedListener = listener;
        return this;
    }

    /** onComplete: run when a video ends. */
    public SuperPlayer a(Runnable listener) {
        completionListener = listener;
        return this;
    }

    /** onInfo. */
    public SuperPlayer a(b_2 listener) {
        infoListener = listener;
        return this;
    }

    /** onError. */
    public SuperPlayer a(a_2 listener) {
        errorListener = listener;
        return this;
    }

    /** setTitle. */
    public SuperPlayer a(String title) {
        this.title = title == null ? "" : title;
        show();
        return this;
    }

    /** setPlayerWH: the player's width and height in pixels; 0 keeps the layout's. */
    public SuperPlayer a(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            if (width > 0) {
                params.width = width;
            }
            if (height > 0) {
                params.height = height;
            }
            setLayoutParams(params);
        }
        return this;
    }

    /** play: plays the video at the URI (a live stream or a playback, per {@link #b(boolean)}). */
    public void a(Uri uri) {
        this.uri = uri;
        if (uri == null || uri.toString().isEmpty()) {
            state = STATE_ERROR;
            show();
            if (errorListener != null) {
                errorListener.a(1, 0);
            }
            return;
        }
        state = STATE_PLAYING;
        show();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_PLAYING && preparedListener != null) {
                    preparedListener.a();
                }
            }
        });
    }

    /** Shows the state given ({@link #b}: the live stream has ended). */
    public void a(int state) {
        this.state = state;
        show();
    }

    /** Carries on once the storage permission ({@link #a}) is granted: plays the current video again. */
    public void a() {
        if (uri != null) {
            a(uri);
        }
    }

    /** onPause. */
    public void c() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            show();
        }
    }

    /** onResume. */
    public void d() {
        if (state == STATE_PAUSED) {
            state = STATE_PLAYING;
            show();
        }
    }

    /** onDestroy: stops playing and watching the network. */
    public void e() {
        state = STATE_STOPPED;
        unregisterNetworkReceiver();
        show();
    }

    /** onBackPressed: whether the player used the back press itself (it never needs to). */
    public boolean f() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        show();
    }

    private void show() {
        titleView.setText(title);
        String stateText;
        switch (state) {
            case STATE_PLAYING:
                stateText = live ? "直播中" : "回放中";
                break;
            case b:
                stateText = "直播已结束";
                break;
            case STATE_PAUSED:
                stateText = "已暂停";
                break;
            case STATE_ERROR:
                stateText = "播放失败";
                break;
            case STATE_STOPPED:
                stateText = "已停止";
                break;
            default:
                stateText = "未播放";
                break;
        }
        infoView.setText(stateText + (uri != null ? "\n" + uri : ""));
        if (playState != null) {
            switchView.setText(playState.e() ? "切换到回放" : "切换到直播");
            switchView.setVisibility(playState.f());
        } else {
            switchView.setVisibility(View.GONE);
        }
    }

    private void registerNetworkReceiver() {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!watchNetwork || netChangeListener == null) {
                    return;
                }
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                if (info == null) {
                    netChangeListener.d();
                } else if (!info.isConnected()) {
                    netChangeListener.c();
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netChangeListener.b_();
                } else {
                    netChangeListener.b();
                }
            }
        };
        getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }
}
