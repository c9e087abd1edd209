package com.dorbefen.locationmanager.location;

import java.util.Locale;

/** Filters location fixes and accumulates odometer distance. */
final class PositionOdometer {

    /* How a fix was handled. Appears verbatim in the kalmanDebug diagnostic line. */
    /** Fix flagged stationary; filter updated, no distance added. */
    public static final String STATIONARY = "stationary";
    /** Filtered position inside the anchor's hold radius; fix smoothed, no anchor move. */
    public static final String HOLD = "hold";
    /** Moving and past the radius; smoothed and anchor advanced. */
    public static final String UPDATE = "update";
    /** Moving and past the radius, with an implausible jump capped to the motion bound. */
    public static final String UPDATE_CAPPED = "update-capped";
    /** No evidence of movement across a stream gap; filter restarted, no distance credited. */
    public static final String GAP_HOLD = "gap-hold";
    /** Moving across a stream gap. */
    public static final String GAP = "gap";
    /** A moving gap whose line distance was capped to the motion bound. */
    public static final String GAP_CAPPED = "gap-capped";
    /** A moving gap refused outright under the conservative policy. */
    public static final String GAP_REFUSED = "gap-refused";
    /** Resumed from a restored anchor without evidence of movement. */
    public static final String RESTART_HOLD = "restart-hold";
    /** Resumed from a restored anchor across real movement. */
    public static final String RESTART = "restart";
    /** Resumed from a restored anchor across real movement, distance capped to the motion bound. */
    public static final String RESTART_CAPPED = "restart-capped";
    /** Resumed from a restored anchor across real movement, refused under the conservative policy. */
    public static final String RESTART_REFUSED = "restart-refused";
    /** First fix of the session; the filter starts here, no distance from before. */
    public static final String INIT = "init";
    /** Dropped: not newer than the last filtered fix. */
    public static final String STALE = "stale";
    /**
     * Dropped: not newer than the restored anchor.
     */
    public static final String STALE_ANCHOR = "stale-anchor";
    /**
     * Dropped: age at or past FRESH_S.
     */
    public static final String STALE_AGE = "stale-age";
    /**
     * Dropped: first backward clock jump, awaiting a repeat.
     */
    public static final String CLOCK_BACK = "clock-back";
    /** Dropped: implausible move from the last accepted fix, conservative policy. */
    public static final String REFUSED_ANOMALY = "refused-anomaly";
    /**
     * Dropped: accuracy worse than the gate.
     */
    public static final String REFUSED_ACCURACY = "refused-accuracy";
    /**
     * Dropped: non-finite coordinates or negative accuracy.
     */
    public static final String REFUSED_INVALID = "refused-invalid";
    /**
     * Dropped: no accuracy reported.
     */
    public static final String REFUSED_NOACC = "refused-noacc";
    /** The caller declined to process the fix at all. */
    public static final String TRACKING_REJECTED = "tracking-rejected";
    /** The clock went back past CLOCK_JUMP_S on consecutive fixes; filter and anchor restart. */
    public static final String REINIT_CLOCK = "reinit-clock";
    /** The fix after a restart moved further than the motion bound allows; the filter restarts there. */
    public static final String REINIT_UNCONFIRMED = "reinit-unconfirmed";

    public static final int PROFILE_DEFAULT = 0;
    public static final int PROFILE_AGGRESSIVE = 1;
    public static final int PROFILE_CONSERVATIVE = 2;

    /** No jump detection, capping or refusal. */
    public static final int POLICY_PASS_THROUGH = 0;
    /**
     * Jumps are capped to the motion bound.
     */
    public static final int POLICY_ADJUST = 1;
    /**
     * Jumps are refused.
     */
    public static final int POLICY_CONSERVATIVE = 2;

    /** kalmanDebug flag bits. */
    public static final int FLAG_UPDATE = 1;
    public static final int FLAG_CHORD = 2;
    public static final int FLAG_PROFILE_FALLBACK = 4;
    public static final int FLAG_GAP_CLOCK = 8;
    public static final int FLAG_CONFIRM = 16;

    public static final double SPEED_GAIN_DEFAULT = 4.0;
    public static final double SPEED_GAIN_AGGRESSIVE = 16.0;
    public static final double SPEED_GAIN_CONSERVATIVE = 3.0 / 2.0;

    /** Process noise per second of dt, so the gain stays above zero. */
    public static final double Q_FLOOR = 1.0;

    /** Accuracy value assumed when a fix reports 0, and no gate is set. */
    public static final double ACC_UNKNOWN_M = 20.0;
    /** Accuracy floor, so a suspiciously precise fix cannot lock the filter to its point. */
    public static final double ACC_FLOOR_M = 3.0;

    public static final double WGS84_A = 6378137.0;
    public static final double WGS84_E2 = 0.00669437999014;
    public static final double DEG_TO_RAD = 0.017453292519943295;

