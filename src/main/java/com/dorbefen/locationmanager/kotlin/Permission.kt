/*
 * Names the two permission kinds, each carrying a lowercase string value.
 */
package com.dorbefen.locationmanager.kotlin

enum class Permission(val value: String) {
    LOCATION("location"),
    MOTION("motion"),
}
