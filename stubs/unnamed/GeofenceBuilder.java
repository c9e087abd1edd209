// Stand-in for Play services' Geofence.Builder.
package unnamed;

public final class GeofenceBuilder {
    public int transitionTypes;
    private String requestId;
    private double latitude, longitude;
    private float radius = -1f;
    private long expirationDuration = -1L;
    private int loiteringDelay;

    public GeofenceBuilder setRequestId(String requestId) { this.requestId = requestId; return this; }

    public GeofenceBuilder setCircularRegion(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        return this;
    }

    public GeofenceBuilder setExpirationDuration(long millis) { this.expirationDuration = millis; return this; }

    public GeofenceBuilder setLoiteringDelay(int millis) { this.loiteringDelay = millis; return this; }

    public TriggeredGeofence build() {
        Checks.require("Request ID not set.", requestId != null);
        Checks.require("Geofence region not set.", radius > 0f);
        Checks.require("Geofence transition type not set.", transitionTypes != 0);
        return new TriggeredGeofence(requestId, latitude, longitude, radius, transitionTypes, loiteringDelay, expirationDuration);
    }
}
