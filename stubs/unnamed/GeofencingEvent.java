// Stand-in for Play services' GeofencingEvent: reads the extras the geofencing engine fills in.
package unnamed;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "gms_error_code";
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    /** -1 when there is no error. */
    public final int errorCode;
    public final int transitionType;
    public final List<TriggeredGeofence> triggeringGeofences;
    public final Location triggeringLocation;

    public GeofencingEvent(int errorCode, int transitionType, List<TriggeredGeofence> triggeringGeofences,
                           Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transitionType = transitionType;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null when the intent carries neither a transition nor an error. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        int error = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (error == -1 && transition == -1) return null;
        ArrayList<TriggeredGeofence> fences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (ids != null) {
            fences = new ArrayList<>();
            for (String id : ids) fences.add(new TriggeredGeofence(id, 0, 0, 0f, transition, 0, -1L));
        }
        return new GeofencingEvent(error, transition, fences, (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }
}
