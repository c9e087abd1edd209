package com.dorbefen.locationmanager.kotlin

/**
 * JWT credentials for BGGeo.ready: the API url, the tokens, and the expiry (epoch ms) of the
 * access token.
 */
data class TransistorToken(
  val apiUrl: String,
  val accessToken: String,
  val refreshToken: String,
  val refreshUrl: String,
  val expires: Long,
) {
  companion object {
    /**
     * Body POSTed to refreshUrl; the HTTP service puts the stored refresh token in place of
     * "{refreshToken}".
     */
    val REFRESH_PAYLOAD: Map<String, Any> = mapOf("refresh_token" to "{refreshToken}")
  }
}
