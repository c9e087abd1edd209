/*
 * Wraps a TSGeofence and exposes its fields as read-only properties that read through to the
 * wrapped object on every access. A few values are converted on the way out: extras become a map,
 * the state timestamp in seconds becomes a Date, and the numeric entry state becomes an
 * EntryState. Builder forwards each setter to a TSGeofence.Builder, and build wraps that builder's
 * result in a new Geofence.
 */
package com.dorbefen.locationmanager.kotlin

import android.location.Location
import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject
import java.util.Date

/**
 * Kotlin wrapper for Geofence.
 *
 * Exposes immutable geofence properties and provides a standalone [Builder]
 * for constructing and configuring geofences:
 * ```kotlin
 * val geofence = Geofence.Builder()
 *     .setIdentifier("home")
 *     .setLatitude(45.5)
 *     .setLongitude(-73.6)
 *     .setRadius(200f)
 *     .setNotifyOnEntry(true)
 *     .setNotifyOnExit(true)
 *     .build()
 * ```
 */
class Geofence(internal val tsGeofence: TSGeofence) {

    // ── Properties (no setters) ──────────────────────────────────────────────

    val identifier: String
        get() = tsGeofence.identifier

    val latitude: Double
        get() = tsGeofence.latitude

    val longitude: Double
        get() = tsGeofence.longitude

    val radius: Float
        get() = tsGeofence.radius

    val notifyOnEntry: Boolean
        get() = tsGeofence.notifyOnEntry

    val notifyOnExit: Boolean
        get() = tsGeofence.notifyOnExit

    val notifyOnDwell: Boolean
        get() = tsGeofence.notifyOnDwell

    val loiteringDelay: Int
        get() = tsGeofence.loiteringDelay

    val hits: Int
        get() = tsGeofence.hits

    /**
     * Converted with Util.toMap on every read; a geofence without extras yields null.
     */
    val extras: Map<String, Any>?
        get() = tsGeofence.extras?.let { Util.toMap(it) }

    /**
     * Returned as the wrapped geofence holds it, with no conversion.
     */
    val vertices: List<List<Double?>?>
        get() = tsGeofence.vertices

    /** Center of the geofence as an Android [Location] (lat/lng). */
    val center: Location
        get() = tsGeofence.center

    val isPolygon: Boolean
        get() = tsGeofence.isPolygon

    // ── Derived ──────────────────────────────────────────────────────────────

    val stateUpdatedAt: Date?
        get() {
            // The stored value is in seconds; zero or less is treated as no recorded state change.
            val seconds = tsGeofence.stateUpdatedAt
            // Multiplying by 1000 gives milliseconds before truncation, e.g. 12.5 seconds becomes
            // a Date at 12500 ms.
            return if (seconds > 0) Date((seconds * 1000).toLong()) else null
        }

    /**
     * Compares the raw state number with the TSGeofence enum values.
     */
    val entryState: EntryState
        get() = when (tsGeofence.entryState) {
            // Any number other than the INSIDE or PENDING_EXIT values, including unknown ones,
            // falls through to OUTSIDE.
            TSGeofence.EntryState.INSIDE.value() -> EntryState.INSIDE
            TSGeofence.EntryState.PENDING_EXIT.value() -> EntryState.PENDING_EXIT
            else -> EntryState.OUTSIDE
        }

    // ── Serialization ────────────────────────────────────────────────────────

    fun toJson(): JSONObject = tsGeofence.toJson()

    fun toMap(): Map<String, Any> = tsGeofence.toMap()

    // ── Types ────────────────────────────────────────────────────────────────

    enum class EntryState { OUTSIDE, INSIDE, PENDING_EXIT }

    // ── Builder ──────────────────────────────────────────────────────────────

    /**
     * Builder for creating Geofence instances.
     */
    class Builder {
        /**
         * All configured values live in this wrapped builder; each setter returns this Builder so
         * calls can be chained.
         */
        private val builder = TSGeofence.Builder()

        fun setIdentifier(value: String): Builder {
            builder.setIdentifier(value); return this
        }

        fun setLatitude(value: Double): Builder {
            builder.setLatitude(value); return this
        }

        fun setLongitude(value: Double): Builder {
            builder.setLongitude(value); return this
        }

        fun setRadius(value: Float): Builder {
            builder.setRadius(value); return this
        }

        fun setNotifyOnEntry(value: Boolean): Builder {
            builder.setNotifyOnEntry(value); return this
        }

        fun setNotifyOnExit(value: Boolean): Builder {
            builder.setNotifyOnExit(value); return this
        }

        fun setNotifyOnDwell(value: Boolean): Builder {
            builder.setNotifyOnDwell(value); return this
        }

        fun setLoiteringDelay(value: Int): Builder {
            builder.setLoiteringDelay(value); return this
        }

        /**
         * The map is copied into a new JSONObject now, so later changes to the caller's map are
         * not seen by the builder.
         */
        fun setExtras(value: Map<String, Any?>): Builder {
            builder.setExtras(JSONObject(value)); return this
        }

        fun setVertices(value: List<List<Double?>?>): Builder {
            // The caller's list is passed along without a copy.
            builder.setVertices(value); return this
        }

        /**
         * Exceptions thrown by the wrapped builder's build pass through to the caller unchanged.
         */
        @Throws(TSGeofence.Exception::class)
        fun build(): Geofence {
            // A null result from the wrapped builder raises a NullPointerException here instead of
            // producing a Geofence.
            return Geofence(builder.build()!!)
        }
    }
}
