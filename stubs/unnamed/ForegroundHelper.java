package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Stand-in for androidx ServiceCompat's API 29 outline (id and type constants propagated). */
public final class ForegroundHelper {
    private ForegroundHelper() {
    }

    public static void start(Service service, Notification notification) {
        service.startForeground(7301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
