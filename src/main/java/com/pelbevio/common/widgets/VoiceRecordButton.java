/*
 * Drives a WAV recording from the touch gesture. A down starts a WavRecorder writing to a new
 * voice cache path, moves swap the button text between release-to-send and release-to-cancel, and
 * an up or cancel stops the recorder. A non-null recorder marks a recording in progress, so each
 * of startRecording and finishRecording returns early when that state does not fit. On finish the
 * file is either deleted or handed to the listener by its path. Detaching from the window finishes
 * any running recording without sending it.
 */
package com.pelbevio.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.WavRecorder;

import java.io.File;

/**
 * Press and hold to record a voice clip (WAV, into the voice cache). Releasing sends the clip to
 * the listener; releasing with the finger slid above the button, or a clip under one second,
 * deletes it instead.
 */
public class VoiceRecordButton extends Button {

    /**
     * Clips shorter than this are deleted with a toast: 800 ms is dropped, 1000 ms is kept.
     */
    private static final long MIN_DURATION_MILLIS = 1000;

    private OnFinishedRecordListener onFinishedRecordListener;
    private WavRecorder recorder;
    private String filePath;
    private long startTime;
    /**
     * True while the finger is above the button, meaning a release now would discard the clip.
     */
    private boolean cancelling;
    /**
     * The button text from before recording, put back when recording ends.
     */
    private CharSequence idleText;

    public VoiceRecordButton(Context context) {
        super(context);
    }

    public VoiceRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        onFinishedRecordListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action is consumed (see the return below), so the button keeps receiving the moves
        // and the up of the same gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                if (recorder != null) {
                    // Above the button's top edge means cancel.
                    boolean cancel = event.getY() < 0;
                    // The text is only set when the cancel state flips, not on every move.
                    if (cancel != cancelling) {
                        cancelling = cancel;
                        setText(cancel ? R.string.voiceRecord_releaseToCancel : R.string.voiceRecord_releaseToSend);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                finishRecording(!cancelling);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                // A cancelled gesture always discards the clip, wherever the finger was.
                finishRecording(false);
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Finishes with send false, so a recording cut off by detaching is deleted and never
        // reported.
        finishRecording(false);
        super.onDetachedFromWindow();
    }

    private void startRecording() {
        // A second down while already recording does nothing.
        if (recorder != null) {
            return;
        }
        filePath = CacheDirs.getVoiceFilePath();
        WavRecorder wavRecorder = new WavRecorder(filePath, null);
        wavRecorder.start();
        // The recorder is kept only if it actually reached RECORDING.
        if (wavRecorder.state != WavRecorder.RecordingState.RECORDING) {
            // No microphone (or no permission): nothing is recorded.
            wavRecorder.release();
            return;
        }
        recorder = wavRecorder;
        startTime = System.currentTimeMillis();
        cancelling = false;
        idleText = getText();
        setText(R.string.voiceRecord_releaseToSend);
    }

    private void finishRecording(boolean send) {
        if (recorder == null) {
            return;
        }
        // The recorder is stopped before it is released; the clip's length is then measured from
        // startTime.
        recorder.stop2();
        recorder.release();
        recorder = null;
        cancelling = false;
        setText(idleText);

        long duration = System.currentTimeMillis() - startTime;
        File file = new File(filePath);
        if (!send) {
            file.delete();
        } else if (duration < MIN_DURATION_MILLIS) {
            file.delete();
            Toast.makeText(getContext(), R.string.voiceRecord_tooShort, Toast.LENGTH_SHORT).show();
        } else if (file.exists() && onFinishedRecordListener != null) {
            onFinishedRecordListener.onFinishedRecord(filePath);
        }
    }

    public interface OnFinishedRecordListener {
        void onFinishedRecord(String filePath);
    }
}
