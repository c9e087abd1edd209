/*
 * Decides what to do when the stationary geofence reports an exit. It returns early while the
 * config cannot be used yet or tracking is disabled. When StationaryExitGuard judges the exit
 * spurious, it re-arms the region or starts a probe; otherwise it treats the exit as real
 * movement. The instance method delegates to the static handleExit with no success callback and a
 * fixed log prefix, so other callers can reuse the same logic with their own callback and prefix.
 * A real exit with a location emits a locationUpdate and then, by tracking mode, posts a motion
 * change or toggles tracking; with no location, the stationary region is re-registered or probed.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.history.ActivityMonitor;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.util.Util;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class GeofenceManagerStationaryExitStrategy implements StationaryExitStrategy {

    @Override
    public void onStationaryExit(Context context, Location location) {
        // A null onSuccess means the high-accuracy branch runs no extra callback for exits
        // delivered through this strategy.
        handleExit(context, location, null, "StationaryGeofenceReceiver: ");
    }

    public static void handleExit(Context context, Location location,
                                  Runnable onSuccess, String logPrefix) {
        TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // Returns before any state is touched when the config reports it cannot be used yet; the
        // label names the event being dropped.
        if (config.ignoreWhileConfigUnavailable("stationary geofence exit")) return;

        // An exit fired while disabled also stops monitoring the stationary region instead of
        // merely dropping the event.
        if (!config.getEnabled()) {
            TSLog.logger.warn(TSLog.warn("Stationary geofence exit fired while disabled <IGNORED>"));
            geofenceManager.stopMonitoringStationaryRegion();
            return;
        }

        // The stored anchor may be null. The guard gets it with the trigger location and returns
        // the distance, accuracy, radius and minPossibleDistance that are logged below.
        Location stationaryLocation = geofenceManager.getStationaryLocation();
        StationaryExitGuard.Verdict verdict =
                StationaryExitGuard.evaluate(config, stationaryLocation, location);

        if (verdict.spurious) {
            if (verdict.poorAccuracy) {
                String header = TSLog.header("Ignoring stationary geofence EXIT (poor accuracy & still possibly inside)");
                String msg = header
                        + TSLog.boxRow("distance="           + verdict.distance            + "m, accuracy=" + verdict.accuracy + "m, radius=" + verdict.radius + "m")
                        + TSLog.boxRow("minPossibleDistance="+ verdict.minPossibleDistance   + "m")
                        + TSLog.boxRow("📍 Stationary="     + stationaryLocation)
                        + TSLog.boxRow("📍 Trigger="        + location)
                        + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
                TSLog.logger.warn(msg);
            } else {
                TSLog.logger.warn(TSLog.cancel("Ignoring spurious stationary geofence EXIT (still possibly inside)"));
            }
            // Only a poor-accuracy spurious exit in location tracking mode starts a verification
            // probe from the stationary anchor; every other spurious case re-registers the same
            // region.
            if (verdict.poorAccuracy && config.isLocationTrackingMode()) {
                StationaryExitVerifier.startProbe(context, geofenceManager, stationaryLocation);
                return;
            }
            geofenceManager.reRegisterStationaryRegion();
            return;
        }

        if (location != null) {
            TSEventBus.get().emit("locationUpdate", new LocationUpdate(location, config.getIsMoving()));
            // Outside location tracking mode the exit is announced as a motion change built from
            // the trigger location; a JSON failure while building that event is logged and the
            // remaining steps still run.
            if (!config.isLocationTrackingMode()) {
                TSLocation tsLocation = new TSLocation(context, TSLocation.TYPE_MOTIONCHANGE, location);
                try {
                    LocationEvent event = LocationEvent.buildWithTSLocation(tsLocation);
                    EventBus.getDefault().post(new MotionChangeEvent(event));
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
                // In high-accuracy geofence mode onSuccess runs before changePace(true); otherwise
                // the stationary region is restarted around the trigger location.
                if (config.geo().geofenceModeHighAccuracy) {
                    if (onSuccess != null) onSuccess.run();
                    TSGeofenceManager.changePace(context, true, null);
                } else {
                    geofenceManager.startMonitoringStationaryRegion(location);
                }
            } else if (ActivityMonitor.isMotionActive(context)) {
                // The current motion activity is not one of the triggerActivities:
                // deny the exit and re-anchor the stationary region.
                TSLog.logger.info(TSLog.info(
                        "Stationary geofence EXIT denied: motion activity "
                        + Util.getActivityName(ActivityMonitor.currentActivity.get().type)
                        + " not in triggerActivities (" + config.activity().triggerActivities
                        + "); re-anchoring stationary region"));
                // Motion is active but the exit is denied, so tracking is switched off here.
                TrackingService.setTrackingEnabled(context, false);
            } else {
                // With no active motion, tracking mode accepts the exit and enables tracking.
                TrackingService.setTrackingEnabled(context, true);
            }
            // Every path that had a trigger location ends here with the debug sound and an info
            // log carrying the caller's prefix.
            TSMediaPlayer.getInstance().debug(context, "tslocationmanager_zap_fast");
            String msg = TSLog.header(logPrefix + "Stationary geofence EXIT")
                    + TSLog.boxRow("📍 " + location);
            TSLog.logger.info(msg);
            return;
        }

        // No triggering location supplied.
        TSLog.logger.warn(TSLog.warn(logPrefix + "Stationary geofence EXIT with null triggeringLocation"));
        // Without a trigger location nothing is emitted; when no anchor is stored either, the
        // method only logs the warning.
        if (stationaryLocation != null) {
            if (config.isLocationTrackingMode()) {
                StationaryExitVerifier.startProbe(context, geofenceManager, stationaryLocation);
            } else {
                geofenceManager.reRegisterStationaryRegion();
            }
        }
    }
}
