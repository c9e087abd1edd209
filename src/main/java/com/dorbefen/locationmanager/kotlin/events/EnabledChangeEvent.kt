package com.dorbefen.locationmanager.kotlin.events

/** An event when tracking is switched on or off. */
class EnabledChangeEvent internal constructor(
    val enabled: Boolean,
) {
    override fun toString(): String = "EnabledChangeEvent(enabled=$enabled)"
}
