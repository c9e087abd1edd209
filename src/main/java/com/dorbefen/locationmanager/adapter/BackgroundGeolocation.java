/*
 * Exposes the SDK's public operations on top of process-wide singletons such as TSConfig,
 * EventManager, TSLocationManager, TSGeofenceManager and LocationDatabase, mostly by forwarding to
 * them. Tracking state lives in TSConfig's persisted flags. The start paths ask for location
 * permission, save the mode and the enabled flag, then start geofence monitoring and
 * TrackingService. stop clears the flags and tears both down. ready() resumes tracking once per
 * process when the stored flag says it was on. Events from the process EventBus are re-emitted
 * through EventManager. Each onX method registers a listener there and returns an AutoCloseable
 * that removes it. Database and geofence lookups run on a shared cached thread pool, so their
 * callbacks arrive on pool threads.
 */
package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;

import androidx.core.content.ContextCompat;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.history.DenialReport;
import com.dorbefen.locationmanager.history.LocationDatabase;
import com.dorbefen.locationmanager.history.PermissionListener;
import com.dorbefen.locationmanager.history.PermissionManager;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleManager;
import com.dorbefen.locationmanager.service.DeviceStateMonitor;
import com.dorbefen.locationmanager.service.TrackingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's Java entry point: tracking control, event subscriptions (each returns a handle whose
 * close() detaches only that listener), stored records and geofences.
 */
public class BackgroundGeolocation {

    /**
     * Saved through TSConfig.setTrackingMode; TSConfig falls back to LOCATION when nothing is
     * stored.
     */
    public static final int TRACKING_MODE_GEOFENCE = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    /**
     * Assigned once, under the class lock, by getInstance; volatile so the unlocked first check
     * sees a fully built object.
     */
    public static volatile BackgroundGeolocation instance;
    /** Background workers, never the main thread. */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Double-checked: once the instance exists, the unlocked read skips the lock, and the second
     * check inside stops two racing first callers from both constructing it. Only the application
     * context is kept, so an Activity passed here is not retained.
     */
    public static BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            synchronized (BackgroundGeolocation.class) {
                if (instance == null) instance = new BackgroundGeolocation(context.getApplicationContext());
            }
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    private final Context context;
    /** Tracking is resumed by the first ready() of the process only. */
    private boolean resumed = false;

    /**
     * Brings up the singletons in order: the logger first, since TSConfig's load logs; then the
     * config, which Odometer.configure needs. Registering on the EventBus comes last.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSLog.init(context);
        TSConfig config = TSConfig.getInstance(context);
        EventManager.getInstance(context);
        LifecycleManager.getInstance(context);
        Odometer.getInstance(context).configure(config);
        TSLocationManager.getInstance(context);
        EventBus.getDefault().register(this);
    }

    // ── Process event bus ─────────────────────────────────────────────────────

    // A replaced instance still registered on the bus stays quiet.
    @Subscribe
    public void onGeofenceEvent(GeofenceEvent event) {
        // Also drops bus events that arrive while the constructor is still running, since instance
        // is only assigned after it returns.
        if (instance == this) EventManager.getInstance(context).emit("geofence", event);
    }

    @Subscribe
    public void onMotionChangeEvent(MotionChangeEvent event) {
        if (instance == this) EventManager.getInstance(context).emit("motionchange", event);
    }

    // ── Tracking ──────────────────────────────────────────────────────────────

    public void ready(TSCallback callback) {
        // A RuntimeException in any step is logged and reported as onFailure with its message, and
        // onSuccess is skipped.
        try {
            EventManager.getInstance(context).ready();
            DeviceStateMonitor.start(context);
            TSConfig config = TSConfig.getInstance(context);
            // Locked so two concurrent ready() calls can't both resume. resumed is set even when
            // tracking was off, so no later ready() in this process resumes; start() does that
            // instead.
            synchronized (this) {
                // Restores tracking with the moving state saved earlier; for example, enabled=true
                // with isMoving=true starts TrackingService as moving.
                if (!resumed && config.getEnabled()) resumeTracking(config.getIsMoving());
                resumed = true;
            }
            // Unlike the one-time resume above, the scheduler is started on every ready() while
            // its flag is set.
            if (config.getSchedulerEnabled()) ScheduleManager.getInstance(context).start();
        } catch (RuntimeException e) {
            TSLog.logger.error(TSLog.error("ready failed: " + e.getMessage()), e);
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    /**
     * start and startGeofences differ only in the tracking mode saved before tracking resumes.
     */
    public void start(TSCallback callback) {
        startTracking(TRACKING_MODE_LOCATION, callback);
    }

