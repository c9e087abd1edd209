package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.location.SlcStationaryExitStrategy;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * {@link BroadcastReceiver} for exit events of the stationary geofences. The strategy is
 * chosen by the delivered geofence request ID:
 * <ul>
 *   <li>{@link StationaryGeofenceMonitor#STATIONARY_GEOFENCE_ID} → {@link SlcStationaryExitStrategy}.</li>
 *   <li>{@code "STATIONARY_GEOFENCE"} → {@link GeofenceManagerStationaryExitStrategy}.</li>
 *   <li>Anything else → ignored (warn).</li>
 * </ul>
 *
 * <p>Error events are logged; transitions other than exit are ignored. A {@link StrategyResolver}
 * installed in {@link #resolver} replaces the default mapping.
 */
public class StationaryGeofenceReceiver extends BroadcastReceiver {

    /**
     * Maps a geofence request ID to its exit strategy.
     */
    public interface StrategyResolver {
        /**
         * @param requestId the delivered geofence request ID
         * @return the strategy for the given ID, or {@code null} if the ID is not handled.
         *         A null return triggers the warn-and-ignore branch.
         */
        StationaryExitStrategy resolve(String requestId);
    }

    /** When non-null, replaces the default request-ID → strategy mapping. */
    public static StrategyResolver resolver;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Makes sure the singleton exists before the event is handled; a failure is logged and
            // delivery still proceeds.
            BackgroundGeolocation.getInstance(context.getApplicationContext());
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("StationaryGeofenceReceiver bootstrap failed: " + e.getMessage()), e);
        }

        // Runs before the event is parsed, so it happens even when the intent carries no geofence
        // event.
        AbstractService.drainFailedLaunches(context.getApplicationContext(), "stationary-geofence-delivery");

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("StationaryGeofenceReceiver: GeofencingEvent.fromIntent returned null <IGNORED>"));
            return;
        }

        handleEvent(context.getApplicationContext(), event);
    }

    public static void handleEvent(Context context, GeofencingEvent event) {
        // Errors are checked first, so an error event never reaches a strategy.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn("StationaryGeofenceReceiver geofence error: " + event.getErrorCode()));
            return;
        }

        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        String requestId = extractRequestId(event.getTriggeringGeofences());
        StationaryExitStrategy strategy = resolveStrategy(requestId);
        if (strategy == null) {
            TSLog.logger.warn(TSLog.warn("StationaryGeofenceReceiver: no exit strategy for requestId=" + requestId
                    + " <IGNORED>"));
            return;
        }
        strategy.onStationaryExit(context, TSLocationManager.materializeExtras(event.getTriggeringLocation()));
    }

    public static StationaryExitStrategy resolveStrategy(String requestId) {
        StrategyResolver current = resolver;
        // An installed resolver is final: a null result from it is not retried against the default
        // IDs.
        if (current != null) {
            return current.resolve(requestId);
        }
        if (StationaryGeofenceMonitor.STATIONARY_GEOFENCE_ID.equals(requestId)) {
            // Each default mapping builds a fresh strategy for every delivered event.
            return new SlcStationaryExitStrategy();
        }
        if ("STATIONARY_GEOFENCE".equals(requestId)) {
            return new GeofenceManagerStationaryExitStrategy();
        }
        return null;
    }

    /** Returns the first non-null request ID among the triggering geofences, or null. */
    public static String extractRequestId(List<Geofence> triggeringGeofences) {
        // A null list, or one holding only null entries or null IDs, yields null, which
        // handleEvent treats as unhandled.
        if (triggeringGeofences == null) return null;
        for (Geofence g : triggeringGeofences) {
            if (g == null) continue;
            // When several fences trigger together, only the first non-null ID decides the strategy.
            String id = g.getRequestId();
            if (id != null) {
                return id;
            }
        }
        return null;
    }
}
