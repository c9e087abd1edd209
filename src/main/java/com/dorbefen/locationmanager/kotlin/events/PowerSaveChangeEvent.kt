package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent

/** An event when the device's power-save mode is switched. */
class PowerSaveChangeEvent internal constructor(
    private val event: PowerSaveModeChangeEvent,
) {
    val isPowerSaveMode: Boolean
        get() = event.isPowerSaveMode

    override fun toString(): String = "PowerSaveChangeEvent(isPowerSaveMode=$isPowerSaveMode)"
}
