/*
 * Records a short video from the default camera for a ChattingAndCameraListActivity host. onCreate
 * opens the camera and a recorder that writes 320x240 video into the cache video directory, or
 * finishes the host when no camera opens. initViews attaches the preview and registers this
 * fragment with the host's record button. The button then drives onStartRecord, onCancleRecord,
 * onFinishRecord and the two hint callbacks, with recordRequested and recordCancelled tracking the
 * current press. A finished, uncancelled file goes to the host's sendRecordedVideo after the
 * camera is released; a cancelled one is deleted.
 */
package com.pelbevio.common.base;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.videoRecorder.utils.FileUtil;
import com.pelbevio.common.videoRecorder.wxlikevideo.camera.CameraHelper;
import com.pelbevio.common.videoRecorder.wxlikevideo.recorder.WXLikeVideoRecorder;
import com.pelbevio.common.videoRecorder.wxlikevideo.views.CameraPreviewView;
import com.pelbevio.common.widget.ProgressView;
import com.pelbevio.common.widget.VideoRecordButton;

public class VideoRecordFragment extends BaseFragment implements VideoRecordButton.IVoideRecorderInterface {

    private final String className2 = getClass().getSimpleName();

    private ChattingAndCameraListActivity activity;
    private WXLikeVideoRecorder recorder;
    private VideoRecordButton recordButton;
    private ProgressView progressView;

    private int cameraId;
    /**
     * Set to null once released; both release helpers check for null, so later release calls do
     * nothing.
     */
    private Camera camera; //表示硬件摄像头，通过它可以预览和拍照，更改设置
    private View rootView;
    private TextView cancelHint;
    private boolean recordRequested = false;
    private boolean recordCancelled = false;

    public static VideoRecordFragment newInstance() {
        return new VideoRecordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host type throws ClassCastException here.
        activity = (ChattingAndCameraListActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseFragment.onCreate runs initUser first, which ends the process when no user is logged
        // in.
        super.onCreate(savedInstanceState);

        cameraId = CameraHelper.getDefaultCameraID();
        camera = CameraHelper.getCameraInstance(cameraId);

        // Without a camera the recorder stays null, so initViews skips wiring the record button.
        if (camera == null) {
            activity.finish();
        } else {
            recorder = new WXLikeVideoRecorder(activity, CacheDirs.getVideoDir());
            recorder.setOutputSize(320, 240);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_recorder, container, false);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * lock takes the camera back after recording has used it, before the preview stops and the
     * camera is released.
     */
    private void lockAndReleaseCamera() {
        if (camera != null) {
            camera.lock();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 检查SD卡是否存在和可用
     */
    private boolean checkSdCard() {
        boolean isMount = true;
        if (!FileUtil.isSDCardMounted()) {
            Toast.makeText(activity, "SD卡不可用！", Toast.LENGTH_SHORT).show();
            isMount = false;
        }
        return isMount;
    }

    @Override
    public void initViews() {
        rootView = getView();
        rootView.setFocusable(true);

        CameraPreviewView preview = (CameraPreviewView) rootView.findViewById(R.id.camera_preview);
        preview.setCamera(camera, cameraId);

        if (recorder != null) {
            recorder.setCameraPreviewView(preview);
            // progressView and the record button belong to the host activity's layout; cancelHint
            // belongs to this fragment's layout.
            progressView = (ProgressView) activity.findViewById(R.id.progressView);
            cancelHint = (TextView) rootView.findViewById(R.id.cancle_hit);
            recordButton = (VideoRecordButton) activity.findViewById(R.id.begin);
            recordButton.setVoideRecorderInterface(this);
        }
    }


    @Override
    public void initData() {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void onDestroyView() {
        // After onFinishRecord has released the camera, camera is null and this does nothing.
        lockAndReleaseCamera();
        super.onDestroyView();
    }

    @Override
    public void onStartRecord() {
        progressView.setCurrentState(ProgressView.State.START);
        // Lets onCancleAlert show the slide-up hint. A new recording is not cancelled yet.
        recordRequested = true;
        recordCancelled = false;

        if (recorder.isRecording()) {
            Toast.makeText(activity, "正在录制中…", Toast.LENGTH_SHORT).show();
        } else if (checkSdCard()) {// 检查SD卡
            // Starts only when not already recording and external storage is mounted; a false
            // return shows a failure toast.
            if (!recorder.startRecording()) {
                Toast.makeText(activity, "录制失败…", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCancleRecord() {
        cancelHint.setVisibility(View.INVISIBLE);
        recordCancelled = true;
        recordRequested = false;
        progressView.setCurrentState(ProgressView.State.PAUSE);
        if (recorder != null) {
            // Read before stopRecording, which ends the recording state, so the file is deleted
            // only when a recording was running.
            boolean isRecording = recorder.isRecording();
            recorder.stopRecording();
            // delete the file when the video is recording
            if (isRecording) {
                FileUtil.deleteFile(recorder.getFilePath());
            }
        }
    }

    @Override
    public void onFinishRecord() {
        progressView.setCurrentState(ProgressView.State.PAUSE);
        recorder.stopRecording();
        String videoPath = recorder.getFilePath();
        if (videoPath != null) {
            // Set by onCancleRecord and cleared by the next onStartRecord, so a finish after a
            // cancel discards the file.
            if (recordCancelled) {
                FileUtil.deleteFile(videoPath);
            } else {
                releaseCamera();
                // releaseCamera has already set camera to null, so this call does nothing; the
                // camera is free before the host takes the video path.
                lockAndReleaseCamera();
                activity.sendRecordedVideo(videoPath);
            }
        }
    }

    @Override
    public void onCancleAlert() {
        // Shows the slide-up hint for 1500 ms, then hides it, only while a recording is requested
        // and the cancel hint is hidden.
        if (recordRequested && cancelHint.getVisibility() == View.INVISIBLE) {
            cancelHint.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.upToCancle_hit).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.upToCancle_hit).postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.upToCancle_hit).setVisibility(View.GONE);
                }
            }, 1500);
        }
    }

    @Override
    public void onCancleHit() {
        // Shows the cancel hint and hides the slide-up hint, only when the cancel hint is
        // currently hidden.
        if (cancelHint.getVisibility() == View.INVISIBLE) {
            cancelHint.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.upToCancle_hit).setVisibility(View.INVISIBLE);
        }
    }
}
