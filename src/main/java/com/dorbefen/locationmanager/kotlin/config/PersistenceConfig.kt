/*
 * Typed access to the persistence settings in TSConfig. Each get reads the persistence state
 * afresh. Each set opens an editor, changes one field and commits. Enum settings are stored as raw
 * values and decoded with fromValue, so an unknown stored number reads back as ALL and an unknown
 * string as ASC.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject

class PersistenceConfig internal constructor(private val context: Context) {
  private val tsConfig get() = TSConfig.getInstance(context)
  private val state get() = tsConfig.persistence()
  private inline fun edit(block: Editor.() -> Unit) { tsConfig.edit().apply(block).commit() }

  /**
   * Decoded through PersistMode.fromValue, so a stored 0 reads as NONE and a stored 3 reads as
   * ALL.
   */
  var persistMode: PersistMode
    get() = state.persistMode.let(PersistMode::fromValue)
    set(value) = edit { persistence().persistMode = value.value }

  var maxDaysToPersist: Int
    get() = state.maxDaysToPersist
    set(value) = edit { persistence().maxDaysToPersist = value }

  var maxRecordsToPersist: Int
    get() = state.maxRecordsToPersist
    set(value) = edit { persistence().maxRecordsToPersist = value }

  var disableProviderChangeRecord: Boolean
    get() = state.disableProviderChangeRecord
    set(value) = edit { persistence().disableProviderChangeRecord = value }

  var locationTemplate: String
    get() = state.locationTemplate
    set(value) = edit { persistence().locationTemplate = value }

  var geofenceTemplate: String
    get() = state.geofenceTemplate
    set(value) = edit { persistence().geofenceTemplate = value }

  /**
   * The setter wraps the map with JSONObject(value), and the getter converts the stored JSONObject
   * back with Util.toMap. Extras therefore round-trip through JSON rather than being kept as the
   * map passed in.
   */
  var extras: Map<String, Any>
    get() = Util.toMap(state.extras)
    set(value) = edit { persistence().extras = JSONObject(value) }

  var timestampFormat: String
    get() = state.timestampFormat
    set(value) = edit { persistence().timestampFormat = value }

  /**
   * Round-trips through the string value: a stored "DESC" reads as DESC and anything unmatched
   * reads as ASC.
   */
  var locationsOrderDirection: LocationsOrderDirection
    get() = state.locationsOrderDirection.let(LocationsOrderDirection::fromValue)
    set(value) = edit { persistence().locationsOrderDirection = value.value }
}
