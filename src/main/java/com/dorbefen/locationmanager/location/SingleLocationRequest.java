package com.dorbefen.locationmanager.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** A pending one-off request of {@link TSLocationManager}: its samples and whether it is finished. */
public class SingleLocationRequest {
    public static final int ACTION_CURRENT_POSITION = 1;
    public static final int ACTION_WATCH_POSITION = 2;
    public static final int ACTION_GEOFENCE_TRIGGER = 3;
    /** The fix of a motion change, fetched by SingleLocationJob. */
    public static final int ACTION_MOTION_CHANGE = 4;

    private final TSLocationManager manager;
    private final int id;
    private final int action;
    private final TSCurrentPositionRequest request;
    private final List<Location> samples = new ArrayList<>();
    private boolean finished;

    SingleLocationRequest(TSLocationManager manager, int id, int action, TSCurrentPositionRequest request) {
        this.manager = manager;
        this.id = id;
        this.action = action;
        this.request = request;
    }

    public int getId() { return id; }

    public int getAction() { return action; }

    public TSCurrentPositionRequest getRequest() { return request; }

    public synchronized boolean isFinished() { return finished; }

    public synchronized List<Location> getSamples() { return new ArrayList<>(samples); }

    /** Adds a sample; returns true when it finished the request (sample count or accuracy reached). */
    boolean addSample(Location location) {
        boolean enough;
        synchronized (this) {
            if (finished) return false;
            samples.add(location);
            double desired = request.getDesiredAccuracy();
            enough = samples.size() >= request.getSamples()
                    || (desired > 0 && location.hasAccuracy() && location.getAccuracy() <= desired);
        }
        if (enough) finishWithBestCollected();
        return enough;
    }

    /** Finishes with the most accurate sample (the newest on a tie); with none, as a timeout. */
    public void finishWithBestCollected() {
        Location best = null;
        synchronized (this) {
            if (finished) return;
            finished = true;
            for (Location l : samples) {
                if (best == null || accuracyOf(l) <= accuracyOf(best)) best = l;
            }
        }
        manager.onRequestFinished(this, best);
    }

    private static float accuracyOf(Location l) {
        return l.hasAccuracy() ? l.getAccuracy() : Float.MAX_VALUE;
    }
}
