/*
 * Wraps the fix known when a heartbeat fired and renders it as a JSON object or map, with the fix
 * under "location" only when there is one.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload of "heartbeat": the last known fix when the heartbeat fired (null if none).
 */
public class HeartbeatEvent {
    private final TSLocation location;

    public HeartbeatEvent(TSLocation last) {
        this.location = last;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // With no fix, toJson returns an empty object rather than null, so toMap still yields an
        // empty map.
        if (location != null) {
            try {
                json.put("location", location.toJson());
            } catch (JSONException e) {
                // A serialization failure is only logged, and the returned object then lacks the
                // "location" key.
                TSLog.logger.warn(TSLog.warn("HeartbeatEvent: location to JSON failed: " + e));
            }
        }
        return json;
    }

    public Map<String, Object> toMap() {
        try {
            return Util.toMap(toJson());
        } catch (JSONException e) {
            // A conversion failure gives an empty map instead of an exception.
            return new HashMap<>();
        }
    }
}
