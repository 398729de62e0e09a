/*
 * Wraps the channel constructor and the typed startForeground call, which exist only on newer API
 * levels, so callers can guard them with SDK checks.
 */
package com.velnelor.winworksshared.files;

import android.app.Notification;
import android.app.NotificationChannel;

public final class NotificationApiHelper {

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void startForegroundWithType(FilesUploadIntentService service, int notificationId, Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
