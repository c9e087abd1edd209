/*
 * Stages geolocation settings on a caller-supplied Editor without reading or committing anything.
 * Each setter forwards one change to editor.geo(), and each getter throws
 * UnsupportedOperationException. The class never calls commit, so the owner of the editor decides
 * when the staged changes are saved. The filter editor is built over the same editor, so its
 * changes are committed together with these. Reading goes through GeolocationConfig.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

@Suppress("unused")
class GeolocationConfigEditor(private val editor: Editor) {

    /**
     * Receives the same editor, so whatever it stages is saved by the same commit as the geo()
     * changes made here.
     */
    val filter = LocationFilterConfigEditor(editor)

    /**
     * Kotlin requires a getter for a var; throwing makes any read fail at once, including compound
     * updates such as stationaryRadius += 10 or deferTime++, which read before they write.
     */
    var allowIdenticalLocations: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setAllowIdenticalLocations(value) }

    var deferTime: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDeferTime(value) }

    /**
     * Only the enum's value field reaches the editor; GeolocationConfig maps it back with
     * fromValue when read.
     */
    var desiredAccuracy: DesiredAccuracy
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDesiredAccuracy(value.value) }

    var disableElasticity: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDisableElasticity(value) }

    var disableLocationAuthorizationAlert: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDisableLocationAuthorizationAlert(value) }

    var distanceFilter: Float
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDistanceFilter(value) }

    var elasticityMultiplier: Float
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setElasticityMultiplier(value) }

    var enableTimestampMeta: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setEnableTimestampMeta(value) }

    var fastestLocationUpdateInterval: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setFastestLocationUpdateInterval(value) }

    var geofenceInitialTriggerEntry: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setGeofenceInitialTriggerEntry(value) }

    var geofenceModeHighAccuracy: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setGeofenceModeHighAccuracy(value) }

    var geofenceProximityRadius: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setGeofenceProximityRadius(value) }

    /**
     * Stages the string form, e.g. WHEN_IN_USE is staged as "WhenInUse".
     */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setLocationAuthorizationRequest(value.value) }

    var locationTimeout: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setLocationTimeout(value) }

    var locationUpdateInterval: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setLocationUpdateInterval(value) }

    var stationaryRadius: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setStationaryRadius(value) }

    var stopAfterElapsedMinutes: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setStopAfterElapsedMinutes(value) }

    var stopTimeout: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setStopTimeout(value) }

    var useSignificantChangesOnly: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setUseSignificantChangesOnly(value) }
}
