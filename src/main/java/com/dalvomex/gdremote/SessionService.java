/*
 * Each start command rebuilds a low-importance notification from the intent's session count and
 * puts the service in the foreground, and the first start of an instance also takes a partial wake
 * lock. onDestroy releases that lock if it is still held. Both onTimeout overrides drop the
 * notification and stop the service for the given start id.
 */
package com.dalvomex.gdremote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Objects;

import unnamed.ForegroundServiceStarter;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;

/** Foreground service that keeps the app's process alive while remote sessions run, using an ongoing
 notification and a partial wake lock. */
public final class SessionService extends Service {

    public static final class Companion {}

    /**
     * Used for both the channel and the builder, so the two stay in step.
     */
    private static final String CHANNEL = "gdremote-session";

    private static final int NOTIFICATION_ID = 41;

    public static final Companion Companion = new Companion();

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // isHeld guards the release because the 12-hour timeout may already have let the lock go.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int count = intent != null ? intent.getIntExtra("count", 1) : 1;

        // Throws at once if the service is absent.
        NotificationManager manager = (NotificationManager) Objects.requireNonNull(getSystemService("notification"));
        // Channels exist from API 26. Re-creating one with the same id on each start adds no
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Remote session", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL);
        // Small icon, given as the app's resource id.
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.clampText("GDRemote");
        // A count of 3 gives "3 remote sessions in progress. Tap to return." A missing intent or
        // extra counts as 1, and a count of 1 or less gives the singular text.
        builder.contentText = NotificationBuilder.clampText(count > 1
                ? count + " remote sessions in progress. Tap to return."
                : "Remote session in progress. Tap to return.");
        builder.setFlag(Notification.FLAG_ONGOING_EVENT);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.contentIntent = pending;
        builder.category = "service";

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceStarter.start(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // Later start commands keep the existing lock. It is not reference counted, so the single
        // release in onDestroy frees it.
        if (this.wakeLock == null) {
            PowerManager.WakeLock lock = ((PowerManager) getSystemService("power")).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "gdremote:session");
            lock.setReferenceCounted(false);
            // 12-hour timeout as a safety net; the lock is released explicitly in onDestroy.
            lock.acquire(12L * 60 * 60 * 1000);
            this.wakeLock = lock;
        }

        // Not restarted by the system after it kills the service.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w("GDRemote", "the session service reached the system's time limit; stopping it");
        // stopSelf(startId) stops the service only if startId is the latest start request, so a
        // newer start keeps the service running.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    @Override
    public void onTimeout(int startId) {
        onTimeout(startId, 0);
    }
}
