/*
 * Carries a geofence transition together with its geofence and an optional location, and
 * serializes them. toMap is derived from toJson, so the JSON builder is the single source of the
 * field names.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.util.Util;
import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** Payload of "geofence": a transition (1 ENTER, 2 EXIT, 4 DWELL) of a geofence at a location. */
public class GeofenceEvent {
    private final int transition;
    private final TSGeofence geofence;
    private final LocationEvent locationEvent;

    public GeofenceEvent(int transition, TSGeofence geofence, LocationEvent locationEvent) {
        this.transition = transition;
        this.geofence = geofence;
        this.locationEvent = locationEvent;
    }

    /**
     * Maps the transition code to a name; for example, 2 gives "EXIT". Any code outside the three
     * known ones yields "UNKNOWN" instead of failing.
     */
    public String getAction() {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT: return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL: return "DWELL";
            default: return "UNKNOWN";
        }
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public LocationEvent getLocationEvent() {
        return locationEvent;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The identifier is read without a check, so geofence must be non-null.
            json.put("identifier", geofence.getIdentifier());
            json.put("action", getAction());
            // Extras and location are optional: a null value adds no key, so readers must check
            // whether "extras" and "location" are present.
            if (geofence.getExtras() != null) json.put("extras", geofence.getExtras());
            if (locationEvent != null) json.put("location", locationEvent.toJson());
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of toJson and toMap need
            // no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public Map<String, Object> toMap() {
        try {
            return Util.toMap(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
