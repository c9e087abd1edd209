/*
 * Keeps the stored geofences registered with the geofencing client while monitoring is on, tracks
 * which identifiers are registered, and reports each change of that set as a "geofenceschange"
 * event of added geofences and removed identifiers. Adds and removes update the GeofenceStore
 * first and then the client, changing the monitored set in the client's success callbacks, while
 * unregisterAll clears it at once. Once a polygon's containing circle is entered, shared
 * high-accuracy updates test every followed polygon by ray casting and apply ENTER or EXIT as a
 * fix crosses its edge. The stationary-region calls delegate to StationaryGeofenceMonitor.
 */
package com.dorbefen.locationmanager.geofence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.history.GeofenceStore;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import unnamed.GeofenceRequest;
import unnamed.LocationClients;

/**
 * Monitors the stored geofences through {@link GeofencingClientProxy} (transitions reach
 * {@link GeofencingReceiver}), the stationary region ({@link #STATIONARY_GEOFENCE_ID}) and the
 * polygons whose containing circle was entered. Changes of the monitored set are emitted as
 * "geofenceschange".
 */
public class TSGeofenceManager {
    public static final String STATIONARY_GEOFENCE_ID = "STATIONARY_GEOFENCE";
    /** Interval of the high-accuracy updates that drive polygon monitoring. */
    public static final long POLYGON_INTERVAL_MS = 5000L;

    /**
     * Process-wide instance created by getInstance; it holds only the application context taken in
     * the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    public static TSGeofenceManager instance;

    public final Context context;
    public final StationaryGeofenceMonitor stationaryMonitor;
    /** Listeners run on the thread that completes the task. */
    private final Executor executor = Runnable::run;
    /** Whether the stored geofences should be registered (started, not stopped). */
    private volatile boolean monitoring;
    /** Identifiers registered with the geofencing client. */
    private final Set<String> monitored = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Polygons whose container was entered, by identifier. */
    private final Map<String, TSGeofence> polygons = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * One listener instance is kept so removeUpdates cancels the same registration that
     * requestUpdates made.
     */
    private final LocationListener polygonListener = this::onPolygonLocation;

    public TSGeofenceManager(Context context) {
        this.context = context.getApplicationContext();
        stationaryMonitor = new StationaryGeofenceMonitor(this.context, STATIONARY_GEOFENCE_ID);
    }

    public static synchronized TSGeofenceManager getInstance(Context context) {
        // The first call creates the instance, and later calls ignore their context argument.
        if (instance == null) instance = new TSGeofenceManager(context);
        return instance;
    }

    /** The one moving/stationary switch lives in {@link TrackingService#setTrackingEnabled}. */
    public static void changePace(Context context, boolean isMoving, TSCallback callback) {
        // The callback succeeds as soon as this call returns, without waiting for any result.
        TrackingService.setTrackingEnabled(context, isMoving);
        if (callback != null) callback.onSuccess();
    }

    // ---------------------------------------------------------------------------
    // Geofences
    // ---------------------------------------------------------------------------

    public void add(TSGeofence geofence, TSCallback callback) {
        addAll(Collections.singletonList(geofence), callback);
    }

    /** Stores the geofences and, while monitoring, registers them. */
    public void addAll(List<TSGeofence> geofences, TSCallback callback) {
        try {
            // Storing comes first: if it throws, nothing is registered and the callback gets the
            // failure.
            GeofenceStore.getInstance(context).addAll(geofences);
        } catch (RuntimeException e) {
            if (callback != null) callback.onFailure("Failed to store geofences: " + e.getMessage());
            return;
        }
        // With monitoring off, the geofences are only stored and success is reported at once;
        // startMonitoringGeofences registers them later from the store.
        if (monitoring) {
            register(geofences, callback);
        } else if (callback != null) {
            callback.onSuccess();
        }
    }

    public boolean exists(String identifier) {
        return GeofenceStore.getInstance(context).exists(identifier);
    }

    /** Null when absent. */
    public TSGeofence get(String identifier) {
        return GeofenceStore.getInstance(context).getGeofence(identifier);
    }

