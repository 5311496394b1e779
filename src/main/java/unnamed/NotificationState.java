package unnamed;

import android.app.NotificationManager;

public final class NotificationState {
    /** Whether the user lets the app show notifications at all. */
    public static boolean areEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
