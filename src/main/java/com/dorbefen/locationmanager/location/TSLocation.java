/*
 * Wraps one platform Location in the SDK's record and serializes it to JSON. The constructor takes
 * a snapshot of the moving flag from TSConfig and of the odometer reading, so a record carries the
 * values current when it was built, not when toJson runs. addGeofencingEvent and setExtras add
 * optional sections. toJson then writes the uuid, a UTC timestamp, the moving flag, the odometer,
 * the event, a coords object with -1 for absent measurements, a mock flag, and any extras and
 * geofence.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** A platform fix with its SDK record: uuid, type code, moving state, odometer, extras, geofence event. */
public class TSLocation {
    /** Stationary exit / motionchange; DataStore flushes at once on a single one. */
    public static final int TYPE_MOTIONCHANGE = 0;
    /** A tracked fix (TSEventBus "locationUpdate") or a filter event. */
    public static final int TYPE_TRACKING = 1;
    /** A one-off fix: getCurrentPosition, watchPosition, getLastLocation. */
    public static final int TYPE_CURRENT_POSITION = 2;
    /** A geofence transition (GeofencingProcessor.sourceId). */
    public static final int TYPE_GEOFENCE = 5;

    /**
     * Generated for each instance, so two records built from the same fix get different uuids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final int type;
    private final Location location;
    private final boolean isMoving;
    private final double odometer;
    private String event;
    private JSONObject extras;
    private JSONObject geofence;

    /**
     * The odometer is loaded against the config before its value is read, and both values are
     * fixed for the record's lifetime.
     */
    public TSLocation(Context context, int type, Location location) {
        this.type = type;
        this.location = location;
        TSConfig config = TSConfig.getInstance(context);
        this.isMoving = config.getIsMoving();
        Odometer odo = Odometer.getInstance(context);
        odo.ensureLoaded(config);
        this.odometer = odo.getOdometer();
        // Only motionchange records get an event at construction; every other type stays without
        // one unless a geofence event is attached later.
        if (type == TYPE_MOTIONCHANGE) event = "motionchange";
    }

    /** Attaches a geofence transition (Geofence.GEOFENCE_TRANSITION_*) and marks this as a geofence event. */
    public void addGeofencingEvent(int transition, TSGeofence geofence) {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", geofence.getIdentifier());
            // Any transition code other than ENTER or EXIT, including an unknown one, is written
            // as DWELL.
            json.put("action", transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER"
                    : transition == Geofence.GEOFENCE_TRANSITION_EXIT ? "EXIT" : "DWELL");
            if (geofence.getExtras() != null) json.put("extras", geofence.getExtras());
        } catch (JSONException e) {
            // On a JSON failure the error is logged and the partial object is still attached
            // below, with the event set to geofence.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        this.geofence = json;
        this.event = "geofence";
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public int getLocationType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", formatTime(location.getTime()));
        json.put("is_moving", isMoving);
        json.put("odometer", odometer);
        if (event != null) json.put("event", event);
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        // An absent measurement is written as -1 rather than left out, so coords always holds all
        // six keys.
        coords.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -1);
        coords.put("speed", location.hasSpeed() ? location.getSpeed() : -1);
        coords.put("heading", location.hasBearing() ? location.getBearing() : -1);
        coords.put("altitude", location.hasAltitude() ? location.getAltitude() : -1);
        json.put("coords", coords);
        // From Android 12 (S) onward isMock replaces the deprecated isFromMockProvider; the mock
        // key is written only when the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider()) {
            json.put("mock", true);
        }
        if (extras != null) json.put("extras", extras);
        if (geofence != null) json.put("geofence", geofence);
        return json;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe; output is
     * UTC with millisecond precision and a literal Z suffix.
     */
    static String formatTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    @Override
    public String toString() {
        return "TSLocation{" + uuid + " type=" + type + " " + location + "}";
    }
}
