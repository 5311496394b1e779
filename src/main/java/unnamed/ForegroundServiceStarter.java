package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundServiceStarter {
    /** Puts SessionService in the foreground with its notification 41 and the type the manifest gives it (API 29+). */
    public static void start(Service service, Notification notification) {
        service.startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
