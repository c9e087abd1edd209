/*
 * Write-only view of the authorization settings over an editor owned by the caller. Setters and
 * reset forward to the editor's auth section without committing. Getters throw
 * UnsupportedOperationException, so current values must be read from AuthorizationConfig instead.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class AuthorizationConfigEditor internal constructor(private val editor: Editor) {

  var accessToken: String
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setAccessToken(value) }

  var expires: Long
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setExpires(value) }

  var refreshHeaders: Map<String,Any>
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setRefreshHeaders(value) }

  var refreshPayload: Map<String,Any>
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setRefreshPayload(value) }

  var refreshToken: String
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setRefreshToken(value) }

  var refreshUrl: String
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setRefreshUrl(value) }

  /**
   * Stores the enum's string value, such as "SAS" for SAS, which fromValue maps back on read.
   */
  var strategy: AuthorizationStrategy
    get() { throw UnsupportedOperationException() }
    set(value) { editor.auth().setStrategy(value.value) }

  fun reset() {
    editor.auth().reset()
  }
}
