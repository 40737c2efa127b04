/*
 * Plays one video URL in place, inside a frame that stacks a VideoView, a cover image, a title and
 * a centred state line. setUp supplies the URL, the cover and the title. Taps then move the player
 * through loading, playing, paused and playing again, and the VideoView's prepared, completion and
 * error callbacks keep the state line and the cover in step. One static weak reference, shared by
 * every instance, names the player that last started, so starting another player or calling
 * releaseAllVideos stops that one first.
 */
package com.pelbevio.common.videoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;

import java.lang.ref.WeakReference;

/**
 * A video player view: shows the cover image, the title and a state line; a tap plays the video
 * (stopping any other player), another tap pauses it. {@link #releaseAllVideos()} stops the one
 * that plays.
 */
public class JCVideoPlayer extends FrameLayout implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Whether the title is shown over the video. */
    public boolean e = true;

    /**
     * Set on each first tap, and cleared by releaseAllVideos or by this player's own completion.
     * It is weak, so it does not keep a removed view alive.
     */
    private static WeakReference<JCVideoPlayer> playingPlayer;

    private final VideoView videoView;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView stateView;
    private String url;
    /**
     * True from the tap that loads the URL until completion, an error or release. It decides
     * whether a tap loads the video or only pauses and resumes it.
     */
    private boolean started;

    public JCVideoPlayer(Context context) {
        this(context, null);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        // Children are added back to front, so the cover hides the video until playback starts,
        // and the title and the state line sit over both.
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        stateView = new TextView(context);
        stateView.setTextColor(Color.WHITE);
        stateView.setText(R.string.jcvideoplayer_click_to_play);
        addView(stateView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        // The whole frame takes taps, so a tap anywhere on the player counts.
        setOnClickListener(this);
    }

    /** Sets the video, its cover image and its title; nothing plays until tapped. */
    public void setUp(String url, String thumbUrl, String title) {
        this.url = url;
        started = false;
        titleView.setText(title);
        // The flag is read only here, so changing it takes effect at the next setUp.
        titleView.setVisibility(e && !TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
        coverView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(thumbUrl)) {
            Glide.with(getContext()).load(thumbUrl).into(coverView);
        }
        stateView.setText(R.string.jcvideoplayer_click_to_play);
        stateView.setVisibility(View.VISIBLE);
    }

    /** Stops the player that plays, if any. */
    public static void releaseAllVideos() {
        JCVideoPlayer player = playingPlayer != null ? playingPlayer.get() : null;
        if (player != null) {
            player.release();
        }
        playingPlayer = null;
    }

    private void release() {
        videoView.stopPlayback();
        started = false;
        coverView.setVisibility(View.VISIBLE);
        stateView.setText(R.string.jcvideoplayer_click_to_play);
        stateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!started) {
            // Stops whichever player is registered before this one takes its place. The state line
            // keeps showing the loading text until onPrepared hides it.
            releaseAllVideos();
            playingPlayer = new WeakReference<>(this);
            started = true;
            coverView.setVisibility(View.GONE);
            stateView.setText(R.string.jcvideoplayer_loading);
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        } else if (videoView.isPlaying()) {
            videoView.pause();
            stateView.setText(R.string.jcvideoplayer_paused);
            stateView.setVisibility(View.VISIBLE);
        } else {
            videoView.start();
            stateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        stateView.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        // Clears the shared entry only when it still names this player, so a player started later
        // stays registered.
        if (playingPlayer != null && playingPlayer.get() == this) {
            playingPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        started = false;
        coverView.setVisibility(View.VISIBLE);
        stateView.setText(R.string.jcvideoplayer_error);
        stateView.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so the VideoView takes no further action of
        // its own.
        return true;
    }
}
