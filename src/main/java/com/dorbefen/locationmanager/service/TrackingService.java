package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.history.ActivityMonitor;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.PassiveLocationProvider;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.workers.SingleLocationJob;
import com.google.android.gms.location.Priority;

import org.json.JSONException;

import java.util.Map;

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
    /** SingleLocationJob input: the motion state the fix is fetched for. */
    static final String KEY_IS_MOVING = "isMoving";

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
            provider.priority = Priority.PRIORITY_PASSIVE;
            provider.interval = PassiveLocationProvider.DEFAULT_INTERVAL;
            provider.fastestInterval = PassiveLocationProvider.DEFAULT_FASTEST_INTERVAL;
        }
        SingleLocationJob.enqueue(ctx, SingleLocationRequest.ACTION_MOTION_CHANGE, new Data(Map.of(KEY_IS_MOVING,
                isMoving, SingleLocationJob.KEY_PRIORITY, LocationRequestProcessor.resolvePriority(ctx))));
    }

    /**
     * The motion-change fix (null when none came), unless tracking or the motion state changed
     * since: stored as a motionchange record and emitted; when stationary the region is armed at
     * it, else at the last good fix.
     */
    public static void onMotionChangeFix(Context context, SingleLocationResult result) {
        boolean isMoving = result.inputData.getBoolean(KEY_IS_MOVING, false);
        if (!isCurrent(context, isMoving)) return;
        // Continuous updates follow the motion-change fix, so that fix is taken once. Geofence mode
        // has none while stationary.
        if (isMoving || TSConfig.getInstance(context).isLocationTrackingMode()) PassiveLocationProvider.getInstance(context).start();
        TSLocationManager manager = TSLocationManager.getInstance(context);
        Location location = result.location != null ? result.location : manager.getLastGoodLocationNow();
        if (!isMoving && location != null) TSGeofenceManager.getInstance(context).startMonitoringStationaryRegion(location);
        if (result.location == null) {
            TSLog.logger.warn(TSLog.warn("motionchange: no fix"));
            return;
        }
        try {
            EventManager.getInstance(context).emit("motionchange",
                    LocationEvent.buildWithTSLocation(manager.accept(location, TSLocation.TYPE_MOTIONCHANGE)));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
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
                        new HeartbeatEvent(last == null ? null : new TSLocation(ctx, TSLocation.TYPE_CURRENT_POSITION, last)));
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
