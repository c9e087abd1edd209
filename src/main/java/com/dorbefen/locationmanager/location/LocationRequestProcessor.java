/*
 * Routes fetched fixes to pending SingleLocationRequest objects, looked up by id in
 * TSLocationManager, and picks the fused-provider priority used to fetch them.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.google.android.gms.location.Priority;

/** Feeds the fixes LocationRequestJob fetches into their {@link SingleLocationRequest}. */
public final class LocationRequestProcessor {
    /**
     * DELIVERED means the sample was added and the request is still open; FINISHED means this
     * sample completed it; IGNORED means the request was unknown or already finished.
     */
    public enum Outcome { DELIVERED, FINISHED, IGNORED }

    private LocationRequestProcessor() {
    }

    /** The fused priority for geo.desiredAccuracy when it is one, else balanced. */
    public static int resolvePriority(Context context) {
        int p = TSConfig.getInstance(context).geo().desiredAccuracy;
        // Any geo.desiredAccuracy value that is not one of these four Priority constants falls
        // back to balanced power.
        return (p == Priority.PRIORITY_HIGH_ACCURACY || p == Priority.PRIORITY_BALANCED_POWER_ACCURACY
                || p == Priority.PRIORITY_LOW_POWER || p == Priority.PRIORITY_PASSIVE)
                ? p : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    public static Outcome deliver(Context context, int action, int requestId, Location location) {
        SingleLocationRequest request = TSLocationManager.getInstance(context).getRequest(requestId);
        // A fix that arrives after its request finished, or for an id with no request, is dropped
        // rather than added.
        if (request == null || request.isFinished()) return Outcome.IGNORED;
        // addSample returns true once the sample count or the desired accuracy is reached, and in
        // that case it has already finished the request with its best sample.
        return request.addSample(location) ? Outcome.FINISHED : Outcome.DELIVERED;
    }
}
