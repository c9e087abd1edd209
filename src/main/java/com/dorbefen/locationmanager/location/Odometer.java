package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Locale;

/**
 * Thin, Android-framework wrapper around {@link PositionOdometer}. Owns
 * SharedPreferences persistence and config hooks; all signal-processing lives
 * in {@code PositionOdometer}. Shared as a global singleton.
 */
public final class Odometer {

    /** Injectable receipt-clock seam so a fix's hardware timestamp age can be controlled. */
    public interface ReceiptClock {
        double ageSeconds(Location location);
        double clockNowSeconds();
        double wallNowSeconds();
    }

    public static final String prefsName = "ts_odometer";
    // Legacy keys.
    public static final String legacyOdometerKey       = "odometer";
    public static final String legacyOdometerErrorKey  = "odometer_error";
    public static final String lastLatKey              = "last_lat";
    public static final String lastLonKey              = "last_lon";
    public static final String lastAccKey              = "last_acc";
    public static final String lastSpeedKey            = "last_speed";
    public static final String lastBearingKey          = "last_bearing";
    public static final String lastTimeKey             = "last_time";

    // Pedometer record keys.
    public static final String versionKey              = "pf_version";
    public static final String anchorKey               = "pf_anchor";
    public static final String anchorVarKey            = "pf_anchor_var";
    public static final String anchorRKey              = "pf_anchor_r";
    public static final String anchorWallKey           = "pf_anchor_wall";
    public static final String dirEKey                 = "pf_dir_e";
    public static final String dirNKey                 = "pf_dir_n";
    public static final String hasDirKey               = "pf_has_dir";
    public static final String recordOdometerKey       = "pf_odometer";
    public static final String recordErr2Key           = "pf_err2";
    public static final String writtenOdometerKey      = "pf_written_odometer";
    public static final String writtenHasLocationKey   = "pf_written_has_location";
    public static final String writtenLastLatKey       = "pf_written_last_lat";
    public static final String writtenLastLonKey       = "pf_written_last_lon";
    public static final String writtenLastTimeKey      = "pf_written_last_time";

    public static volatile Odometer instance;

    public final Context context;
    public final SharedPreferences prefs;

    /** The shared pedometer signal core. Persistence remains in this Android wrapper. */
    public final PositionOdometer positionOdometer = new PositionOdometer();

