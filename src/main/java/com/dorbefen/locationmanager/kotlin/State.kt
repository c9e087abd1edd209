package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.kotlin.config.TrackingMode

/**
 * Snapshot of the native state, as BGGeo.getState() read it.
 */
data class State(
  val enabled: Boolean,
  val isMoving: Boolean,
  val trackingMode: TrackingMode,
  val odometer: Double,
  val odometerError: Double,
  val schedulerEnabled: Boolean,
  val didDeviceReboot: Boolean,
  val isFirstBoot: Boolean,
)
