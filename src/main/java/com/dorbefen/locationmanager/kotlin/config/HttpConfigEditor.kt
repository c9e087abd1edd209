/*
 * Stages HTTP settings on a caller-supplied Editor as the write-only counterpart of HttpConfig.
 * Each setter forwards one change to editor.http(); nothing here reads or commits, so the owner of
 * the editor decides when the batch is saved. Every getter throws, and four of them carry a
 * message pointing to the matching config.http property.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

import org.json.JSONObject

@Suppress("unused")
class HttpConfigEditor(private val editor: Editor) {

    var autoSync: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setAutoSync(value) }

    var autoSyncThreshold: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setAutoSyncThreshold(value) }

    var batchSync: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setBatchSync(value) }

    var disableAutoSyncOnCellular: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setDisableAutoSyncOnCellular(value) }

    /**
     * JSONObject(value) copies the map's entries at assignment, so later changes to the same map
     * are not staged.
     */
    var headers: Map<String, Any>
        get() = throw UnsupportedOperationException("Use config.http.headers to read")
        set(value) { editor.http().setHeaders(JSONObject(value)) }

    var maxBatchSize: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setMaxBatchSize(value) }

    /**
     * Stages only the string, e.g. PATCH becomes "PATCH".
     */
    var method: HttpMethod
        get() = throw UnsupportedOperationException("Use config.http.method to read")
        set(value) { editor.http().setMethod(value.value) }

    var params: Map<String, Any>
        get() = throw UnsupportedOperationException("Use config.http.params to read")
        set(value) { editor.http().setParams(JSONObject(value)) }

    var rootProperty: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setRootProperty(value) }

    var timeout: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setTimeout(value) }

    var url: String
        get() = throw UnsupportedOperationException("Use config.http.url to read")
        set(value) { editor.http().setUrl(value) }
}
