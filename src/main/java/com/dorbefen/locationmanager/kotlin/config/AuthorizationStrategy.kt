/*
 * Maps each strategy to its stored string; fromValue matches exactly and case-sensitively, so
 * "sas" yields the JWT fallback.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class AuthorizationStrategy(val value: String) {
  JWT("JWT"),
  SAS("SAS");
  companion object {
    fun fromValue(value: String): AuthorizationStrategy {
      for (item in AuthorizationStrategy.entries) {
        if (item.value == value) {
          return item
        }
      }
      return JWT
    }
  }
}
