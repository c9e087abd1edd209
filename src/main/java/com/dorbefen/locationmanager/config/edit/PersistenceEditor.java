/*
 * Stages changes to the persistence settings over a PersistenceState snapshot, with one getter and
 * one void setter per field. The setters hand their values to put under the field name. The
 * getters call getOverride with the base field as the fallback, so a read after a set returns the
 * staged value before build() runs. Editor.persistence() creates one lazily from the base
 * persistence group.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.PersistenceState;

import org.json.JSONObject;

/** Edits the "persistence" group; getters return the staged value, else the base value. */
public final class PersistenceEditor extends AbstractGroupEditor<PersistenceState> {

    public PersistenceEditor(PersistenceState base, boolean trackExplicitChanges) {
        super("persistence", base, trackExplicitChanges);
    }

    public int getPersistMode() {
        return getOverride("persistMode", base.persistMode);
    }

    public void setPersistMode(int value) {
        put("persistMode", value);
    }

    public int getMaxDaysToPersist() {
        // Example: when base.maxDaysToPersist is 7 and nothing is staged, this returns 7; after
        // setMaxDaysToPersist(1) it returns 1.
        return getOverride("maxDaysToPersist", base.maxDaysToPersist);
    }

    public void setMaxDaysToPersist(int value) {
        put("maxDaysToPersist", value);
    }

    public int getMaxRecordsToPersist() {
        return getOverride("maxRecordsToPersist", base.maxRecordsToPersist);
    }

    public void setMaxRecordsToPersist(int value) {
        put("maxRecordsToPersist", value);
    }

    public boolean getDisableProviderChangeRecord() {
        return getOverride("disableProviderChangeRecord", base.disableProviderChangeRecord);
    }

    public void setDisableProviderChangeRecord(boolean value) {
        put("disableProviderChangeRecord", value);
    }

    public String getLocationTemplate() {
        return getOverride("locationTemplate", base.locationTemplate);
    }

    public void setLocationTemplate(String value) {
        put("locationTemplate", value);
    }

    public String getGeofenceTemplate() {
        return getOverride("geofenceTemplate", base.geofenceTemplate);
    }

    public void setGeofenceTemplate(String value) {
        put("geofenceTemplate", value);
    }

    public JSONObject getExtras() {
        // When extras is set by name, SpecIndex.coerce turns an incoming Map into a JSONObject for
        // a field of this type, so a Map still passes validation.
        return getOverride("extras", base.extras);
    }

    public void setExtras(JSONObject value) {
        put("extras", value);
    }

    public String getTimestampFormat() {
        return getOverride("timestampFormat", base.timestampFormat);
    }

    public void setTimestampFormat(String value) {
        put("timestampFormat", value);
    }

    public String getLocationsOrderDirection() {
        return getOverride("locationsOrderDirection", base.locationsOrderDirection);
    }

    public void setLocationsOrderDirection(String value) {
        put("locationsOrderDirection", value);
    }
}
