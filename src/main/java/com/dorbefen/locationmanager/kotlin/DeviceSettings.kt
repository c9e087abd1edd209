package com.dorbefen.locationmanager.kotlin

import android.content.Context

/**
 * The device's own settings screens (BGGeo.deviceSettings).
 */
class DeviceSettings internal constructor(context: Context)
