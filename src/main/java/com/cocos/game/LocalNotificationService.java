/*
 * Schedules, cancels and shows local notifications. setReminder enables the broadcast receiver
 * class cls and sets an RTC wake-up alarm a given number of hours and minutes from now, which
 * broadcasts an intent carrying the request code as a category and as extras. cancelReminder
 * rebuilds a matching intent to find and cancel that alarm, then marks the stored time for the
 * code as cleared in LocalData. showNotification posts a notification on one shared channel whose
 * tap opens AppActivity. The request code must be the same in setReminder and cancelReminder,
 * because it is what identifies a reminder in both.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.igs.slots.casino.games.free.android.R;

import java.util.Calendar;

/**
 * 本地通知消息
 */

public class LocalNotificationService {
    private AppActivity instanceApp;
    private Activity instance;
    private static final int DAILY_REMINDER_REQUEST_CODE = 0;

    void init(AppActivity activity,Activity ins) {
        instanceApp = activity;
        instance = ins;
    }

    // 设置通知时间
    static void setReminder(Context context,Class<?> cls,int hour,int min,int code,boolean isRepeat) {
        Calendar calendar = Calendar.getInstance();
        Log.d("setReminder", " get now time:" + calendar.getTime());
        // 在此设置时
        calendar.add(Calendar.HOUR, hour);
        //在此设置分
        calendar.add(Calendar.MINUTE, min);

        //在此设置秒
        calendar.add(Calendar.SECOND, 0);

        Log.d("setReminder", " get after time:" + calendar.getTime());

        // Enable the receiver component.
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        // Enabling the receiver at runtime means the broadcast is delivered even if the manifest
        // declares it disabled; DONT_KILL_APP keeps the app running while the setting changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(context, cls);
        // Intent matching ignores extras but compares categories, so the code as a category keeps
        // a separate PendingIntent and alarm for each code.
        intent.addCategory(String.valueOf(code));
        intent.putExtra("requestCode",code);
        intent.putExtra("isRepeat",isRepeat);

        // With FLAG_UPDATE_CURRENT, scheduling the same code again reuses the PendingIntent with
        // the new extras, and AlarmManager replaces the earlier alarm for it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later reject PendingIntents that declare neither mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, code, intent, flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String strLog = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle can fire in Doze but may be delayed; setExact on API 19 to 22
            // fires at the set time; set before API 19 is already exact there.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            strLog = "API 23+ ";
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Api 19 ~ 22
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                strLog = "API 19+ ";
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                strLog = "API 19- ";
            }
        }

        Log.i("setReminder",strLog);
    }

    // 取消通知
    static void cancelReminder(Context context,Class<?> cls,int code) {
        Log.d("cancelReminder", String.valueOf(code));
        // Give the receiver component back its manifest state: the other reminders still go to it.
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(context, cls);
        // Class and category must match setReminder's intent for the lookup to find it; the extra
        // does not affect matching.
        intent.addCategory(String.valueOf(code));
        intent.putExtra("requestCode",code);

        // FLAG_NO_CREATE returns null when no reminder is pending for this code, and the null
        // check below then skips cancelling.
        int flags = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code, intent,flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well as the alarm makes a later lookup for this code
            // return null.
            pendingIntent.cancel();
        }
        // Sets the stored year, day of year, hour and minute for this code to -1.
        LocalData ld=new LocalData(context);
        ld.set_year(code, -1);
        ld.set_dayOfYear(code, -1);
        ld.set_hourOfDay(code, -1);
        ld.set_min(code, -1);
    }
    // 生产通知界面
    public static void showNotification(Context context,Class<?> cls,String tickerText,String message,int notificationId) {

        Calendar calendar = Calendar.getInstance();
        Log.d("showNotification", " get now time:" + calendar.getTime());

        //启动的Intent
        Intent intent = new Intent(context, AppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        //PendingIntent是在某个事件发生后执行的操作
        TaskStackBuilder stackBuilder=TaskStackBuilder.create(context);
        // Adds AppActivity's manifest parents so Back from the opened activity follows that
        // hierarchy.
        stackBuilder.addParentStack(AppActivity.class);
        stackBuilder.addNextIntent(intent);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        // Request code 0 together with FLAG_UPDATE_CURRENT gives every notification this same
        // content PendingIntent.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0,flags);

        //顶部通知显示的内容
        String bigViewMessage = message;

        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = String.valueOf(R.string.default_notification_channel_id); // 通知渠道id
        String channelName = "Notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT; //设置重要程度
        String notice = "Game notification" ;

        // Channels exist only on Android 8 and later; creating one that already exists just
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId,channelName, importance);
            mChannel.setDescription(notice);
            notificationManager.createNotificationChannel(mChannel);
        }

        // builder Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // Priority applies only below Android 8; from then on the channel's importance decides.
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setContentTitle(tickerText);
        builder.setContentText(bigViewMessage);
        builder.setContentInfo("Info");

        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        // NOTE 通知图标，注意通知图标的着色规范 (Android 5.X 或更高版本)
        builder.setSmallIcon(R.mipmap.ic_launcher);

        //通知大图标
        Bitmap mLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher) ;
        builder.setLargeIcon(mLargeIcon);
        // Posting again with the same notificationId replaces the earlier notification.
        notificationManager.notify(notificationId,builder.build());

    }
}
