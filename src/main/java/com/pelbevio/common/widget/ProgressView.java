/*
 * Draws a bar that fills from left to right over MAX_DURATION milliseconds after START, timed with
 * the uptime clock. Each frame schedules the next redraw until the bar is full, and any other
 * state draws nothing.
 */
package com.pelbevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelbevio.R;

/**
 * Recording progress bar. START makes the bar grow from the left over MAX_DURATION ms; PAUSE
 * stops it and empties the bar.
 */
public class ProgressView extends View {

    public enum State {
        START, PAUSE
    }

    private static final long MAX_DURATION = 10000;

    private final Paint paint = new Paint();
    private State currentState = State.PAUSE;
    private long startTime;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setCurrentState(State state) {
        currentState = state;
        if (state == State.START) {
            // Every START call restarts the clock, even when the bar is already running.
            startTime = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentState != State.START) {
            return;
        }
        // Computes the elapsed share, capped at 1. For example, 2500 ms after START gives 0.25, so
        // a quarter of the width is filled.
        float fraction = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) MAX_DURATION);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
        // Stops requesting frames once the bar is full, so the finished bar stays drawn without
        // further redraws.
        if (fraction < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
