/*
 * Couples a MediaPlayer to the view's SurfaceTexture. play() records the request and starts a
 * fresh player once a Surface exists, either at once or from onSurfaceTextureAvailable; the player
 * starts itself after asynchronous preparation. When the texture is destroyed, the player and
 * Surface are released but the request is kept, so playback starts again from the beginning when a
 * new texture appears. applyScale recomputes the view transform whenever the view, texture or
 * video size changes.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one video source on a TextureView. play() waits for the surface if it is not ready yet;
 * stop() releases the player and may be called any number of times.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        /** Fills the view, keeping the aspect ratio, cropped so the bottom edge stays visible. */
        BOTTOM
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Context dataContext;
    private Uri dataUri;
    private boolean looping;
    /**
     * Set by play() and cleared by stop(). It lets a play() made before the surface exists, or one
     * interrupted by the texture being destroyed, take effect later.
     */
    private boolean playRequested;
    private ScaleType scaleType;
    private int videoWidth;
    private int videoHeight;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setDataSource(Context context, Uri uri) {
        this.dataContext = context;
        this.dataUri = uri;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        // Applied to the live player as well, while the field carries the setting to players
        // created later.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScale();
    }

    public void play() {
        playRequested = true;
        // Without a surface, the start waits for onSurfaceTextureAvailable.
        if (surface != null) {
            startPlayer();
        }
    }

    public void stop() {
        playRequested = false;
        releasePlayer();
    }

    private void startPlayer() {
        // Each start begins with a new player, so calling play() twice restarts the video.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        mediaPlayer.setLooping(looping);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins only once prepareAsync finishes, so play() returns before the
                // video starts.
                mp.start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                applyScale();
            }
        });
        try {
            // Uses the context and uri from setDataSource. If opening them fails, the new player
            // is released and mediaPlayer is left null.
            mediaPlayer.setDataSource(dataContext, dataUri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void applyScale() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Does nothing until the scale type is BOTTOM and both the video and view sizes are known;
        // the video size arrives from the player callback.
        if (scaleType != ScaleType.BOTTOM || videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // The texture is stretched to the view; undo that and scale to cover the view instead.
        float scale = Math.max(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
        Matrix matrix = new Matrix();
        // The texture is drawn stretched to the view, so these factors turn the stretch into a
        // uniform cover scale. The pivot sits at the bottom centre, so overflow is cut at the top
        // or equally at both sides. Example: a 1080 x 1920 view and 1920 x 1080 video give scale
        // 1.78 and factors 3.16 by 1.0, so the sides are cut.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyScale();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (playRequested) {
            startPlayer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the Surface it renders to.
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
