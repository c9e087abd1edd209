package com.dorbefen.locationmanager.kotlin

import android.content.Context

/**
 * Authorization of the SDK's HTTP requests (BGGeo.authorization); its settings live in
 * config.authorization.
 */
class Authorization internal constructor(context: Context)
