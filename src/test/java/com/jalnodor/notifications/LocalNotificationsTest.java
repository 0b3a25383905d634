/*
 * Tests LocalNotificationsManager against Robolectric's alarm and notification shadows. create
 * schedules an alarm, and firing it posts the notification only while the game window has no
 * focus. erase and eraseAll remove notifications and alarms. fireNextAlarm fires the earliest
 * scheduled alarm, then idles the main looper so the alarm's handling is done before the checks.
 */
package com.jalnodor.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.jalnodor.AppTestBase;
import com.jalnodor.dwarfs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationsTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void fireNextAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsTheNotificationWhenTheGameHasNoFocus() {
        // The delay is a string of milliseconds taken from the moment of create. The trigger must
        // lie between now plus 60000, read before the call, and the clock plus 60000, read after
        // it.
        long now = System.currentTimeMillis();
        LocalNotificationsManager.create(7, "Your dwarfs are back", "60000");
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= now + 60000 && at <= System.currentTimeMillis() + 60000);
        // Focus is dropped first; noNotificationWhileTheGameHasFocus shows that an alarm fired
        // with focus posts nothing.
        controller.windowFocusChanged(false);
        fireNextAlarm();

        Notification notification = notifications().getNotification(7);
        // The title is the app name, and the text is the message given to create.
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your dwarfs are back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("jalnodor_notification_channel", notification.getChannelId());
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("jalnodor_notification_channel"));
        // Tapping the notification starts an intent limited to the app's own package.
        assertEquals(activity.getPackageName(), shadowOf(notification.contentIntent).getSavedIntent().getPackage());
    }

    @Test
    public void noNotificationWhileTheGameHasFocus() {
        LocalNotificationsManager.create(3, "Hello", "1000");
        fireNextAlarm();
        assertEquals(0, notifications().size());
    }

    @Test
    public void eraseCancelsAlarmAndNotificationAndSameIdReplaces() {
        LocalNotificationsManager.create(4, "First", "1000");
        // Reusing id 4 replaces its alarm, so ids 4 and 5 leave two alarms. The next alarm is id 5
        // at 2000 ms, before id 4's 5000, so fireNextAlarm posts notification 5.
        LocalNotificationsManager.create(4, "Again", "5000");
        LocalNotificationsManager.create(5, "Other", "2000");
        assertEquals(2, alarms().getScheduledAlarms().size());
        controller.windowFocusChanged(false);
        fireNextAlarm();
        assertNotNull(notifications().getNotification(5));
        LocalNotificationsManager.erase(5);
        assertNull(notifications().getNotification(5));
        // eraseAll leaves no alarm, including id 4's, which never fired.
        LocalNotificationsManager.eraseAll();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void idsAbove500AreIgnored() {
        // An id over 500 schedules nothing.
        LocalNotificationsManager.create(501, "Too many", "1000");
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
