/*
 * Exposes the location filter settings as typed Kotlin properties. Each getter reads the filter
 * section of the geo state from TSConfig.getInstance for the context. Each setter opens an editor,
 * writes one field and commits. Enum settings are stored by id and turned back into enums with
 * fromId on read. Because every setter commits on its own, setting five properties performs five
 * separate commits.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy

class LocationFilterConfig internal constructor(private val context: Context) {
  /**
   * Looked up again on every access rather than captured once, so each read and write starts from
   * getInstance for the stored context.
   */
  private val tsConfig get() = TSConfig.getInstance(context)
  /**
   * Also re-evaluated per call, so a getter reads the filter section as it stands at that moment.
   */
  private val state get() = tsConfig.geo().filter
  /**
   * Runs block with a new editor as receiver and then commits it, so each setter call is its own
   * commit.
   */
  private inline fun edit(block: Editor.() -> Unit) { tsConfig.edit().apply(block).commit() }

  /**
   * Stored as the policy's id; reading maps that id back through LocationFilterPolicy.fromId.
   */
  var policy: LocationFilterPolicy
    get() = state.policy.let(LocationFilterPolicy::fromId)
    set(value) = edit { geo().filter().policy = value.id }

  var trackingAccuracyThreshold: Double
    get() = state.trackingAccuracyThreshold
    set(value) = edit { geo().filter().trackingAccuracyThreshold = value }

  var maxImpliedSpeed: Double
    get() = state.maxImpliedSpeed
    set(value) = edit { geo().filter().maxImpliedSpeed = value }

  var maxBurstDistance: Double
    get() = state.maxBurstDistance
    set(value) = edit { geo().filter().maxBurstDistance = value }

  var burstWindow: Double
    get() = state.burstWindow
    set(value) = edit { geo().filter().burstWindow = value }

  var rollingWindow: Int
    get() = state.rollingWindow
    set(value) = edit { geo().filter().rollingWindow = value }

  var odometerAccuracyThreshold: Double
    get() = state.odometerAccuracyThreshold
    set(value) = edit { geo().filter().odometerAccuracyThreshold = value }

  /**
   * Kept apart from policy: odometer filtering has its own id and is decoded the same way through
   * fromId.
   */
  var odometerPolicy: LocationFilterPolicy
    get() = state.odometerPolicy.let(LocationFilterPolicy::fromId)
    set(value) = edit { geo().filter().odometerPolicy = value.id }

  var odometerUseKalmanFilter: Boolean
    get() = state.odometerUseKalmanFilter
    set(value) = edit { geo().filter().odometerUseKalmanFilter = value }

  var useKalman: Boolean
    get() = state.useKalman
    set(value) = edit { geo().filter().useKalman = value }

  /**
   * Same id round trip as the policies, decoded through KalmanProfile.fromId.
   */
  var kalmanProfile: KalmanProfile
    get() = state.kalmanProfile.let(KalmanProfile::fromId)
    set(value) = edit { geo().filter().kalmanProfile = value.id }

  var filterDebug: Boolean
    get() = state.filterDebug
    set(value) = edit { geo().filter().filterDebug = value }

  var kalmanDebug: Boolean
    get() = state.kalmanDebug
    set(value) = edit { geo().filter().kalmanDebug = value }
}
