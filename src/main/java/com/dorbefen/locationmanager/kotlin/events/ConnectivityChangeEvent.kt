package com.dorbefen.locationmanager.kotlin.events

/** An event when network connectivity is gained or lost. */
class ConnectivityChangeEvent internal constructor(
    val hasConnection: Boolean,
) {
    override fun toString(): String = "ConnectivityChangeEvent(hasConnection=$hasConnection)"
}
