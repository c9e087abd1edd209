/*
 * Reports the platform name and sensor availability by asking the util Sensors instance on each
 * read; nothing is cached here.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

class Sensors internal constructor(private val context: Context) {

    val platform: String
        get() = "android"

    /**
     * Fully qualified because this class is also named Sensors.
     */
    private val sensors: com.dorbefen.locationmanager.util.Sensors
        get() = com.dorbefen.locationmanager.util.Sensors.getInstance(context)

    val hasAccelerometer: Boolean
        get() = sensors.hasAccelerometer()

    val hasGyroscope: Boolean
        get() = sensors.hasGyroscope()

    val hasMagnetometer: Boolean
        get() = sensors.hasMagnetometer()

    val hasSignificantMotion: Boolean
        get() = sensors.hasSignificantMotion()
}
