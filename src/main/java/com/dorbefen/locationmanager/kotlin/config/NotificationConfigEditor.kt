/*
 * Writes notification settings into the app().notification() section of an Editor supplied by the
 * caller, one field per setter, and never commits. Committing is left to whoever owns the editor.
 * Values pass through unchanged except priority, which is stored as its integer value. No check is
 * made here, so an empty title or any icon string is written exactly as given.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class NotificationConfigEditor internal constructor(private val editor: Editor) {
  // NOTE properties are WRITE-ONLY here; reading any of them throws UnsupportedOperationException.

  var title: String
    @JvmName("getTitle") get() = throw UnsupportedOperationException()
    /**
     * Set the same way as every other field here, by reaching editor.app().notification() again on
     * each call.
     */
    @JvmName("setTitle") set(value) { editor.app().notification().title = value }

  var text: String
    @JvmName("getText") get() = throw UnsupportedOperationException()
    @JvmName("setText") set(value) { editor.app().notification().text = value }

  var color: String
    @JvmName("getColor") get() = throw UnsupportedOperationException()
    @JvmName("setColor") set(value) { editor.app().notification().color = value }

  var smallIcon: String
    @JvmName("getSmallIcon") get() = throw UnsupportedOperationException()
    @JvmName("setSmallIcon") set(value) { editor.app().notification().smallIcon = value }

  var largeIcon: String
    @JvmName("getLargeIcon") get() = throw UnsupportedOperationException()
    @JvmName("setLargeIcon") set(value) { editor.app().notification().largeIcon = value }

  var priority: NotificationPriority
    @JvmName("getPriority") get() = throw UnsupportedOperationException()
    /**
     * Stored as NotificationPriority.value, so HIGH writes 1 and MIN writes -2.
     */
    @JvmName("setPriority") set(value) { editor.app().notification().priority = value.value }

  var importance: Int
    @JvmName("getImportance") get() = throw UnsupportedOperationException()
    /**
     * Unlike priority, importance is a raw Int passed straight through with no enum mapping or
     * range check.
     */
    @JvmName("setImportance") set(value) { editor.app().notification().importance = value }

  var channelName: String
    @JvmName("getChannelName") get() = throw UnsupportedOperationException()
    @JvmName("setChannelName") set(value) { editor.app().notification().channelName = value }

  var channelId: String
    @JvmName("getChannelId") get() = throw UnsupportedOperationException()
    @JvmName("setChannelId") set(value) { editor.app().notification().channelId = value }

  var channelDescription: String
    @JvmName("getChannelDescription") get() = throw UnsupportedOperationException()
    @JvmName("setChannelDescription") set(value) { editor.app().notification().channelDescription = value }

  var allowTap: Boolean
    @JvmName("getAllowTap") get() = throw UnsupportedOperationException()
    @JvmName("setAllowTap") set(value) { editor.app().notification().allowTap = value }

  var layout: String
    @JvmName("getLayout") get() = throw UnsupportedOperationException()
    @JvmName("setLayout") set(value) { editor.app().notification().layout = value }

  var sticky: Boolean
    @JvmName("getSticky") get() = throw UnsupportedOperationException()
    @JvmName("setSticky") set(value) { editor.app().notification().sticky = value }

  var actions: List<String>
    @JvmName("getActions") get() = throw UnsupportedOperationException()
    /**
     * The list cannot be read back through this class. To add one action, the caller must keep its
     * own list and set the whole list again.
     */
    @JvmName("setActions") set(value) { editor.app().notification().actions = value }

  var tapActivity: String
    @JvmName("getTapActivity") get() = throw UnsupportedOperationException()
    @JvmName("setTapActivity") set(value) { editor.app().notification().tapActivity = value }

  var strings: Map<String, String>
    @JvmName("getStrings") get() = throw UnsupportedOperationException()
    /**
     * Replaced as one value, as with actions. A caller cannot read the current map here, so adding
     * a single key means passing the complete map.
     */
    @JvmName("setStrings") set(value) { editor.app().notification().strings = value }
}
