package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Stand-in for the R8 API outline of NotificationChannel used by the tracking notification. */
public final class TrackingChannel {
    private TrackingChannel() {
    }

    public static NotificationChannel create() {
        return new NotificationChannel("passby-tracking", "Passby tracking", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configure(NotificationChannel channel) {
        channel.setShowBadge(false);
        channel.setSound(null, null);
    }
}
