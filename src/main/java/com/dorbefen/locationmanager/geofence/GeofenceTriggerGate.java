package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.GeoState;
import com.google.android.gms.location.Geofence;

import java.util.Collections;
import java.util.List;

/**
 * Decides whether a platform geofence transition is trusted, ignored, deferred to a confirming fix,
 * or recovered as a missed transit, from the trigger fix, the last good fix, recent history and the
 * geofence's persisted entry state.
 */
public class GeofenceTriggerGate {

    public static class Options {
        /** An ENTER whose trigger lies further outside than this is deferred. */
        public float outlierOutsideByM;
        /** How far inside the radius a fix must lie to count as clearly inside. */
        public float minMarginM;
        /** Triggers with a worse accuracy are deferred. */
        public float maxAwfulAccuracyM;
    }

    public enum Verdict {
        TRUST_TRIGGER,
        IGNORE_DUPLICATE_ENTER,
        IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
        MISSED_TRANSIT_PAIR,
        MISSED_TRANSIT_EXIT,
        DEFER_CONFIRM_LOCATION
    }

    /** Trigger fix against the geofence: distance, radius, accuracy (0 if none), worst-case distance beyond the radius. */
    public static class Eval {
        public float distM, radiusM, accM, outsideByM;
    }

    public static class Result {
        public Verdict verdict;
        public String reason;
        public Eval eval;
        /** For MISSED_TRANSIT_PAIR: the recent fix that proves the missed ENTER. */
        public Location enterCandidate;

        Result(Verdict verdict, String reason, Eval eval) {
            this.verdict = verdict;
            this.reason = reason;
            this.eval = eval;
        }
    }

    public final Options options;
    public final GeoState geo;

    public GeofenceTriggerGate(Options options, GeoState geo) {
        this.options = options;
        this.geo = geo;
    }

    public Result interrogate(int transition, Location trigger, Location lastGood, TSGeofence geofence, boolean isMoving) {
        return interrogate(transition, trigger, lastGood, geofence, isMoving, Collections.<Location>emptyList());
    }

    /** {@code recent}: history fixes, newest first. {@code isMoving} does not enter the rules. */
    public Result interrogate(int transition, Location trigger, Location lastGood, TSGeofence geofence,
                              boolean isMoving, List<Location> recent) {
        // A polygon's containing circle only starts or stops polygon monitoring.
        if (geofence.isPolygon()) return new Result(Verdict.TRUST_TRIGGER, "polygon container", null);
        if (trigger == null) return new Result(Verdict.DEFER_CONFIRM_LOCATION, "no trigger location", null);
        Eval eval = new Eval();
        eval.radiusM = geofence.getRadius();
        eval.distM = distance(trigger, geofence);
        eval.accM = trigger.hasAccuracy() ? trigger.getAccuracy() : 0f;
        eval.outsideByM = Math.max(0f, eval.distM - eval.accM) - eval.radiusM;
        if (eval.accM > options.maxAwfulAccuracyM) {
            return new Result(Verdict.DEFER_CONFIRM_LOCATION, "trigger accuracy " + eval.accM + "m > " + options.maxAwfulAccuracyM + "m", eval);
        }
        TSGeofence.EntryState state = TSGeofence.EntryState.fromInt(geofence.getEntryState());
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            if (state != TSGeofence.EntryState.OUTSIDE) {
                return new Result(Verdict.IGNORE_DUPLICATE_ENTER, "entry state already " + state, eval);
            }
            if (eval.outsideByM > options.outlierOutsideByM) {
                return new Result(Verdict.DEFER_CONFIRM_LOCATION, "ENTER trigger outside by " + eval.outsideByM + "m", eval);
            }
            return new Result(Verdict.TRUST_TRIGGER, "ENTER", eval);
        }
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            if (state == TSGeofence.EntryState.OUTSIDE) {
                long since = (long) (geofence.getStateUpdatedAt() * 1000);
                for (Location l : recent) {
                    if (l.getTime() > since && distance(l, geofence) <= eval.radiusM - options.minMarginM) {
                        Result r = new Result(Verdict.MISSED_TRANSIT_PAIR, "recent fix inside by >= " + options.minMarginM + "m", eval);
                        r.enterCandidate = l;
                        return r;
                    }
                }
                if (lastGood != null && lastGood.getTime() > since && distance(lastGood, geofence) <= eval.radiusM) {
                    return new Result(Verdict.MISSED_TRANSIT_EXIT, "last good fix inside", eval);
                }
                return new Result(Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, "never entered", eval);
            }
            if (eval.distM <= eval.radiusM - options.minMarginM) {
                return new Result(Verdict.DEFER_CONFIRM_LOCATION, "EXIT trigger inside by >= " + options.minMarginM + "m", eval);
            }
        }
        return new Result(Verdict.TRUST_TRIGGER, transition == Geofence.GEOFENCE_TRANSITION_DWELL ? "DWELL" : "EXIT", eval);
    }

    private static float distance(Location l, TSGeofence geofence) {
        return l.distanceTo(geofence.getCenter());
    }
}
