package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.history.ActivityMonitor;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

/**
 * Recovers a stationary departure that {@link StationaryExitGuard} rejected as location noise.
 * A fresh multi-sample fix settles whether the device really left.
 */
public class StationaryExitVerifier {

    /**
     * When positionRequester is set, it receives the probe request instead of TSLocationManager.
     */
    public interface PositionRequester {
        void requestPosition(Context context, TSCurrentPositionRequest request);
    }

    public static final String TAG                = "TSStationaryExitVerifier";
    public static final String EPISODE_KEY        = "episode";
    public static final String PROBE_COUNT_KEY    = "probeCount";
    public static final String LAST_PROBE_KEY     = "lastProbeAt";
    public static final int MAX_PROBES            = 3;
    /**
     * 5 minutes, i.e. 300000 ms.
     */
    public static final long PROBE_BACKOFF_MS     = 5 * 60 * 1000L;
    public static final long MAX_AGE_MS           = 5000L;
    public static final double DESIRED_ACCURACY   = 20.0d;
    public static final int SAMPLE_COUNT          = 3;
    public static final int REQUEST_TIMEOUT_SECONDS = 30;

    /** Optional override for issuing the probe's position request. */
    public static PositionRequester positionRequester;

    /** Outcome of a verification probe. */
    public enum ExitOutcome { GENUINE_EXIT, CONFIRMED_INSIDE, AMBIGUOUS }

    /** Time source for the probe backoff. */
    public interface Clock {
        long now();
    }
    /**
     * Backoff uses the wall clock: the last probe time is persisted, and a boot-relative reading
     * would not compare across a reboot.
     */
    public static Clock clock = System::currentTimeMillis;

    private StationaryExitVerifier() {}

    /**
     * Audits a location against the stationary anchor; if it lies clearly outside the stationary region,
     * a missed stationary EXIT is reported and tracking is started.
     */
    public static void verifyDeparture(Context context, TSGeofenceManager manager, Location location) {
        if (location == null) { return; }
        TSConfig cfg = TSConfig.getInstance(context);
        // Runs only while enabled, in location-tracking mode, and stationary. Once moving, there
        // is no stationary exit to miss.
        if (!cfg.getEnabled() || !cfg.isLocationTrackingMode() || cfg.getIsMoving()) {
            return;
        }
        if (!manager.isMonitoringStationaryRegion()) { return; }
        Location anchor = manager.getStationaryLocation();
        // Only fixes newer than the anchor can reveal a departure. Same-time or older ones are
        // ignored.
        if (anchor == null || location.getTime() <= anchor.getTime()) { return; }

        StationaryExitGuard.Verdict verdict = StationaryExitGuard.evaluate(cfg, anchor, location);
        // Departures the guard calls spurious are left alone here; startProbe is the path that
        // re-checks them.
        if (verdict.spurious) { return; }                       // not enough to call a miss
        if (ActivityMonitor.isTriggerActivityActive(context)) { return; } // departure denied by triggerActivities

        TSLog.logger.warn(TSLog.header("Missed stationary EXIT detected (location audit)")
                + TSLog.boxRow("distance=" + verdict.distance + "m, accuracy=" + verdict.accuracy + "m, radius=" + verdict.radius + "m")
                + TSLog.boxRow("\uD83D\uDCCD Anchor=" + anchor)
                + TSLog.boxRow("\uD83D\uDCCD Location=" + location)
                + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // true means the exit is handled as a real departure; the false branch below re-anchors
        // instead.
        TrackingService.handleStationaryExit(context, true);
    }

    /** Probe budget/backoff are tracked per anchor episode so a new stationary fix resets them. */
    public static void startProbe(Context context, TSGeofenceManager manager, Location anchor) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long now = clock.now();
        long anchorTime = anchor.getTime();
        // Probe count carries over only while the stored episode matches this anchor's time. A new
        // anchor, or no stored episode (-1), starts again from zero.
        int probes = (prefs.getLong(EPISODE_KEY, -1L) == anchorTime) ? prefs.getInt(PROBE_COUNT_KEY, 0) : 0;
        // The last probe time only counts within the same episode. On a fresh episode it is 0, so
        // sinceLast equals the current clock reading.
        long lastProbeAt = (probes > 0) ? prefs.getLong(LAST_PROBE_KEY, 0L) : 0L;

        // Each anchor episode gets at most MAX_PROBES probes. After that the region is re-armed
        // without the retry flag, and no fix is requested.
        if (probes >= MAX_PROBES) {
            TSLog.logger.warn(TSLog.warn("Stationary exit-verification probe budget exhausted ("
                    + probes + "/" + MAX_PROBES + "); re-registering stationary region"));
            manager.reRegisterStationaryRegion();
            return;
        }
        long sinceLast = now - lastProbeAt;
        // Example: the last probe ran at 100000 ms and now is 220000 ms. Then sinceLast is 120000,
        // which is under 300000, so this is logged as "next in 180s". A last probe later than now
        // means the clock was set back since, and its backoff is taken as over.
        if (sinceLast >= 0 && sinceLast < PROBE_BACKOFF_MS) {
            TSLog.logger.warn(TSLog.warn("Stationary exit-verification probe on backoff ("
                    + probes + "/" + MAX_PROBES + " used, next in " + ((PROBE_BACKOFF_MS - sinceLast) / 1000) + "s); re-registering stationary region"));
            manager.reRegisterStationaryRegion();
            return;
        }

        // Budget and timestamp are written before the request goes out. A probe that never calls
        // back still uses one of the three slots and starts the backoff.
        prefs.edit()
            .putLong(EPISODE_KEY, anchorTime)
            .putInt(PROBE_COUNT_KEY, probes + 1)
            .putLong(LAST_PROBE_KEY, now)
            .apply();

        TSLog.logger.info(TSLog.info("Verifying rejected stationary EXIT with a fresh fix (probe "
                + (probes + 1) + "/" + MAX_PROBES + ")"));

        TSCurrentPositionRequest request = new TSCurrentPositionRequest.Builder(context)
            .setSamples(SAMPLE_COUNT)
            .setPersist(false)
            .setMaximumAge(MAX_AGE_MS)
            .setDesiredAccuracy(DESIRED_ACCURACY)
            .setTimeout(REQUEST_TIMEOUT_SECONDS)
            .setCallback(new TSLocationCallback() {
                @Override
                public void onLocation(LocationEvent event) {
                    // The result is judged against the anchor captured when this probe started,
                    // not against whatever anchor is current when it arrives.
                    onProbeResult(context, manager, anchor, event.getLocation());
                }
                @Override
                public void onError(Integer error) {
                    onProbeError(context, manager, error);
                }
            })
            .build();

        // Read the field once so the null check and the call see the same requester.
        PositionRequester requester = positionRequester;
        if (requester != null) {
            requester.requestPosition(context, request);
        } else {
            TSLocationManager.getInstance(context).getCurrentPosition(request);
        }
    }

