/*
 * Stages changes to the geo settings over a GeoState snapshot and owns an optional nested editor
 * for its filter member. The plain setters hand their values to put under the state's field names
 * and return this for chaining. filter() lazily creates a LocationFilterEditor from the base
 * filter. build() first stages that editor's built LocationFilterState as the "filter" value and
 * then delegates to the inherited build, so filter edits made through filter() end up in the
 * GeoState that Editor.build() produces.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.GeoState;

/** Edits the "geo" group; filter() gives the nested "geo.filter" editor, merged by build(). */
public final class GeoEditor extends AbstractGroupEditor<GeoState> {

    /**
     * Null until filter() is first called, and while it is null build() stages no "filter" value
     * at all.
     */
    private LocationFilterEditor filterEditor;

    public GeoEditor(GeoState base, boolean trackExplicitChanges) {
        super("geo", base, trackExplicitChanges);
    }

    @Override
    public GeoState build() {
        // The filter value is staged before super.build() so that the nested result is part of the
        // GeoState it returns.
        if (filterEditor != null) {
            put("filter", filterEditor.build());
        }
        return super.build();
    }

    public LocationFilterEditor filter() {
        if (filterEditor == null) {
            // The editor is seeded from this editor's base filter and gets the same tracking flag.
            // It is kept in the field, so every later call returns the same editor and its staged
            // edits.
            filterEditor = new LocationFilterEditor(this.base.filter, trackExplicit);
        }
        return filterEditor;
    }

    public GeoEditor setAllowIdenticalLocations(boolean value) {
        put("allowIdenticalLocations", value);
        return this;
    }

    public GeoEditor setDeferTime(long value) {
        put("deferTime", value);
        return this;
    }

    public GeoEditor setDesiredAccuracy(int value) {
        put("desiredAccuracy", value);
        return this;
    }

    public GeoEditor setDisableElasticity(boolean value) {
        put("disableElasticity", value);
        return this;
    }

    public GeoEditor setDisableLocationAuthorizationAlert(boolean value) {
        put("disableLocationAuthorizationAlert", value);
        return this;
    }

    public GeoEditor setDistanceFilter(float value) {
        put("distanceFilter", value);
        return this;
    }

    public GeoEditor setElasticityMultiplier(float value) {
        put("elasticityMultiplier", value);
        return this;
    }

    public GeoEditor setEnableTimestampMeta(boolean value) {
        put("enableTimestampMeta", value);
        return this;
    }

    public GeoEditor setFastestLocationUpdateInterval(long value) {
        put("fastestLocationUpdateInterval", value);
        return this;
    }

    public GeoEditor setGeofenceInitialTriggerEntry(boolean value) {
        put("geofenceInitialTriggerEntry", value);
        return this;
    }

    public GeoEditor setGeofenceModeHighAccuracy(boolean value) {
        put("geofenceModeHighAccuracy", value);
        return this;
    }

    public GeoEditor setGeofenceProximityRadius(long value) {
        put("geofenceProximityRadius", value);
        return this;
    }

    public GeoEditor setLocationAuthorizationRequest(String value) {
        put("locationAuthorizationRequest", value);
        return this;
    }

    public GeoEditor setLocationTimeout(int value) {
        put("locationTimeout", value);
        return this;
    }

    public GeoEditor setLocationUpdateInterval(long value) {
        put("locationUpdateInterval", value);
        return this;
    }

    public GeoEditor setStationaryRadius(int value) {
        put("stationaryRadius", value);
        return this;
    }

    public GeoEditor setStopAfterElapsedMinutes(long value) {
        put("stopAfterElapsedMinutes", value);
        return this;
    }

    public GeoEditor setStopTimeout(long value) {
        put("stopTimeout", value);
        return this;
    }

    public GeoEditor setUseSignificantChangesOnly(boolean value) {
        put("useSignificantChangesOnly", value);
        return this;
    }
}
