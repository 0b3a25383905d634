/*
 * Schedules and cancels local notifications through AlarmManager; each alarm fires a broadcast to
 * NotificationReceiver carrying the message text and id as extras. create and erase build the same
 * intent shape (the NotificationReceiver target plus a type derived from the id), so erase yields
 * a PendingIntent that matches the one create registered and can cancel it. Both do nothing while
 * JalnodorLoaderActivity.instance is null.
 */
package com.jalnodor.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalnodor.loader.JalnodorLoaderActivity;

class LocalNotificationsManager {
    public static String NOTIFICATION_CONTENT_TEXT = "NOTIFICATION_CONTENT_TEXT";
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    private static int MAX_ANDROID_ALARMS=500;

    public static void create(final int notificationID, final String message, String time){
       JalnodorLoaderActivity activity = JalnodorLoaderActivity.instance;
       if (activity==null) return;
       // Ids above 500 are dropped. Negative ids are not rejected, but eraseAll only clears ids 0
       // through 500.
       if (notificationID > MAX_ANDROID_ALARMS) return;
       Context context=activity.getApplicationContext();
       // The string is a delay in milliseconds from now, not an absolute time. For example,
       // "60000" fires one minute later.
       long timeMillis = Long.parseLong(time);
       Log.d("Notifications", "\nTime " + timeMillis + "\n");
       Intent intent = new Intent(context, NotificationReceiver.class);
       // the type keeps the PendingIntent of each notification distinct
       intent.setType("mnN" + notificationID);
       intent.putExtra(LocalNotificationsManager.NOTIFICATION_CONTENT_TEXT, message);
       intent.putExtra(LocalNotificationsManager.NOTIFICATION_ID, notificationID);
       PendingIntent pendingNotificationIntent = LocalNotificationsManager.getPendingNotificationIntent(context, intent);
       try {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels any alarm already set for this id, so calling create again for the same id
        // reschedules it instead of adding a second alarm.
        am.cancel(pendingNotificationIntent);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMillis, pendingNotificationIntent);
       } 
       catch(Exception e){
           Log.d("MMGama","Local notification overflow");           
       }
    }
    public static void erase(int notificationID){
        if (JalnodorLoaderActivity.instance == null) return;
        Context context = JalnodorLoaderActivity.instance.getApplicationContext();
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setType("mnN" + notificationID);
        PendingIntent pendingNotificationIntent = LocalNotificationsManager.getPendingNotificationIntent(context, intent);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingNotificationIntent);
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationID);
    }
    private static PendingIntent getPendingNotificationIntent(Context context, Intent intent)
    {
        // Every call uses request code 0, so ids are told apart only by the intent type, which
        // PendingIntent matching compares. Extras are not compared.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
    public static void eraseAll(){
       // The bound is inclusive, so this runs 501 erase calls, covering every id create accepts
       // from 0 up.
       for(int i=0;i<=MAX_ANDROID_ALARMS;i++) {
          erase(i);
       }
    }
}
