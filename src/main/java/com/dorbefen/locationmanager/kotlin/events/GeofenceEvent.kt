/*
 * Wraps a geofence-crossing event and reads most values from its geofence, converting the geofence
 * extras to a Map. Each getter reads the wrapped event again on every access.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.GeofenceEvent as TSGeofenceEvent
import com.dorbefen.locationmanager.util.Util

import org.json.JSONObject

/** An event when crossing the boundary of a [Geofence] */
class GeofenceEvent internal constructor(
    private val event: TSGeofenceEvent,
) {
    val action: String
        get() = event.action

    /** User-supplied `extras` of the geofence */
    val extras: Map<String, Any>?
        get() =
            event.geofence.extras?.let { Util.toMap(it) }

    val identifier: String
        get() = event.geofence.identifier

    val latitude: Double
        get() = event.geofence.latitude

    /**
     * A new LocationEvent is built on every read, and the !! throws if the event carries no
     * location.
     */
    val location: LocationEvent
        get() = LocationEvent(event.locationEvent!!)

    val longitude: Double
        get() = event.geofence.longitude

    val radius: Float
        get() = event.geofence.radius

    fun toJson(): JSONObject = event.toJson()

    fun toMap(): Map<String, Any> = event.toMap()
}
