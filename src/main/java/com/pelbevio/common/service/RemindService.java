/*
 * Shows vaccine reminders. onCreate registers a receiver for the ACTION broadcast. Each broadcast
 * that carries a future time in "result" starts a Timer, and at that time the Timer posts a
 * notification that opens MainActivity and sets an alarm with the same intent. onDestroy starts
 * the service again, so it keeps running while the process lives.
 */
package com.pelbevio.common.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.pelbevio.common.R;
import com.pelbevio.login.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RemindService extends Service{
    
    public static String ACTION ="interface_message";
	private String TAG = this.getClass().getSimpleName();
 
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 
    @Override
    public void onCreate() {
        /**
         * 注册提醒广播的接收器
         */
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 33 a receiver must declare whether it is exported; not exported means only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= 33 /*Build.VERSION_CODES.TIRAMISU*/) {
            registerReceiver(smsReciver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsReciver, filter);
        }
    }
 
    @Override
    public void onDestroy() {
        /**
         * 销毁后再启动，保证不停掉，此service会一直运行
         */
        Intent intent = new Intent();
        intent.setClass(this, RemindService.class);
        startService(intent);
    }
    
    BroadcastReceiver smsReciver = new BroadcastReceiver() {
        
        
        @Override
        public void onReceive(Context context, final Intent intent) {
            long currenttime = System.currentTimeMillis();
            // "result" is compared with currentTimeMillis, so it is an epoch time in milliseconds;
            // the default applies only when the extra is missing.
            final long result = intent.getLongExtra("result", 1463702400000L);
            
            // Times already reached are dropped. For a result ten minutes ahead, notice_time is
            // 600000 ms.
            if(result - currenttime > 0){
                //到提醒时间后发出通知
            	Date nowTime=new Date(result);
            	SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");
            	String retStrFormatNowDate = sdFormatter.format(nowTime);
            
            	long notice_time=result - currenttime;
            	// Each broadcast starts its own Timer thread, so pending reminders run
            	// independently of each other.
            	Timer timer = new Timer();
            	timer.schedule(new TimerTask(){

					@Override
					public void run() {
						 // Every reminder is posted with notification id 1, so a later one
						 // replaces an earlier one still on screen.
						 String notice_title = "成长伴侣疫苗提醒";
				            String notice_content = "宝宝疫苗时间到了,日期为："+retStrFormatNowDate+"~~!";
				            Intent i = new Intent(context, MainActivity.class);
				            // From API 31 a PendingIntent must state its mutability, which
				            // FLAG_IMMUTABLE does.
				            PendingIntent pd = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
				            Notification noti = null;
				            if (Build.VERSION.SDK_INT >= 16 /*Build.VERSION_CODES.JELLY_BEAN*/) {
				                Notification.Builder builder = new Notification.Builder(context)
				                .setContentTitle(notice_title)
				                .setContentText(notice_content)
				                .setSmallIcon(R.mipmap.logo)
				                .setContentIntent(pd);
				                // From Android 8 a notification without a channel is not shown.
				                if (Build.VERSION.SDK_INT >= 26) {
				                    // Creating a channel whose id already exists only updates its
				                    // name, so repeating this for each reminder is harmless.
				                    NotificationChannel channel = new NotificationChannel("vaccine_remind", notice_title, NotificationManager.IMPORTANCE_DEFAULT);
				                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
				                    builder.setChannelId(channel.getId());
				                }
				                noti = builder.build();
				            } else {
				                // This path is taken only below API 16, and only this branch sets
				                // auto-cancel.
				                noti = new Notification.Builder(context)
				                .setAutoCancel(true)
				                .setContentTitle(notice_title)
				                .setContentText(notice_content)
				                .setContentIntent(pd)
				                .setSmallIcon(R.mipmap.logo)
				                .getNotification();
				            }
				            
				            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, noti);
				            AlarmManager alarm = null;
			                alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			                
			                // The notification's content intent is also set as an alarm. The alarm
			                // time result has already been reached when the timer runs, so
			                // AlarmManager fires at once and opens MainActivity.
			                alarm.set(AlarmManager.RTC_WAKEUP, result, noti.contentIntent);
					}
            		
            	}, notice_time);
            	
            }
        }
    };

}