    public List<TSGeofence> getAll() {
        return GeofenceStore.getInstance(context).all();
    }

    public void remove(String identifier, TSCallback callback) {
        remove(Collections.singletonList(identifier), callback);
    }

    public void removeAll(TSCallback callback) {
        // The cast selects the List overload, where null means every geofence.
        remove((List<String>) null, callback);
    }

    /** Deletes the listed geofences (null: all) and stops monitoring them. */
    public void remove(List<String> identifiers, TSCallback callback) {
        // The store delete and the polygon stop happen before the client call and are not undone
        // if that call fails.
        GeofenceStore.getInstance(context).remove(identifiers);
        stopPolygons(identifiers);
        List<String> off = new ArrayList<>();
        synchronized (monitored) {
            // Only identifiers currently registered are sent to the client. Iterating a
            // synchronized set requires holding its lock, which is why the loop runs inside this
            // block.
            for (String id : monitored) if (identifiers == null || identifiers.contains(id)) off.add(id);
        }
        // If none of them is registered, deleting from the store is the whole job: success is
        // reported and no change event is sent.
        if (off.isEmpty()) {
            if (callback != null) callback.onSuccess();
            return;
        }
        GeofencingClientProxy.get(context).removeGeofences(off, executor, result -> {
            // On success the identifiers leave the monitored set and are reported as removed; on
            // failure they stay in the set.
            monitored.removeAll(off);
            emitChange(Collections.<TSGeofence>emptyList(), off);
            if (callback != null) callback.onSuccess();
        }, e -> {
            TSLog.logger.error(TSLog.error("Failed to remove geofences: " + e.getMessage()), e);
            if (callback != null) callback.onFailure(e.getMessage());
        });
    }

    /** Registers every stored geofence; later adds register at once. */
    public void startMonitoringGeofences() {
        // Setting the flag makes later addAll calls register immediately. An empty store registers
        // nothing but still turns monitoring on.
        monitoring = true;
        List<TSGeofence> all = getAll();
        if (!all.isEmpty()) register(all, null);
    }

    /** Unregisters every monitored geofence; they stay stored. */
    public void stopMonitoringGeofences() {
        monitoring = false;
        unregisterAll();
    }

    /** Monitoring failed (GEOFENCE_NOT_AVAILABLE): drop every registration; a start re-adds them from the store. */
    public void reset() {
        TSLog.logger.warn(TSLog.warn("TSGeofenceManager.reset: geofence monitoring cleared"));
        // Unlike a stop, this leaves the monitoring flag as it is, so adds made after a reset
        // still register while monitoring is on.
        unregisterAll();
    }

    private void unregisterAll() {
        // Removal goes by the receiver's PendingIntent with no callback, so the local set is
        // cleared and the change emitted without waiting for a result.
        GeofencingClientProxy.get(context).removeGeofences(GeofencingReceiver.getPendingIntent(context));
        List<String> off;
        synchronized (monitored) {
            // Copying and clearing under one lock makes the emitted list match exactly what was
            // dropped.
            off = new ArrayList<>(monitored);
            monitored.clear();
        }
        // Passing null drops every followed polygon and, with it, the shared location updates.
        stopPolygons(null);
        if (!off.isEmpty()) emitChange(Collections.<TSGeofence>emptyList(), off);
    }

