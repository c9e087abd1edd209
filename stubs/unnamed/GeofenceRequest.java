// Stand-in for Play services' GeofencingRequest.
package unnamed;

import com.google.android.gms.location.Geofence;

import java.util.List;

public final class GeofenceRequest {
    /** Initial triggers: 1 ENTER, 2 EXIT, 4 DWELL. */
    public final List<Geofence> geofences;
    public final int initialTrigger;
    public final String tag;

    public GeofenceRequest(List<Geofence> geofences, int initialTrigger, String tag) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
        this.tag = tag;
    }
}
