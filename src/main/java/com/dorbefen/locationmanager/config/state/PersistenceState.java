/*
 * Holds the immutable storage settings for records. The no-argument constructor supplies defaults
 * to the full constructor by position.
 */
package com.dorbefen.locationmanager.config.state;

import org.json.JSONObject;

/** The "persistence" group. Constructor parameters follow the field names in alphabetical order. */
public final class PersistenceState {
    public final boolean disableProviderChangeRecord;
    /**
     * A mutable JSONObject behind a final reference; each default state gets a fresh, empty one.
     */
    public final JSONObject extras;
    public final String geofenceTemplate;
    public final String locationTemplate;
    public final String locationsOrderDirection;
    public final int maxDaysToPersist;
    public final int maxRecordsToPersist;
    /** 2 ALL, 1 LOCATION, 0 NONE, -1 GEOFENCE. */
    public final int persistMode;
    public final String timestampFormat;

    public PersistenceState() {
        // Defaults are the provider-change record kept, empty extras and templates, order "ASC",
        // maxDaysToPersist 1, maxRecordsToPersist -1, persistMode 2 (ALL) and an empty
        // timestampFormat.
        this(false, new JSONObject(), "", "", "ASC", 1, -1, 2, "");
    }

    public PersistenceState(boolean disableProviderChangeRecord, JSONObject extras, String geofenceTemplate, String locationTemplate, String locationsOrderDirection, int maxDaysToPersist, int maxRecordsToPersist, int persistMode, String timestampFormat) {
        this.disableProviderChangeRecord = disableProviderChangeRecord;
        this.extras = extras;
        this.geofenceTemplate = geofenceTemplate;
        this.locationTemplate = locationTemplate;
        this.locationsOrderDirection = locationsOrderDirection;
        this.maxDaysToPersist = maxDaysToPersist;
        this.maxRecordsToPersist = maxRecordsToPersist;
        this.persistMode = persistMode;
        this.timestampFormat = timestampFormat;
    }
}
