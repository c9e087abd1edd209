/*
 * Reports device model, manufacturer, version and platform by delegating to the device-level
 * DeviceInfo singleton, while the framework name is fixed.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

/**
 * Device information.
 */
class DeviceInfo(private val context: Context) {

    /**
     * Fetched again from getInstance on each access rather than cached.
     */
    private val info: com.dorbefen.locationmanager.device.DeviceInfo
        get() = com.dorbefen.locationmanager.device.DeviceInfo.getInstance(context)

    fun getModel(): String = info.getModel()
    fun getManufacturer(): String = info.getManufacturer()
    fun getVersion(): String = info.getVersion()
    fun getPlatform(): String = info.getPlatform()
    fun getFramework(): String = "kotlin"
}
