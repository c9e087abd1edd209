// Stand-in for Play services' Geofence (the circular fence value object).
package unnamed;

public final class TriggeredGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final int transitionTypes;
    public final int loiteringDelay;
    public final long expirationDuration;

    public TriggeredGeofence(String identifier, double latitude, double longitude, float radius,
                             int transitionTypes, int loiteringDelay, long expirationDuration) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.loiteringDelay = loiteringDelay;
        this.expirationDuration = expirationDuration;
    }
}
