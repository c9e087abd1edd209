package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only view of one Editor, one section per Config section. Nothing here commits; the owner
 * of the editor does.
 */
class ConfigEditor internal constructor(editor: Editor) {
  val http = HttpConfigEditor(editor)

  val geolocation = GeolocationConfigEditor(editor)

  val persistence = PersistenceConfigEditor(editor)

  val activity = ActivityConfigEditor(editor)

  val app = AppConfigEditor(editor)

  val authorization = AuthorizationConfigEditor(editor)

  val logger = LoggerConfigEditor(editor)
}
