package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;

import unnamed.Checks;
import unnamed.GeofenceRequest;
import unnamed.GeofencingApiClient;
import unnamed.LocationApis;

/**
 * Arms and disarms a single OS geofence around the stationary location. Exit events for the
 * fence are delivered to {@link StationaryGeofenceReceiver}.
 */
public class StationaryGeofenceMonitor {

    /** Geofence request ID used for the stationary-exit fence. */
    public static final String STATIONARY_GEOFENCE_ID = "tslocationmanager:slc:stationary";

    /** Fence radius used when the configured {@code stationaryRadius} is not positive. */
    public static final float DEFAULT_RADIUS = 150f;

    /**
     * Replacement for the platform geofencing client: when non-null, {@link #arm} and
     * {@link #disarm} go through it instead.
     */
    public interface GeofenceClient {
        void removeGeofences(PendingIntent pi);
        void addGeofences(GeofenceRequest request, PendingIntent pi);
    }

    public static GeofenceClient clientOverride;

    /** Center of the currently armed fence, or null when not armed. */
    public volatile Location center;

    public final Context context;
    public final String instanceId;

    public StationaryGeofenceMonitor(Context context, String instanceId) {
        // Keeps only the application context, so the monitor never holds an Activity or Service
        // beyond its lifecycle.
        this.context = context.getApplicationContext();
        this.instanceId = instanceId;
    }

    /**
     * Must return an equal PendingIntent for the same instanceId on every call, because disarm and
     * re-arm find the fence by matching this intent. instanceId must be non-null, since its
     * hashCode is taken.
     */
    public static PendingIntent getPendingIntent(Context context, String instanceId) {
        Intent intent = new Intent(context, StationaryGeofenceReceiver.class);
        // Per-instance Data URI keeps PendingIntents of different instances distinct; the id is
        // encoded so reserved URI chars (#/?, etc.) can't terminate the path.
        intent.setData(Uri.parse("tslocationmanager://geofence/stationary/" + Uri.encode(instanceId)));
        // The hash-based request code can collide between instances; the Data URI still keeps
        // their PendingIntents apart.
        return PendingIntent.getBroadcast(context, instanceId.hashCode(), intent,
                Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Arm the fence around {@code center}. Any previous fence for this PendingIntent is removed
     * first. With {@code includeInitialExit}, an exit is reported immediately if the device is
     * already outside the radius.
     *
     * @return false if registration was refused with a {@link SecurityException}
     */
    public boolean arm(Location center, float radius, boolean includeInitialExit) {
        // center must be non-null; it is dereferenced here, before anything is registered.
        TSLog.logger.debug(TSLog.on(
                "Stationary geofence [" + instanceId + "] @ " + center.getLatitude() + "," + center.getLongitude()
                        + " radius=" + radius + "m" + (includeInitialExit ? " INITIAL_TRIGGER_EXIT" : "")));
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(instanceId);
        builder.setCircularRegion(center.getLatitude(), center.getLongitude(), radius);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        Geofence geofence = builder.build();

        ArrayList<Geofence> geofenceList = new ArrayList<>();
        geofenceList.add(geofence);

        int initialTrigger = (includeInitialExit ? GeofencingRequest.INITIAL_TRIGGER_EXIT : 0) & 7;
        Checks.require("No geofence has been added to this request.", !geofenceList.isEmpty());
        // initialTrigger is 0 without includeInitialExit, so nothing fires at registration time.
        GeofenceRequest request = new GeofenceRequest(new ArrayList<>(geofenceList), initialTrigger, null);

        try {
            PendingIntent pi = getPendingIntent(context, instanceId);
            // Read once so remove and add go to the same client even if clientOverride is replaced
            // concurrently.
            GeofenceClient override = clientOverride;
            if (override != null) {
                // Removing before adding leaves at most one fence tied to this PendingIntent
                // across repeated arm calls.
                override.removeGeofences(pi);
                override.addGeofences(request, pi);
            } else {
                GeofencingApiClient client = LocationApis.getGeofencingClient(context.getApplicationContext());
                client.removeGeofences(pi);
                client.addGeofences(request, pi);
            }
            // Set only after both registration calls return; on SecurityException the previous
            // center is kept.
            this.center = center;
            return true;
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("StationaryGeofenceMonitor.arm SecurityException: " + e.getMessage()));
            return false;
        }
    }

    /**
     * Arm without {@code INITIAL_TRIGGER_EXIT}; use the three-arg variant to get the
     * arm-time-outside edge.
     */
    public boolean arm(Location center, float radius) {
        return arm(center, radius, false);
    }

    /**
     * Arm with the radius from {@code geo().stationaryRadius}, falling back to
     * {@link #DEFAULT_RADIUS} when that is not positive.
     */
    public boolean arm(Location center) {
        TSConfig config = TSConfig.getInstance(context);
        int configRadius = config.geo().stationaryRadius;
        // Example: stationaryRadius 25 gives a 25 m fence; 0 or -10 gives 150 m.
        float radius = configRadius > 0 ? configRadius : DEFAULT_RADIUS;
        return arm(center, radius);
    }

    /**
     * Remove the fence and clear the cached center.
     */
    public void disarm() {
        TSLog.logger.debug(TSLog.off("Stationary geofence [" + instanceId + "]"));
        // Same PendingIntent that arm builds, so the removal targets the fence arm registered.
        PendingIntent pi = getPendingIntent(context, instanceId);
        GeofenceClient override = clientOverride;
        if (override != null) {
            override.removeGeofences(pi);
        } else {
            GeofencingApiClient client = LocationApis.getGeofencingClient(context.getApplicationContext());
            client.removeGeofences(pi);
        }
        // Exceptions are not caught here; center is cleared only once removal returns.
        this.center = null;
    }

    /**
     * @return the current armed center, or null if not armed.
     */
    public Location getCenter() {
        return center;
    }
}
