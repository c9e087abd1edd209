package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Stand-in for androidx NotificationCompat.Builder (inlined: fields set directly, then build()). */
public final class NotificationBuilder {
    private final Context context;
    private final String channelId;

    public CharSequence contentTitle;
    public CharSequence contentText;
    public final Notification platformNotification = new Notification();
    public boolean silent;
    public int priority;
    public String category;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        platformNotification.when = System.currentTimeMillis();
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            platformNotification.flags |= mask;
        } else {
            platformNotification.flags &= ~mask;
        }
    }

    public Notification build() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(platformNotification.icon)
                .setWhen(platformNotification.when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .setPriority(priority)
                .setOngoing((platformNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce(silent || (platformNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        if (silent) {
            builder.setSound(null).setVibrate(null).setDefaults(0);
        }
        Notification notification = builder.build();
        notification.flags |= platformNotification.flags;
        return notification;
    }
}
