/*
 * Holds one geofence definition, circular or polygon, with its mutable entry state, hit count and
 * the time that state last changed, and round-trips it through JSON. The Builder validates a
 * definition. For a polygon it derives the center as the average of the vertex coordinates and the
 * radius as the distance to the farthest vertex, so every built geofence can be registered as a
 * circle. setState changes state under the instance lock and then writes the geofence to the
 * GeofenceStore. normalizePendingExitIfStale uses that same path to fall back from PENDING_EXIT.
 */
package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.history.GeofenceStore;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A circular or polygon geofence with its persisted entry state. A polygon is monitored through its
 * containing circle (vertex centroid, farthest vertex).
 */
public class TSGeofence {

    /**
     * These int values are the form kept in entryState and written by toJson, and fromJson reads
     * them back, so renumbering them would misread geofences that are already stored.
     */
    public enum EntryState {
        OUTSIDE(0), INSIDE(1), PENDING_EXIT(2);

        private final int value;

        EntryState(int value) { this.value = value; }

        public int value() { return value; }

        /** Unknown values map to OUTSIDE. */
        public static EntryState fromInt(int value) {
            for (EntryState s : values()) if (s.value == value) return s;
            return OUTSIDE;
        }
    }

    /** An invalid geofence definition. */
    public static class Exception extends java.lang.Exception {
        /**
         * Inside this class the simple name Exception means this type, so build and fromJson throw
         * the geofence-specific exception, while JSON problems stay JSONException.
         */
        public Exception(String message) { super(message); }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry, notifyOnExit, notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;
    /**
     * Empty for a circle. It is never null after build, because the builder's default is an empty
     * list and setVertices replaces null with one.
     */
    private final List<List<Double>> vertices;
    /**
     * hits, entryState and stateUpdatedAt are the only mutable fields: fromJson restores them
     * directly, and setState changes them.
     */
    private int hits;
    private int entryState;
    /** Seconds; 0 = never. */
    private double stateUpdatedAt;

    /**
     * Copies the builder's values as build left them, so a polygon gets its derived center and
     * radius. Mutable state starts at zero, which is OUTSIDE with no hits and no state time.
     */
    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
        vertices = b.vertices;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public int getHits() { return hits; }
    public JSONObject getExtras() { return extras; }
    public List<List<Double>> getVertices() { return vertices; }
    /**
     * A geofence is a polygon exactly when it has vertices, and build guarantees at least three in
     * that case.
     */
    public boolean isPolygon() { return !vertices.isEmpty(); }
    public int getEntryState() { return entryState; }
    public double getStateUpdatedAt() { return stateUpdatedAt; }

    /**
     * Returns a new Location on each call, with only latitude and longitude set, for distanceTo
     * comparisons.
     */
    public Location getCenter() {
        Location center = new Location("geofence");
        center.setLatitude(latitude);
        center.setLongitude(longitude);
        return center;
    }

    /** Sets and persists the entry state; {@code hit} (a real ENTER) counts a hit. */
    public void setState(EntryState state, boolean hit, GeofenceStore store) {
        synchronized (this) {
            entryState = state.value();
            // Seconds with a millisecond fraction: 1500 ms after the epoch is stored as 1.5, and
            // readers multiply by 1000 to get milliseconds back.
            stateUpdatedAt = System.currentTimeMillis() / 1000.0;
            // Only a real ENTER passes hit=true; state changes that merely record a transition
            // leave the count alone.
            if (hit) hits++;
        }
        store.update(this);
    }