    private void register(List<TSGeofence> geofences, TSCallback callback) {
        List<Geofence> fences = new ArrayList<>();
        for (TSGeofence g : geofences) {
            Geofence.Builder b = new Geofence.Builder()
                    .setRequestId(g.getIdentifier())
                    .setCircularRegion(g.getLatitude(), g.getLongitude(), g.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setLoiteringDelay(g.getLoiteringDelay());
            // ENTER and EXIT always: the entry state is tracked even when they are not notified.
            // A polygon's container only starts/stops polygon monitoring, so it never dwells.
            b.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                    | ((g.getNotifyOnDwell() && !g.isPolygon()) ? Geofence.GEOFENCE_TRANSITION_DWELL : 0));
            fences.add(b.build());
        }
        // With geofenceInitialTriggerEntry set, a geofence the device is already inside fires
        // ENTER right after registration; otherwise no initial trigger is requested.
        int initialTrigger = TSConfig.getInstance(context).geo().geofenceInitialTriggerEntry ? GeofencingRequest.INITIAL_TRIGGER_ENTER : 0;
        try {
            GeofencingClientProxy.get(context).addGeofences(new GeofenceRequest(fences, initialTrigger, null),
                    GeofencingReceiver.getPendingIntent(context), executor, result -> {
                        List<TSGeofence> on = new ArrayList<>();
                        // Set.add returns false for an identifier already registered, so
                        // re-registering a geofence emits no change for it and the event lists
                        // only new ones.
                        for (TSGeofence g : geofences) if (monitored.add(g.getIdentifier())) on.add(g);
                        if (!on.isEmpty()) emitChange(on, Collections.<String>emptyList());
                        if (callback != null) callback.onSuccess();
                    }, e -> {
                        TSLog.logger.error(TSLog.error("Failed to add geofences: " + e.getMessage()), e);
                        if (callback != null) callback.onFailure(e.getMessage());
                    });
        } catch (SecurityException e) {
            // A SecurityException thrown synchronously, such as one for missing location
            // permission, is reported the same way as an asynchronous failure.
            TSLog.logger.error(TSLog.error("Failed to add geofences: " + e.getMessage()));
            if (callback != null) callback.onFailure(e.getMessage());
        }
    }

    private void emitChange(List<TSGeofence> on, List<String> off) {
        // In every call here one of the two lists is empty: registration reports only additions,
        // and removal reports only identifiers.
        EventManager.getInstance(context).emit("geofenceschange", new GeofencesChangeEvent(on, off));
    }

    // ---------------------------------------------------------------------------
    // Polygons
    // ---------------------------------------------------------------------------