    /** Elapsed time past which a fix is treated as following a stream gap. */
    public static final double GAP_S = 10.0;
    /**
     * A fix with age at or past this is dropped.
     */
    public static final double FRESH_S = 10.0;
    /** Clock-skew limit. */
    public static final double CLOCK_JUMP_S = 10.0;
    /** Smallest elapsed time for a fix to count as newer. */
    public static final double DT_EPS = 0.001;
    public static final int MOTION_FIXES = 2;
    public static final int CHORD_MOTION_FIXES = 2;
    /** Backwards clock adjustments that must repeat before re-arming. */
    public static final int CLOCK_CONFIRM = 2;
    /** Wall-clock lag behind the restored anchor that triggers the load warning. */
    public static final double LOAD_CLOCK_WARN_S = 10.0;
    /** Sigma per meter of reported accuracy. */
    public static final double SIGMA_PER_ACC = 2.0 / 3.0;
    /** Anchor-hold radius, in sigmas. */
    public static final double HOLD_SIGMAS = 2.4477;
    /** Speed, m/s, below which a fix counts as still. */
    public static final double V_STILL = 0.3;
    /** Snapshot record version; on mismatch restore falls back to the legacy fields. */
    public static final int STATE_VERSION = 1;

    /** Filter settings, passed in with each fix. */
    public static final class Config {
        public int kalmanProfile = PROFILE_DEFAULT;
        /** Whether the fix smoothing applies its gain; off takes the fix position as is. */
        public boolean useFilter = true;
        public int policy = POLICY_ADJUST;
        /** A fix less accurate than this never touches the filter or the odometer. */
        public double gateMeters = ACC_UNKNOWN_M;
        public double maxImpliedSpeed = 60;
        public double maxBurstMeters = 300;
        public double burstWindowSeconds = GAP_S;

        /**
         * The configured limits are clamped to these ranges before use.
         */
        public double impliedSpeed() { return clamp(maxImpliedSpeed, 1, 200); }
        public double burstMeters() { return clamp(maxBurstMeters, 5, 2000); }
        public double burstWindow() { return clamp(burstWindowSeconds, 0.2, 120); }
    }

    public static final class Fix {
        public final double latitude, longitude;
        public final boolean hasAccuracy;
        public final double accuracyMeters;
        public final boolean hasSpeed;
        public final double speed;
        /** Monotonic seconds; drives dt. */
        public final double t;
        /** Wall seconds. */
        public final double wall;
        /** When set, wall-clock elapsed time also counts toward gap detection. */
        public final boolean wallGap;
        public final Object source;