    /**
     * A PENDING_EXIT older than the receiver's budget was never confirmed: the geofence is back
     * INSIDE.
     */
    public void normalizePendingExitIfStale(GeofenceStore store, String tag) {
        // stateUpdatedAt is in seconds, so it is scaled to milliseconds before subtracting.
        // Example: with now at 1,000,000 ms and stateUpdatedAt at 990 s, the age is 10,000 ms.
        long ageMs = (long) (System.currentTimeMillis() - stateUpdatedAt * 1000);
        // Nothing happens unless the state is PENDING_EXIT and its age exceeds the receiver's
        // timeout plus its finish delay; an age exactly equal to that sum still counts as fresh.
        if (entryState != EntryState.PENDING_EXIT.value()
                || ageMs <= GeofencingReceiver.timeoutMillis + GeofencingReceiver.finishDelayMillis) return;
        TSLog.logger.warn(TSLog.warn(tag + ": stale PENDING_EXIT (" + ageMs + "ms) -> INSIDE: " + identifier));
        // hit is false because returning to INSIDE is not a new entry. setState also refreshes
        // stateUpdatedAt and persists the change.
        setState(EntryState.INSIDE, false, store);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("identifier", identifier);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            // The radius is widened to double for the JSON, and fromJson casts it back to float.
            json.put("radius", (double) radius);
            json.put("notifyOnEntry", notifyOnEntry);
            json.put("notifyOnExit", notifyOnExit);
            json.put("notifyOnDwell", notifyOnDwell);
            json.put("loiteringDelay", loiteringDelay);
            if (extras != null) json.put("extras", extras);
            JSONArray vs = new JSONArray();
            // Each vertex becomes a two-element array, the [latitude, longitude] pair that
            // fromJson reads back by index.
            for (List<Double> v : vertices) vs.put(new JSONArray(v));
            json.put("vertices", vs);
            json.put("hits", hits);
            json.put("entryState", entryState);
            json.put("stateUpdatedAt", stateUpdatedAt);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> toMap() {
        try {
            return Util.toMap(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the form {@link #toJson()} writes. */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        // Only identifier is required here. A missing latitude, longitude or radius gives NaN from
        // optDouble, which build rejects, except that a polygon's center and radius are recomputed
        // from its vertices anyway.
        Builder b = new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.optDouble("latitude"))
                .setLongitude(json.optDouble("longitude"))
                .setRadius((float) json.optDouble("radius"))
                .setNotifyOnEntry(json.optBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.optBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.optBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.optInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"));
        JSONArray vs = json.optJSONArray("vertices");
        List<List<Double>> vertices = new ArrayList<>();
        for (int i = 0; vs != null && i < vs.length(); i++) {
            // A vertex array with fewer than two elements throws JSONException from getDouble; any
            // extra elements are ignored.
            JSONArray v = vs.getJSONArray(i);
            vertices.add(Arrays.asList(v.getDouble(0), v.getDouble(1)));
        }
        TSGeofence g = b.setVertices(vertices).build();
        // The mutable state is set after build, bypassing setState, so loading neither persists
        // anything nor changes stateUpdatedAt. A missing stateUpdatedAt means never (0).
        g.hits = json.optInt("hits");
        g.entryState = json.optInt("entryState");
        g.stateUpdatedAt = json.optDouble("stateUpdatedAt", 0);
        return g;
    }

    public static class Builder {
        private String identifier;
        private double latitude, longitude;
        private float radius;
        private boolean notifyOnEntry, notifyOnExit, notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;
        private List<List<Double>> vertices = Collections.emptyList();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean value) { this.notifyOnEntry = value; return this; }
        public Builder setNotifyOnExit(boolean value) { this.notifyOnExit = value; return this; }
        public Builder setNotifyOnDwell(boolean value) { this.notifyOnDwell = value; return this; }
        public Builder setLoiteringDelay(int millis) { this.loiteringDelay = millis; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        /** Polygon vertices as [latitude, longitude] pairs; empty for a circle. */
        public Builder setVertices(List<List<Double>> vertices) {
            // Copies the outer list, so the caller's later edits don't change the geofence; the
            // inner pairs themselves are shared.
            this.vertices = vertices == null ? Collections.<List<Double>>emptyList() : new ArrayList<>(vertices);
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) throw new Exception("Geofence requires an identifier");
            if (!vertices.isEmpty()) {
                // Polygon rules: at least three vertices, each with a non-null latitude at index 0
                // and longitude at index 1.
                if (vertices.size() < 3) throw new Exception("Polygon geofence " + identifier + " requires at least 3 vertices");
                double lat = 0, lng = 0;
                for (List<Double> v : vertices) {
                    if (v == null || v.size() < 2 || v.get(0) == null || v.get(1) == null) {
                        throw new Exception("Polygon geofence " + identifier + " has an invalid vertex: " + v);
                    }
                    lat += v.get(0);
                    lng += v.get(1);
                }
                // The center is the plain average of vertex coordinates. For example, vertices
                // (0,0), (0,2) and (2,0) give (0.667, 0.667). This is not the area centroid, and
                // for a concave polygon it need not lie inside the shape.
                latitude = lat / vertices.size();
                longitude = lng / vertices.size();
                float[] d = new float[1];
                radius = 0f;
                // The radius is the greatest distance in meters from that center to any vertex, so
                // the circle encloses every vertex.
                for (List<Double> v : vertices) {
                    Location.distanceBetween(latitude, longitude, v.get(0), v.get(1), d);
                    radius = Math.max(radius, d[0]);
                }
            }
            // The negated test rejects NaN as well as zero and negative radii.
            if (!(radius > 0)) throw new Exception("Geofence " + identifier + " requires a radius > 0");
            // The negated range test likewise rejects NaN coordinates. The bounds are inclusive,
            // so ±90 and ±180 pass.
            if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)) {
                throw new Exception("Geofence " + identifier + " has invalid coordinates " + latitude + "," + longitude);
            }
            return new TSGeofence(this);
        }
    }
}
