package com.pelbevio.common.videoRecorder.wxlikevideo.camera;

import android.hardware.Camera;

/**
 * Finds and opens the device camera.
 */
public class CameraHelper {

    /**
     * The id of the first back-facing camera, else of the first camera, or -1 when the device has
     * none.
     */
    public static int getDefaultCameraID() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Opens the camera with the id, or gives null when there is no such camera or it is in use.
     */
    public static Camera getCameraInstance(int cameraId) {
        if (cameraId < 0) {
            return null;
        }
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
