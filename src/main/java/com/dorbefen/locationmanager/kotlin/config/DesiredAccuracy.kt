/*
 * fromValue returns the first declared match, so 100 gives HIGH rather than NAVIGATION and 105
 * gives LOWEST; unmatched values give MEDIUM.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class DesiredAccuracy(val value: Int) {
  HIGH(100),
  MEDIUM(102),
  LOW(104),
  LOWEST(105),

  NAVIGATION(100),
  VERY_LOW(105);

  companion object {
    fun fromValue(value: Int): DesiredAccuracy {
      for (item in entries) {
        if (item.value == value) return item
      }
      return MEDIUM
    }
  }
}
