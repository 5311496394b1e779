package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
    /** The connection requests channel, or null while it has not been created. */
    public static NotificationChannel getRequestsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("gdremote-requests");
    }

    /** Called before a channel is created; channels need nothing prepared. */
    public static void prepare() {
    }
}