    /** The polygon's container was entered: follow the polygon itself with high-accuracy fixes. */
    public void startMonitoringPolygon(TSGeofence polygon) {
        boolean first;
        synchronized (polygons) {
            // Only the first followed polygon starts location updates, and later ones share them.
            // Re-adding a followed identifier replaces its entry without a second request.
            first = polygons.isEmpty();
            polygons.put(polygon.getIdentifier(), polygon);
        }
        TSLog.logger.info(TSLog.on("Polygon monitoring: " + polygon.getIdentifier()));
        if (!first) return;
        try {
            // Requests high-accuracy fixes every POLYGON_INTERVAL_MS (5 s), delivered on the main
            // looper to onPolygonLocation.
            LocationClients.get(context).requestUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, POLYGON_INTERVAL_MS).build(),
                    polygonListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("Polygon monitoring: " + e.getMessage()));
        }
    }

    /** Leaving the container means leaving the polygon. */
    public void ceasePolygonMonitoringOnEnclosingExit(String identifier, Location trigger) {
        // Following stops first, then the stored copy is read. If that copy is INSIDE, the
        // container EXIT is applied as a polygon EXIT at the trigger fix; any other state changes
        // nothing.
        stopPolygons(Collections.singletonList(identifier));
        TSGeofence polygon = get(identifier);
        if (polygon != null && polygon.getEntryState() == TSGeofence.EntryState.INSIDE.value()) {
            setPolygonState(polygon, false, trigger);
        }
    }

    /** Stops following the listed polygons (null: all). */
    private void stopPolygons(List<String> identifiers) {
        synchronized (polygons) {
            // With nothing followed, the method returns without touching the location client.
            if (polygons.isEmpty()) return;
            if (identifiers == null) polygons.clear(); else polygons.keySet().removeAll(identifiers);
            // Updates continue while any polygon remains; only the removal that empties the map
            // stops them, and that call is made after the lock is released.
            if (!polygons.isEmpty()) return;
        }
        LocationClients.get(context).removeUpdates(polygonListener);
    }

    private void onPolygonLocation(Location location) {
        List<TSGeofence> list;
        synchronized (polygons) {
            // The snapshot lets transitions run without holding the map's lock, and removals
            // during the loop don't disturb the iteration.
            list = new ArrayList<>(polygons.values());
        }
        GeofenceStore store = GeofenceStore.getInstance(context);
        for (TSGeofence p : list) {
            // Entry state is read from the store's copy rather than the map's, and a polygon
            // deleted from the store is skipped.
            TSGeofence polygon = store.getGeofence(p.getIdentifier());
            if (polygon == null) continue;
            boolean inside = contains(polygon.getVertices(), location.getLatitude(), location.getLongitude());
            // Only a change counts. A fix inside while INSIDE, or outside while OUTSIDE or
            // PENDING_EXIT, does nothing, whereas a fix inside while PENDING_EXIT applies an
            // ENTER.
            if (inside == (polygon.getEntryState() == TSGeofence.EntryState.INSIDE.value())) continue;
            setPolygonState(polygon, inside, location);
        }
    }

    /** As for a circle, a transition the polygon doesn't notify on only updates its entry state. */
    private void setPolygonState(TSGeofence polygon, boolean inside, Location location) {
        // A notified side goes through GeofencingProcessor.applyTransition with the fix. A side
        // that isn't notified only records INSIDE or OUTSIDE, without counting a hit.
        if (inside ? polygon.getNotifyOnEntry() : polygon.getNotifyOnExit()) {
            GeofencingProcessor.applyTransition(context, polygon, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location, null);
        } else {
            polygon.setState(inside ? TSGeofence.EntryState.INSIDE : TSGeofence.EntryState.OUTSIDE, false,
                    GeofenceStore.getInstance(context));
        }
    }

    /** Ray casting over [latitude, longitude] vertices. */
    static boolean contains(List<List<Double>> vertices, double lat, double lng) {
        boolean inside = false;
        // j trails i by one, starting at the last vertex, so every edge, the closing one included,
        // is tested exactly once.
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            double latI = vertices.get(i).get(0), lngI = vertices.get(i).get(1);
            double latJ = vertices.get(j).get(0), lngJ = vertices.get(j).get(1);
            // An edge counts when it straddles the point's longitude, which also keeps the divisor
            // nonzero, and the point's latitude lies below the crossing. Each count flips the
            // result. Example: square (0,0),(0,2),(2,2),(2,0) with point (1,1): only the edge from
            // (2,2) to (2,0) counts, with a crossing at latitude 2, so the point is inside.
            if ((lngI > lng) != (lngJ > lng) && lat < (latJ - latI) * (lng - lngI) / (lngJ - lngI) + latI) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ---------------------------------------------------------------------------
    // Stationary region
    // ---------------------------------------------------------------------------

    public void startMonitoringStationaryRegion(Location location) {
        stationaryMonitor.arm(location);
    }

    public void stopMonitoringStationaryRegion() {
        stationaryMonitor.disarm();
    }

    public Location getStationaryLocation() {
        return stationaryMonitor.getCenter();
    }

    public boolean isMonitoringStationaryRegion() {
        // The region counts as monitored exactly when the monitor reports a center.
        return stationaryMonitor.getCenter() != null;
    }

    public void reRegisterStationaryRegion() {
        Location center = stationaryMonitor.getCenter();
        // Re-arms at the same center using the monitor's one-argument form; with no center there
        // is nothing to re-register.
        if (center != null) stationaryMonitor.arm(center);
    }

    /** With {@code initialExit}, an EXIT is reported at once if the device is already outside. */
    public void reRegisterStationaryRegion(boolean initialExit) {
        Location center = stationaryMonitor.getCenter();
        if (center == null) return;
        int radius = TSConfig.getInstance(context).geo().stationaryRadius;
        // A configured stationaryRadius of zero or less falls back to DEFAULT_RADIUS, the same
        // fallback StationaryExitGuard uses.
        stationaryMonitor.arm(center, radius > 0 ? radius : StationaryGeofenceMonitor.DEFAULT_RADIUS, initialExit);
    }
}
