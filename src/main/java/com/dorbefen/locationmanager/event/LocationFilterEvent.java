/*
 * Describes a location or geofence transition that was filtered out, and serializes it with its
 * action, accuracy, metric and the location's own JSON. When the filter concerned a geofence, a
 * GeofenceFilter carries the distance, radius and outside-by figures, and they are nested under
 * the "geofence" key of the outer JSON.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONException;
import org.json.JSONObject;

/** Payload of "locationfilter": a location (or geofence transition) the SDK filtered out, and why. */
public class LocationFilterEvent {

    /** The geofence side of a filtered transition; -1 where a value is unknown. */
    public static class GeofenceFilter {
        public final String identifier;
        /** "ENTER" or "EXIT". */
        public final String expectedTransition;
        public final String reason;
        public final double distance;
        public final double radius;
        public final double outsideBy;

        public GeofenceFilter(String identifier, String expectedTransition, String reason,
                              double distance, double radius, double outsideBy) {
            this.identifier = identifier;
            this.expectedTransition = expectedTransition;
            this.reason = reason;
            this.distance = distance;
            this.radius = radius;
            this.outsideBy = outsideBy;
        }

        /**
         * All three numbers are written even when they are -1 for unknown. A null identifier,
         * transition or reason leaves that key out, because JSONObject.put with a null value
         * removes the key.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("expectedTransition", expectedTransition)
                    .put("reason", reason)
                    .put("distance", distance)
                    .put("radius", radius)
                    .put("outsideBy", outsideBy);
        }
    }

    public final LocationEvent location;
    public final String action;
    public final double accuracy;
    /** A second metric of the filter; -1 = n/a. */
    public final double metric;
    public final GeofenceFilter geofence;

    public LocationFilterEvent(LocationEvent location, String action, double accuracy, double metric,
                               GeofenceFilter geofence) {
        this.location = location;
        this.action = action;
        this.accuracy = accuracy;
        this.metric = metric;
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject()
                    .put("action", action)
                    .put("accuracy", accuracy)
                    .put("metric", metric)
                    .put("location", location.toJson());
            // Only a geofence filter gets the "geofence" key; a plain location filter has none.
            if (geofence != null) json.put("geofence", geofence.toJson());
            return json;
        } catch (JSONException e) {
            // A JSONException, such as one raised for a NaN or infinite number, is rethrown
            // unchecked, so toJson declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
