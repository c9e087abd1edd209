/*
 * Stages changes to the filter settings nested inside geo, over a LocationFilterState snapshot.
 * Each field has a pair of methods: the setter hands its value to put under the field name, and
 * the getter asks getOverride for that key with the base snapshot's value as the fallback. Reads
 * therefore reflect edits before anything is built. Unlike the top-level group editors, the
 * setters return void, so calls can't be chained. GeoEditor.filter() creates this editor, and
 * GeoEditor.build() folds its built state into the geo group.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

/** Edits the nested "geo.filter" group; getters return the staged value, else the base value. */
public final class LocationFilterEditor extends AbstractGroupEditor<LocationFilterState> {

    public LocationFilterEditor(LocationFilterState base, boolean trackExplicitChanges) {
        // "geo.filter" has the "group.key" form that FieldIndex gives nested groups: the geo group
        // followed by its filter field.
        super("geo.filter", base, trackExplicitChanges);
    }

    public int getPolicy() {
        // Example: when base.policy is 0 and nothing is staged, this returns 0; after setPolicy(2)
        // it returns 2.
        return getOverride("policy", base.policy);
    }

    public void setPolicy(int value) {
        put("policy", value);
    }

    public double getTrackingAccuracyThreshold() {
        return getOverride("trackingAccuracyThreshold", base.trackingAccuracyThreshold);
    }

    public void setTrackingAccuracyThreshold(double value) {
        put("trackingAccuracyThreshold", value);
    }

    public double getMaxImpliedSpeed() {
        return getOverride("maxImpliedSpeed", base.maxImpliedSpeed);
    }

    public void setMaxImpliedSpeed(double value) {
        put("maxImpliedSpeed", value);
    }

    public double getMaxBurstDistance() {
        return getOverride("maxBurstDistance", base.maxBurstDistance);
    }

    public void setMaxBurstDistance(double value) {
        put("maxBurstDistance", value);
    }

    public double getBurstWindow() {
        return getOverride("burstWindow", base.burstWindow);
    }

    public void setBurstWindow(double value) {
        put("burstWindow", value);
    }

    public int getRollingWindow() {
        return getOverride("rollingWindow", base.rollingWindow);
    }

    public void setRollingWindow(int value) {
        put("rollingWindow", value);
    }

    public double getOdometerAccuracyThreshold() {
        return getOverride("odometerAccuracyThreshold", base.odometerAccuracyThreshold);
    }

    public void setOdometerAccuracyThreshold(double value) {
        put("odometerAccuracyThreshold", value);
    }

    public int getOdometerPolicy() {
        return getOverride("odometerPolicy", base.odometerPolicy);
    }

    public void setOdometerPolicy(int value) {
        put("odometerPolicy", value);
    }

    public boolean getOdometerUseKalmanFilter() {
        // odometerUseKalmanFilter and useKalman are separate keys, so staging one leaves the other
        // getter's result unchanged.
        return getOverride("odometerUseKalmanFilter", base.odometerUseKalmanFilter);
    }

    public void setOdometerUseKalmanFilter(boolean value) {
        put("odometerUseKalmanFilter", value);
    }

    public boolean getUseKalman() {
        return getOverride("useKalman", base.useKalman);
    }

    public void setUseKalman(boolean value) {
        put("useKalman", value);
    }

    public int getKalmanProfile() {
        return getOverride("kalmanProfile", base.kalmanProfile);
    }

    public void setKalmanProfile(int value) {
        put("kalmanProfile", value);
    }

    public boolean getFilterDebug() {
        return getOverride("filterDebug", base.filterDebug);
    }

    public void setFilterDebug(boolean value) {
        put("filterDebug", value);
    }

    public boolean getKalmanDebug() {
        return getOverride("kalmanDebug", base.kalmanDebug);
    }

    public void setKalmanDebug(boolean value) {
        put("kalmanDebug", value);
    }
}
