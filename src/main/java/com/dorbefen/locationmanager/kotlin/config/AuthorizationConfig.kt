/*
 * Exposes the stored authorization settings of the shared TSConfig as Kotlin properties. Each read
 * takes the current AuthState from the TSConfig instance for the stored context. Each assignment,
 * and also reset, opens an editor, makes one change and commits it. The strategy is stored as a
 * string and converted through AuthorizationStrategy in both directions.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AuthState

class AuthorizationConfig internal constructor(private val context: Context) {
  private val tsConfig: TSConfig
    get() = TSConfig.getInstance(context)

  private fun edit(block: Editor.() -> Unit) {
    val editor = tsConfig.edit()
    editor.block()
    editor.commit()
  }

  private val state: AuthState
    get() = tsConfig.auth()

  var accessToken: String
    get() = state.accessToken
    set(value) = edit { auth().setAccessToken(value) }

  var expires: Long
    get() = state.expires
    set(value) = edit { auth().setExpires(value) }

  var refreshHeaders: Map<String, Any>
    get() = state.refreshHeaders
    set(value) = edit { auth().setRefreshHeaders(value) }

  var refreshPayload: Map<String, Any>
    get() = state.refreshPayload
    set(value) = edit { auth().setRefreshPayload(value) }

  var refreshToken: String
    get() = state.refreshToken
    set(value) = edit { auth().setRefreshToken(value) }

  var refreshUrl: String
    get() = state.refreshUrl
    set(value) = edit { auth().setRefreshUrl(value) }

  var strategy: AuthorizationStrategy
    get() {
      // An unrecognised stored string yields JWT, the fallback of fromValue.
      return AuthorizationStrategy.fromValue(state.strategy)
    }
    set(value) = edit { auth().setStrategy(value.value) }

  fun reset() {
    edit {
      auth().reset()
    }
  }
}