    public void startGeofences(TSCallback callback) {
        startTracking(TRACKING_MODE_GEOFENCE, callback);
    }

    private void startTracking(int trackingMode, TSCallback callback) {
        // Both permissions are requested together; onDenied still proceeds when coarse alone was
        // granted.
        List<String> permissions = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionManager.getInstance(context).request(permissions, new PermissionListener() {
            @Override
            public void onGranted() {
                TSConfig config = TSConfig.getInstance(context);
                config.setTrackingMode(trackingMode);
                config.setEnabled(true);
                resumeTracking(false);
                // Emitted on every successful start, even when tracking was already enabled.
                EventManager.getInstance(context).emit("enabledchange", true);
                callback.onSuccess();
            }

            @Override
            public void onDenied(DenialReport report) {
                // Approximate location alone is enough to track.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Takes the same path as a full grant, so tracking then runs on approximate
                    // location.
                    onGranted();
                } else {
                    // Reached only when coarse location is not granted either.
                    callback.onFailure("Location permission denied");
                }
            }

            @Override
            public void onAbandoned() {
                // Only logs; neither callback method is invoked on this path.
                TSLog.logger.warn(TSLog.warn("Location permission request abandoned (no Activity)"));
            }
        });
    }

    /**
     * Shared by ready() and the start paths, and it leaves the config flags alone: start sets
     * enabled before calling it, and ready reads it from storage. Geofence monitoring starts in
     * both modes; here the mode is read only for the log line.
     */
    private void resumeTracking(boolean isMoving) {
        TSConfig config = TSConfig.getInstance(context);
        TSLog.logger.info(TSLog.on("Tracking " + (config.isLocationTrackingMode() ? "location" : "geofences") + " isMoving=" + isMoving));
        TSGeofenceManager.getInstance(context).startMonitoringGeofences();
        TrackingService.start(context, isMoving);
    }

    /**
     * Clears enabled and isMoving first, so a ready() in a later process does not resume. The
     * service stops before geofence monitoring. enabledchange false is emitted even if tracking
     * was already off.
     */
    public void stop(TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(false);
        config.setIsMoving(false);
        TrackingService.stop(context);
        TSGeofenceManager.getInstance(context).stopMonitoringGeofences();
        TSLog.logger.info(TSLog.off("Tracking"));
        EventManager.getInstance(context).emit("enabledchange", false);
        callback.onSuccess();
    }

    /**
     * Ignored with a warning while the enabled flag is off. Otherwise isMoving goes to
     * TrackingService.setTrackingEnabled unchanged and is not written to the config here.
     */
    public void changePace(boolean isMoving) {
        if (!TSConfig.getInstance(context).getEnabled()) {
            TSLog.logger.warn(TSLog.warn("changePace(" + isMoving + ") ignored: tracking is off"));
            return;
        }
        TrackingService.setTrackingEnabled(context, isMoving);
    }

    /**
     * Returns ScheduleManager's result and does not set the schedulerEnabled flag that ready()
     * reads.
     */
    public boolean startSchedule() {
        return ScheduleManager.getInstance(context).start();
    }

    public void stopSchedule() {
        ScheduleManager.getInstance(context).stop();
    }

    /**
     * PermissionManager gets the Activity even when it is null; only a non-null Activity is
     * reported to LifecycleManager.
     */
    public void setActivity(Activity activity) {
        PermissionManager.getInstance(context).setActivity(activity);
        // An Activity that was already running when the SDK started is alive too.
        if (activity != null) LifecycleManager.getInstance(context).onActivityAlive(activity);
    }

    // ── Positions and odometer ───────────────────────────────────────────────

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        TSLocationManager.getInstance(context).getCurrentPosition(request);
    }

    public void watchPosition(TSWatchPositionRequest request) {
        TSLocationManager.getInstance(context).watchPosition(request);
    }

    /**
     * Success is reported as soon as stopWatchPosition returns.
     */
    public void stopWatchPosition(TSCallback callback) {
        TSLocationManager.getInstance(context).stopWatchPosition();
        callback.onSuccess();
    }

    /**
     * ensureLoaded is given the config before each read; TSConfig.getOdometerError follows the
     * same order.
     */
    public double getOdometer() {
        Odometer odometer = Odometer.getInstance(context);
        odometer.ensureLoaded(TSConfig.getInstance(context));
        return odometer.getOdometer();
    }

    /** Sets the odometer, then takes a fresh fix as its reference. */
    public void setOdometer(double value, TSLocationCallback callback) {
        // The value is set before the fix is requested, so if the fix fails the odometer keeps the
        // new value and its old reference location.
        Odometer.getInstance(context).setOdometer(value);
        getCurrentPosition(new TSCurrentPositionRequest.Builder(context)
                .setPersist(false)
                .setCallback(new TSLocationCallback() {
                    @Override
                    public void onLocation(LocationEvent event) {
                        // Only a successful fix becomes the reference, and it is set before the
                        // caller's callback runs.
                        Odometer.getInstance(context).setLastLocation(event.getLocation());
                        callback.onLocation(event);
                    }

                    @Override
                    public void onError(Integer code) {
                        callback.onError(code);
                    }
                })
                .build());
    }

    /** Kept, so that the tone is not cut short when the generator is collected. */
    private ToneGenerator toneGenerator;

    /**
     * Synchronized so concurrent callers share one generator. Each call plays toneType for 500 ms
     * at full volume on the notification stream.
     */
    public synchronized void startTone(int toneType) {
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(toneType, 500);
    }

    // ── Event subscriptions ─────────────────────────────────────────────────

    private <T> AutoCloseable subscribe(String event, EventManager.EventListener<T> listener) {
        // The handle captures this exact listener instance, so close() removes only it, even when
        // other listeners share the event name.
        EventManager eventManager = EventManager.getInstance(context);
        eventManager.addListener(event, listener);
        return () -> eventManager.removeListener(event, listener);
    }

    public AutoCloseable onActivityChange(EventManager.EventListener<ActivityChangeEvent> listener) {
        return subscribe("activitychange", listener);
    }

    public AutoCloseable onConnectivityChange(EventManager.EventListener<Boolean> listener) {
        return subscribe("connectivitychange", listener);
    }

    public AutoCloseable onEnabledChange(EventManager.EventListener<Boolean> listener) {
        return subscribe("enabledchange", listener);
    }

    public AutoCloseable onGeofence(EventManager.EventListener<GeofenceEvent> listener) {
        return subscribe("geofence", listener);
    }

    public AutoCloseable onGeofencesChange(EventManager.EventListener<GeofencesChangeEvent> listener) {
        return subscribe("geofenceschange", listener);
    }

    public AutoCloseable onHeartbeat(EventManager.EventListener<HeartbeatEvent> listener) {
        return subscribe("heartbeat", listener);
    }

    public AutoCloseable onHttp(EventManager.EventListener<HttpResponse> listener) {
        return subscribe("http", listener);
    }

    /** "location" to onLocation, "locationerror" (an Integer code) to onError. */
    public AutoCloseable onLocation(TSLocationCallback callback) {
        // One callback gets two registrations: locations go to onLocation and Integer codes go to
        // onError. The returned handle closes the location one first, then the error one.
        AutoCloseable location = subscribe("location", (EventManager.EventListener<LocationEvent>) callback::onLocation);
        AutoCloseable error = subscribe("locationerror", (EventManager.EventListener<Integer>) callback::onError);
        return () -> {
            location.close();
            error.close();
        };
    }

    public AutoCloseable onLocationFilter(EventManager.EventListener<LocationFilterEvent> listener) {
        return subscribe("locationfilter", listener);
    }

    public AutoCloseable onMotionChange(TSLocationCallback callback) {
        // Typed as Object because motionchange may carry a MotionChangeEvent, from the bus handler
        // above, or a plain LocationEvent; any other payload is ignored.
        return subscribe("motionchange", (EventManager.EventListener<Object>) data -> {
            if (data instanceof MotionChangeEvent) {
                callback.onLocation(((MotionChangeEvent) data).getLocationEvent());
            } else if (data instanceof LocationEvent) {
                callback.onLocation((LocationEvent) data);
            }
        });
    }

    public AutoCloseable onNotificationAction(EventManager.EventListener<String> listener) {
        return subscribe("notificationaction", listener);
    }

    public AutoCloseable onPowerSaveChange(EventManager.EventListener<Boolean> listener) {
        return subscribe("powersavechange", listener);
    }

    public AutoCloseable onLocationProviderChange(EventManager.EventListener<JSONObject> listener) {
        return subscribe("providerchange", listener);
    }

    public AutoCloseable onSchedule(EventManager.EventListener<ScheduleEvent> listener) {
        return subscribe("schedule", listener);
    }

    public void removeListeners() {
        EventManager.getInstance(context).clearAll();
    }

    // ── Stored locations ─────────────────────────────────────────────────────

    public void getLocations(LocationQuery query, TSGetLocationsCallback callback) {
        // Queried on the pool. A RuntimeException is logged and reported as code -1, and both
        // outcomes reach the callback on a pool thread.
        threadPool.execute(() -> {
            try {
                callback.onSuccess(LocationDatabase.getInstance(context).all(query));
            } catch (RuntimeException e) {
                TSLog.logger.error(TSLog.error("getLocations: " + e.getMessage()), e);
                callback.onFailure(-1);
            }
        });
    }

    /**
     * Runs the count on the calling thread, unlike the pool-based reads around it.
     */
    public int getCount() {
        return LocationDatabase.getInstance(context).count();
    }

    /**
     * No outcome is reported to the caller.
     */
    public void destroyLocation(String uuid) {
        threadPool.execute(() -> LocationDatabase.getInstance(context).destroy(uuid));
    }

    public void destroyLocations() {
        threadPool.execute(() -> LocationDatabase.getInstance(context).destroyAll());
    }

    /**
     * onSuccess sits outside the try, so an exception thrown by it is not turned into onFailure;
     * the early return keeps onSuccess from following onFailure.
     */
    public void destroyLocations(TSCallback callback) {
        threadPool.execute(() -> {
            try {
                LocationDatabase.getInstance(context).destroyAll();
            } catch (RuntimeException e) {
                callback.onFailure(e.getMessage());
                return;
            }
            callback.onSuccess();
        });
    }

    /**
     * Any Exception from insert goes to onFailure with its message; onSuccess is outside the try,
     * so its own exceptions are not reported as a failed insert.
     */
    public void insertLocation(JSONObject params, TSInsertLocationCallback callback) {
        threadPool.execute(() -> {
            String uuid;
            try {
                uuid = LocationDatabase.getInstance(context).insert(params);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
                return;
            }
            callback.onSuccess(uuid);
        });
    }

    public void sync(TSSyncCallback callback) {
        HttpService.getInstance(context).sync(callback);
    }

    // ── Geofences ────────────────────────────────────────────────────────────

    public void addGeofence(TSGeofence geofence, TSCallback callback) {
        // Adds and removes go to TSGeofenceManager on the calling thread, which reports through
        // the callback; only the lookups below move to the pool.
        TSGeofenceManager.getInstance(context).add(geofence, callback);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        TSGeofenceManager.getInstance(context).addAll(geofences, callback);
    }

    public void geofenceExists(String identifier, TSGeofenceExistsCallback callback) {
        threadPool.execute(() -> callback.onResult(TSGeofenceManager.getInstance(context).exists(identifier)));
    }

    public void getGeofence(String identifier, TSGetGeofenceCallback callback) {
        threadPool.execute(() -> {
            TSGeofence geofence = TSGeofenceManager.getInstance(context).get(identifier);
            // A null from the manager is the not-found case, reported with the identifier.
            if (geofence != null) callback.onSuccess(geofence); else callback.onFailure("Geofence not found: " + identifier);
        });
    }

    public void getGeofences(TSGetGeofencesCallback callback) {
        threadPool.execute(() -> callback.onSuccess(TSGeofenceManager.getInstance(context).getAll()));
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        TSGeofenceManager.getInstance(context).remove(identifier, callback);
    }

    public void removeGeofences(TSCallback callback) {
        TSGeofenceManager.getInstance(context).removeAll(callback);
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // Removes just the listed identifiers; the one-argument overload above removes all of
        // them.
        TSGeofenceManager.getInstance(context).remove(identifiers, callback);
    }
}
