package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Posted on the process EventBus for a location that a subscriber persists instead of the
 * database: the location's JSON merged with http.params.
 */
public class PersistEvent {
    public final TSLocation location;
    public final JSONObject json;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        JSONObject merged = new JSONObject();
        try {
            merged = new JSONObject(location.toJson().toString());
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("PersistEvent: failed to build JSON: " + e));
        }
        this.json = merged;
    }
}
