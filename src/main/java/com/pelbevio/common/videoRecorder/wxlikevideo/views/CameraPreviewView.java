/*
 * Shows a camera's live preview on this surface, turned to match the current screen rotation.
 * setCamera hands in a camera that is already open, together with its id. The preview starts at
 * once if the surface is ready, and otherwise in surfaceCreated; it restarts in surfaceChanged and
 * stops in surfaceDestroyed. The view never opens or releases the camera, and the recorder reads
 * it back through getCamera and getCameraId.
 */
package com.pelbevio.common.videoRecorder.wxlikevideo.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the live picture of a camera, turned to match the screen. The preview runs while the
 * surface exists.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    /**
     * Stays 0 until setCamera is called; getDisplayOrientation looks up the camera info by this
     * id.
     */
    private int cameraId;

    public CameraPreviewView(Context context) {
        this(context, null);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        // The surface may already exist when the camera arrives. In that case surfaceCreated has
        // already run with no camera, so the preview has to start here.
        if (camera != null && getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            startPreview(getHolder());
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Degrees the camera image must turn clockwise to stand upright on the screen as it is now.
     */
    public int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so the sum is turned back: sensor 270 at
            // rotation 0 gives (360 - 270) % 360 = 90, and at rotation 90 gives (360 - 0) % 360 =
            // 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 at rotation 0 gives 90, and at rotation 270 it gives (90 - 270 +
        // 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            try {
                // The running preview is stopped so it can be bound again and re-oriented for the
                // changed surface.
                camera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
