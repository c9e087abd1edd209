package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.LocationFilterEvent as TSLocationFilterEvent

/** An event when a location or geofence hit is filtered out. */
class LocationFilterEvent internal constructor(
    private val event: TSLocationFilterEvent,
)
