/*
 * Holds the immutable location-tracking and geofencing settings, with the nested filter group. The
 * no-argument constructor passes twenty defaults to the full constructor, which assigns them in
 * field order.
 */
package com.dorbefen.locationmanager.config.state;

import com.google.android.gms.location.Priority;

/** The "geo" group. Constructor parameters follow the field names in alphabetical order. */
public final class GeoState {
    public final boolean allowIdenticalLocations;
    public final long deferTime;
    /** A fused priority code (100 high .. 105 passive). */
    public final int desiredAccuracy;
    public final boolean disableElasticity;
    public final boolean disableLocationAuthorizationAlert;
    public final float distanceFilter;
    public final float elasticityMultiplier;
    public final boolean enableTimestampMeta;
    public final long fastestLocationUpdateInterval;
    /**
     * Nested filter settings, held by reference.
     */
    public final LocationFilterState filter;
    public final boolean geofenceInitialTriggerEntry;
    public final boolean geofenceModeHighAccuracy;
    public final long geofenceProximityRadius;
    public final String locationAuthorizationRequest;
    public final int locationTimeout;
    public final long locationUpdateInterval;
    /** Metres; 0 or less falls back to 150. */
    public final int stationaryRadius;
    public final long stopAfterElapsedMinutes;
    public final long stopTimeout;
    public final boolean useSignificantChangesOnly;

    public GeoState() {
        // Defaults by position: desiredAccuracy is the fused high-accuracy priority,
        // distanceFilter 10, elasticityMultiplier 1, fastest interval 500,
        // geofenceInitialTriggerEntry true, proximity radius 1000, authorization request "Always",
        // locationTimeout 60, update interval 1000, stationaryRadius 25 and stopTimeout 5. All
        // other flags are false and the remaining longs are 0. Several long and boolean parameters
        // sit side by side, so a misplaced argument still compiles.
        this(false, 0L, Priority.PRIORITY_HIGH_ACCURACY, false, false, 10f, 1f, false, 500L, new LocationFilterState(), true, false, 1000L, "Always", 60, 1000L, 25, 0L, 5L, false);
    }

    /**
     * The twenty parameters follow alphabetical field order. No range checks happen here, so a
     * value such as a stationaryRadius of 0 is stored as given.
     */
    public GeoState(boolean allowIdenticalLocations, long deferTime, int desiredAccuracy, boolean disableElasticity, boolean disableLocationAuthorizationAlert, float distanceFilter, float elasticityMultiplier, boolean enableTimestampMeta, long fastestLocationUpdateInterval, LocationFilterState filter, boolean geofenceInitialTriggerEntry, boolean geofenceModeHighAccuracy, long geofenceProximityRadius, String locationAuthorizationRequest, int locationTimeout, long locationUpdateInterval, int stationaryRadius, long stopAfterElapsedMinutes, long stopTimeout, boolean useSignificantChangesOnly) {
        this.allowIdenticalLocations = allowIdenticalLocations;
        this.deferTime = deferTime;
        this.desiredAccuracy = desiredAccuracy;
        this.disableElasticity = disableElasticity;
        this.disableLocationAuthorizationAlert = disableLocationAuthorizationAlert;
        this.distanceFilter = distanceFilter;
        this.elasticityMultiplier = elasticityMultiplier;
        this.enableTimestampMeta = enableTimestampMeta;
        this.fastestLocationUpdateInterval = fastestLocationUpdateInterval;
        this.filter = filter;
        this.geofenceInitialTriggerEntry = geofenceInitialTriggerEntry;
        this.geofenceModeHighAccuracy = geofenceModeHighAccuracy;
        this.geofenceProximityRadius = geofenceProximityRadius;
        this.locationAuthorizationRequest = locationAuthorizationRequest;
        this.locationTimeout = locationTimeout;
        this.locationUpdateInterval = locationUpdateInterval;
        this.stationaryRadius = stationaryRadius;
        this.stopAfterElapsedMinutes = stopAfterElapsedMinutes;
        this.stopTimeout = stopTimeout;
        this.useSignificantChangesOnly = useSignificantChangesOnly;
    }
}
