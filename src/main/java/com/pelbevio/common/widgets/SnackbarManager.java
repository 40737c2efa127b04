package com.pelbevio.common.widgets;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Manages and queues the shown records and their timeouts
 */
class SnackbarManager {

    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static SnackbarManager instance;

    private final static int MSG_TIMEOUT = 0;

    private final Object lock = new Object();
    /**
     * Bound to the main looper, so timeout messages run on the main thread whatever thread
     * scheduled them.
     */
    private final Handler handler;

    private CallbackRecord currentRecord;
    private CallbackRecord nextRecord;

    private SnackbarManager() {
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                boolean result = true;
                switch (message.what) {
                    case MSG_TIMEOUT:
                        handleTimeout((CallbackRecord) message.obj);
                        break;
                    default:
                        // Unknown message codes return false, so the Handler's own handleMessage
                        // still runs.
                        result = false;
                }
                return result;
            }
        });
    }

    static SnackbarManager getInstance() {
        if (instance == null) {
            instance = new SnackbarManager();
        }
        return instance;
    }

    public void show(int duration, SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // If it is already being displayed, just make sure we reset the duration
                currentRecord.duration = duration;
                // Reset the timeout before bailing out
                handler.removeCallbacksAndMessages(currentRecord);
                scheduleTimeout(currentRecord);
                return;
            } else if (isNext(callback)) {
                // A queued record keeps its place and only takes the new duration.
                nextRecord.duration = duration;
            } else {
                // Else, we need to create a new record and queue it
                nextRecord = new CallbackRecord(duration, callback);
            }

            // Ask the currently displayed record to dismiss for the consecutive one (event 4)
            if (currentRecord != null && notifyCallback(currentRecord, 4)) {
                // Dismiss is in progress
                return;
            }
            // Reached when nothing is shown or the shown callback was collected. Otherwise the
            // next record waits until its owner calls dismiss, which promotes it.
            currentRecord = null;
            showNext();
        }
    }

    public void notifyListener(SnackbarCallback callback, int event) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                notifyCallback(currentRecord, event);
            } else if (isNext(callback)) {
                notifyCallback(nextRecord, event);
            }
        }
    }

    /**
     * Only the current record is cleared. A queued record is left in place.
     */
    public void dismiss(SnackbarCallback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                // Empty the lists immediately
                currentRecord = null;
                if (nextRecord != null) {
                    showNext();
                }
            }
        }
    }

    /**
     * Reschedules from the full duration, not from the time left when paused.
     */
    public void resume(SnackbarCallback callback) {
        synchronized (lock) {
            // Check if we are currently paused, and reset the timeout
            if (isCurrent(callback)) {
                scheduleTimeout(currentRecord);
            }
        }
    }

    public void pause(SnackbarCallback callback) {
        synchronized (lock) {
            // Remove the pending timeout while paused
            if (isCurrent(callback)) {
                handler.removeCallbacksAndMessages(currentRecord);
            }
        }
    }

    public void restartTimeout(SnackbarCallback callback) {
        synchronized (lock) {
            // Reset the timeout of the current record
            if (isCurrent(callback)) {
                scheduleTimeout(currentRecord);
            }
        }
    }

    public boolean isShowing(SnackbarCallback callback) {
        synchronized (lock) {
            return isCurrent(callback) || isNext(callback);
        }
    }

    private static class CallbackRecord {
        /**
         * Held weakly so the manager never keeps a callback's owner alive. A collected callback
         * counts as gone.
         */
        private final WeakReference<SnackbarCallback> callbackRef;
        /**
         * -2 means no timeout, -1 means 1500 ms, a positive value is milliseconds, and any other
         * value means 2750 ms.
         */
        private int duration;

        CallbackRecord(int duration, SnackbarCallback callback) {
            this.callbackRef = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean isFor(SnackbarCallback callback) {
            // A null argument never matches, even after the referent is cleared.
            return (callback != null && callbackRef.get() == callback);
        }
    }

    private void showNext() {
        if (nextRecord != null) {
            currentRecord = nextRecord;
            nextRecord = null;

            // No timeout is scheduled here; the record stays until resume or restartTimeout
            // schedules one, or dismiss clears it.
            final SnackbarCallback callback = currentRecord.callbackRef.get();
            if (callback != null) {
                callback.onShown();
            } else {
                // Callback has been garbage collected so clear the current record
                currentRecord = null;
            }
        }
    }

    /**
     * False means the callback was collected, so callers treat the record as gone.
     */
    private boolean notifyCallback(CallbackRecord record, int event) {
        final SnackbarCallback callback = record.callbackRef.get();
        if (callback != null) {
            callback.onEvent(event);
            return true;
        }
        return false;
    }

    private boolean isCurrent(SnackbarCallback callback) {
        return currentRecord != null && currentRecord.isFor(callback);
    }

    private boolean isNext(SnackbarCallback callback) {
        return nextRecord != null && nextRecord.isFor(callback);
    }

    private void scheduleTimeout(CallbackRecord record) {
        if (record.duration == -2) {
            // If we're set to indefinite, we don't want to set a timeout
            return;
        }

        // For example, duration 0 or -5 gives 2750 ms, and 4000 gives 4000 ms.
        int durationMs = 2750;
        if (record.duration > 0) {
            durationMs = record.duration;
        } else if (record.duration == -1) {
            durationMs = 1500;
        }
        // Messages use the record as token, so this keeps at most one pending timeout per record.
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, record), durationMs);
    }

    private void handleTimeout(CallbackRecord record) {
        synchronized (lock) {
            // Stale timeouts for records already replaced are ignored. This only notifies, and the
            // record stays current until dismiss is called.
            if (currentRecord == record || nextRecord == record) {
                // Event 2: the timeout has expired
                notifyCallback(record, 2);
            }
        }
    }

    /**
     * 显示 Manager 的各种操作需要通知到的 Callback
     */
    interface SnackbarCallback {

        /**
         * Called on the {@link SnackbarManager#handler} when the given toast has become the current toast.
         * This callback allow the queue manager to show the content animation
         */
        void onShown();

        /**
         * Called on the {@link SnackbarManager#handler} when the given toast should no longer be displayed.
         * This may happen for a few different reasons, specified by the `event` parameter.
         *
         * @param event The reason of dismiss
         */
        void onEvent(int event);
    }
}
