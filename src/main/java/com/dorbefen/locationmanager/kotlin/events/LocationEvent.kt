/*
 * Wraps the SDK's own LocationEvent, imported as TSLocationEvent because it has the same name;
 * location reads through to it on each access.
 */
package com.dorbefen.locationmanager.kotlin.events

import android.location.Location
import com.dorbefen.locationmanager.event.LocationEvent as TSLocationEvent

/** An event carrying a location fix. */
class LocationEvent internal constructor(
    private val event: TSLocationEvent,
) {
    val location: Location
        get() = event.location

    override fun toString(): String = "LocationEvent($location)"
}
