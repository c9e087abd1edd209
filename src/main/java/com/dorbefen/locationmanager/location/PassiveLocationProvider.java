package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.LocationClientImpl;
import unnamed.LocationClients;
import unnamed.PriorityValidator;

/**
 * Passive location provider: registers a PendingIntent-based fused location
 * request and filters the fixes delivered to {@link PassiveLocationReceiver}.
 */
public class PassiveLocationProvider {

    public static final int REQUEST_CODE = 0;
    /**
     * The defaults are 15 min for the interval, 5 min for the fastest interval, and 30 min for the
     * maximum wait.
     */
    public static final long DEFAULT_INTERVAL = 900000L;
    public static final long DEFAULT_FASTEST_INTERVAL = 300000L;
    public static final long DEFAULT_MAX_WAIT_INTERVAL = 1800000L;

    public static volatile PassiveLocationProvider instance;

    public final Context context;
    public final AtomicBoolean running = new AtomicBoolean(false);

    /** Current request priority. */
    public int priority = Priority.PRIORITY_PASSIVE;
    public long interval = DEFAULT_INTERVAL;
    public long fastestInterval = DEFAULT_FASTEST_INTERVAL;
    public long maxWaitInterval = DEFAULT_MAX_WAIT_INTERVAL;

    /** Location filter pipeline, built on each start. */
    public LocationFilter filter;
    public LocationMetricsEngine metricsEngine;

    public volatile Location lastAcceptedLocation;

    /** Log a label for a FusedLocation priority constant. */
    public static String priorityName(int p) {
        switch (p) {
            case Priority.PRIORITY_HIGH_ACCURACY: return "HIGH_ACCURACY";
            case Priority.PRIORITY_BALANCED_POWER_ACCURACY: return "BALANCED";
            case Priority.PRIORITY_LOW_POWER: return "LOW_POWER";
            case Priority.PRIORITY_PASSIVE: return "NO_POWER";
            default: return "UNKNOWN(" + p + ")";
        }
    }

    public PassiveLocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PassiveLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PassiveLocationProvider(context);
        }
        return instance;
    }

    /** Build the PendingIntent that delivers passive location updates to {@link PassiveLocationReceiver}. */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, PassiveLocationReceiver.class);
        // Unique URI keeps this PendingIntent distinct from other providers' PendingIntents.
        intent.setData(Uri.parse("tslocationmanager://location/passive"));
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Evaluates a location received from PassiveLocationReceiver through the filter pipeline.
     *
     * @return true if the location should be emitted to the event stream, false if rejected.
     */
    public boolean evaluateLocation(Location location) {
        if (location == null) return false;

        // The fields are read once, so a concurrent start or stop cannot mix an old engine with a
        // new filter. Before start, both are null and every fix passes unfiltered.
        LocationMetricsEngine engine = metricsEngine;
        LocationFilter localFilter = filter;
        if (engine != null && localFilter != null) {
            LocationMetrics metrics = engine.computeFor(
                    location, lastAcceptedLocation, 0.0);

            LocationFilterResult result = localFilter.evaluate(metrics);

            if (result.decision == LocationFilterResult.Decision.REJECTED) {
                TSLog.logger.warn(TSLog.warn(
                        "Passive REJECTED: " + location + " metrics=" + metrics + " → " + result));
                return false;
            }

            // Store as last accepted for distance calculation on next update
            lastAcceptedLocation = location;
        }

        return true;
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    /** Set the request priority; a running provider is restarted to apply it. */
    public void setPriority(int priority) {
        // Setting the same value does nothing, which avoids a needless restart.
        if (this.priority != priority) {
            this.priority = priority;
            if (running.get()) {
                // Restart to apply new priority
                restart();
            }
        }
    }

    public void setInterval(long interval) {
        if (this.interval != interval) {
            this.interval = interval;
            if (running.get()) {
                restart();
            }
        }
    }

    /** Start receiving passive location updates. */
    public void start() {
        // compareAndSet ensures that only one concurrent start registers for updates.
        if (!running.compareAndSet(false, true)) {
            TSLog.logger.debug("PassiveLocationProvider already running");
            return;
        }

        TSLog.logger.info(TSLog.on("PassiveLocationProvider " + priorityName(priority) + " interval=" + (interval / 1000) + "s"));

        // Initialize filter pipeline
        TSConfig config = TSConfig.getInstance(context);
        // The engine and filter are rebuilt on every start, so each run picks up the current
        // config and begins with no history.
        metricsEngine = new LocationMetricsEngine(config.geo().filter);
        filter = new LocationFilter(LocationFilter.Type.Tracking);
        filter.configure(config);
        // Conservative mode: reject obviously bad locations, pass through marginal ones.
        filter.setPolicy(LocationFilterPolicy.Conservative);
        // Disable the accuracy threshold for passive fixes.
        filter.setAccuracyThreshold(0.0);

        // Start receiving on the current configured interval/priority
        LocationRequest locationRequest = LocationRequest.create();
        PriorityValidator.validate(priority);
        locationRequest.setPriority(priority);
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setMaxWaitTime(maxWaitInterval);

        final LocationClientImpl client = LocationClients.get(context);
        try {
            client.requestLocationUpdates(locationRequest, getPendingIntent(context));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("PassiveLocationProvider SecurityException: " + e.getMessage()));
            running.set(false);
        }
    }

    /** Stop receiving passive location updates. */
    public void stop() {
        // Only a stop that actually moves out of running resets the pipeline and drops the
        // baseline.
        if (running.compareAndSet(true, false)) {
            TSLog.logger.info(TSLog.off("PassiveLocationProvider"));
            if (metricsEngine != null) {
                metricsEngine.reset();
            }
            if (filter != null) {
                filter.reset();
            }
            lastAcceptedLocation = null;
        }
        // Always remove the registration, even when the running flag says it is not registered.
        LocationClients.get(context).removeLocationUpdates(getPendingIntent(context));
    }

    public final void restart() {
        // Restart is not atomic. Between stop and start, a fix can arrive and pass through the old
        // filter or unfiltered.
        stop();
        start();
    }
}
