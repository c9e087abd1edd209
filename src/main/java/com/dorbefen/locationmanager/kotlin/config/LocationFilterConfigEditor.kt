/*
 * Write-only counterpart of LocationFilterConfig. It sets filter fields on an Editor supplied by
 * the caller instead of opening and committing its own, so several values can be batched into one
 * commit made by whoever owns the editor. Each setter forwards to editor.geo().filter() and stores
 * enums by their id, the same form LocationFilterConfig decodes. The @JvmName annotations fix the
 * Java-visible accessor names as getX and setX.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy

/**
 * Keeps the editor without ever committing it; nothing written here is stored until the editor's
 * owner commits.
 */
class LocationFilterConfigEditor internal constructor(private val editor: Editor) {
  // NOTE properties are WRITE-ONLY here. The only way to READ is from the config object, See LocationFilterConfig.
  var policy: LocationFilterPolicy
    /**
     * A Kotlin var needs a getter, but this one throws on every read. Kotlin code such as reading
     * a value back, or a compound assignment like rollingWindow += 1 that reads before writing,
     * therefore fails at runtime.
     */
    @JvmName("getPolicy") get() = throw UnsupportedOperationException()
    /**
     * Writes value.id, the form that LocationFilterConfig.policy later decodes with fromId.
     */
    @JvmName("setPolicy") set(value) { editor.geo().filter().policy = value.id }

  var trackingAccuracyThreshold: Double
    @JvmName("getTrackingAccuracyThreshold") get() = throw UnsupportedOperationException()
    @JvmName("setTrackingAccuracyThreshold") set(value) { editor.geo().filter().trackingAccuracyThreshold = value }

  var maxImpliedSpeed: Double
    @JvmName("getMaxImpliedSpeed") get() = throw UnsupportedOperationException()
    @JvmName("setMaxImpliedSpeed") set(value) { editor.geo().filter().maxImpliedSpeed = value }

  var maxBurstDistance: Double
    @JvmName("getMaxBurstDistance") get() = throw UnsupportedOperationException()
    @JvmName("setMaxBurstDistance") set(value) { editor.geo().filter().maxBurstDistance = value }

  var burstWindow: Double
    @JvmName("getBurstWindow") get() = throw UnsupportedOperationException()
    @JvmName("setBurstWindow") set(value) { editor.geo().filter().burstWindow = value }

  var rollingWindow: Int
    @JvmName("getRollingWindow") get() = throw UnsupportedOperationException()
    @JvmName("setRollingWindow") set(value) { editor.geo().filter().rollingWindow = value }

  var odometerAccuracyThreshold: Double
    @JvmName("getOdometerAccuracyThreshold") get() = throw UnsupportedOperationException()
    @JvmName("setOdometerAccuracyThreshold") set(value) { editor.geo().filter().odometerAccuracyThreshold = value }

  var odometerPolicy: LocationFilterPolicy
    @JvmName("getOdometerPolicy") get() = throw UnsupportedOperationException()
    /**
     * Like policy, this stores only the id, in the separate odometerPolicy field.
     */
    @JvmName("setOdometerPolicy") set(value) { editor.geo().filter().odometerPolicy = value.id }

  var odometerUseKalmanFilter: Boolean
    @JvmName("getOdometerUseKalmanFilter") get() = throw UnsupportedOperationException()
    @JvmName("setOdometerUseKalmanFilter") set(value) { editor.geo().filter().odometerUseKalmanFilter = value }

  var useKalman: Boolean
    @JvmName("getUseKalman") get() = throw UnsupportedOperationException()
    @JvmName("setUseKalman") set(value) { editor.geo().filter().useKalman = value }

  var kalmanProfile: KalmanProfile
    @JvmName("getKalmanProfile") get() = throw UnsupportedOperationException()
    /**
     * Stores the profile's id; KalmanProfile.fromId on the config side reverses it.
     */
    @JvmName("setKalmanProfile") set(value) { editor.geo().filter().kalmanProfile = value.id }

  var filterDebug: Boolean
    @JvmName("getFilterDebug") get() = throw UnsupportedOperationException()
    @JvmName("setFilterDebug") set(value) { editor.geo().filter().filterDebug = value }

  var kalmanDebug: Boolean
    @JvmName("getKalmanDebug") get() = throw UnsupportedOperationException()
    @JvmName("setKalmanDebug") set(value) { editor.geo().filter().kalmanDebug = value }
}
