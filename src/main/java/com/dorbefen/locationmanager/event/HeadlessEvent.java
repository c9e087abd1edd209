package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.http.HttpResponse;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** An event delivered while no Activity is alive, for the app's headless component. */
public class HeadlessEvent {

    /** Every event name the SDK's public on* methods subscribe to. */
    public static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
            "location", "motionchange", "activitychange", "providerchange", "geofence",
            "geofenceschange", "heartbeat", "http", "schedule", "connectivitychange",
            "enabledchange", "powersavechange", "notificationaction", "authorization",
            "locationfilter", "locationerror"));

    public static boolean isHeadlessEvent(String name) {
        return EVENTS.contains(name);
    }

    private final Context context;
    private final String name;
    private final Object event;

    public HeadlessEvent(Context context, String name, Object event) {
        this.context = context;
        this.name = name;
        this.event = event;
    }

    public Context getContext() { return context; }

    public String getName() { return name; }

    public Object getEvent() { return event; }

    /** The payload as JSON: its own toJson() when it has one, else the wrapped value. */
    public String getEventJson() {
        Object data = event;
        try {
            data = data.getClass().getMethod("toJson").invoke(data);
        } catch (ReflectiveOperationException ignored) {
            // No toJson(): plain values (Boolean, JSONObject) wrap as they are.
        }
        if (data instanceof String) return JSONObject.quote((String) data);
        if (data instanceof HttpResponse) {
            Map<String, Object> map = new HashMap<>();
            map.put("status", ((HttpResponse) data).status);
            map.put("responseText", ((HttpResponse) data).responseText);
            data = new JSONObject(map);
        }
        Object wrapped = JSONObject.wrap(data);
        return wrapped == null ? String.valueOf(data) : wrapped.toString();
    }
}
