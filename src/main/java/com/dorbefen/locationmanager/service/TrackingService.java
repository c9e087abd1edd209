package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.history.ActivityMonitor;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.PassiveLocationProvider;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The SDK's location foreground service, and the one moving/stationary switch
 * ({@link #setTrackingEnabled}). Moving: the stationary region is disarmed and
 * PassiveLocationProvider runs at geo.desiredAccuracy / geo.locationUpdateInterval. Stationary:
 * the provider is back at its no-power defaults (stopped in geofence mode) and the stationary
 * region is armed at the fix. Either way "motionchange" carries the fix.
 */
public class TrackingService extends AbstractService {

    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Runnable heartbeat;

    /** Starts tracking in the configured mode, in the given motion state. */
    public static void start(Context context, boolean isMoving) {
        launch(context, new Intent(context, TrackingService.class));
        ActivityMonitor.start(context);
        setTrackingEnabled(context, isMoving);
        startHeartbeat(context);
    }

    public static void stop(Context context) {
        stopHeartbeat();
        ActivityMonitor.stop(context);
        TSGeofenceManager.getInstance(context).stopMonitoringStationaryRegion();
        PassiveLocationProvider.getInstance(context).stop();
        stop(context, TrackingService.class);
    }

    /** A stationary exit: true = real departure (go moving), false = re-anchor stationary. */
    public static void handleStationaryExit(Context context, boolean departed) {
        setTrackingEnabled(context, departed);
    }

    public static void setTrackingEnabled(Context context, boolean isMoving) {
        final Context ctx = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(ctx);
        PassiveLocationProvider provider = PassiveLocationProvider.getInstance(ctx);
        // A departure seen twice (region exit and location audit) moves once.
        if (isMoving && config.getIsMoving() && provider.isRunning()) return;
        config.setIsMoving(isMoving);
        Odometer.getInstance(ctx).onMotionChange(isMoving);
        TSLog.logger.info(TSLog.info("setTrackingEnabled: isMoving=" + isMoving));

        TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(ctx);
        provider.stop();
        if (isMoving) {
            geofenceManager.stopMonitoringStationaryRegion();
            long interval = config.geo().locationUpdateInterval;
            provider.priority = LocationRequestProcessor.resolvePriority(ctx);
            provider.interval = interval > 0 ? interval : PassiveLocationProvider.DEFAULT_INTERVAL;
            provider.fastestInterval = Math.min(provider.interval, PassiveLocationProvider.DEFAULT_FASTEST_INTERVAL);
        } else {
            provider.priority = 105;
            provider.interval = PassiveLocationProvider.DEFAULT_INTERVAL;
            provider.fastestInterval = PassiveLocationProvider.DEFAULT_FASTEST_INTERVAL;
        }
        // Geofence mode has no continuous updates while stationary.
        if (isMoving || config.isLocationTrackingMode()) provider.start();

        TSLocationManager.getInstance(ctx).getCurrentPosition(new TSCurrentPositionRequest.Builder(ctx)
                .setSamples(1)
                .setCallback(new TSLocationCallback() {
                    @Override
                    public void onLocation(LocationEvent event) {
                        if (!isCurrent(ctx, isMoving)) return;
                        if (!isMoving) geofenceManager.startMonitoringStationaryRegion(event.getLocation());
                        EventManager.getInstance(ctx).emit("motionchange", event);
                    }

                    @Override
                    public void onError(Integer code) {
                        TSLog.logger.warn(TSLog.warn("motionchange: no fix (code " + code + ")"));
                        Location last = TSLocationManager.getInstance(ctx).getLastGoodLocationNow();
                        if (!isMoving && last != null && isCurrent(ctx, false)) {
                            geofenceManager.startMonitoringStationaryRegion(last);
                        }
                    }
                })
                .build());
    }

    /** False once tracking stopped or the motion state changed again before the fix arrived. */
    static boolean isCurrent(Context context, boolean isMoving) {
        TSConfig config = TSConfig.getInstance(context);
        return config.getEnabled() && config.getIsMoving() == isMoving;
    }

    public static synchronized void startHeartbeat(Context context) {
        stopHeartbeat();
        final Context ctx = context.getApplicationContext();
        final long ms = (long) (TSConfig.getInstance(ctx).app().heartbeatInterval * 1000);
        if (ms <= 0) return;
        heartbeat = new Runnable() {
            @Override
            public void run() {
                if (!TSConfig.getInstance(ctx).getEnabled()) return;
                Location last = TSLocationManager.getInstance(ctx).getLastGoodLocationNow();
                EventManager.getInstance(ctx).emit("heartbeat",
                        new HeartbeatEvent(last == null ? null : new TSLocation(ctx, 2, last)));
                handler.postDelayed(this, ms);
            }
        };
        handler.postDelayed(heartbeat, ms);
    }

    public static synchronized void stopHeartbeat() {
        if (heartbeat != null) handler.removeCallbacks(heartbeat);
        heartbeat = null;
    }
}
