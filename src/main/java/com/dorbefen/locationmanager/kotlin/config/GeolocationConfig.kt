/*
 * Reads and writes the geolocation settings held by TSConfig, one property per setting. Each
 * getter looks up TSConfig for the context and reads its geo() section afresh, so a read returns
 * what is stored at that moment rather than a copy kept here. Each setter goes through edit, which
 * opens an editor, stages one geo() change and commits it, so every assignment is a commit of its
 * own. Enum-typed settings are written as their value field and turned back into enums through
 * fromValue on read.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context

import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor

@Suppress("unused")
class GeolocationConfig internal constructor(private val context: Context) {
    /**
     * Filter settings are handled by a separate object built from the same context, created once
     * when this config is created.
     */
    val filter = LocationFilterConfig(context)

    /**
     * No backing field: TSConfig.getInstance runs on every access, so each read and each edit goes
     * through whatever instance it returns at that time.
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    private val state
        get() = tsConfig.geo()

    /**
     * The block must only stage changes on the editor it receives, since commit runs as soon as it
     * returns; if the block throws, commit is never reached.
     */
    private fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()
        block(editor)
        editor.commit()
    }

    /**
     * Assigning three properties in a row, such as distanceFilter, stopTimeout and deferTime,
     * makes three separate commits; GeolocationConfigEditor stages changes on one shared editor
     * instead.
     */
    var allowIdenticalLocations: Boolean
        get() = state.allowIdenticalLocations
        set(value) = edit { geo().setAllowIdenticalLocations(value) }

    var deferTime: Long
        get() = state.deferTime
        set(value) = edit { geo().setDeferTime(value) }

    /**
     * Only value is written; the getter rebuilds the enum from the stored form with
     * DesiredAccuracy.fromValue.
     */
    var desiredAccuracy: DesiredAccuracy
        get() = DesiredAccuracy.fromValue(state.desiredAccuracy)
        set(value) = edit { geo().setDesiredAccuracy(value.value) }

    var disableElasticity: Boolean
        get() = state.disableElasticity
        set(value) = edit { geo().setDisableElasticity(value) }

    var disableLocationAuthorizationAlert: Boolean
        get() = state.disableLocationAuthorizationAlert
        set(value) = edit { geo().setDisableLocationAuthorizationAlert(value) }

    var distanceFilter: Float
        get() = state.distanceFilter
        set(value) = edit { geo().setDistanceFilter(value) }

    var elasticityMultiplier: Float
        get() = state.elasticityMultiplier
        set(value) = edit { geo().setElasticityMultiplier(value) }

    var enableTimestampMeta: Boolean
        get() = state.enableTimestampMeta
        set(value) = edit { geo().setEnableTimestampMeta(value) }

    var fastestLocationUpdateInterval: Long
        get() = state.fastestLocationUpdateInterval
        set(value) = edit { geo().setFastestLocationUpdateInterval(value) }

    var geofenceInitialTriggerEntry: Boolean
        get() = state.geofenceInitialTriggerEntry
        set(value) = edit { geo().setGeofenceInitialTriggerEntry(value) }

    var geofenceModeHighAccuracy: Boolean
        get() = state.geofenceModeHighAccuracy
        set(value) = edit { geo().setGeofenceModeHighAccuracy(value) }

    var geofenceProximityRadius: Long
        get() = state.geofenceProximityRadius
        set(value) = edit { geo().setGeofenceProximityRadius(value) }

    /**
     * A stored string that matches no entry exactly reads back as ALWAYS, so the getter never
     * fails but can differ from what is stored.
     */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() = LocationAuthorizationRequest.fromValue(state.locationAuthorizationRequest)
        set(value) = edit { geo().setLocationAuthorizationRequest(value.value) }

    var locationTimeout: Int
        get() = state.locationTimeout
        set(value) = edit { geo().setLocationTimeout(value) }

    var locationUpdateInterval: Long
        get() = state.locationUpdateInterval
        set(value) = edit { geo().setLocationUpdateInterval(value) }

    var stationaryRadius: Int
        get() = state.stationaryRadius
        set(value) = edit { geo().setStationaryRadius(value) }

    var stopAfterElapsedMinutes: Long
        get() = state.stopAfterElapsedMinutes
        set(value) = edit { geo().setStopAfterElapsedMinutes(value) }

    var stopTimeout: Long
        get() = state.stopTimeout
        set(value) = edit { geo().setStopTimeout(value) }

    var useSignificantChangesOnly: Boolean
        get() = state.useSignificantChangesOnly
        set(value) = edit { geo().setUseSignificantChangesOnly(value) }
}
