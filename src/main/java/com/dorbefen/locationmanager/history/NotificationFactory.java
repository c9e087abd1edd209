/*
 * Turns the app.notification settings into an ongoing notification for the foreground service. On
 * Android 8 and later it first registers the notification channel. It fills in title, text, icon
 * and priority, with fallbacks for empty settings. For each configured action it adds a button
 * that broadcasts ACTION_NOTIFICATION_BUTTON to this package, carrying the action's name. create
 * keeps no state, so every call rebuilds the notification and its channel.
 */
package com.dorbefen.locationmanager.history;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.NotificationState;

/**
 * Builds the SDK's foreground-service notification from app.notification.
 */
public final class NotificationFactory {

    public static final String DEFAULT_CHANNEL_ID = "tslocationmanager";
    /** Broadcast sent (to this package) by a notification button; the button's name is in {@link #EXTRA_ACTION}. */
    public static final String ACTION_NOTIFICATION_BUTTON = "com.dorbefen.locationmanager.NOTIFICATION_ACTION";
    public static final String EXTRA_ACTION = "action";

    private NotificationFactory() {
    }

    public static Notification create(Context context) {
        NotificationState config = TSConfig.getInstance(context).app().notification;
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // An empty channelId falls back to the default id.
        String channelId = config.channelId.isEmpty() ? DEFAULT_CHANNEL_ID : config.channelId;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance 0 or below becomes IMPORTANCE_LOW. Recreating an existing channel updates
            // only its name and description, not its importance.
            NotificationChannel channel = new NotificationChannel(channelId,
                    config.channelName.isEmpty() ? appName : config.channelName,
                    config.importance > 0 ? config.importance : NotificationManager.IMPORTANCE_LOW);
            if (!config.channelDescription.isEmpty()) channel.setDescription(config.channelDescription);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(config.title.isEmpty() ? appName : config.title)
                .setContentText(config.text.isEmpty() ? "Location tracking is on" : config.text)
                .setSmallIcon(smallIcon(context, config.smallIcon))
                .setPriority(config.priority)
                .setOngoing(true);

        // Each button gets its own request code (0, 1, 2, …). Intents that differ only in extras
        // would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would give every button
        // the last action.
        int requestCode = 0;
        for (String action : config.actions) {
            Intent intent = new Intent(ACTION_NOTIFICATION_BUTTON)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_ACTION, action);
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode++, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The action string is both the button label and the extra the receiver reads.
            builder.addAction(new Notification.Action.Builder(null, action, pi).build());
        }
        return builder.build();
    }

    /** A drawable or mipmap named by app.notification.smallIcon, else the app icon. */
    private static int smallIcon(Context context, String name) {
        if (!name.isEmpty()) {
            String pkg = context.getPackageName();
            int id = context.getResources().getIdentifier(name, "drawable", pkg);
            // getIdentifier returns 0 when the name is not found, so drawable is tried first, then
            // mipmap.
            if (id == 0) id = context.getResources().getIdentifier(name, "mipmap", pkg);
            if (id != 0) return id;
        }
        int icon = context.getApplicationInfo().icon;
        // A platform location icon is used when the app has no icon.
        return icon != 0 ? icon : android.R.drawable.ic_menu_mylocation;
    }
}
