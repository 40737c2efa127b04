/*
 * Turns press-and-hold into recording callbacks on a listener, which must be set before the first
 * touch. A press schedules the start callback after a fixed delay. A release before the delay
 * cancels it and shows a warning; otherwise the release finishes the recording, or cancels it if
 * the last move was at or above the button's top edge. Move events keep reporting which side of
 * that edge the finger is on.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.pelbevio.R;

public class VideoRecordButton extends Button {

    /**
     * Hold time in milliseconds, used both to schedule the start and to judge whether a release
     * came too early.
     */
    private long mDelayMillis = 300;

    /**
     * 1 when the last move event had y at or above the top edge (y <= 0), else 0; reset on every
     * press.
     */
    private int moveUp;

    public VideoRecordButton(Context context) {
        super(context);
    }

    public VideoRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private long mStartTime = 0;
    /**
     * Set only by the delayed start, so a cancel reports onCancleRecord only if recording actually
     * began.
     */
    private boolean mStarted;
    private Runnable mStartRunable = new Runnable() {
        @Override
        public void run() {
            mStarted = true;
            mVoideRecorderInterface.onStartRecord();
        }
    };

    private IVoideRecorderInterface mVoideRecorderInterface;

    public void setVoideRecorderInterface(IVoideRecorderInterface ivi) {
        mVoideRecorderInterface = ivi;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartTime = System.currentTimeMillis();
                moveUp = 0;
                mStarted = false;
                this.postDelayed(mStartRunable, mDelayMillis);
                break;
            case MotionEvent.ACTION_UP:
                long time = System.currentTimeMillis() - mStartTime;
                // A release 200 ms after the press is below the 300 ms delay; if the pending start
                // is still queued, removing it returns true, the warning shows, and neither finish
                // nor cancel fires.
                if (time < mDelayMillis) {
                    boolean flag = this.removeCallbacks(mStartRunable);
                    if (flag) {
                        // released before recording started
                        Toast.makeText(this.getContext(), R.string.videoRecorder_warn, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // If the start had already run despite the short time, control falls through here
                // and the recording is finished or cancelled like a normal release.
                if (moveUp == 1) {
                    moveUp = 0;
                    mVoideRecorderInterface.onCancleRecord();
                } else
                    mVoideRecorderInterface.onFinishRecord();
                break;
            case MotionEvent.ACTION_CANCEL:
                this.removeCallbacks(mStartRunable);
                moveUp = 0;
                if (mStarted) {
                    mVoideRecorderInterface.onCancleRecord();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // y is relative to the view, so y = -5 gives 1 and onCancleHit, while y = 20 gives
                // 0 and onCancleAlert; this fires on every move event.
                moveUp = event.getY() > 0 ? 0 : 1;
                if (moveUp == 0) {
                    mVoideRecorderInterface.onCancleAlert();
                } else if (moveUp == 1) {
                    mVoideRecorderInterface.onCancleHit();
                }
        }
        // Always consuming the event keeps the move and up events coming to this view, and
        // Button's own touch handling never runs.
        return true;
    }


    public interface IVoideRecorderInterface {
        void onStartRecord();

        void onFinishRecord();

        void onCancleRecord();

        void onCancleAlert();

        void onCancleHit();
    }
}