    /** Production receipt clock: ages fixes against the elapsed-realtime clock. */
    public static final ReceiptClock systemReceiptClock = new ReceiptClock() {
        @Override
        public double ageSeconds(Location location) {
            long elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
            // A zero stamp means the fix carries no elapsed-realtime time, so it is treated as
            // brand new (age 0) instead of as decades old.
            if (elapsedRealtimeNanos == 0L) {
                return 0.0;
            }
            // Both stamps are on the elapsed-realtime clock, so the age is not affected by
            // wall-clock changes. For example, a fix stamped at 5,000,000,000 ns read at
            // 7,500,000,000 ns is 2.5 s old.
            return (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1E09;
        }

        @Override
        public double clockNowSeconds() {
            return SystemClock.elapsedRealtimeNanos() / 1E09;
        }

        @Override
        public double wallNowSeconds() {
            return System.currentTimeMillis() / 1000.0;
        }
    };

    /** How a fix's hardware timestamp is aged to "now". */
    public static volatile ReceiptClock receiptClock = systemReceiptClock;

    /** Replaces the receipt clock; {@code null} restores the system clock. */
    public static void setReceiptClock(ReceiptClock clock) {
        // A null argument restores the system clock, so receiptClock is never null when it is
        // read.
        receiptClock = clock != null ? clock : systemReceiptClock;
    }

    /** Reused per-instance config object, mutated each call. */
    public final PositionOdometer.Config positionConfig = new PositionOdometer.Config();

    /** Forwards the core's filter debug lines to the logger. */
    public final PositionOdometer.Debug debugListener = new PositionOdometer.Debug() {
        @Override
        public void kalmanDebug(String line) {
            TSLog.logger.debug(TSLog.info(line));
        }
    };

    /** Cached mirrors of the shared core's odometer state. */
    public volatile double odometer;
    public volatile double odometerError;

    /** Most recently accepted position; {@code null} until the first accepted
     *  fix (and after {@link #setOdometer} clears the displacement reference). */
    public volatile Location lastLocation;

    /**
     * {@link #generation} advances on every clear/reset/setOdometer and is
     * copied into {@link #pendingGeneration} by setOdometer, so a fix handed to
     * {@link #setLastLocation} after a later clear or reset is ignored.
     */
    public long generation;
    /**
     * -1 means no setOdometer fix is pending. It can never match generation, which starts at 0 and
     * only counts up.
     */
    public long pendingGeneration = -1;

    /** Last kalmanProfile warned about, so an unsupported profile is only logged once. */
    public int lastProfile = -1;

    /** Initialization / configuration state. */
    public volatile boolean loaded;

    public volatile boolean configured;

    public LocationMetricsEngine metricsEngine;

    // ─── Singleton ───────────────────────────────────────────────────────────

    /** Application context only — never Activity. */
    public Odometer(Context context) {
        // Keeping only the application context means the singleton never holds an Activity alive.
        this.context = context.getApplicationContext();
        this.prefs   = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the shared Odometer singleton, lazily constructing it on first
     * call. Does not load state; that happens in {@link #ensureLoaded}.
     */
    public static Odometer getInstance(Context context) {
        // This is double-checked locking. It relies on instance being volatile so that other
        // threads see a fully built object.
        if (instance == null) {
            synchronized (Odometer.class) {
                if (instance == null) {
                    instance = new Odometer(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Drops the singleton so the next {@link #getInstance} builds a fresh one. */
    public static void clearInstance() {
        // Callers that still hold the old instance keep using it. The next getInstance builds a
        // new one, which reloads from SharedPreferences on its first ensureLoaded.
        instance = null;
    }

    // ─── State load / apply ──────────────────────────────────────────────────

    /**
     * Restore the pedometer from SharedPreferences: the legacy keys plus the
     * pedometer record when one was written.
     */
    public final void loadState(TSConfig config) {
        // Loading counts as a reset, so a setOdometer fix still pending from before is ignored.
        generation++;
        PositionOdometer.Snapshot snap = new PositionOdometer.Snapshot();
        // Legacy keys.
        snap.legacyOdometer      = Float.intBitsToFloat(prefs.getInt(legacyOdometerKey,      Float.floatToIntBits(0f)));
        snap.legacyOdometerError = Float.intBitsToFloat(prefs.getInt(legacyOdometerErrorKey, Float.floatToIntBits(0f)));
        // A legacy position is restored only when both latitude and longitude are present. A
        // missing accuracy then reads as 0.
        snap.legacyHasLocation   = prefs.contains(lastLatKey) && prefs.contains(lastLonKey);
        if (snap.legacyHasLocation) {
            snap.legacyLastLat   = Double.longBitsToDouble(prefs.getLong(lastLatKey, 0L));
            snap.legacyLastLon   = Double.longBitsToDouble(prefs.getLong(lastLonKey, 0L));
            snap.legacyLastAcc   = prefs.contains(lastAccKey) ? (double) Float.intBitsToFloat(prefs.getInt(lastAccKey, 0)) : 0d;
            snap.legacyLastTimeMs = prefs.getLong(lastTimeKey, 0L);
        }

        // Pedometer record, read only when a version was written.
        snap.recordVersion = prefs.getInt(versionKey, 0);
        // Version 0 means no record was ever written. The record fields then keep the defaults set
        // by Snapshot.
        if (snap.recordVersion != 0) {
            snap.recordAnchor        = prefs.getBoolean(anchorKey, false);
            snap.recordAnchorVar     = Double.longBitsToDouble(prefs.getLong(anchorVarKey, 0L));
            snap.recordAnchorR       = Double.longBitsToDouble(prefs.getLong(anchorRKey, 0L));
            snap.recordAnchorWallMs  = prefs.getLong(anchorWallKey, 0L);
            snap.recordDirE          = Double.longBitsToDouble(prefs.getLong(dirEKey, 0L));
            snap.recordDirN          = Double.longBitsToDouble(prefs.getLong(dirNKey, 0L));
            snap.recordHasDir        = prefs.getBoolean(hasDirKey, false);
            snap.recordOdometer      = Double.longBitsToDouble(prefs.getLong(recordOdometerKey, 0L));
            snap.recordErr2          = Double.longBitsToDouble(prefs.getLong(recordErr2Key, 0L));

            snap.writtenOdometerKey  = Float.intBitsToFloat(prefs.getInt(writtenOdometerKey, Float.floatToIntBits(0f)));
            snap.writtenHasLocation = prefs.getBoolean(writtenHasLocationKey, false);
            snap.writtenLastLat     = Double.longBitsToDouble(prefs.getLong(writtenLastLatKey, 0L));
            snap.writtenLastLon     = Double.longBitsToDouble(prefs.getLong(writtenLastLonKey, 0L));
            snap.writtenLastTimeMs  = prefs.getLong(writtenLastTimeKey, 0L);
        }

        // Without a config the gate is 20.0 m. processLocation overwrites it from the live config
        // on every fix.
        positionConfig.gateMeters = (config != null)
                ? config.geo().filter.odometerAccuracyThreshold : 20.0;
        // restore gets both the monotonic and the wall "now". A restore problem comes back as a
        // message and is only logged, and the mirrors are still synced from whatever state the
        // core kept.
        final String restoreError = positionOdometer.restore(
                snap, receiptClock.clockNowSeconds(), receiptClock.wallNowSeconds(), positionConfig);
        if (restoreError != null) {
            TSLog.logger.warn(TSLog.warn(restoreError));
        }
        // lastLocation is only ever a copy of a fix accepted in this process. The restored
        // reference lives in the core, not here.
        lastLocation = null;
        syncFromPositionOdometer();
    }

    /** Live-apply hook: persists a fresh snapshot. */
    public synchronized void applyConfig(LocationFilterState config) {
        persistState();
    }

    public PositionOdometer getPositionOdometer() {
        return positionOdometer;
    }

    /**
     * Writes a snapshot of both formats in one {@code apply()}: first the
     * legacy keys, then the pedometer record.
     */
    public final void persistState() {
        final PositionOdometer.Snapshot snap = positionOdometer.snapshot();
        final SharedPreferences.Editor editor = prefs.edit();

        // 1) Legacy keys.
        editor.putInt(legacyOdometerKey,      Float.floatToIntBits((float) snap.legacyOdometer));
        editor.putInt(legacyOdometerErrorKey, Float.floatToIntBits((float) snap.legacyOdometerError));
        TSLog.logger.info(TSLog.info(String.format(Locale.US, "Update odometer: %.2f (± %.2fm)",
                this.odometer, this.odometerError)));
        // The legacy position keys are removed when there is no position, so loadState's
        // contains() check finds no reference on the next load.
        if (snap.legacyHasLocation) {
            editor.putLong(lastLatKey,  Double.doubleToRawLongBits(snap.legacyLastLat));
            editor.putLong(lastLonKey,  Double.doubleToRawLongBits(snap.legacyLastLon));
            editor.putInt (lastAccKey,  Float.floatToIntBits((float) snap.legacyLastAcc));
            editor.putLong(lastTimeKey, snap.legacyLastTimeMs);
        } else {
            editor.remove(lastLatKey);
            editor.remove(lastLonKey);
            editor.remove(lastAccKey);
            editor.remove(lastTimeKey);
        }
        // Bearing/speed are no longer persisted; strip any stale values.
        editor.remove(lastSpeedKey);
        editor.remove(lastBearingKey);

        // 2) The pedometer record.
        editor.putInt(versionKey,        snap.recordVersion);
        editor.putBoolean(anchorKey,     snap.recordAnchor);
        editor.putLong(anchorVarKey,     Double.doubleToRawLongBits(snap.recordAnchorVar));
        editor.putLong(anchorRKey,       Double.doubleToRawLongBits(snap.recordAnchorR));
        editor.putLong(anchorWallKey,    snap.recordAnchorWallMs);
        editor.putLong(dirEKey,          Double.doubleToRawLongBits(snap.recordDirE));
        editor.putLong(dirNKey,          Double.doubleToRawLongBits(snap.recordDirN));
        editor.putBoolean(hasDirKey,     snap.recordHasDir);
        editor.putLong(recordOdometerKey, Double.doubleToRawLongBits(snap.recordOdometer));
        editor.putLong(recordErr2Key,    Double.doubleToRawLongBits(snap.recordErr2));
        editor.putInt(writtenOdometerKey, Float.floatToIntBits((float) snap.writtenOdometerKey));
        editor.putBoolean(writtenHasLocationKey, snap.writtenHasLocation);
        editor.putLong(writtenLastLatKey, Double.doubleToRawLongBits(snap.writtenLastLat));
        editor.putLong(writtenLastLonKey, Double.doubleToRawLongBits(snap.writtenLastLon));
        editor.putLong(writtenLastTimeKey, snap.writtenLastTimeMs);
        // Both formats go into a single editor, so apply() makes them visible together. The disk
        // write itself happens asynchronously.
        editor.apply();
    }

    /**
     * Drops only the displacement reference, keeping the odometer meters, and
     * immediately persists the result.
     */
    public synchronized void clearLastLocation() {
        // The meters are unchanged, so the mirrors need no resync here.
        positionOdometer.forgetReference();
        lastLocation = null;
        // Bumping the generation makes a pending setOdometer fix stale.
        generation++;
        persistState();
    }

    // ─── Init / evaluation ───────────────────────────────────────────────────

    /** Idempotent config hook: loads state once on the first call. */
    public void configure(TSConfig config) {
        // Only the first call's config is used. Later calls return at once, even with a different
        // config.
        if (configured) return;
        configured = true;
        ensureLoaded(config);
    }

    /** Pull the odometer mirrors from {@link #positionOdometer}. */
    public final void syncFromPositionOdometer() {
        this.odometer      = positionOdometer.getOdometer();
        this.odometerError = positionOdometer.getOdometerError();
        // this.lastLocation is set in processLocation (only on acceptance).
    }

    /** Guarded loadState — reads SharedPreferences only once. */
    public synchronized void ensureLoaded(TSConfig config) {
        // The flag is set before loading, so a load that throws is not retried.
        if (loaded) return;
        loaded = true;
        loadState(config);
    }

    public synchronized void ensureLoaded() {
        // A null config loads with the 20 m default gate.
        ensureLoaded(null);
    }

    // ─── Mutating APIs (write-through persist on each call) ─────────────────

    /**
     * Runs a fix through the odometer and maps the outcome to a
     * {@link LocationFilterResult}; a missing location or metrics is rejected.
     */
    public synchronized LocationFilterResult evaluate(Location location,
                                                      int status,
                                                      LocationMetrics metrics) {
        // A rejection always carries a non-null metrics object, even when none was given.
        if (location == null || metrics == null) {
            return LocationFilterResult.reject("invalid", new LocationMetrics());
        }
        return processLocation(location, metrics);
    }

    // ─── Diagnostics ─────────────────────────────────────────────────────────

    public synchronized String exportDiagnosticsCsvRow() {
        final StringBuilder sb = new StringBuilder();
        // The header row is always emitted, followed by exactly one data row. With no lastLocation
        // the position fields are NaN and the time is 0.
        sb.append("odometer,odometerError,lastLat,lastLon,lastAcc,lastSpeed,lastBearing,lastTime\n");
        final double lat     = lastLocation != null ? lastLocation.getLatitude()  : Double.NaN;
        final double lng     = lastLocation != null ? lastLocation.getLongitude() : Double.NaN;
        final float  acc     = (lastLocation != null && lastLocation.hasAccuracy()) ? lastLocation.getAccuracy() : Float.NaN;
        final float  spd     = (lastLocation != null && lastLocation.hasSpeed())    ? lastLocation.getSpeed()    : Float.NaN;
        final float  bearing = (lastLocation != null && lastLocation.hasBearing())  ? lastLocation.getBearing() : Float.NaN;
        final long   ts      = lastLocation != null ? lastLocation.getTime() : 0L;
        sb.append(odometer).append(',').append(odometerError).append(',')
          .append(lat).append(',').append(lng).append(',')
          .append(acc).append(',').append(spd).append(',').append(bearing).append(',')
          .append(ts).append('\n');
        return sb.toString();
    }

    public Location getLastLocation() { return lastLocation; }

    public double getOdometer() { return odometer; }

    public double getOdometerError() { return odometerError; }

    /** Forwards a motion change to the core and logs the filter state. */
    public synchronized void onMotionChange(boolean isMoving) {
        // The mirrors are not resynced here, so the log shows the values from the last fix, reset
        // or load.
        positionOdometer.onMotionChange(isMoving);
        TSLog.logger.info(TSLog.info(String.format(Locale.US,
                "Filter state: odometer=%.2fm ±%.2fm, held=%.2fm",
                odometer, odometerError, positionOdometer.getHeldMeters())));
    }

    /** Currently a no-op. */
    public synchronized void onResumeFromStationary(Location movingLocation,
                                                    Location safetyLocation,
                                                    double dtSeconds) {
    }

    /** Reset odometer and core state, dropping the displacement reference. */
    public synchronized void reset() {
        positionOdometer.reset(0.0);
        lastLocation = null;
        generation++;
        syncFromPositionOdometer();
        persistState();
    }

    /** Same as {@link #reset()}. */
    public synchronized void resetOdometerState() {
        positionOdometer.reset(0.0);
        lastLocation = null;
        generation++;
        syncFromPositionOdometer();
        persistState();
    }

    /**
     * Manually set the odometer value. The generation is recorded in
     * {@code pendingGeneration} so the next {@link #setLastLocation} fix is
     * accepted only if nothing cleared or reset the odometer in between.
     */
    public synchronized void setOdometer(double newOdometer) {
        // Negative inputs are clamped, so -5 becomes 0.
        positionOdometer.reset(Math.max(0.0, newOdometer));
        lastLocation = null;
        // The pending slot is tied to this exact generation. Any later clear, reset or load makes
        // the next setLastLocation a no-op.
        pendingGeneration = ++generation;
        syncFromPositionOdometer();
        persistState();
    }

    /**
     * Seeds the persisted odometer only when no legacy odometer key is stored.
     * Returns {@code true} when the seed was applied.
     */
    public boolean seedIfAbsent(double newOdometer) {
        synchronized (this) {
            // Any earlier persist writes the legacy key, so once an odometer has ever been saved,
            // seeding never applies. setOdometer re-enters this same monitor.
            if (prefs.contains(legacyOdometerKey)) return false;
            setOdometer(newOdometer);
            return true;
        }
    }

    /**
     * Feeds the fix that follows {@link #setOdometer} through the odometer,
     * provided no clear or reset happened since and tracking is active.
     */
    public synchronized void setLastLocation(Location location) {
        if (location == null) {
            return;
        }
        // A mismatch means there was no pending setOdometer (-1), or a clear, reset or load
        // happened after it.
        if (pendingGeneration != generation) {
            TSLog.logger.debug(TSLog.info("setOdometer's fix arrived after the reference was forgotten or reset; ignored"));
            return;
        }
        // The slot is used up before the tracking check, so a fix ignored because tracking is off
        // still uses it.
        pendingGeneration = -1;
        final TSConfig config = TSConfig.getInstance(context);
        if (config.getEnabled() && config.isLocationTrackingMode()) {
            // With null metrics the fix is processed as not stationary.
            processLocation(location, null);
            return;
        }
        TSLog.logger.debug(TSLog.info("setOdometer's fix arrived while tracking is off; ignored"));
    }

    public synchronized void setMetricsEngine(LocationMetricsEngine engine) {
        this.metricsEngine = engine;
    }

    // ─── Process pipeline ────────────────────────────────────────────────────

    /** Fresh copy, so {@link #lastLocation} never shares a mutable Location. */
    public static Location copyLocation(Location l) {
        // Location's copy constructor gives an independent instance that later edits by the caller
        // do not affect.
        return new Location(l);
    }

    /**
     * This runs under the lock held by evaluate and setLastLocation. It mutates the shared
     * positionConfig and the core.
     */
    public final LocationFilterResult processLocation(Location location,
                                                      LocationMetrics metrics) {
        // Refresh the filter settings in case the user changed them since the last call.
        final TSConfig config = TSConfig.getInstance(context);
        final LocationFilterState snapshot = config.geo().filter;
        final PositionOdometer.Config pc = positionConfig;
        pc.kalmanProfile = snapshot.kalmanProfile;
        pc.useFilter = snapshot.odometerUseKalmanFilter;
        pc.policy = snapshot.odometerPolicy;
        pc.gateMeters = snapshot.odometerAccuracyThreshold;
        pc.maxImpliedSpeed = snapshot.maxImpliedSpeed;
        pc.maxBurstMeters = snapshot.maxBurstDistance;
        pc.burstWindowSeconds = snapshot.burstWindow;
        // A null listener turns off the core's debug lines.
        positionOdometer.setDebug(snapshot.kalmanDebug ? debugListener : null);
        // An unsupported profile filters as Default; warn once per value.
        if (PositionOdometer.profileFallsBack(snapshot.kalmanProfile)
                && lastProfile != snapshot.kalmanProfile) {
            lastProfile = snapshot.kalmanProfile;
            TSLog.logger.warn(TSLog.warn("kalmanProfile " + snapshot.kalmanProfile
                    + " is not a profile; the odometer filters as Default"));
        }

        // Event time from the elapsed-realtime stamp when present, else wall time.
        final long reportedNanos = location.getElapsedRealtimeNanos();
        // A nonzero elapsed-realtime stamp is preferred. Otherwise wall time is used, so
        // 3,000,000,000 ns becomes 3.0 s and a 1,700,000,000,000 ms fallback becomes 1,700,000,000
        // s.
        final double eventSeconds = reportedNanos != 0L
                ? reportedNanos / 1_000_000_000.0 : location.getTime() / 1000.0;
        final double fixWallSeconds = location.getTime() / 1000.0;

        // A NaN accuracy counts as missing. A missing speed, or a NaN or negative one, is passed
        // as -1.0 with hasSpd false.
        final boolean hasAcc = location.hasAccuracy() && !Float.isNaN(location.getAccuracy());
        final boolean hasSpd = location.hasSpeed() && !Float.isNaN(location.getSpeed())
                && location.getSpeed() >= 0f;

        final PositionOdometer.Fix fix = new PositionOdometer.Fix(
                location.getLatitude(), location.getLongitude(),
                hasAcc, hasAcc ? location.getAccuracy() : 0.0,
                hasSpd, hasSpd ? location.getSpeed() : -1.0,
                eventSeconds, fixWallSeconds, false, location);

        final boolean stationary = metrics != null && metrics.isStationary;
        final PositionOdometer.Result result = positionOdometer.process(
                fix, positionConfig, stationary, false, receiptClock.ageSeconds(location));

        // Update the displacement-reference mirror only when the core accepted this fix.
        if (positionOdometer.getLastAcceptedFix() == fix) {
            lastLocation = copyLocation(location);
        }

        // The mirrors are synced even when the fix is rejected, because the core may still have
        // changed its error or held state.
        syncFromPositionOdometer();

        // Persisting only on a state change means a fix that changes nothing costs no
        // SharedPreferences write.
        if (result.stateChanged) {
            persistState();
        }
        return toFilterResult(location, result, metrics != null ? metrics : new LocationMetrics());
    }

    /** Maps {@link PositionOdometer.Result} -> {@link LocationFilterResult}. */
    public static LocationFilterResult toFilterResult(Location location,
                                                      PositionOdometer.Result result,
                                                      LocationMetrics metrics) {
        // Only the statuses listed here reject, and only these four accept. Any other status,
        // including one not listed, maps to adjusted.
        switch (result.status) {
            case PositionOdometer.REFUSED_INVALID:
            case PositionOdometer.STALE:
            case PositionOdometer.REFUSED_NOACC:
            case PositionOdometer.REFUSED_ACCURACY:
            case PositionOdometer.CLOCK_BACK:
            case PositionOdometer.STALE_AGE:
            case PositionOdometer.TRACKING_REJECTED:
            case PositionOdometer.RESTART_REFUSED:
            case PositionOdometer.REFUSED_ANOMALY:
            case PositionOdometer.GAP_REFUSED:
            case PositionOdometer.STALE_ANCHOR:
                return LocationFilterResult.reject(result.status, metrics);
            case PositionOdometer.INIT:
            case PositionOdometer.RESTART:
            case PositionOdometer.GAP:
            case PositionOdometer.UPDATE:
                return LocationFilterResult.accept(location, result.status, result.added, metrics);
            default:
                return LocationFilterResult.adjusted(location, result.status, result.added, metrics);
        }
    }
}
