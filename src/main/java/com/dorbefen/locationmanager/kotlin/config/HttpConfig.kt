/*
 * Reads and writes the HTTP settings in TSConfig in the same way as the geolocation config: each
 * getter calls tsConfig.http() afresh, and each setter opens an editor, changes one field and
 * commits it. Header and param maps become a JSONObject on write and are turned back into a map
 * with Util.toMap on read. The method is stored as its string and decoded through
 * HttpMethod.fromValue.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context

import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.util.Util

import org.json.JSONObject

@Suppress("unused")
class HttpConfig internal constructor(private val context: Context) {
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    /**
     * Commit follows the block directly, so an exception thrown inside the block skips commit.
     */
    private fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()
        block(editor)
        editor.commit()
    }

    var autoSync: Boolean
        get() = tsConfig.http().autoSync
        set(value) = edit { http().setAutoSync(value) }

    var autoSyncThreshold: Int
        get() = tsConfig.http().autoSyncThreshold
        set(value) = edit { http().setAutoSyncThreshold(value) }

    var batchSync: Boolean
        get() = tsConfig.http().batchSync
        set(value) = edit { http().setBatchSync(value) }

    var disableAutoSyncOnCellular: Boolean
        get() = tsConfig.http().disableAutoSyncOnCellular
        set(value) = edit { http().setDisableAutoSyncOnCellular(value) }

    /**
     * The map is wrapped in a new JSONObject before it reaches the editor, so changing the map
     * returned by the getter writes nothing; assign a new map to save a change.
     */
    var headers: Map<String, Any>
        get() = Util.toMap(tsConfig.http().headers)
        set(value) = edit { http().setHeaders(JSONObject(value)) }

    var maxBatchSize: Int
        get() = tsConfig.http().maxBatchSize
        set(value) = edit { http().setMaxBatchSize(value) }

    /**
     * A stored string other than exactly POST, PUT or PATCH reads back as POST.
     */
    var method: HttpMethod
        get() = HttpMethod.fromValue(tsConfig.http().method)
        set(value) = edit { http().setMethod(value.value) }

    var params: Map<String, Any>
        get() = Util.toMap(tsConfig.http().params)
        set(value) = edit { http().setParams(JSONObject(value)) }

    var rootProperty: String
        get() = tsConfig.http().rootProperty
        set(value) = edit { http().setRootProperty(value) }

    var timeout: Int
        get() = tsConfig.http().timeout
        set(value) = edit { http().setTimeout(value) }

    var url: String
        get() = tsConfig.http().url
        set(value) = edit { http().setUrl(value) }
}
