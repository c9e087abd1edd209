/*
 * Converts org.json trees into plain Java maps and lists, and holds small lookups for
 * PendingIntent flags and activity names; toMap, toList and fromJson call one another to walk
 * nested JSON to any depth.
 */
package com.dorbefen.locationmanager.util;

import android.app.PendingIntent;
import android.os.Build;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Small shared helpers. */
public class Util {

    /** Deep copy: JSONObject -> Map, JSONArray -> List, JSONObject.NULL -> null. */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        // An empty object gives an empty map, just as an empty array gives an empty list below.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    public static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        // Strings, numbers and booleans are returned as they are; only JSONObject.NULL becomes
        // null.
        return (value == JSONObject.NULL) ? null : value;
    }

    /** PendingIntents whose extras the platform fills in must be mutable on API 31+. */
    public static int getPendingIntentFlags(int flags) {
        // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_MUTABLE on API 31
        // and is returned unchanged on API 30.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (flags | PendingIntent.FLAG_MUTABLE) : flags;
    }

    /** Name of a DetectedActivity type code. */
    public static String getActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "in_vehicle";
            case DetectedActivity.ON_BICYCLE: return "on_bicycle";
            case DetectedActivity.ON_FOOT: return "on_foot";
            case DetectedActivity.STILL: return "still";
            case DetectedActivity.TILTING: return "tilting";
            case DetectedActivity.WALKING: return "walking";
            case DetectedActivity.RUNNING: return "running";
            // Codes without a case here, DetectedActivity.UNKNOWN among them, give "unknown".
            default: return "unknown";
        }
    }
}
