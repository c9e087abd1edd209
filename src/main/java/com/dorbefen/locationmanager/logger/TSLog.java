/*
 * Writes SDK log lines to android.util.Log and, once init has run, to a SQLite table, dropping any
 * line whose level is above the configured logLevel. Both the level and the table write depend on
 * loggerState: it returns null before init or when called again on a thread already reading the
 * config, and null means the line goes to android.util.Log only. read turns the selected rows into
 * timestamped text, which getLog, uploadLog and emailLog pass to a callback, an HTTP POST or a
 * send intent. destroyLog empties the table, and the string helpers only prefix or frame text.
 */
package com.dorbefen.locationmanager.logger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.http.HttpService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK log: each line at or under {@code logger.logLevel} goes to android.util.Log and to the
 * log table. Also the text decorators and box helpers the callers build their lines with.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    public static final String DATABASE_NAME = "tslocationmanager_log.db";
    public static final String TABLE_NAME = "log";

    /**
     * Levels rise with verbosity. A line is kept when its level is at most the configured
     * logLevel, so OFF (0) drops every line from the named methods, which use levels 1 to 4.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    /**
     * A rule of 45 copies of one character, which header draws above and below the title.
     */
    public static final String BOX_LINE = "\u2550".repeat(45);

    public static final Logger logger = new Logger();

    public static volatile Context context;
    public static volatile LogDatabase database;

    /** Set while the config is read, so config loading that logs does not loop back here. */
    public static final ThreadLocal<Boolean> readingConfig = new ThreadLocal<>();

    /** The level-named log methods. */
    public static final class Logger {
        public void error(String message) { log(LOG_LEVEL_ERROR, message, null); }
        public void error(String message, Throwable t) { log(LOG_LEVEL_ERROR, message, t); }
        public void warn(String message) { log(LOG_LEVEL_WARNING, message, null); }
        public void warn(String message, Throwable t) { log(LOG_LEVEL_WARNING, message, t); }
        public void info(String message) { log(LOG_LEVEL_INFO, message, null); }
        public void debug(String message) { log(LOG_LEVEL_DEBUG, message, null); }
    }

    /** Gives the log its table; until then lines go to android.util.Log only. */
    public static synchronized void init(Context ctx) {
        // Repeat calls do nothing, so the pruning below runs at most once while database stays
        // set.
        if (database != null) return;
        Context app = ctx.getApplicationContext();
        database = new LogDatabase(app);
        // context is set after database because log inserts as soon as loggerState can return a
        // config, so the table must already exist by then.
        context = app;
        LoggerState state = loggerState();
        int maxDays = (state != null) ? state.logMaxDays : 0;
        // Rows older than logMaxDays days are deleted, and a value of 0 or less, or an unreadable
        // config, keeps every row. For example, logMaxDays 3 deletes rows stamped more than 3 ×
        // 86,400,000 ms before now.
        if (maxDays > 0) {
            long cutoff = System.currentTimeMillis() - maxDays * DateUtils.DAY_IN_MILLIS;
            database.getWritableDatabase().delete(TABLE_NAME, "timestamp < ?", new String[]{String.valueOf(cutoff)});
        }
    }

    /**
     * Returns null when there is no context yet, when this thread is already inside a config read,
     * or when the read throws. The thread-local flag makes a config load that logs fall back to
     * android.util.Log instead of calling back into TSConfig.
     */
    public static LoggerState loggerState() {
        Context ctx = context;
        if (ctx == null || Boolean.TRUE.equals(readingConfig.get())) return null;
        readingConfig.set(true);
        try {
            return TSConfig.getInstance(ctx).logger();
        } catch (Exception e) {
            return null;
        } finally {
            readingConfig.set(false);
        }
    }

    public static void log(int level, String message, Throwable t) {
        LoggerState state = loggerState();
        // Before init (or while config loads) the line goes to android.util.Log only.
        if (state != null && level > state.logLevel) return;
        // The stack trace is appended to the message, so the logcat line and the table row carry
        // the same text.
        String text = (t == null) ? message : message + "\n" + Log.getStackTraceString(t);
        Log.println(priorityOf(level), TAG, text);
        // A null state means there is no usable config and possibly no database, so only the
        // logcat line is written.
        if (state == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", level);
            values.put("message", text);
            // A failed insert is reported to logcat directly, because logging it through log would
            // try the same table again.
            database.getWritableDatabase().insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            Log.w(TAG, "TSLog: failed to write the log table: " + e.getMessage());
        }
    }

    /**
     * Any value other than 1 to 4, including OFF and VERBOSE, maps to the verbose priority, and
     * levelName falls back the same way.
     */
    public static int priorityOf(int level) {
        switch (level) {
            case LOG_LEVEL_ERROR: return Log.ERROR;
            case LOG_LEVEL_WARNING: return Log.WARN;
            case LOG_LEVEL_INFO: return Log.INFO;
            case LOG_LEVEL_DEBUG: return Log.DEBUG;
            default: return Log.VERBOSE;
        }
    }

    public static String levelName(int level) {
        switch (level) {
            case LOG_LEVEL_ERROR: return "ERROR";
            case LOG_LEVEL_WARNING: return "WARN";
            case LOG_LEVEL_INFO: return "INFO";
            case LOG_LEVEL_DEBUG: return "DEBUG";
            default: return "VERBOSE";
        }
    }

    // ── Decorators ─────────────────────────────────────────────────────────────

    public static String info(String message) { return "\u2139\ufe0f  " + message; }
    /**
     * Each decorator only prepends a fixed marker and two spaces; the caller still chooses the
     * level through logger.
     */
    public static String warn(String message) { return "\u26a0\ufe0f  " + message; }
    public static String error(String message) { return "\u203c\ufe0f  " + message; }
    public static String ok(String message) { return "\u2705  " + message; }
    public static String on(String message) { return "\ud83c\udfbe  " + message; }
    public static String off(String message) { return "\ud83d\udd34  " + message; }
    public static String cancel(String message) { return "\ud83d\udeab  " + message; }

    /**
     * Returns a blank line, a top rule, the title as a row and a divider rule, each ending in a
     * newline, and boxRow adds more rows in the same framing.
     */
    public static String header(String title) {
        return "\n\u2554" + BOX_LINE + "\n\u2551 " + title + "\n\u2560" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "\u2551 " + text + "\n";
    }

    // ── Reading, sending and clearing the log ───────────────────────────────────

    /** The log lines the query selects, one per line. */
    public static String read(SQLQuery query) {
        LogDatabase db = database;
        if (db == null) throw new IllegalStateException("TSLog.init was not called");
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe and read
        // also runs on the pool thread for uploadLog.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().query(TABLE_NAME, new String[]{"timestamp", "level", "message"},
                query.getSelection(), query.getSelectionArgs(), null, null, query.getOrderBy(), query.getLimit())) {
            while (c.moveToNext()) {
                // Each row becomes "timestamp LEVEL message" in the pattern above, in local time,
                // and a multi-line message keeps its own newlines.
                out.append(format.format(new Date(c.getLong(0)))).append(' ')
                        .append(levelName(c.getInt(1))).append(' ')
                        .append(c.getString(2)).append('\n');
            }
        }
        return out.toString();
    }

    public static void getLog(SQLQuery query, TSGetLogCallback callback) {
        try {
            callback.onSuccess(read(query));
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    /** POSTs the selected log text to {@code url} on the SDK's pool. */
    public static void uploadLog(Context ctx, String url, SQLQuery query, TSCallback callback) {
        // The read and the request both run on the pool thread, so a missing init or a network
        // error reaches the callback through onFailure and is never thrown to the caller.
        BackgroundGeolocation.getThreadPool().execute(() -> {
            try {
                HttpResponse res = HttpService.send(url, "POST", null, "text/plain; charset=utf-8", read(query), 60_000);
                // A response that isSuccess rejects is reported with its status, for example
                // "uploadLog failed: HTTP 500".
                if (res.isSuccess()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("uploadLog failed: HTTP " + res.status);
                }
            } catch (Exception e) {
                callback.onFailure("uploadLog failed: " + e.getMessage());
            }
        });
    }

    /** Starts a send intent carrying the selected log as its text. */
    public static void emailLog(Activity activity, String email, SQLQuery query, TSEmailLogCallback callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Location log");
            intent.putExtra(Intent.EXTRA_TEXT, read(query));
            activity.startActivity(intent);
            // onSuccess only means the send activity was started, not that anything was sent.
            callback.onSuccess();
        } catch (ActivityNotFoundException e) {
            callback.onFailure("No email app: " + e.getMessage());
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    public static void destroyLog(TSCallback callback) {
        LogDatabase db = database;
        if (db == null) {
            callback.onFailure("TSLog.init was not called");
            return;
        }
        try {
            // A null where clause and null arguments delete every row but keep the table.
            db.getWritableDatabase().delete(TABLE_NAME, null, null);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFailure(e.getMessage());
        }
    }

    /** The log table. */
    public static class LogDatabase extends SQLiteOpenHelper {
        public LogDatabase(Context context) {
            // The schema is version 1, and onCreate builds the table only when the database file
            // is new.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level INTEGER, message TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }
}
