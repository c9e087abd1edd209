/*
 * Root entry point to the configuration. Top-level flags are read straight from the TSConfig
 * instance for the stored context on every access. One sub-config object is held per section, each
 * built once at construction with the same context. Changes across sections can be grouped with
 * edit, which commits them in a single call, while the section properties each commit every
 * assignment separately.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import java.util.Objects

class Config internal constructor(private val context: Context) {
  private val tsConfig: TSConfig
    get() = TSConfig.getInstance(context)

  val enabled: Boolean
    get() = tsConfig.enabled

  val schedulerEnabled: Boolean
    get() = tsConfig.schedulerEnabled

  val trackingMode: TrackingMode
    get() {
      return TrackingMode.fromValue(tsConfig.trackingMode)
    }

  val isFirstBoot: Boolean
    get() = tsConfig.isFirstBoot

  val isLocationTrackingMode: Boolean
    get() = tsConfig.isLocationTrackingMode

  val isMoving: Boolean
    get() = tsConfig.isMoving

  val http: HttpConfig = HttpConfig(context)

  val geolocation: GeolocationConfig = GeolocationConfig(context)

  val persistence: PersistenceConfig = PersistenceConfig(context)

  val activity: ActivityConfig = ActivityConfig(context)

  val app: AppConfig = AppConfig(context)

  val authorization: AuthorizationConfig = AuthorizationConfig(context)

  val logger: LoggerConfig = LoggerConfig(context)

  fun reset() {
    tsConfig.reset()
  }

  fun toDictionary(): Map<String,Any> {
    return tsConfig.toMap(false);
  }

  fun toJson(): String {
    return tsConfig.toJson(false).toString();
  }

  /**
   * requireNonNull throws NullPointerException before the block runs if edit returns null; if the
   * block throws, commit is skipped.
   */
  fun edit(block: ConfigEditor.() -> Unit) {
    val editor = Objects.requireNonNull(tsConfig.edit())
    ConfigEditor(editor).block()
    editor.commit()
  }
}
