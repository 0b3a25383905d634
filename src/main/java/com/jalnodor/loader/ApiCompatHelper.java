package com.jalnodor.loader;

import android.app.NotificationChannel;

/**
 * Compatibilize some methods depending of the API level
 */
public final class ApiCompatHelper {

    /**
     * Creates a notification channel
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        // NotificationChannel exists only from API level 26, so callers must check the level
        // first.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Runtime dangerous permissions request.<br>
     * @param permissions array of permissions to be requested
     * @param requestCode user defined request id
     */
    public static void requestPermissions(CompatibleActivity activity, String[] permissions, int requestCode) {
        // Activity.requestPermissions exists from API level 23. Results arrive in
        // onRequestPermissionsResult.
        activity.requestPermissions(permissions, requestCode);
    }

}
