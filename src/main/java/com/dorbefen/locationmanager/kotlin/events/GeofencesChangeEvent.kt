package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.GeofencesChangeEvent as TSGeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.Geofence

/** An event containing lists of Geofences activated or deactivated */
class GeofencesChangeEvent internal constructor(
    private val event: TSGeofencesChangeEvent,
) {
    /** The `identifiers` of geofences that have just been deactivated */
    val off: List<String>
        get() = event.deactivatedGeofences

    /** A list of [Geofence]s that have just been activated */
    val on: List<Geofence>
        get() = event.activatedGeofences.map { Geofence(it!!) }
}
