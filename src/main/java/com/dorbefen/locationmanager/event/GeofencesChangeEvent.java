/*
 * Carries the geofences that started being monitored and the ids of those that stopped, and
 * serializes them as "on" and "off" arrays.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Payload of "geofenceschange": the geofences that became monitored and the ids that stopped. */
public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        this.on = on;
        this.off = off;
    }

    public List<TSGeofence> getActivatedGeofences() {
        return on;
    }

    public List<String> getDeactivatedGeofences() {
        return off;
    }

    public JSONObject toJson() {
        JSONArray activated = new JSONArray();
        // Each activated geofence is written as its full JSON, while deactivated ones appear only
        // as identifiers. Both lists are iterated or wrapped directly, so they must be non-null.
        for (TSGeofence g : on) activated.put(g.toJson());
        JSONObject json = new JSONObject();
        try {
            json.put("on", activated);
            json.put("off", new JSONArray(off));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
