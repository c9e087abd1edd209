/*
 * Singleton that turns location fixes into stored records and answers position requests. Tracked
 * fixes arrive on TSEventBus "locationUpdate" and pass through accept, which drops duplicates,
 * measures each fix against the previous one, and updates history, the last good fix and the
 * odometer before persisting a record; the "location" event and a stationary-exit check follow.
 * getCurrentPosition either answers from the last good fix or registers a SingleLocationRequest by
 * id, posts its timeout and enqueues a job, and onRequestFinished undoes both before delivering.
 * watchPosition chains one-sample requests until stopWatchPosition empties the watch list.
 * Callbacks are posted to the main looper.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.geofence.StationaryExitVerifier;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.history.LocationHistoryDAO;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.LocationClients;
import unnamed.WorkSchedulerProvider;

/**
 * One-off and watched positions, the last good fix, and the consumer of every fix on TSEventBus
 * "locationUpdate" (history, odometer, persistence, "location" event, stationary-exit audit).
 */
public class TSLocationManager {
    /**
     * Codes passed both to emitLocationError and to request callbacks; 408 matches the HTTP
     * request-timeout status.
     */
    public static final int LOCATION_ERROR_DENIED = 1;
    public static final int LOCATION_ERROR_TIMEOUT = 408;

    /** Answer of {@link #getLastLocation}. */
    public interface LocationCallback {
        void onLocation(Location location);

        void onFailure(String error);
    }

    private static TSLocationManager instance;

