/*
 * Starts the SDK's foreground services and remembers the starts the system refuses. launch tries
 * the start and, when it throws, queues the intent and closes FgsLaunchGate. drainFailedLaunches
 * retries the queue in order and opens the gate once the queue is empty, and stop drops a
 * service's queued intents. Each started service goes to the foreground with its notification
 * before returning START_STICKY.
 */
package com.dorbefen.locationmanager.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.dorbefen.locationmanager.history.NotificationFactory;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the SDK's foreground services. Launches go through {@link #launch}: a launch the
 * system refuses (background start, API 31+) is queued and closes {@link FgsLaunchGate} until
 * {@link #drainFailedLaunches} starts it.
 */
public abstract class AbstractService extends Service {

    public static final int NOTIFICATION_ID = 9942585;

    public static final ConcurrentLinkedQueue<Intent> failedLaunches = new ConcurrentLinkedQueue<>();

    public static boolean launch(Context context, Intent intent) {
        try {
            startForegroundService(context, intent);
            return true;
        } catch (IllegalStateException | SecurityException e) {
            // ForegroundServiceStartNotAllowedException extends IllegalStateException.
            TSLog.logger.warn(TSLog.warn("Foreground service launch refused: " + e.getMessage()));
            // A queued intent equal under filterEquals, which ignores extras, is replaced, so a
            // repeated refusal keeps one entry and moves it to the tail.
            failedLaunches.removeIf(intent::filterEquals);
            failedLaunches.add(intent);
            FgsLaunchGate.close("launch refused: " + intent.getComponent());
            return false;
        }
    }

    /** Retries the refused launches; opens the gate once all of them started. */
    public static void drainFailedLaunches(Context context, String reason) {
        Intent intent;
        // An empty queue returns without opening the gate.
        if (failedLaunches.isEmpty()) return;
        while ((intent = failedLaunches.peek()) != null) {
            try {
                startForegroundService(context, intent);
                // An intent leaves the queue only after its start succeeds. The first refusal ends
                // the drain with that intent still at the head and the gate still closed.
                failedLaunches.remove(intent);
            } catch (IllegalStateException | SecurityException e) {
                TSLog.logger.warn(TSLog.warn("drainFailedLaunches(" + reason + "): still refused: " + e.getMessage()));
                return;
            }
        }
        TSLog.logger.info(TSLog.ok("drainFailedLaunches(" + reason + "): foreground service started"));
        FgsLaunchGate.open(reason);
    }

    /** Stops the service and forgets its pending launches. */
    public static void stop(Context context, Class<? extends Service> service) {
        failedLaunches.removeIf(i -> i.getComponent() != null && service.getName().equals(i.getComponent().getClassName()));
        context.stopService(new Intent(context, service));
        // The gate opens here only when this stop left no queued launch.
        if (failedLaunches.isEmpty() && FgsLaunchGate.isServiceLaunchGateClosed()) FgsLaunchGate.open("service stopped");
    }

    static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NotificationFactory.create(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later the foreground type is declared as location, and every subclass
            // posts its notification under the same NOTIFICATION_ID.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
