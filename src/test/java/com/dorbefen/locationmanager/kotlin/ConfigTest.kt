/*
 * Checks that BGGeo.instance.config reads defaults and writes every settings section, and counts
 * how often each change is stored. It also covers batch edits, survival across a restart, reset
 * and export, and token encryption. The test watches the "config" entry in the SharedPreferences
 * named TSConfig.PREFS_NAME: storedConfig reads the raw string, and commits counts change
 * notifications for that key while a block runs. restart drops the TSConfig singleton so the next
 * access reloads from preferences. setUp and tearDown both clear the preferences and reset the key
 * provider, so no stored config or key carries over between tests.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import android.content.SharedPreferences
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.WrappedKeyCipher
import com.dorbefen.locationmanager.kotlin.config.AuthorizationStrategy
import com.dorbefen.locationmanager.kotlin.config.DesiredAccuracy
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.kotlin.config.NotificationPriority
import com.dorbefen.locationmanager.kotlin.config.PersistMode
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Configuration through BGGeo.instance.config. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use goes through BGGeo.instance again instead of holding an object from
     * before a restart.
     */
    private val config get() = BGGeo.instance.config

    private val prefs get() = context.getSharedPreferences(TSConfig.PREFS_NAME, Context.MODE_PRIVATE)

    private fun storedConfig(): String? = prefs.getString("config", null)

    /** How many times [block] stored the config. */
    private fun commits(block: () -> Unit): Int {
        var n = 0
        // The listener stays in a local for the whole block because SharedPreferences keeps
        // listeners only through weak references.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "config") n++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        block()
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        return n
    }

    private fun restart() {
        TSConfig.instance = null
    }

    @Before
    fun setUp() {
        prefs.edit().clear().commit()
        // A caching key provider gives WrappedKeyCipher a key, so tokens can be encrypted.
        // tearDown removes it again.
        WrappedKeyCipher.setProvider(WrappedKeyCipher.CachingKeyProvider())
        restart()
        BGGeo.init(context)
    }

    @After
    fun tearDown() {
        prefs.edit().clear().commit()
        WrappedKeyCipher.setProvider(null)
        restart()
    }

    @Test
    fun readsDefaultsThenCommittedValuesOfEverySection() {
        assertEquals(10f, config.geolocation.distanceFilter)
        assertEquals(LocationFilterPolicy.Adjust, config.geolocation.filter.policy)
        assertTrue(config.app.notification.allowTap)
        assertEquals("", config.http.url)
        assertEquals(PersistMode.ALL, config.persistence.persistMode)
        assertEquals(0, config.activity.motionTriggerDelay)
        assertEquals(AuthorizationStrategy.JWT, config.authorization.strategy)
        assertEquals(3, config.logger.logMaxDays)

        // Outside edit, each assignment is stored on its own: eight assignments across the
        // sections give eight commits.
        assertEquals(8, commits {
            config.geolocation.distanceFilter = 50f
            config.geolocation.filter.maxImpliedSpeed = 80.0
            config.app.notification.title = "Tracking"
            config.http.url = "https://example.test/locations"
            config.persistence.maxDaysToPersist = 7
            config.activity.motionTriggerDelay = 30
            config.authorization.refreshUrl = "https://example.test/refresh"
            config.logger.logLevel = LogLevel.fromValue(5)
        })

        assertEquals(50f, config.geolocation.distanceFilter)
        assertEquals(80.0, config.geolocation.filter.maxImpliedSpeed, 0.0)
        assertEquals("Tracking", config.app.notification.title)
        assertEquals("https://example.test/locations", config.http.url)
        assertEquals(7, config.persistence.maxDaysToPersist)
        assertEquals(30, config.activity.motionTriggerDelay)
        assertEquals("https://example.test/refresh", config.authorization.refreshUrl)
        assertEquals(5, config.logger.logLevel.value)
    }

    @Test
    fun batchEditIsOneCommitAndNothingWhenTheBlockThrows() {
        // Three changes inside one edit block give a single commit.
        assertEquals(1, commits {
            config.edit {
                geolocation.desiredAccuracy = DesiredAccuracy.fromValue(102)
                app.heartbeatInterval = 120.0
                app.notification.priority = NotificationPriority.HIGH
            }
        })
        assertEquals(102, config.geolocation.desiredAccuracy.value)
        assertEquals(120.0, config.app.heartbeatInterval, 0.0)
        assertEquals(NotificationPriority.HIGH, config.app.notification.priority)

        // The block throws after setting the url, so nothing is stored and the url keeps its
        // default.
        assertEquals(0, commits {
            val failed = runCatching {
                config.edit {
                    http.url = "https://never.test"
                    error("boom")
                }
            }
            assertTrue(failed.isFailure)
        })
        assertEquals("", config.http.url)
    }

    @Test
    fun committedValuesSurviveARestartAndFirstBootEnds() {
        // isFirstBoot stays true for the running instance even after commits. Only a reload from
        // stored config turns it false.
        assertTrue(config.isFirstBoot)
        config.geolocation.stationaryRadius = 80
        config.app.schedule = listOf("1-7 09:00-17:00")
        config.http.headers = mapOf("X-Key" to "v")
        assertTrue(config.isFirstBoot)

        restart()
        assertFalse(config.isFirstBoot)
        assertEquals(80, config.geolocation.stationaryRadius)
        assertEquals(listOf("1-7 09:00-17:00"), config.app.schedule)
        assertEquals(mapOf("X-Key" to "v"), config.http.headers)
    }

    @Test
    fun resetAndExportGiveTheGroupedDefaults() {
        config.geolocation.distanceFilter = 5f
        config.app.notification.text = "hello"
        // toJson groups settings by section, with geolocation under "geo" and its filter nested
        // inside.
        val exported = JSONObject(config.toJson())
        assertEquals(5.0, exported.getJSONObject("geo").getDouble("distanceFilter"), 0.0)
        assertEquals("hello", exported.getJSONObject("app").getJSONObject("notification").getString("text"))
        assertTrue(exported.getJSONObject("geo").has("filter"))
        // toDictionary has exactly these seven section keys.
        assertEquals(setOf("geo", "app", "http", "persistence", "activity", "logger", "authorization"), config.toDictionary().keys)

        config.reset()
        assertEquals(10f, config.geolocation.distanceFilter)
        assertEquals("", config.app.notification.text)

        config.geolocation.distanceFilter = 5f
        // editFromDefaults throws away the earlier distanceFilter of 5 and applies only the url.
        val editor = TSConfig.getInstance(context).editFromDefaults()
        editor.http().setUrl("https://x.test")
        editor.commit()
        assertEquals(10f, config.geolocation.distanceFilter)
        assertEquals("https://x.test", config.http.url)
    }

    @Test
    fun tokensAreStoredEncryptedAndReadBackOnlyWithTheirKey() {
        config.edit {
            authorization.accessToken = "access-secret"
            authorization.refreshToken = "refresh-secret"
        }
        val stored = storedConfig()!!
        // The stored string contains neither token in plain text.
        assertFalse(stored.contains("access-secret"))
        assertFalse(stored.contains("refresh-secret"))

        restart()
        // After the reload, the cached key decrypts both tokens.
        assertEquals("access-secret", config.authorization.accessToken)
        assertEquals("refresh-secret", config.authorization.refreshToken)

        (WrappedKeyCipher.getKeyProvider() as WrappedKeyCipher.CachingKeyProvider).clearKey()
        restart()
        assertEquals("", config.authorization.accessToken)
    }

    @Test
    fun withoutAKeyTheTokenIsNotStoredButKeptInMemory() {
        // With no key provider, the token is held in memory only: it is readable now, missing from
        // storage, and gone after a restart.
        WrappedKeyCipher.setProvider(null)
        config.authorization.accessToken = "plain"
        assertEquals("plain", config.authorization.accessToken)
        assertFalse(storedConfig()!!.contains("plain"))
        restart()
        assertEquals("", config.authorization.accessToken)
    }
}
