/*
 * Pairs a TSLocation with its JSON, which is computed once in the constructor, and exposes the
 * platform Location inside it.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/** A {@link TSLocation} together with its JSON form, as delivered to location callbacks. */
public class LocationEvent {
    private final TSLocation location;
    private final JSONObject json;

    public LocationEvent(TSLocation location) throws JSONException {
        this.location = location;
        // The JSON is built eagerly, so a serialization error surfaces as a JSONException from the
        // constructor, and toJson afterwards hands back this same object on every call.
        this.json = location.toJson();
    }

    public static LocationEvent buildWithTSLocation(TSLocation location) throws JSONException {
        return new LocationEvent(location);
    }

    public Location getLocation() {
        return location.getLocation();
    }

    public TSLocation getTSLocation() {
        return location;
    }

    public JSONObject toJson() {
        return json;
    }
}
