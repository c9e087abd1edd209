package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.LocationFilterEvent as TSLocationFilterEvent

import org.json.JSONObject

/** An event when a location or geofence hit is filtered out. */
class LocationFilterEvent internal constructor(
    private val event: TSLocationFilterEvent,
) {
    /** What was filtered and why, e.g. "geofence-duplicate-enter". */
    val action: String
        get() = event.action

    val accuracy: Double
        get() = event.accuracy

    /** A second metric of the filter; -1 = n/a. */
    val metric: Double
        get() = event.metric

    val location: LocationEvent
        get() = LocationEvent(event.location)

    /** The geofence side of a filtered transition; null for a filtered location. */
    val geofence: TSLocationFilterEvent.GeofenceFilter?
        get() = event.geofence

    fun toJson(): JSONObject = event.toJson()
}
