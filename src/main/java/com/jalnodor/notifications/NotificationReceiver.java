/*
 * Turns an alarm broadcast into a status-bar notification, unless the loader activity exists and
 * has window focus, in which case nothing is shown. The title is the app label, the text comes
 * from the intent extra, and tapping the notification relaunches the app through its launch
 * intent. On Android O and later, the channel is created on first use before posting, and its id
 * must match the one given to the builder.
 */
package com.jalnodor.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalnodor.loader.JalnodorLoaderActivity;

public class NotificationReceiver extends BroadcastReceiver
{
    private static final String NOTIFICATION_CHANNEL_ID = "jalnodor_notification_channel";
    public void onReceive(Context context, Intent intent) {

        Log.d("Notifications", context.getPackageName());
        // Returns only when the activity exists and is focused. If there is no activity instance,
        // the notification is still posted.
        if (JalnodorLoaderActivity.instance!=null)
           if(JalnodorLoaderActivity.instance.hasWindowFocus())  return;
        Log.d("Notifications", "has no focus");

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo appInfo;
        try {
          appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        }
        catch(Exception e){
          appInfo = null;
        }
        // If the package lookup throws, the title falls back to "(unknown)".
        String appName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "(unknown)");

        String notificationTextString = intent.getStringExtra(LocalNotificationsManager.NOTIFICATION_CONTENT_TEXT);
        // If the id extra is missing, 100 is used as the id.
        int notificationID = intent.getIntExtra(LocalNotificationsManager.NOTIFICATION_ID,100);
        // getIdentifier returns 0 when no drawable named "icon" exists. This id is used only for
        // the large icon below.
        int iconID = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Using notificationID as the request code gives each notification its own content
        // PendingIntent.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder builder;
        // From Android O the builder needs a channel id. Older versions use the constructor
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        }
        else{
            builder = new NotificationCompat.Builder(context);
        }

        builder.setAutoCancel(true)
            .setTicker(notificationTextString)
            .setContentText(notificationTextString)
            .setContentIntent(pendingNotificationIntent)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appName)
            .setDefaults(Notification.DEFAULT_ALL);

        builder.setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()));
        builder.setColor(Color.parseColor("#607D8B"));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconID));

        NotificationManager notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only the first time. Later broadcasts find it and leave its
            // settings untouched.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(appName);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
                Log.d("Notifications", "Notification channel created for API >= Android.O");
            }
        }

        // Posting with an id that is already shown replaces that notification.
        // LocalNotificationsManager.erase cancels it by this same id.
        notificationManager.notify(notificationID, builder.build());
        Log.d("Notifications", "Done");

    }
}
