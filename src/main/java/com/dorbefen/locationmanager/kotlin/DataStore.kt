package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Coroutine-based data store for stored location records.
 */
class DataStore(private val context: Context) {

    companion object {
        const val ORDER_ASC = 1
        const val ORDER_DESC = -1
    }

    /**
     * Fetches the instance through getInstance(context) on every access rather than holding a
     * reference.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * Get stored records.
     * @param limit max records to return (ignored unless > 0)
     * @param offset skip first N records
     * @param page page number (ignored when offset is set)
     * @param order [ORDER_ASC] or [ORDER_DESC]
     * @return list of record maps
     */
    suspend fun all(
        limit: Int = 0,
        offset: Int = 0,
        page: Int = 0,
        order: Int = 0
    ): List<Map<String, Any>> = suspendCancellableCoroutine { cont ->
        val query = com.dorbefen.locationmanager.data.LocationQuery.create()
        // Zero or negative arguments leave the query's own defaults in place.
        if (limit > 0) query.setLimit(limit)
        // When both are given, offset wins and page is never applied.
        if (offset > 0) query.setOffset(offset)
        else if (page > 0) query.setPage(page)
        if (order != 0) query.setOrder(order)

        // A page of records that is empty still resumes, with an empty list.
        adapter.getLocations(query, object : TSGetLocationsCallback {
            override fun onSuccess(locations: List<com.dorbefen.locationmanager.data.LocationModel>) {
                val list = mutableListOf<Map<String, Any>>()
                // Records without json are dropped, so the list can be shorter than getCount().
                locations.forEach { record ->
                    record.json?.let { json ->
                        val map = mutableMapOf<String, Any>()
                        /**
                         * Values are copied as JSONObject.get returns them, so nested objects and
                         * arrays stay JSONObject or JSONArray, not maps.
                         */
                        json.keys().forEach { key -> map[key] = json.get(key) }
                        list.add(map)
                    }
                }
                cont.resume(list)
            }

            override fun onFailure(error: Int?) {
                // The error code goes into the message as is; a null code reads "null".
                cont.resumeWithException(RuntimeException("getLocations error: $error"))
            }
        })
    }

    /**
     * Destroy single record.
     */
    fun destroy(uuid: String) {
        // Returns without waiting for the deletion to finish; use the callback form to await a
        // result.
        adapter.destroyLocation(uuid)
    }

    /** Destroy all stored records. */
    fun destroyAll() {
        adapter.destroyLocations()
    }

    /**
     * Destroy all stored records asynchronously.
     * Resumes once the records have been destroyed.
     */
    suspend fun destroyAllAsync(): Unit = suspendCancellableCoroutine { cont ->
        adapter.destroyLocations(object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                // A null message falls back to a fixed text, so the exception always carries one.
                cont.resumeWithException(RuntimeException(error ?: "destroyLocations failed"))
            }
        })
    }

    /** The number of records stored. */
    fun getCount(): Int = adapter.getCount()

    /**
     * Insert a location record.
     * @param params location map.
     * @return uuid of the inserted record
     */
    suspend fun insert(params: Map<String, Any?>): String = suspendCancellableCoroutine { cont ->
        val json = org.json.JSONObject(params)
        // Resumes with the uuid the adapter assigns; any failure is raised as a RuntimeException.
        adapter.insertLocation(json, object : TSInsertLocationCallback {
            override fun onSuccess(uuid: String) { cont.resume(uuid) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "insertLocation failed"))
            }
        })
    }

    /**
     * Sync stored records. Resumes when sync is complete.
     * @return list of synced record maps
     */
    suspend fun sync(): List<Map<String, Any>> = suspendCancellableCoroutine { cont ->
        adapter.sync(object : TSSyncCallback {
            // Converts records exactly like all(): records without json are skipped and values
            // are not deep-converted.
            override fun onSuccess(records: List<com.dorbefen.locationmanager.data.LocationModel>) {
                val list = mutableListOf<Map<String, Any>>()
                records.forEach { record ->
                    record.json?.let { json ->
                        val map = mutableMapOf<String, Any>()
                        json.keys().forEach { key -> map[key] = json.get(key) }
                        list.add(map)
                    }
                }
                cont.resume(list)
            }

            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "sync failed"))
            }
        })
    }
}
