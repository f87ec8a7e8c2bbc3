/*
 * Each start creates the notification channel on Android O and later, then builds an ongoing
 * public notification. It has six action buttons and a delete intent, each a broadcast
 * PendingIntent for one of ControlActivity's actions. The service then makes itself foreground
 * with that notification. START_NOT_STICKY means the system does not restart the service after
 * killing it. onDestroy takes the notification down, and binding is not offered.
 */
package com.melmeria.mpcrc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps an ongoing notification with media buttons. Each button sends
 * one of ControlActivity's broadcasts, which its receiver turns into a player command.
 */
public class NotificationService extends Service {

    private static final String CHANNEL_ID = "control_channel";
    /**
     * The same id is used on every start, so a repeated start replaces the notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from Android O; creating one with an existing id again on a later
        // start is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notif_text))
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.icon_prev, getString(R.string.notif_prev), broadcast(ControlActivity.ACTION_PREV))
                .addAction(R.drawable.icon_back, getString(R.string.notif_back), broadcast(ControlActivity.ACTION_BACKWARD))
                .addAction(R.drawable.icon_play, getString(R.string.notif_play_pause), broadcast(ControlActivity.ACTION_TOGGLE_PLAYBACK))
                .addAction(R.drawable.icon_forward, getString(R.string.notif_forward), broadcast(ControlActivity.ACTION_FORWARD))
                .addAction(R.drawable.icon_next, getString(R.string.notif_next), broadcast(ControlActivity.ACTION_NEXT))
                .addAction(R.drawable.icon_close, getString(R.string.notif_close), broadcast(ControlActivity.ACTION_CLOSE))
                .setDeleteIntent(broadcast(ControlActivity.ACTION_NOTIF_DELETED))
                .build();
        // Foreground status ties the service to this notification while it runs.
        startForeground(NOTIFICATION_ID, notification);
        // The service is not recreated after the process is killed; only a new start brings the
        // notification back.
        return START_NOT_STICKY;
    }

    private PendingIntent broadcast(String action) {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(action).setPackage(getPackageName());
        // The request code comes from the action string, so each action has its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one, and FLAG_IMMUTABLE fixes the intent,
        // which newer Android versions require to be stated.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start.
        return null;
    }
}
