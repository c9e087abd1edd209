/*
 * Turns the callback-based geofence calls of BackgroundGeolocation into suspend functions that
 * coroutines can await. Each method wraps one adapter call in suspendCancellableCoroutine,
 * converts between Geofence and TSGeofence on the way in and out, and resumes the caller from the
 * adapter's callback. Failures surface as RuntimeException carrying the adapter's message, or a
 * fixed fallback text when that message is null. No state is held besides the context used to
 * reach the adapter.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback
import com.dorbefen.locationmanager.geofence.TSGeofence

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class GeofenceManager internal constructor(private val context: Context) {

    /**
     * Fetched through getInstance on every access instead of being stored, so each call repeats
     * the lookup with this context.
     */
    private val adapter
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * Suspends until the adapter reports success or failure; no cancellation handler is
     * registered, so cancelling the caller does not stop the adapter's add.
     */
    suspend fun add(geofence: Geofence) =
        suspendCancellableCoroutine<Unit> { cont ->
            adapter.addGeofence(geofence.tsGeofence, object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "addGeofence failed"))
                }
            })
        }

    /**
     * The whole list goes to the adapter in one addGeofences call, so one callback reports for the
     * entire batch.
     */
    suspend fun addAll(geofences: List<Geofence>) =
        suspendCancellableCoroutine<Unit> { cont ->
            adapter.addGeofences(geofences.map { it.tsGeofence }, object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "addGeofences failed"))
                }
            })
        }

    /**
     * The adapter callback has no failure branch, so the result arrives only through onResult.
     */
    suspend fun exists(identifier: String): Boolean =
        suspendCancellableCoroutine { cont ->
            adapter.geofenceExists(identifier, object : TSGeofenceExistsCallback {
                override fun onResult(exists: Boolean) {
                    cont.resume(exists)
                }
            })
        }

    suspend fun get(identifier: String): Geofence =
        suspendCancellableCoroutine { cont ->
            adapter.getGeofence(identifier, object : TSGetGeofenceCallback {
                override fun onSuccess(geofence: TSGeofence) {
                    cont.resume(Geofence(geofence))
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "getGeofence failed"))
                }
            })
        }

    suspend fun getAll(): List<Geofence> =
        suspendCancellableCoroutine { cont ->
            adapter.getGeofences(object : TSGetGeofencesCallback {
                override fun onSuccess(geofences: List<TSGeofence>) {
                    // Each TSGeofence is wrapped one-to-one, so an empty adapter list yields an
                    // empty result.
                    cont.resume(geofences.map { Geofence(it) })
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "getGeofences failed"))
                }
            })
        }

    suspend fun remove(identifier: String) =
        suspendCancellableCoroutine<Unit> { cont ->
            adapter.removeGeofence(identifier, object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "removeGeofence failed"))
                }
            })
        }

    /**
     * Null and an empty list differ: null removes every geofence through the no-argument overload,
     * while an empty list removes nothing.
     */
    suspend fun removeAll(identifiers: List<String>? = null) =
        suspendCancellableCoroutine<Unit> { cont ->
            val callback = object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "removeGeofences failed"))
                }
            }
            when {
                identifiers == null -> adapter.removeGeofences(callback)
                // Resuming here without calling the adapter makes removeAll(emptyList()) complete
                // at once; for listOf("a", "b") the else branch removes just those two
                // identifiers.
                identifiers.isEmpty() -> cont.resume(Unit)
                else -> adapter.removeGeofences(identifiers, callback)
            }
        }
}