    private final Context context;
    /**
     * Main-looper handler for request timeouts, watch reschedules and callback delivery; a request
     * or watch object serves as the message token so removeCallbacksAndMessages can cancel exactly
     * its messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ids start at 1 and stay unique for this instance; an id keys the requests map and is the
     * only thing handed to the job.
     */
    private final AtomicInteger nextRequestId = new AtomicInteger(1);
    /**
     * Open one-off requests by id; an entry is removed when its request finishes or when
     * stopWatchPosition cancels a watch fix.
     */
    private final Map<Integer, SingleLocationRequest> requests = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so stopWatchPosition can iterate the list while the watch callbacks call
     * contains.
     */
    private final List<TSWatchPositionRequest> watches = new CopyOnWriteArrayList<>();
    private LocationMetricsEngine metricsEngine;
    /**
     * The last fix passed to accept, guarded by this; the duplicate check and the metrics both
     * compare against it.
     */
    private Location previousFix;
    /**
     * Volatile so readers on other threads see the newest fix without taking the lock; set by
     * accept and by each sampled one-off answer.
     */
    private volatile Location lastGoodLocation;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Created lazily with the application context, and its two bus listeners are registered only
     * at creation. Listeners of a cleared instance stay registered but return early because
     * instance no longer equals them.
     */
    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            TSLocationManager manager = new TSLocationManager(context.getApplicationContext());
            instance = manager;
            TSEventBus.get().on("locationUpdate", manager::onLocationUpdate);
            TSEventBus.get().on("singleLocation", manager::onSingleLocation);
        }
        return instance;
    }

    /** Drops the singleton; the old one's "locationUpdate" listener goes quiet. */
    public static synchronized void clearInstance() {
        // Stops the watches first so no reschedule or watch fix runs against the dropped instance;
        // plain one-off requests are left running.
        if (instance != null) instance.stopWatchPosition();
        instance = null;
    }

    // ─── "locationUpdate" consumer ───────────────────────────────────────────

    final void onLocationUpdate(Object payload) {
        // The identity check silences the listeners of a cleared singleton; any other payload type
        // is ignored.
        if (instance != this || !(payload instanceof LocationUpdate)) return;
        // Extras are unparcelled here so an unreadable Bundle is dropped before the fix reaches
        // history, the odometer and the store.
        Location location = materializeExtras(((LocationUpdate) payload).location);
        if (location == null) return;
        TSLocation tsLocation = accept(location, TSLocation.TYPE_TRACKING);
        // Null means a duplicate tracked fix, which gets no event and no stationary-exit check.
        if (tsLocation == null) return;
        try {
            EventManager.getInstance(context).emitLocationSuccess(LocationEvent.buildWithTSLocation(tsLocation));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        // Runs after the event even when building the event JSON failed.
        StationaryExitVerifier.verifyDeparture(context, TSGeofenceManager.getInstance(context), location);
    }

    /** A SingleLocationJob result, handed on by its action. */
    final void onSingleLocation(Object payload) {
        if (instance != this || !(payload instanceof SingleLocationResult)) return;
        SingleLocationResult result = (SingleLocationResult) payload;
        // Only motion-change results are forwarded; results with any other action are ignored
        // here.
        if (result.action == SingleLocationRequest.ACTION_MOTION_CHANGE) TrackingService.onMotionChangeFix(context, result);
    }

    /**
     * History, the last good fix, odometer and store, as a record of the given type. A tracked fix
     * already taken (the same fix reported again, e.g. the motion-change fix) gives null.
     */
    public TSLocation accept(Location location, int type) {
        TSConfig config = TSConfig.getInstance(context);
        LocationMetrics metrics;
        synchronized (this) {
            Location last = previousFix;
            // Duplicates are checked only for tracking fixes and only when identical locations are
            // disallowed: a fix with the same time, latitude and longitude as the previous one is
            // dropped. Every other type always passes.
            if (type == TSLocation.TYPE_TRACKING && !config.geo().allowIdenticalLocations && last != null
                    && last.getTime() == location.getTime() && last.getLatitude() == location.getLatitude()
                    && last.getLongitude() == location.getLongitude()) return null;
            // Built once, from the filter config at first use; a later change to the rolling
            // window reaches it only through a new manager instance.
            if (metricsEngine == null) metricsEngine = new LocationMetricsEngine(config.geo().filter);
            // Measured against previousFix before it is replaced, inside the lock, so two
            // concurrent fixes can't both measure against the same predecessor.
            metrics = metricsEngine.computeFor(location, previousFix, 0.0);
            // Replaced for whatever type is passed, so a non-tracking fix given here becomes the
            // predecessor of the next tracked one.
            previousFix = location;
        }
        // These side effects run outside the lock: history, then the last good fix, the odometer,
        // and finally a persisted record.
        LocationHistoryDAO.getApplicationInstance(context).record(location);
        lastGoodLocation = location;
        Odometer odometer = Odometer.getInstance(context);
        // configure comes before evaluate so this fix is credited under the current config.
        odometer.configure(config);
        odometer.evaluate(location, 0, metrics);

        TSLocation tsLocation = new TSLocation(context, type, location);
        DataStore.getInstance(context).tryPersist(tsLocation, false);
        return tsLocation;
    }

    // ─── One-off positions ───────────────────────────────────────────────────

    /**
     * A last good fix no older than maximumAge (and within desiredAccuracy) answers at once;
     * otherwise LocationRequestJob collects samples until the count, the accuracy or the timeout.
     */
    public void getCurrentPosition(TSCurrentPositionRequest request) {
        // A geofence-trigger request is recognized only by its subclass; every other request runs
        // as a plain current-position action.
        startRequest(request, request instanceof TSGeofenceTriggerRequest
                ? SingleLocationRequest.ACTION_GEOFENCE_TRIGGER : SingleLocationRequest.ACTION_CURRENT_POSITION);
    }

    private void startRequest(TSCurrentPositionRequest request, int action) {
        // Without permission the request fails at once with code 1, and no job or timeout is
        // started.
        if (!LocationAuthorization.hasLocationPermission(context)) {
            deliverError(request, LOCATION_ERROR_DENIED);
            return;
        }
        Location last = getLastGoodLocationNow();
        // The cached fix answers only when maximumAge is above 0, the fix is no older than that,
        // and its accuracy is within desiredAccuracy when that is set. Example: maximumAge 5000
        // and a 3 s old fix at 12 m answers at once with desiredAccuracy 20, but goes on to
        // sampling with desiredAccuracy 10.
        if (last != null && request.getMaximumAge() > 0 && locationAge(last) <= request.getMaximumAge()
                && (request.getDesiredAccuracy() <= 0 || last.getAccuracy() <= request.getDesiredAccuracy())) {
            deliverLocation(request, last);
            return;
        }
        int id = nextRequestId.getAndIncrement();
        // The request is registered before its timeout and job exist, so whatever finishes it can
        // find it by id.
        SingleLocationRequest single = new SingleLocationRequest(this, id, action, request);
        requests.put(id, single);
        // The request is the token: after timeout seconds finishWithBestCollected runs unless
        // onRequestFinished has removed it first. Example: timeout 30 fires at now + 30000 ms of
        // uptime.
        handler.postAtTime(single::finishWithBestCollected, single,
                SystemClock.uptimeMillis() + request.getTimeout() * 1000L);
        LocationRequestJob.enqueue(context, id);
    }

    /** Called once per request: with its best sample, or null when none came before the timeout. */
    void onRequestFinished(SingleLocationRequest single, Location best) {
        // Removing the entry and the token's messages keeps a pending timeout from firing after a
        // sample has already finished the request.
        requests.remove(single.getId());
        handler.removeCallbacksAndMessages(single);
        if (best == null) {
            deliverError(single.getRequest(), LOCATION_ERROR_TIMEOUT);
        } else {
            // A sampled answer becomes the last good fix but does not go through accept, so
            // history, the odometer and previousFix stay unchanged.
            lastGoodLocation = best;
            deliverLocation(single.getRequest(), best);
        }
    }

    private void deliverLocation(TSCurrentPositionRequest request, Location location) {
        // Every answer, cached or sampled, becomes a current-position record carrying the
        // request's extras, and it is stored only when persist is set.
        TSLocation tsLocation = buildTSLocation(TSLocation.TYPE_CURRENT_POSITION, location, request.getExtras());
        if (request.getPersist()) {
            DataStore.getInstance(context).tryPersist(tsLocation, false);
        }
        TSLocationCallback callback = request.getCallback();
        if (callback == null) return;
        // Posted to the main thread; if building the event JSON fails, the failure is logged and
        // the callback is not called.
        handler.post(() -> {
            try {
                callback.onLocation(LocationEvent.buildWithTSLocation(tsLocation));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        });
    }

    private void deliverError(TSCurrentPositionRequest request, int code) {
        TSLog.logger.warn(TSLog.warn("Location request failed: code " + code));
        // Each failure reaches both the global location-error event and, when present, the
        // request's own callback on the main thread.
        EventManager.getInstance(context).emitLocationError(new LocationErrorEvent(code));
        TSLocationCallback callback = request.getCallback();
        if (callback != null) handler.post(() -> callback.onError(code));
    }

    public SingleLocationRequest getRequest(int requestId) {
        return requests.get(requestId);
    }

    // ─── Watched positions ───────────────────────────────────────────────────

    /** One fix per interval (each a one-sample request) until {@link #stopWatchPosition}. */
    public void watchPosition(TSWatchPositionRequest watch) {
        // Added before the first fix so the contains checks in nextWatchFix and its callbacks
        // pass.
        watches.add(watch);
        nextWatchFix(watch);
    }

    public void stopWatchPosition() {
        for (TSWatchPositionRequest watch : watches) {
            handler.removeCallbacksAndMessages(watch);
        }
        watches.clear();
        // Their fix requests in flight end too, with their fetches.
        for (SingleLocationRequest single : requests.values()) {
            if (single.getAction() != SingleLocationRequest.ACTION_WATCH_POSITION) continue;
            requests.remove(single.getId());
            handler.removeCallbacksAndMessages(single);
            WorkSchedulerProvider.getInstance(context).cancelUniqueWork(LocationRequestJob.uniqueName(single.getId()));
        }
    }

    private void nextWatchFix(TSWatchPositionRequest watch) {
        // A stopped watch ends here and again inside its callbacks, so an answer arriving after
        // stopWatchPosition neither reaches the user nor schedules another fix.
        if (!watches.contains(watch)) return;
        TSLocationCallback callback = watch.getCallback();
        // Each fix is a one-sample request with the watch's timeout, persist and extras;
        // maximumAge stays at its default 0, so it never answers from the cached fix.
        TSCurrentPositionRequest fix = new TSCurrentPositionRequest.Builder(context)
                .setSamples(1)
                .setTimeout(watch.getTimeout())
                .setPersist(watch.getPersist())
                .setExtras(watch.getExtras())
                .setCallback(new TSLocationCallback() {
                    @Override
                    public void onLocation(LocationEvent event) {
                        if (!watches.contains(watch)) return;
                        if (callback != null) callback.onLocation(event);
                        // The next fix is scheduled only after an answer or an error, so the
                        // interval counts from the end of one fix. Example: a 1000 ms interval and
                        // a fix that takes 4 s give about 5 s between starts.
                        scheduleWatch(watch);
                    }

                    @Override
                    public void onError(Integer code) {
                        if (!watches.contains(watch)) return;
                        if (callback != null) callback.onError(code);
                        scheduleWatch(watch);
                    }
                })
                .build();
        startRequest(fix, SingleLocationRequest.ACTION_WATCH_POSITION);
    }

    private void scheduleWatch(TSWatchPositionRequest watch) {
        // The watch is the token, which stopWatchPosition uses to cancel a pending reschedule.
        handler.postAtTime(() -> nextWatchFix(watch), watch, SystemClock.uptimeMillis() + watch.getInterval());
    }

    // ─── Last known fixes ────────────────────────────────────────────────────

    /** The newest fix of the fused client (else the last good one), or onFailure. */
    public void getLastLocation(LocationCallback callback) {
        try {
            Task<Location> task = LocationClients.get(context).getLastLocation();
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
                // A null fused result falls back to the last good fix and then to history; if both
                // are null, onFailure is called.
                Location location = result != null ? materializeExtras(result) : getLastGoodLocationNow();
                if (location != null) {
                    callback.onLocation(location);
                } else {
                    callback.onFailure("No last known location");
                }
            });
            // Failures are also reported on the main thread, and a SecurityException thrown by the
            // call itself goes to onFailure as well.
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> callback.onFailure(e.getMessage()));
        } catch (SecurityException e) {
            callback.onFailure(e.getMessage());
        }
    }

    /** The last accepted fix, else the newest in the location history; may be null. */
    public Location getLastGoodLocationNow() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        Location location = lastGoodLocation;
        return location != null ? location : LocationHistoryDAO.getApplicationInstance(context).getLastLocation();
    }

    public TSLocation buildTSLocation(int type, Location location, JSONObject extras) {
        TSLocation tsLocation = new TSLocation(context, type, location);
        tsLocation.setExtras(extras);
        return tsLocation;
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** Age in ms, on the elapsed-realtime clock when the fix carries it. */
    public static long locationAge(Location location) {
        long nanos = location.getElapsedRealtimeNanos();
        // A nonzero realtime stamp gives an age immune to wall-clock changes, e.g. a fix stamped
        // at 100 s of realtime and read at 103.5 s is 3500 ms old; a zero stamp falls back to
        // wall-clock time.
        if (nanos != 0L) {
            return (long) ((SystemClock.elapsedRealtimeNanos() - nanos) / 1E6);
        }
        return System.currentTimeMillis() - location.getTime();
    }

    /** Unparcels a lazily parcelled extras Bundle now; drops it if it can't be read. Accepts null. */
    public static Location materializeExtras(Location location) {
        if (location == null) return null;
        try {
            Bundle extras = location.getExtras();
            // size() forces the lazy Bundle to unparcel now; if that throws, the extras are
            // cleared and the fix itself is kept.
            if (extras != null) extras.size();
        } catch (RuntimeException e) {
            location.setExtras(null);
        }
        return location;
    }

    public static LocationResult extractResult(Intent intent) {
        try {
            // Any runtime failure is logged and yields null, so callers must handle null for a
            // failed extraction as well as for an intent that carries no result.
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null) {
                for (Location location : result.getLocations()) materializeExtras(location);
            }
            return result;
        } catch (RuntimeException e) {
            TSLog.logger.warn(TSLog.warn("extractResult failed: " + e.getMessage()));
            return null;
        }
    }
}
