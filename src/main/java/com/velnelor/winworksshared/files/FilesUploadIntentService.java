/*
 * Runs one uploader's pending file changes as a foreground service. startFilesUpload sends an
 * intent with the uploader id. IntentService handles intents one at a time on its worker thread,
 * where the uploader is looked up, a notification is shown, the upload runs synchronously and the
 * outcome goes back to the app context. The notification channel is created in onCreate, before
 * any intent is handled.
 */
package com.velnelor.winworksshared.files;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.main.ContextHolder;

public class FilesUploadIntentService extends IntentService {
    private static final String ACTION_FILES_UPLOAD = "com.velnelor.winworksmobile.files.action.upload";

    // Extra Values
    private static final String EXTRA_UPLOADER_ID = "com.velnelor.winworksmobile.files.extra.uploader.id";

    /**
     * Both startForeground variants use this id, so the same single notification is shown and
     * later removed.
     */
    private static final int ONGOING_NOTIFICATION_ID = 2390;

    /**
     * Only the id travels in the intent; the uploader is resolved when the intent is handled, and
     * an id that is no longer known is ignored.
     */
    public static void startFilesUpload(Context context, String uploaderId) {
        Intent intent = new Intent(context, FilesUploadIntentService.class);
        intent.setAction(ACTION_FILES_UPLOAD);
        intent.putExtra(EXTRA_UPLOADER_ID, uploaderId);
        context.startService(intent);
    }

    public FilesUploadIntentService() {
        super("FilesUploadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the notification channel here
        createNotificationChannel();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FILES_UPLOAD.equals(action)) {
                final String uploaderId = intent.getStringExtra(EXTRA_UPLOADER_ID);
                IFileListController uploader = ContextHolder.getVelnelorContext().getCurrentUploaderById(uploaderId);
                if (uploader == null) {
                    return;
                }
                // start the service in the foreground
                Notification notification = createUploaderForegroundNotification(uploader.getNameForStatusUpdate(getApplicationContext()));
                // From API 34 the foreground call must carry a service type, here data sync; older
                // versions use the untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    NotificationApiHelper.startForegroundWithType(this, ONGOING_NOTIFICATION_ID,
                            notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(ONGOING_NOTIFICATION_ID, notification);
                }
                // uploadFileChanges fills this builder with the failure text, which is passed to
                // the context only when it returns false.
                StringBuilder errorDescription = new StringBuilder();
                boolean uploadSucceeded = uploader.uploadFileChanges(errorDescription);

                if (uploadSucceeded) { // let the context know that all is well
                    ContextHolder.getVelnelorContext().didUploadFileChanges(uploader);
                }
                else {
                    // inform context of failure
                    ContextHolder.getVelnelorContext().didFailToUploadFileChanges(uploader, errorDescription.toString());
                }
                // true also removes the ongoing notification.
                stopForeground(true);
            }
        }
    }

    /**
     * Channels exist only from API 26. The channel id here must match the one used in
     * createUploaderForegroundNotification.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationApiHelper.createNotificationChannel(
                    "Upload Service Channel",
                    "Upload Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Channel for upload service");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createUploaderForegroundNotification(String uploaderName) {
        String channelId = "Upload Service Channel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.uploading_files_for)).setContentText(uploaderName)
               .setSmallIcon(android.R.drawable.stat_sys_upload)
               .setTicker(getString(R.string.uploading_files_for_name, uploaderName));
        return builder.build();
    }
}
