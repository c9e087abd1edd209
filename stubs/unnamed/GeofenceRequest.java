// Stand-in for Play services' GeofencingRequest.
package unnamed;

import java.util.List;

public final class GeofenceRequest {
    /** Initial triggers: 1 ENTER, 2 EXIT, 4 DWELL. */
    public final List<TriggeredGeofence> geofences;
    public final int initialTrigger;
    public final String tag;

    public GeofenceRequest(List<TriggeredGeofence> geofences, int initialTrigger, String tag) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
        this.tag = tag;
    }
}