        public Fix(double latitude, double longitude,
            boolean hasAccuracy, double accuracyMeters,
            boolean hasSpeed, double speed,
            double t, double wall, boolean wallGap, Object source) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.hasAccuracy = hasAccuracy;
            this.accuracyMeters = accuracyMeters;
            this.hasSpeed = hasSpeed;
            this.speed = speed;
            this.t = t;
            this.wall = wall;
            this.wallGap = wallGap;
            this.source = source;
        }
    }

    /** Reused across calls to process. */
    public static final class Result {
        public String status = TRACKING_REJECTED;
        public double added;
        public boolean stateChanged;
    }

    public interface Debug {
        void kalmanDebug(String line);
    }

    /** Persisted state: legacy fields, the current record, and the legacy values it was written against. */
    public static final class Snapshot {
        public boolean legacyHasLocation;
        public double legacyLastAcc;
        public double legacyLastLat;
        public double legacyLastLon;
        public long legacyLastTimeMs;
        public double legacyOdometer;
        public double legacyOdometerError;
        public boolean recordAnchor;
        public double recordAnchorR;
        public double recordAnchorVar;
        public long recordAnchorWallMs;
        public double recordDirE;
        public double recordDirN;
        public double recordErr2;
        public boolean recordHasDir;
        public double recordOdometer;
        public int recordVersion;
        public boolean writtenHasLocation;
        public double writtenLastLat;
        public double writtenLastLon;
        public long writtenLastTimeMs;
        public double writtenOdometerKey;
    }

    public Config config = new Config();
    public final double[] metersPerDegree = new double[2];
    public final double[] eastNorth = new double[2];
    public final Result result = new Result();

    public double odometer = 0.0;
    public double odometerVariance = 0.0;
    public boolean fallbackLogged;

    public boolean initialized;
    public double filteredLatitude, filteredLongitude, filterVariance;
    public double filterTime, filterWall;
    public Fix lastAcceptedFix;

    public double prevLatitude, prevLongitude, prevAccuracy, prevSpeed;
    public boolean hasPrevFix;
    public double prevFixLatitude, prevFixLongitude, prevFixTime;
    public int clockBackCount;
    public boolean pendingConfirm;
    public boolean pendingAnchor;
    public double lastSpeed;

    public boolean anchored;
    public double anchorLatitude, anchorLongitude, anchorVariance, anchorR;
    public double anchorTime, anchorWallSeconds;
    public double dirEast, dirNorth;
    public boolean hasDirection;

    public Fix currentFix;
    public boolean wallGap;
    public double addedMeters;

    public int debugFlags;
    public int profileUsed;
    public int fallbackProfile;
    public double gainK;
    public double speedUsed;
    public double dtUsed;
    public double predictedVariance;
    public double measurementVariance;
    public double kalmanGain;
    public double innovationMeters;
    public double anchorDistance;
    public double holdRadius;
    public String speedSource;
    public double chordDistance;
    public double chordHoldRadius;
    public double chordDt;
    public String chordEvidence;
    public String confirmReason;
    public Debug debug;
    public int stateVersion;
    public String loadWarning;

    public PositionOdometer() {
        forgetReference();
    }

    /** Restarts the filter at the given fix. */
    public final void initFilter(double t, double wall,
                            double lat, double lon, double var, double acc, double speed) {
        initialized = true;
        filteredLatitude = lat;
        filteredLongitude = lon;
        filterVariance = var;
        filterTime = t;
        filterWall = wall;
        setPreviousFix(lat, lon, acc, speed);
    }

    public final void setAnchor(double lat, double lon, double var,
                           double t, double wall, double posterior) {
        anchored = true;
        anchorLatitude = lat;
        anchorLongitude = lon;
        anchorVariance = var;
        anchorR = posterior;
        anchorTime = t;
        anchorWallSeconds = wall;
        stateVersion++;
    }

    /**
     * Adds distance, and grows the odometer's error estimate by the anchor
     * variance weighted with the change in direction of travel.
     */
    public final void addOdometer(double meters, double lat, double lon, double extraVariance) {
        odometer += meters;
        stateVersion++;
        // The direction is taken from the current anchor to the new point, so the anchor must not
        // have moved yet.
        computeEastNorth(anchorLatitude, anchorLongitude, lat, lon);
        double e = eastNorth[0], n = eastNorth[1];
        double length = Math.hypot(e, n);
        // A zero-length move still adds its meters but leaves the error and the stored direction
        // untouched.
        if (length > 0) {
            e /= length;
            n /= length;
            if (hasDirection) {
                double dE = e - dirEast, dN = n - dirNorth;
                // Anchor variance is weighted by the squared change of the unit direction.
                // Straight on adds 0, a right angle 2x, a reversal 4x.
                odometerVariance += anchorVariance * (dE * dE + dN * dN);
            } else {
                odometerVariance += anchorVariance;
            }
            odometerVariance += extraVariance;
            dirEast = e;
            dirNorth = n;
            hasDirection = true;
        }
    }

    public static double wrapLongitude(double degrees) {
        // Corrects a single overflow only, so inputs must lie within ±540 degrees.
        if (degrees > 180) return degrees - 360;
        if (degrees < -180) return degrees + 360;
        return degrees;
    }

    public final double holdRadiusFor(double variance) {
        // Example: accuracy 10 m gives variance 44.44. With anchorR the same, sqrt(88.9) × 2.4477
        // is about 23.1 m.
        return HOLD_SIGMAS * Math.sqrt(anchorR + variance);
    }

    public final void setPreviousFix(double lat, double lon, double acc, double speed) {
        prevLatitude = lat;
        prevLongitude = lon;
        prevAccuracy = acc;
        prevSpeed = speed;
        lastAcceptedFix = currentFix; // offered object; no copy
    }

    public final double resolveSpeedGain() {
        double k = speedGain(config.kalmanProfile);
        // Logged once per instance. Only restore clears the flag.
        if (profileFallsBack(config.kalmanProfile) && !fallbackLogged) {
            fallbackLogged = true;
            debugFlags |= FLAG_PROFILE_FALLBACK;
            fallbackProfile = config.kalmanProfile;
        }
        return k;
    }

    /** WGS84 meridional and prime-vertical radii of curvature at the given latitude. */
    public final void updateMetersPerDegree(double latitude) {
        double sin = Math.sin(latitude * DEG_TO_RAD);
        double sn = Math.sqrt(1.0 - WGS84_E2 * sin * sin);
        // WGS84_A * (1 - WGS84_E2)
        metersPerDegree[0] = 6.335439327292829E06 / (sn * sn * sn);
        metersPerDegree[1] = WGS84_A / sn;
    }

    /** Local east-north offset from the reference, written to eastNorth. */
    public final void computeEastNorth(double refLat, double refLon, double lat, double lon) {
        updateMetersPerDegree(refLat);
        double east = wrapLongitude(lon - refLon) * DEG_TO_RAD * metersPerDegree[1];
        eastNorth[0] = Math.cos(refLat * DEG_TO_RAD) * east;
        eastNorth[1] = (lat - refLat) * DEG_TO_RAD * metersPerDegree[0];
    }

    public static double[] toEastNorth(double refLat, double refLon, double lat, double lon) {
        // Uses a fresh instance so the shared scratch arrays of other instances are not touched.
        // The result is a copy.
        PositionOdometer odometer = new PositionOdometer();
        odometer.computeEastNorth(refLat, refLon, lat, lon);
        double[] offset = odometer.eastNorth;
        return new double[]{offset[0], offset[1]};
    }

    /** Equirectangular distance in meters, evaluated at the mean latitude. */
    public final double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double midLat = (lat1 + lat2) * 0.5;
        updateMetersPerDegree(midLat);
        double east = wrapLongitude(lon2 - lon1) * DEG_TO_RAD * metersPerDegree[1];
        return Math.hypot(Math.cos(midLat * DEG_TO_RAD) * east, (lat2 - lat1) * DEG_TO_RAD * metersPerDegree[0]);
    }

    public static double varianceOf(double acc) {
        // Example: accuracy 1 m is floored to 3, giving sigma 2 and variance 4. Accuracy 15 m
        // gives sigma 10 and variance 100.
        double sigma = (acc > ACC_FLOOR_M ? acc : ACC_FLOOR_M) * SIGMA_PER_ACC;
        return sigma * sigma;
    }

    public final String evaluateFix(double t, double wall,
                               double lat, double lon, double acc, double speed,
                               boolean stationary, double age, boolean jump) {
        double gate = config.gateMeters;
        // The gate is checked before the zero substitution, so an accuracy of 0 always passes it.
        if (gate > 0 && acc > gate) return REFUSED_ACCURACY;
        if (acc == 0) acc = gate > 0 ? gate : ACC_UNKNOWN_M;
        double variance = varianceOf(acc);
        // NaN and negative speeds both become -1, meaning unknown.
        if (!(speed >= 0)) speed = -1;

        if (!initialized) {
            if (anchored) {
                double dt = t - anchorTime;
                // With only a restored anchor, time is measured from the anchor and not from the
                // filter.
                if (dt < DT_EPS) return checkClockBack(t, wall, lat, lon, acc, variance, speed, dt, age, STALE_ANCHOR);
                if (age >= FRESH_S) return STALE_AGE;
                if (jump && config.policy == POLICY_CONSERVATIVE) return REFUSED_ANOMALY;
                return handleGap(t, wall, lat, lon, acc, variance, speed, true, jump, stationary);
            }
            if (age >= FRESH_S) return STALE_AGE;
            initFilter(t, wall, lat, lon, variance, acc, speed);
            setAnchor(lat, lon, variance, t, wall, variance);
            pendingConfirm = true;
            pendingAnchor = true;
            return INIT;
        }

        double dt = t - filterTime;
        if (dt < DT_EPS) return checkClockBack(t, wall, lat, lon, acc, variance, speed, dt, age, STALE);
        // Any newer fix resets the count, so backward jumps must be consecutive to re-arm.
        clockBackCount = 0;

        boolean gap = dt > GAP_S;
        if (!gap && wallGap && wall - filterWall > GAP_S) {
            gap = true; // the wall clock crossed the gap threshold while the monotonic one did not
            debugFlags |= FLAG_GAP_CLOCK;
        }
        if (gap) {
            if (age >= FRESH_S) return STALE_AGE;
            if (jump && config.policy == POLICY_CONSERVATIVE) return REFUSED_ANOMALY;
            // handleGap sets pendingConfirm again, so the fix after the gap is checked against
            // this one.
            pendingConfirm = false;
            return handleGap(t, wall, lat, lon, acc, variance, speed, false, jump, stationary);
        }

        // The first fix after an init or restart must lie within the motion bound of it. Otherwise
        // the filter restarts at the new fix.
        if (pendingConfirm) {
            pendingConfirm = false;
            boolean test = true;
            if (config.policy == POLICY_PASS_THROUGH) {
                test = false;
                debugFlags |= FLAG_CONFIRM;
                confirmReason = "skipped-passthrough";
            } else if (speed < 0 && prevSpeed < 0) {
                test = false;
                debugFlags |= FLAG_CONFIRM;
                confirmReason = "skipped-no-speed";
            }
            if (test
                    && distanceMeters(prevLatitude, prevLongitude, lat, lon)
                    > motionBound(acc, prevAccuracy, speed, prevSpeed, dt)) {
                reinitUnconfirmed(t, wall, lat, lon, acc, variance, speed);
                return REINIT_UNCONFIRMED;
            }
            if (test) {
                debugFlags |= FLAG_CONFIRM;
                confirmReason = "confirmed";
            }
        }

        return applyUpdate(t, wall, lat, lon, acc, variance, speed, stationary, dt, jump);
    }

    /** Restarts the filter at the fix, moving the anchor along if it was still pending. */
    public final String reinitUnconfirmed(double t, double wall,
                                     double lat, double lon, double acc, double variance, double speed) {
        initFilter(t, wall, lat, lon, variance, acc, speed);
        // The anchor follows only if no fix has confirmed it since init. After a hold restart it
        // stays put.
        if (pendingAnchor) setAnchor(lat, lon, variance, t, wall, variance);
        pendingConfirm = false;
        pendingAnchor = false;
        addedMeters = 0.0;
        return REINIT_UNCONFIRMED;
    }

    /**
     * Handles a fix not newer than the reference: a large backwards clock
     * jump that repeats restarts filter and anchor, anything else drops it.
     */
    public final String checkClockBack(double t, double wall, double lat, double lon, double acc,
                                       double variance, double speed, double dt, double age, String status) {
        addedMeters = 0.0;
        // Only a backward step beyond CLOCK_JUMP_S on a fresh fix counts. Smaller steps just drop
        // the fix with the given status.
        if (dt < -CLOCK_JUMP_S && age < FRESH_S) {
            // The first backward jump is dropped as CLOCK_BACK. The next one in a row restarts
            // filter and anchor at it.
            if (++clockBackCount >= CLOCK_CONFIRM) {
                clockBackCount = 0;
                initFilter(t, wall, lat, lon, variance, acc, speed);
                setAnchor(lat, lon, variance, t, wall, variance);
                pendingConfirm = true;
                pendingAnchor = true;
                return REINIT_CLOCK;
            }
            return CLOCK_BACK;
        }
        return status;
    }

    /**
     * A fix after a stream gap or a restore: credits the straight line from
     * the anchor when there is evidence of movement, and restarts the filter.
     */
    public final String handleGap(double t, double wall, double lat, double lon, double acc,
                                  double variance, double speed, boolean restart, boolean jump,
                                  boolean stationary) {
        double chord = distanceMeters(anchorLatitude, anchorLongitude, lat, lon);
        double dt = t - anchorTime;
        // With wallGap set, the longer of the monotonic and wall elapsed times is used.
        if (wallGap) {
            double wallDt = wall - anchorWallSeconds;
            if (wallDt > dt) dt = wallDt;
        }
        double radius = holdRadiusFor(variance);
        // Unknown speed is -1, so a missing speed never counts as motion.
        boolean motion = speed >= V_STILL && prevSpeed >= V_STILL;
        String evidence = motion ? "motion" : speed < V_STILL ? "speed" : "previous-speed";
        if (stationary) {
            evidence = "flag";
            motion = false;
        }
        debugFlags |= FLAG_CHORD;
        chordDistance = chord;
        chordHoldRadius = radius;
        chordDt = dt;
        chordEvidence = evidence;
        // The negated comparison also holds when the chord is NaN. Without motion the filter
        // restarts but the anchor stays. pendingAnchor is cleared so an unconfirmed next fix
        // cannot move it.
        if (!motion && !(chord > radius)) {
            initFilter(t, wall, lat, lon, variance, acc, speed);
            pendingConfirm = true;
            pendingAnchor = false;
            addedMeters = 0.0;
            return restart ? RESTART_HOLD : GAP_HOLD;
        }
        String status = restart ? RESTART : GAP;
        if (config.policy != POLICY_PASS_THROUGH && (jump || isJump(chord, dt))) {
            if (config.policy == POLICY_CONSERVATIVE) {
                status = restart ? RESTART_REFUSED : GAP_REFUSED;
                // The conservative policy credits nothing, yet the anchor still moves to this fix
                // below, so the gap's distance is dropped for good.
                chord = 0.0;
            } else {
                double bound = motionBound(acc, prevAccuracy, speed, prevSpeed, dt);
                if (bound < chord) chord = bound;
                status = restart ? RESTART_CAPPED : GAP_CAPPED;
            }
        }
        // Example: 20 s across the gap at the default 60 m/s bound credits at most 1200 m.
        double add = capByImpliedSpeed(chord, dt);
        initFilter(t, wall, lat, lon, variance, acc, speed);
        pendingConfirm = true;
        if (add > 0) {
            // Must run before setAnchor, since addOdometer reads the old anchor's position and
            // variance for direction and error.
            addOdometer(add, lat, lon, anchorVariance + variance);
        }
        setAnchor(lat, lon, variance, t, wall, variance);
        pendingAnchor = true;
        addedMeters = add;
        return status;
    }

    /** Forgets the reference and sets the odometer to the given start value. */
    public void reset(double initialOdometerMeters) {
        forgetReference();
        // Negative or NaN start values give 0.
        odometer = initialOdometerMeters > 0 ? initialOdometerMeters : 0.0;
        odometerVariance = 0.0;
    }

    /** Clears the filter, the anchor and the stream bookkeeping. */
    public void forgetReference() {
        initialized = false;
        filteredLatitude = 0;
        filteredLongitude = 0;
        filterVariance = 0;
        filterTime = 0;
        filterWall = 0;
        lastAcceptedFix = null;
        prevLatitude = 0;
        prevLongitude = 0;
        prevAccuracy = 0;
        prevSpeed = -1;
        hasPrevFix = false;
        prevFixLatitude = 0;
        prevFixLongitude = 0;
        prevFixTime = 0;
        clockBackCount = 0;
        pendingConfirm = false;
        pendingAnchor = false;
        lastSpeed = -1;
        anchored = false;
        anchorLatitude = 0;
        anchorLongitude = 0;
        anchorVariance = 0;
        anchorR = 0;
        anchorTime = 0;
        anchorWallSeconds = 0;
        dirEast = 0;
        dirNorth = 0;
        hasDirection = false;
        currentFix = null;
        wallGap = false;
        stateVersion++;
    }

    /** The filter's standing error as an accuracy, floored at the given value. */
    public double deliveredAccuracy(double floor)    { double s = Math.sqrt(filterVariance) / SIGMA_PER_ACC; return s > floor ? s : floor; }
    public boolean hasFilter()                            { return initialized; }

    public double getFilteredLatitude() { return filteredLatitude; }
    public double getFilteredLongitude() { return filteredLongitude; }
    public double getAnchorLatitude() { return anchorLatitude; }
    public double getAnchorLongitude() { return anchorLongitude; }
    public double getAnchorTime() { return anchorTime; }
    public double getAnchorWallSeconds() { return anchorWallSeconds; }
    public double getAnchorVariance() { return anchorVariance; }

    public double getFilteredAccuracyMeters() {
        return Math.sqrt(filterVariance) / SIGMA_PER_ACC;
    }
    public boolean hasAnchor() { return anchored; }

    /** Meters from the anchor to the filtered position. */
    public double getHeldMeters() {
        return initialized && anchored ? distanceMeters(anchorLatitude, anchorLongitude,
                filteredLatitude, filteredLongitude) : 0;
    }

    public double getHoldRadiusMeters() {
        // Uses the previous fix's accuracy together with the anchor's posterior variance.
        return anchored && initialized ? holdRadiusFor(varianceOf(prevAccuracy)) : 0;
    }

    public Fix getLastAcceptedFix() { return lastAcceptedFix; }

    public String getLoadWarning() { return loadWarning; }

    public double getOdometer() { return odometer; }

    public double getOdometerError() { return Math.sqrt(odometerVariance); }

    public void onMotionChange(boolean moving) {}

    /** Distance, limited to what the implied-speed bound allows over dt. */
    public final double capByImpliedSpeed(double meters, double dt) {
        // No elapsed time credits no distance.
        if (dt <= 0.0) return 0.0;
        double max = config.impliedSpeed() * dt;
        return meters > max ? max : meters;
    }

    /** Whether a move is faster than the implied-speed bound, or a burst within the burst window. */
    public final boolean isJump(double meters, double dt) {
        // Example: 300 m in 4 s is 75 m/s, above the default 60, so it is a jump. 301 m within the
        // default 10 s window is a burst.
        if (dt > 0.0 && meters / dt > config.impliedSpeed()) return true;
        return meters > config.burstMeters() && dt <= config.burstWindow();
    }

    /** The larger of three accuracies or of two speeds times dt. */
    public static double motionBound(double acc, double prevAcc, double speed, double prevSpd, double dt) {
        // Unknown speeds of -1 fall to the 0 floor. Example: accuracies 10 and 8 with speeds 5 and
        // 4 over 2 s give max(30, 20) = 30 m.
        double accBound = largestOf(acc, prevAcc, 0.0) * 3.0;
        double speedBound = largestOf(speed, prevSpd, 0.0) * 2.0 * dt;
        return speedBound > accBound ? speedBound : accBound;
    }

    public static double clamp(double value, double low, double high) {
        if (value < low) return low;
        if (value > high) return high;
        return value;
    }

    public static double largestOf(double first, double second, double third) {
        if (second > first) first = second;
        if (third > first) return third;
        return first;
    }

    public static double minOf(double first, double second) {
        return second < first ? second : first;
    }

    public static double maxOf(double first, double second) {
        return second > first ? second : first;
    }

    /**
     * Filter prediction and blend, then the anchor decision. An implausible
     * jump is either refused or has its blend capped to the motion bound.
     */
    public final String applyUpdate(double t, double wall, double lat, double lon,
                               double acc, double variance, double speed,
                               boolean stationary, double dt, boolean jump) {
        double measMeters = distanceMeters(prevLatitude, prevLongitude, lat, lon);
        // Captured before setPreviousFix overwrites prevSpeed, because the anchor decision needs
        // the speed of the fix before this one.
        double prevSpd = prevSpeed;
        // The innovation is taken against the filtered position, while measMeters uses the
        // previous raw fix.
        computeEastNorth(filteredLatitude, filteredLongitude, lat, lon);
        double e = eastNorth[0], n = eastNorth[1];
        String status = UPDATE;

        double peak = 1;
        if (config.policy != POLICY_PASS_THROUGH && (jump || isJump(measMeters, dt))) {
            if (config.policy == POLICY_CONSERVATIVE) {
                // The filter is left untouched, but processFix still advances the jump reference
                // to this fix.
                addedMeters = 0;
                return REFUSED_ANOMALY;
            }
            double bound = motionBound(acc, prevAccuracy, speed, prevSpeed, dt);
            double blend = Math.hypot(e, n);
            // Scales the gain so the blend moves at most the bound. Example: 200 m innovation with
            // a 30 m bound gives a factor of 0.15.
            peak = blend > bound ? bound / blend : 1;
            status = UPDATE_CAPPED;
        }

        double k = resolveSpeedGain();
        double raw = measMeters / dt;
        double pSpeed;
        String source;
        if (speed >= 0) { pSpeed = speed; source = "os"; }
        else { pSpeed = lastSpeed >= 0 && lastSpeed < raw ? lastSpeed : raw; source = "fixes"; }
        lastSpeed = raw;
        double procNoise = k * pSpeed * dt;
        // Example: P 25, gain 4, speed 2 m/s, dt 1 s give 25 + 64 + 1 = 90. With a measurement
        // variance of 44.44 the gain is about 0.67.
        double pPred = filterVariance + procNoise * procNoise + Q_FLOOR * dt;
        double gain, pFilter;
        if (config.useFilter) {
            gain = pPred / (pPred + variance);
            pFilter = (1 - gain) * pPred;
        } else { gain = 1; pFilter = variance; }
        double applied = peak * gain;
        filteredLatitude += applied * (lat - filteredLatitude);
        // Blends the wrapped difference so a move across the antimeridian takes the short way.
        filteredLongitude = wrapLongitude(filteredLongitude
                + applied * wrapLongitude(lon - filteredLongitude));
        filterVariance = pFilter;
        filterTime = t;
        filterWall = wall;
        setPreviousFix(lat, lon, acc, speed);

        double radius = holdRadiusFor(variance);
        double blend = Math.hypot(e, n);
        debugFlags |= FLAG_UPDATE;
        profileUsed = config.kalmanProfile;
        gainK = k;
        speedUsed = pSpeed;
        speedSource = source;
        dtUsed = dt;
        predictedVariance = pPred;
        measurementVariance = variance;
        kalmanGain = gain;
        innovationMeters = blend;
        anchorDistance = distanceMeters(anchorLatitude, anchorLongitude,
                filteredLatitude, filteredLongitude);
        holdRadius = radius;

        addedMeters = 0;
        // A stationary fix still updates the filter but never moves the anchor or adds distance.
        if (stationary) return STATIONARY;
        // The anchor advances when both speeds show motion, or when the filtered position leaves
        // the hold radius.
        if ((speed >= V_STILL && prevSpd >= V_STILL)
                || anchorDistance > radius) {
            // Capped over the time since the anchor, not since the last fix.
            double add = capByImpliedSpeed(anchorDistance, t - anchorTime);
            if (add > 0) {
                addOdometer(add, filteredLatitude, filteredLongitude, 0.0);
            }
            setAnchor(filteredLatitude, filteredLongitude, filterVariance,
                    filterTime, filterWall, variance);
            addedMeters = add;
            return status;
        }
        return HOLD;
    }

    /** Validates a fix, detects jumps against the previous fix seen, and runs it through the filter. */
    public final String processFix(Fix fix, boolean stationary, double age) {
        if (Double.isFinite(fix.latitude) && Double.isFinite(fix.longitude)) {
            boolean hasAccuracy = fix.hasAccuracy;
            // Negative accuracy is refused as invalid before the missing-accuracy check.
            if (hasAccuracy && fix.accuracyMeters < 0.0) return REFUSED_INVALID;
            if (!hasAccuracy) return REFUSED_NOACC;
            double t = fix.t;
            double wall = fix.wall;
            double lat = fix.latitude;
            double lon = fix.longitude;
            // Jumps are measured against the last fix seen, not the last accepted one. Below
            // DT_EPS of elapsed time no jump is reported.
            boolean jump = hasPrevFix && t - prevFixTime >= DT_EPS
                    ? isJump(distanceMeters(prevFixLatitude, prevFixLongitude, lat, lon), t - prevFixTime)
                    : false;
            String status = evaluateFix(t, wall, lat, lon, fix.accuracyMeters,
                    fix.hasSpeed ? fix.speed : -1.0, stationary, age, jump);
            // The jump reference advances only on a fix newer than the last one seen, or on a
            // clock reinit, which moves it back to this fix. Fixes refused for accuracy still
            // advance it.
            if (hasPrevFix && !(t > prevFixTime) && !REINIT_CLOCK.equals(status)) return status;
            hasPrevFix = true;
            prevFixLatitude = lat;
            prevFixLongitude = lon;
            prevFixTime = t;
            return status;
        }
        return REFUSED_INVALID;
    }

    public Result process(Fix fix, Config config, boolean stationary, boolean trackingRejected, double age) {
        Result result = this.result;
        // A rejected fix leaves all state alone and emits no debug line.
        if (trackingRejected) {
            result.status = TRACKING_REJECTED;
            result.added = 0.0;
            result.stateChanged = false;
            return result;
        }
        // setAnchor, addOdometer and forgetReference bump stateVersion, and that is how
        // stateChanged is detected.
        int version = stateVersion;
        debugFlags = 0;
        this.config = config;
        currentFix = fix;
        wallGap = fix.wallGap;
        addedMeters = 0.0;
        String status = processFix(fix, stationary, age);
        // currentFix is only set during processFix, where setPreviousFix stores it as the last
        // accepted fix.
        currentFix = null;
        wallGap = false;
        result.status = status;
        double added = result.added = addedMeters;
        result.stateChanged = stateVersion != version;
        Debug debug = this.debug;
        if (debug != null) {
            debug.kalmanDebug(formatDebug(status, added));
        }
        return result;
    }

    /**
     * Loads odometer and anchor from a snapshot. The record fields are used
     * only when they were written against the same legacy values.
     *
     * @return a warning when the wall clock is behind the anchor's wall time, else null
     */
    public String restore(Snapshot snapshot, double now, double wallNow, Config config) {
        // The filter stays uninitialized after restore, so the next fix goes through the
        // restored-anchor path in evaluateFix.
        forgetReference();
        boolean consistent = false;
        fallbackLogged = false;
        loadWarning = null;
        this.config = config;
        // The record counts only if its version matches and the legacy odometer still equals the
        // key it was written with. Otherwise the odometer and its error come from the legacy
        // fields.
        boolean recordValid = snapshot.recordVersion == STATE_VERSION
                && snapshot.writtenOdometerKey == snapshot.legacyOdometer;
        if (recordValid) {
            boolean writtenHasLocation = snapshot.writtenHasLocation;
            boolean legacyHasLocation = snapshot.legacyHasLocation;
            // Record anchor fields are trusted only if the legacy location and time are unchanged
            // since the record was written. A record saying "no location" agrees only with legacy
            // "no location".
            if (writtenHasLocation == legacyHasLocation && (!legacyHasLocation
                    || snapshot.writtenLastLat == snapshot.legacyLastLat
                    && snapshot.writtenLastLon == snapshot.legacyLastLon
                    && snapshot.writtenLastTimeMs == snapshot.legacyLastTimeMs)) {
                consistent = true;
            }
        }
        if (recordValid) {
            odometer = snapshot.recordOdometer;
            odometerVariance = snapshot.recordErr2;
        } else {
            odometer = snapshot.legacyOdometer;
            double legacyOdometerError = snapshot.legacyOdometerError;
            odometerVariance = legacyOdometerError * legacyOdometerError;
        }
        if (snapshot.legacyHasLocation) {
            double var;
            double posterior;
            double anchorWall;
            if (consistent && snapshot.recordAnchor) {
                var = snapshot.recordAnchorVar;
                posterior = snapshot.recordAnchorR;
                anchorWall = snapshot.recordAnchorWallMs / 1000.0;
                dirEast = snapshot.recordDirE;
                dirNorth = snapshot.recordDirN;
                hasDirection = snapshot.recordHasDir;
            } else {
                double acc = snapshot.legacyLastAcc;
                // The negated test also sends NaN to the gate and then to ACC_UNKNOWN_M.
                if (!(acc > 0.0)) {
                    acc = config.gateMeters;
                    if (!(acc > 0.0)) {
                        acc = ACC_UNKNOWN_M;
                    }
                }
                var = varianceOf(acc);
                anchorWall = snapshot.legacyLastTimeMs / 1000.0;
                posterior = var;
            }
            // Rebuilds the anchor's monotonic time from its wall age. Example: wallNow 1000 s,
            // anchor wall 940 s gives age 60 and anchorTime now - 60. If the wall clock is 30 s
            // behind, the age is clamped to 0 and anchorTime is now.
            double anchorAge = wallNow - anchorWall;
            if (anchorAge < -LOAD_CLOCK_WARN_S) {
                loadWarning = "load: wall clock " + (long) Math.rint(-anchorAge)
                        + " s behind the anchor's wall time; age clamped to 0";
            }
            double clampedAge = anchorAge < 0.0 ? 0.0 : anchorAge;
            setAnchor(snapshot.legacyLastLat, snapshot.legacyLastLon, var, now - clampedAge, anchorWall, posterior);
        }
        return loadWarning;
    }

    public Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        double acc = anchored ? Math.sqrt(anchorVariance) / SIGMA_PER_ACC : 0.0;
        // The legacy odometer and the written key get the same float rounding, so restore can
        // compare them with == and detect legacy fields rewritten after this record.
        double odometerKey = (float) odometer;
        long wallMs = (long) Math.rint(anchorWallSeconds * 1000.0);
        snapshot.legacyOdometer = odometerKey;
        snapshot.legacyOdometerError = (float) Math.sqrt(odometerVariance);
        if (anchored) {
            snapshot.legacyHasLocation = true;
            snapshot.legacyLastLat = anchorLatitude;
            snapshot.legacyLastLon = anchorLongitude;
            snapshot.legacyLastAcc = (float) acc;
            snapshot.legacyLastTimeMs = wallMs;
        }
        snapshot.recordVersion = STATE_VERSION;
        snapshot.recordAnchor = anchored;
        snapshot.recordAnchorVar = anchorVariance;
        snapshot.recordAnchorR = anchorR;
        snapshot.recordAnchorWallMs = wallMs;
        snapshot.recordDirE = dirEast;
        snapshot.recordDirN = dirNorth;
        snapshot.recordHasDir = hasDirection;
        snapshot.recordOdometer = odometer;
        snapshot.recordErr2 = odometerVariance;
        snapshot.writtenOdometerKey = odometerKey;
        snapshot.writtenHasLocation = snapshot.legacyHasLocation;
        snapshot.writtenLastLat = snapshot.legacyLastLat;
        snapshot.writtenLastLon = snapshot.legacyLastLon;
        snapshot.writtenLastTimeMs = snapshot.legacyLastTimeMs;
        return snapshot;
    }

    public static boolean profileFallsBack(int profile) {
        return profile != PROFILE_DEFAULT
                && profile != PROFILE_AGGRESSIVE
                && profile != PROFILE_CONSERVATIVE;
    }

    /** Unknown profiles run as PROFILE_DEFAULT. */
    public static double speedGain(int profile) {
        if (profile == PROFILE_AGGRESSIVE) return SPEED_GAIN_AGGRESSIVE;
        if (profile == PROFILE_CONSERVATIVE) return SPEED_GAIN_CONSERVATIVE;
        return SPEED_GAIN_DEFAULT;
    }

    /** Rounds to float precision. */
    public static double roundToFloat(double value) {
        return (float) value;
    }

    public void setDebug(Debug d) {
        this.debug = d;
    }

    /** Builds the kalmanDebug line for one processed fix. */
    public final String formatDebug(String status, double added) {
        StringBuilder debugBuffer = new StringBuilder(160);
        // Locale.US keeps the decimal point fixed regardless of the device locale.
        debugBuffer.append(String.format(Locale.US,
                "kalmanDebug status=%s added=%.3f odometer=%.3f",
                status, added, odometer));
        if ((debugFlags & FLAG_UPDATE) != 0) {
            debugBuffer.append(String.format(Locale.US,
                    " profile=%d k=%.2f s=%.3f(%s) dt=%.3f p-=%.3f r=%.3f K=%.4f innovation=%.3f anchor=%.3f holdRadius=%.3f",
                    profileUsed, gainK, speedUsed, speedSource, dtUsed,
                    predictedVariance, measurementVariance, kalmanGain,
                    innovationMeters, anchorDistance, holdRadius));
        }
        if ((debugFlags & FLAG_PROFILE_FALLBACK) != 0) {
            debugBuffer.append(" profile_fallback=").append(fallbackProfile);
        }
        if ((debugFlags & FLAG_CHORD) != 0) {
            debugBuffer.append(String.format(Locale.US,
                    " chord=%.3f chordHoldRadius=%.3f chordDt=%.3f chordEvidence=%s",
                    chordDistance, chordHoldRadius, chordDt, chordEvidence));
        }
        if ((debugFlags & FLAG_GAP_CLOCK) != 0) {
            debugBuffer.append(" gap_clock=wall");
        }
        if ((debugFlags & FLAG_CONFIRM) != 0) {
            debugBuffer.append(" confirm=").append(confirmReason);
        }
        if (initialized) {
            debugBuffer.append(String.format(Locale.US, " filteredAcc=%.3f", getFilteredAccuracyMeters()));
        }
        return debugBuffer.toString();
    }

}
