/*
 * Forwards each assignment to the persistence section of the wrapped editor, so the properties
 * work as write-only setters. Every getter throws UnsupportedOperationException, so reading a
 * value here fails at runtime. Only extras names where to read instead. Enum-typed properties are
 * passed on as their underlying value rather than as enum instances.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor as TSEditor

import org.json.JSONObject

class PersistenceConfigEditor internal constructor(
    private val editor: TSEditor,
) {
    var disableProviderChangeRecord: Boolean
        get() =
            throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setDisableProviderChangeRecord(value)
        }

    var extras: Map<String, Any>
        get() = throw UnsupportedOperationException("Use config.persistence.extras to read")
        set(value) {
            // The map is wrapped in a JSONObject before it reaches the editor, so the editor
            // receives JSON rather than the Map itself.
            editor.persistence().setExtras(JSONObject(value))
        }

    var geofenceTemplate: String
        get() =
            throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setGeofenceTemplate(value)
        }

    var locationTemplate: String
        get() =
            throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setLocationTemplate(value)
        }

    var locationsOrderDirection: LocationsOrderDirection
        get() =
            throw UnsupportedOperationException()
        set(value) {
            // Only the enum's value field is passed to the editor, and persistMode below does the
            // same.
            editor.persistence().setLocationsOrderDirection(value.value)
        }

    var maxDaysToPersist: Int
        get() =
            throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setMaxDaysToPersist(value)
        }

    var maxRecordsToPersist: Int
        get() =
            throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setMaxRecordsToPersist(value)
        }

    var persistMode: PersistMode
        get() =
            throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setPersistMode(value.value)
        }
}
