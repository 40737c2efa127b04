package com.pelbevio.common.videoRecorder.wxlikevideo.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;

import com.pelbevio.common.videoRecorder.wxlikevideo.views.CameraPreviewView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records short MPEG-4 clips (H.264 video, AAC sound) from the camera shown in a
 * CameraPreviewView into files in the given directory, one file per recording. The context is
 * the screen the recorder serves; the camera comes from the preview view.
 */
public class WXLikeVideoRecorder {

    private final String outputDir;
    private int outputWidth = 320;
    private int outputHeight = 240;
    private CameraPreviewView cameraPreviewView;
    private MediaRecorder mediaRecorder;
    private String filePath;
    private boolean recording;

    public WXLikeVideoRecorder(Context context, String outputDir) {
        this.outputDir = outputDir;
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void setCameraPreviewView(CameraPreviewView view) {
        this.cameraPreviewView = view;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Starts recording into a new file named by the current time. Gives false (and leaves no file
     * path) when the camera or the recorder cannot be set up.
     */
    public boolean startRecording() {
        if (recording) {
            return true;
        }
        filePath = null;
        Camera camera = cameraPreviewView == null ? null : cameraPreviewView.getCamera();
        if (camera == null) {
            return false;
        }
        File dir = new File(outputDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String path = new File(dir, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4").getPath();

        MediaRecorder recorder = new MediaRecorder();
        try {
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoSize(outputWidth, outputHeight);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(outputWidth * outputHeight * 8);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOrientationHint(getOrientationHint());
            recorder.setOutputFile(path);
            recorder.setPreviewDisplay(cameraPreviewView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            recorder.reset();
            recorder.release();
            relockCamera(camera);
            new File(path).delete();
            return false;
        }
        mediaRecorder = recorder;
        filePath = path;
        recording = true;
        return true;
    }

    /**
     * Ends the recording and gives the camera back to the preview. A clip too short to hold any
     * picture is deleted and its path cleared.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any data was written: the file is unusable.
            new File(filePath).delete();
            filePath = null;
        }
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        relockCamera(cameraPreviewView.getCamera());
    }

    /**
     * The file of the last recording, or null when none was made.
     */
    public String getFilePath() {
        return filePath;
    }

    private int getOrientationHint() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraPreviewView.getCameraId(), info);
        return info.orientation;
    }

    private void relockCamera(Camera camera) {
        try {
            camera.lock();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
