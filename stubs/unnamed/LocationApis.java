// Stand-in for Play services' LocationServices entry point (geofencing client).
package unnamed;

import android.content.Context;

public final class LocationApis {
    private static GeofencingApiClient geofencingClient;

    private LocationApis() {}

    public static synchronized GeofencingApiClient getGeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        // A new application (a new test) gets a new engine.
        if (geofencingClient == null || geofencingClient.context != app) geofencingClient = new GeofencingApiClient(app);
        return geofencingClient;
    }
}
