/*
 * Routes app log messages to TSLog and exposes its stored log for reading, uploading, emailing and
 * deletion as suspend functions. The fetch, upload and email paths all build their filter through
 * buildQuery from the same start, end, order and limit arguments, so those parameters behave the
 * same across them. Each suspend method resumes from a TSLog callback and turns a failure into
 * RuntimeException with the reported message or a fixed fallback. Log level and tone playback are
 * reached through TSConfig and BackgroundGeolocation using the stored context.
 */
package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.SQLQuery
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.logger.TSLog

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class Logger internal constructor(private val context: Context) {

    private val adapter
        get() = BackgroundGeolocation.getInstance(context)

    fun error(message: String) {
        TSLog.logger.error(message)
    }

    fun warn(message: String) {
        TSLog.logger.warn(message)
    }

    fun info(message: String) {
        TSLog.logger.info(message)
    }

    /**
     * Written at info level, the same as info().
     */
    fun notice(message: String) {
        TSLog.logger.info(message)
    }

    fun debug(message: String) {
        TSLog.logger.debug(message)
    }

    /**
     * Matches the level case-insensitively: "WARNING" and "warn" both go to warn, while anything
     * unlisted, including "notice" or "verbose", falls through to debug.
     */
    fun log(level: String, message: String) {
        when (level.lowercase()) {
            "error" -> TSLog.logger.error(message)
            "warn", "warning" -> TSLog.logger.warn(message)
            "info" -> TSLog.logger.info(message)
            "debug" -> TSLog.logger.debug(message)
            else -> TSLog.logger.debug(message)
        }
    }

    /**
     * Zero for start, end or limit means no bound on that field; see buildQuery.
     */
    suspend fun getLog(
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0,
    ): String {
        return suspendCancellableCoroutine { cont ->
            TSLog.getLog(buildQuery(start, end, order, limit), object : TSGetLogCallback {
                override fun onSuccess(log: String) {
                    cont.resume(log)
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "getLog failed"))
                }
            })
        }
    }

    suspend fun uploadLog(
        url: String,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0,
    ) = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.uploadLog(context, url, buildQuery(start, end, order, limit), object : TSCallback {
            override fun onSuccess() {
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "uploadLog failed"))
            }
        })
    }

    /**
     * Uses the passed Activity rather than the stored context when calling TSLog.emailLog.
     */
    suspend fun emailLog(
        email: String,
        activity: Activity,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0,
    ) {
        suspendCancellableCoroutine<Unit> { cont ->
            TSLog.emailLog(activity, email, buildQuery(start, end, order, limit), object : TSEmailLogCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "emailLog failed"))
                }
            })
        }
    }

    suspend fun destroyLog() = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.destroyLog(object : TSCallback {
            override fun onSuccess() {
                cont.resume(Unit)
            }

            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "destroyLog failed"))
            }
        })
    }

    fun setLogLevel(value: LogLevel) {
        // The level is staged on the builder returned by edit() and applied through commit().
        val builder = TSConfig.getInstance(context).edit()
        builder.logger().setLogLevel(value.value)
        builder.commit()
    }

    fun getLogLevel(): LogLevel =
        LogLevel.fromValue(TSConfig.getInstance(context).logger().logLevel)

    fun playSound(soundId: Int) {
        adapter.startTone(soundId)
    }

    /**
     * Start, end and limit are applied only when positive, so the zero defaults (or negatives)
     * leave that field unbounded, while order is always set as passed. Example: getLog(limit = 50)
     * gives order 1, limit 50 and no time range.
     */
    private fun buildQuery(start: Long, end: Long, order: Int, limit: Int): SQLQuery =
        SQLQuery.create().apply {
            if (start > 0) setStart(start)
            if (end > 0) setEnd(end)
            setOrder(order)
            if (limit > 0) setLimit(limit)
        }

    companion object {
        /**
         * Passed unchanged to SQLQuery.setOrder; other integers are not rejected here.
         */
        const val ORDER_ASC: Int = 1
        const val ORDER_DESC: Int = -1
    }
}