    public static void onProbeError(Context context, TSGeofenceManager manager, Integer error) {
        TSLog.logger.warn(TSLog.warn("Stationary exit-verification probe failed (code " + error + ")"));
        rearmWithRetry(context, manager);
    }

    public static void onProbeResult(Context context, TSGeofenceManager manager, Location anchor, Location fix) {
        TSConfig cfg = TSConfig.getInstance(context);
        ExitOutcome outcome = classifyExit(cfg, anchor, fix);

        TSLog.logger.info(TSLog.header("Stationary exit-verification result: " + outcome)
                + TSLog.boxRow("\uD83D\uDCCD Anchor=" + anchor)
                + TSLog.boxRow("\uD83D\uDCCD Probe=" + fix)
                + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        switch (outcome) {
            case GENUINE_EXIT:
                if (ActivityMonitor.isTriggerActivityActive(context)) {
                    // Fix says departure but motion is not trigger-activity supported; don't go moving.
                    TSLog.logger.info(TSLog.info("Stationary exit-verification: departure denied by triggerActivities; re-anchoring stationary region"));
                    TrackingService.handleStationaryExit(context, false);
                } else {
                    TrackingService.handleStationaryExit(context, true);
                }
                break;
            case CONFIRMED_INSIDE:
                manager.reRegisterStationaryRegion();
                break;
            case AMBIGUOUS:
            default:
                rearmWithRetry(context, manager);
                break;
        }
    }

    /** Classifies a probe fix against the anchor; a spurious verdict with poor accuracy stays AMBIGUOUS. */
    public static ExitOutcome classifyExit(TSConfig cfg, Location anchor, Location fix) {
        // No fix gives nothing to judge, so it counts as AMBIGUOUS and leads to a retry re-arm.
        if (fix == null) { return ExitOutcome.AMBIGUOUS; }
        StationaryExitGuard.Verdict verdict = StationaryExitGuard.evaluate(cfg, anchor, fix);
        if (!verdict.spurious) {
            return ExitOutcome.GENUINE_EXIT;
        }
        // The guard rejected the departure, and the fix is accurate enough to trust. So the device
        // is treated as still inside.
        if (!verdict.poorAccuracy) {
            return ExitOutcome.CONFIRMED_INSIDE;
        }
        return ExitOutcome.AMBIGUOUS;
    }

    /** Ambiguous fix or failed probe: re-arm the stationary region with the retry flag set. */
    public static void rearmWithRetry(Context context, TSGeofenceManager manager) {
        TSLog.logger.warn(TSLog.warn("Stationary exit-verification inconclusive; re-arming with INITIAL_TRIGGER_EXIT as a retry signal"));
        // The true flag re-arms the region as a retry signal, so the exit check can fire again.
        manager.reRegisterStationaryRegion(true);
    }
}
