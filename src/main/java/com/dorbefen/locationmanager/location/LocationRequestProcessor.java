package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

/** Feeds the fixes LocationRequestJob fetches into their {@link SingleLocationRequest}. */
public final class LocationRequestProcessor {
    public enum Outcome { DELIVERED, FINISHED, IGNORED }

    private LocationRequestProcessor() {
    }

    /** The fused priority for geo.desiredAccuracy (100/102/104/105), else 102. */
    public static int resolvePriority(Context context) {
        int p = TSConfig.getInstance(context).geo().desiredAccuracy;
        return (p == 100 || p == 102 || p == 104 || p == 105) ? p : 102;
    }

    public static Outcome deliver(Context context, int action, int requestId, Location location) {
        SingleLocationRequest request = TSLocationManager.getInstance(context).getRequest(requestId);
        if (request == null || request.isFinished()) return Outcome.IGNORED;
        return request.addSample(location) ? Outcome.FINISHED : Outcome.DELIVERED;
    }
}
