/*
 * Shows a splash screen and then opens the main screen if a saved user session exists, or the
 * login screen if not. onCreate picks the destination once and schedules finish after 3 seconds.
 * openMainActivity swaps the tapped view for a spinner and shortens the wait to 1 second. finish
 * is overridden so that every route through it cancels the timer and starts the chosen screen.
 */
package com.pelbevio.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    private Timer timer;
    private Intent nextIntent;
    private int stepCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ends the splash 3000 ms after creation unless a tap replaces this timer.
        final long DEFAULT_FINISH_DELAY = 3000L;

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        nextIntent = new Intent();
        chooseNextActivity();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, DEFAULT_FINISH_DELAY);
    }

    /**
     * Open main activity.
     */
    public void openMainActivity(View v) {
        // The 3-second timer is cancelled first, so only the new 1-second task calls finish.
        timer.cancel();
        final long PASSED_FINISH_DELAY = 1000L;
        TextView mProgressText = (TextView) v;
        Animation progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        mProgressText.setText(R.string.fa_spinner);
        IconFontUtil.setIconFont(this, mProgressText,"iconfont_pelbevio.ttf");
        mProgressText.setTextSize(30.0f);
        mProgressText.setTextColor(ContextCompat.getColor(this,R.color.colorAccent));
        mProgressText.getBackground().setAlpha(0);
        mProgressText.setAnimation(progressAnimation);
        // Clicks are turned off so a second tap cannot start another timer.
        mProgressText.setClickable(false);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, PASSED_FINISH_DELAY);
    }


    private void chooseNextActivity() {
        // A non-null saved user goes straight to the main screen; otherwise the login screen
        // opens.
        if (UserSession.getUserInfo() != null) {
            nextIntent.setClass(this, MainActivity.class);
        } else {
            nextIntent.setClass(this, LoginActivity.class);
        }
    }

    @Override
    public void finish() {
        // Cancelling first stops a pending task from calling finish a second time. The chosen
        // screen is then started before the splash closes.
        if (null != timer) {
            timer.cancel();
        }
        startActivity(nextIntent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a pending task from calling finish after the activity is
        // destroyed.
        if (null != timer) {
            timer.cancel();
        }
        super.onDestroy();
    }


}
