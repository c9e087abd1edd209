package com.dorbefen.locationmanager.kotlin

import android.content.Context

/**
 * The app's side of the SDK (BGGeo.app); its settings live in config.app.
 */
class App internal constructor(context: Context)
