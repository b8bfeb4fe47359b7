/*
 * Checks reminder notifications set through AppActivity.setSchedulerNotification, which takes a
 * JSON object of string values and sets an alarm with AlarmManager. hour and min are an offset
 * from now: 0 and 5 gives an alarm about five minutes ahead, while 24 and 5 gives one about a day
 * and five minutes ahead. Each reminder is keyed by its requestCode in the records LocalData
 * keeps, and a year of -1 means no reminder is pending for that code. Tests fire alarms through
 * the shadow AlarmManager and run the main looper so that the notification gets posted.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.igs.slots.casino.games.free.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class NotificationTest extends GameTestBase {
    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

    /**
     * Every field, requestCode and repeat included, is written as a quoted string, and the content
     * text is always Come back.
     */
    private static String reminder(String hour, String min, String title, int code, boolean repeat) {
        return "{\"hour\":\"" + hour + "\",\"min\":\"" + min + "\",\"title\":\"" + title + "\",\"content\":\"Come back\","
                + "\"requestCode\":\"" + code + "\",\"repeat\":\"" + repeat + "\"}";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Allows one minute either way, because the alarm time is worked out from the clock a moment
     * before this check reads it.
     */
    private static void assertAbout(long expectedFromNow, long triggerAtMs) {
        long fromNow = triggerAtMs - System.currentTimeMillis();
        assertTrue("alarm " + fromNow + " ms ahead", Math.abs(fromNow - expectedFromNow) < MINUTE);
    }

    @Test
    public void reminderIsScheduledAndShownWhenTheAlarmFires() {
        AppActivity.setSchedulerNotification(reminder("0", "5", "Bonus", 7, false));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertAbout(5 * MINUTE, scheduled.get(0).getTriggerAtMs());
        LocalData data = new LocalData(app);
        assertEquals("Bonus", data.get_title(7));
        assertTrue(data.get_min(7) >= 0);

        // Firing the alarm and then idling the looper is what posts the notification.
        alarms().fireAlarm(scheduled.get(0));
        idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Bonus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
        // Once a one-off reminder fires, its record is cleared, so the same request code takes a
        // new reminder at once, as the new title shows.
        assertEquals("a single reminder's record is cleared", -1, data.get_year(7));
        AppActivity.setSchedulerNotification(reminder("0", "5", "Again", 7, false));
        assertEquals("Again", data.get_title(7));
    }

    @Test
    public void pendingReminderRefusesALaterOneAndTakesAnEarlierOne() {
        AppActivity.setSchedulerNotification(reminder("24", "5", "Tomorrow", 7, false));
        // A code that already has a pending reminder keeps it when the new one would come later,
        // so the title stays Tomorrow.
        AppActivity.setSchedulerNotification(reminder("48", "5", "Later", 7, false));
        LocalData data = new LocalData(app);
        assertEquals("Tomorrow", data.get_title(7));
        // 24 hours and 5 minutes is DAY + 5 * MINUTE ahead.
        assertAbout(DAY + 5 * MINUTE, alarms().getScheduledAlarms().get(0).getTriggerAtMs());

        // An earlier time replaces the pending reminder, and there is still only one alarm.
        AppActivity.setSchedulerNotification(reminder("0", "5", "Sooner", 7, false));
        assertEquals("Sooner", data.get_title(7));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertAbout(5 * MINUTE, alarms().getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void cancelClearsTheAlarmAndTheRecord() {
        AppActivity.setSchedulerNotification(reminder("0", "5", "Bonus", 7, false));
        // Cancelling removes both the alarm and the record, after which code 7 takes a new
        // reminder, even one a day away.
        AppActivity.cancelSchedulerNotification(7);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        LocalData data = new LocalData(app);
        assertEquals(-1, data.get_year(7));
        AppActivity.setSchedulerNotification(reminder("24", "5", "New", 7, false));
        assertEquals("New", data.get_title(7));

        // Reminder 9 is still set, so cancelling 7 must not disable AlarmReceiver.
        AppActivity.setSchedulerNotification(reminder("0", "5", "Other", 9, false));
        AppActivity.cancelSchedulerNotification(7);
        assertNotEquals("the receiver stays on for reminder 9", PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AlarmReceiver.class)));
    }

    @Test
    public void repeatingReminderIsSetAgainADayLater() {
        AppActivity.setSchedulerNotification(reminder("0", "5", "Daily", 8, true));
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The next alarm is about one DAY from now. With the one-minute margin, this rules out a
        // day after the first trigger, which was five minutes ahead. The record stays set.
        assertAbout(DAY, scheduled.get(0).getTriggerAtMs());
        assertTrue(new LocalData(app).get_year(8) > 0);
    }

    @Test
    public void unparsableValueIsCaught() {
        // A non-numeric hour is handled without an exception reaching the test, and no record is
        // written for code 9.
        AppActivity.setSchedulerNotification("{\"hour\":\"x\",\"requestCode\":\"9\"}");
        assertEquals(-1, new LocalData(app).get_year(9));
    }
}
