/*
 * Handles an alarm broadcast by posting a notification that opens AppActivity, with the title and
 * content stored in LocalData under the intent's requestCode. It then updates that code's stored
 * schedule: a repeating alarm is set again and its time 24 hours ahead is recorded, while a
 * one-shot alarm has every time field reset to -1.
 */
package com.cocos.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * 鬧鐘到時顯示本地通知；重複的通知一天後再設一次
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int code = intent.getIntExtra("requestCode", 0);
        boolean isRepeat = intent.getBooleanExtra("isRepeat", false);
        Log.d("AlarmReceiver", "onReceive requestCode:" + code + " isRepeat:" + isRepeat);

        LocalData lData = new LocalData(context);
        // A code with nothing stored gives an empty title and content, because LocalData's string
        // getters default to "".
        LocalNotificationService.showNotification(context, AppActivity.class, lData.get_title(code), lData.get_content(code), code);

        if (isRepeat) {
            LocalNotificationService.setReminder(context, AlarmReceiver.class, 24, 0, code, true);
            Calendar next = Calendar.getInstance();
            // add(Calendar.HOUR, 24) rolls over into the next day or year as needed, so an alarm
            // at 23:10 on day 365 of a non-leap year records the next year, day 1, 23:10.
            next.add(Calendar.HOUR, 24);
            keepTime(lData, code, next.get(Calendar.YEAR), next.get(Calendar.DAY_OF_YEAR), next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
        } else {
            // -1 in all four fields matches what LocalData returns for keys never written, so a
            // fired one-shot reads the same as one never scheduled.
            keepTime(lData, code, -1, -1, -1, -1);
        }
    }

    private static void keepTime(LocalData lData, int code, int year, int dayOfYear, int hourOfDay, int min) {
        lData.set_year(code, year);
        lData.set_dayOfYear(code, dayOfYear);
        lData.set_hourOfDay(code, hourOfDay);
        lData.set_min(code, min);
    }
}
