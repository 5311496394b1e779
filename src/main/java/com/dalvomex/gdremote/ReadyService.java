/*
 * Keeps the app ready for connection requests while it is in the background, with an ongoing
 * notification. Companion.update saves the choice in the gd.ready preferences and starts or stops
 * the service.
 */
package com.dalvomex.gdremote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.ServiceStarter;

public final class ReadyService extends Service {
    private static final String CHANNEL = "gdremote-session";

    /** Whether the service runs. */
    public static volatile boolean running;
    /** The error of the last update, or "" after one that succeeded. */
    public static volatile String lastError;

    public static final class Companion {
        /** Saves the choice and starts or stops the service; "" on success, else the error text. */
        public static String update(Context ctx, boolean on) {
            ctx.getSharedPreferences("gd.ready", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
            Intent intent = new Intent(ctx, ReadyService.class);
            String error = "";
            try {
                if (on) {
                    ServiceStarter.startForegroundService(ctx, intent);
                } else {
                    ctx.stopService(intent);
                }
            } catch (Exception e) {
                Log.w("GDRemote", "could not update the ready service", e);
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            lastError = error;
            return error;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = notification(this, "Ready for connection requests.",
            Notification.FLAG_ONGOING_EVENT, PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(42, notification);
        }
        return START_STICKY;
    }

    /** A notification of the app's session channel, which it creates first; AndroidHostService's too. */
    static Notification notification(Context ctx, String text, int flag, PendingIntent tap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Remote session", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationBuilder builder = new NotificationBuilder(ctx, CHANNEL);
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.clampText("GDRemote");
        builder.contentText = NotificationBuilder.clampText(text);
        builder.setFlag(flag);
        builder.contentIntent = tap;
        builder.category = "service";
        return builder.build();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
