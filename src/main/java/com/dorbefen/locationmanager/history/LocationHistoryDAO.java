/*
 * Stores device locations in a local SQLite table and reads them back as Location objects. record
 * throttles writes against a cached last location, which it first loads from the newest row
 * through getLastLocation. It then inserts a row and trims the table to the newest MAX_RECORDS by
 * id. loadRecent filters rows by an age cutoff, returns them newest first, and rebuilds each one
 * with readLocation. clear empties the table and drops the cache, so the next record call is not
 * throttled; DatabaseHelper creates the table on create, on upgrade and on every open.
 */
package com.dorbefen.locationmanager.history;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

/**
* SQLite-backed store of recently recorded locations. Singleton; keeps only the latest 50 records.
*/
public class LocationHistoryDAO {
    /**
     * DatabaseHelper opens the database by this file name, so changing it points the store at a
     * new, empty database.
     */
    public static final String DATABASE_NAME = "transistor_location_history.db";
    public static final String TABLE_NAME = "location_history";

    /** Record at most one location every 10 s... */
    public static final long MIN_INTERVAL_MS = 10_000L;
    /** ...and only after moving at least 20 m. */
    public static final float MIN_DISTANCE_M = 20.0F;
    /** Keep only the latest records. */
    public static final int MAX_RECORDS = 50;

    /**
     * Holds the shared instance, whose DatabaseHelper keeps the Context it was built with;
     * getApplicationInstance passes the application context.
     */
    @SuppressLint("StaticFieldLeak")
    public static LocationHistoryDAO INSTANCE;

    /**
     * SQLiteOpenHelper opens the database lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public final DatabaseHelper dbHelper;

    /** Last recorded location, cached to avoid a DB read per update. null until first record/query. */
    public Location lastLocation;

    public LocationHistoryDAO(@NonNull Context ctx) {
        dbHelper = new DatabaseHelper(ctx);
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance. The Context of
     * the first call is used, and later calls ignore theirs.
     */
    @NonNull
    public static synchronized LocationHistoryDAO getInstance(@NonNull Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new LocationHistoryDAO(ctx);
        }
        return INSTANCE;
    }

    /**
     * Checks INSTANCE without locking, then defers to the synchronized getInstance with the
     * application context. An instance that already exists is returned as it is.
     */
    @NonNull
    public static LocationHistoryDAO getApplicationInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            INSTANCE = LocationHistoryDAO.getInstance(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * Synchronized so the check, the write and the cache update happen as one step. For example, a
     * fix 12 s and 25 m after the cached one is stored, while 12 s and 15 m, or 8 s and 100 m, are
     * skipped. An empty table leaves the cache null, so the first fix is always stored.
     */
    public synchronized void record(Location location) {
        if (lastLocation == null) {
            lastLocation = getLastLocation();
        }
        // Frequency throttle: only record when >= 10 s have passed and the device moved >= 20 m
        // since the cached last location.
        if ((lastLocation == null) || (((location.getTime() - lastLocation.getTime()) >= MIN_INTERVAL_MS) && (location.distanceTo(lastLocation) >= MIN_DISTANCE_M))) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("time", location.getTime());
                values.put("provider", location.getProvider());
                values.put("latitude", location.getLatitude());
                values.put("longitude", location.getLongitude());
                values.put("accuracy", location.getAccuracy());
                // Optional values are written only when present, and absent ones stay NULL.
                // readLocation checks for NULL so the restored Location reports has...() as false.
                if (location.hasSpeed())        values.put("speed",           location.getSpeed());
                if (location.hasBearing())      values.put("bearing",         location.getBearing());
                if (location.hasAltitude())     values.put("altitude",        location.getAltitude());
                // The accuracy getters exist from API 26, and readLocation reads them back under
                // the same check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (location.hasSpeedAccuracy())    values.put("speed_accuracy",    location.getSpeedAccuracyMetersPerSecond());
                    if (location.hasBearingAccuracy())  values.put("bearing_accuracy",  location.getBearingAccuracyDegrees());
                    if (location.hasVerticalAccuracy()) values.put("vertical_accuracy", location.getVerticalAccuracyMeters());
                }
                // Stored as 0 or 1; readLocation restores the flag only on API 31 and above.
                values.put("mock", location.isFromMockProvider() ? 1 : 0);

                // Ids grow with each insert (AUTOINCREMENT), so the DELETE keeps the 50 highest
                // ids. With ids 1 to 51 present, only id 1 is removed.
                db.insert(TABLE_NAME, null, values);
                // Enforce cap: remove the oldest records if we've exceeded MAX_RECORDS
                db.execSQL(
                        "DELETE FROM " + TABLE_NAME + " WHERE id NOT IN (" +
                        "SELECT id FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT " + MAX_RECORDS + ")");
                // Cache the recorded location (copy -- the caller may reuse/mutate the instance).
                lastLocation = new Location(location);
            } catch (Exception e) {
                // The failure is only logged, and lastLocation keeps its earlier value, so the
                // next call is compared against that older point.
                TSLog.logger.warn(TSLog.warn("LocationHistoryDAO.record failed: " + e.getMessage()));
            }
        }
    }

    /** @return total number of stored history records. */
    public synchronized int count() {
        // Any exception is reported as 0, so 0 can mean an empty table or an unreadable one.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            try {
                // COUNT(*) yields one row; the 0 fallback covers a cursor with no rows.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Not synchronized itself, but loadRecent is; record calls this while holding the same
     * monitor, which Java allows because locks are reentrant.
     */
    @Nullable
    public final Location getLastLocation() {
        // Effectively no age cutoff: take the newest record.
        List<Location> recent = loadRecent(Long.MAX_VALUE / 2, 1);
        // Subtracting Long.MAX_VALUE / 2 from the current time gives a far-negative cutoff, so
        // every row matches and only the newest by id is returned.
        return recent.isEmpty() ? null : recent.get(0);
    }

    /** @return locations recorded no further back than {@code windowMs} (age cutoff), at most {@code limit}, newest first. */
    @NonNull
    public synchronized List<Location> loadRecent(long windowMs, int limit) {
        final List<Location> result = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The cutoff is bound as text; SQLite applies the INTEGER affinity of the time column,
            // so the comparison is numeric. A windowMs of 60000 keeps rows from the last minute.
            String cutoffMs = String.valueOf(System.currentTimeMillis() - windowMs);
            // A null column list selects every column, which readLocation needs because it looks
            // columns up by name.
            Cursor cursor = db.query(TABLE_NAME, null, "time >= ?", new String[]{cutoffMs}, null, null, "id DESC", String.valueOf(limit));
            try {
                while (cursor.moveToNext()) {
                    result.add(readLocation(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Rows read before the failure stay in the returned list.
            TSLog.logger.warn(TSLog.warn("LocationHistoryDAO.recent failed: " + e.getMessage()));
        }
        return result;
    }

    /**
     * Reads the cursor's current row without moving it. getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is absent, so the cursor must carry the full table
     * schema.
     */
    @NonNull
    public static Location readLocation(@NonNull Cursor cursor) {
        // The provider column may be NULL, and the Location is then built with a null provider.
        Location location = new Location(cursor.getString(cursor.getColumnIndexOrThrow("provider")));

        final long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        location.setTime(time);
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));

        final int speedIdx = cursor.getColumnIndexOrThrow("speed");
        if (!cursor.isNull(speedIdx)) {
            location.setSpeed(cursor.getFloat(speedIdx));
        }
        final int bearingIdx = cursor.getColumnIndexOrThrow("bearing");
        if (!cursor.isNull(bearingIdx)) {
            location.setBearing(cursor.getFloat(bearingIdx));
        }
        final int altitudeIdx = cursor.getColumnIndexOrThrow("altitude");
        if (!cursor.isNull(altitudeIdx)) {
            location.setAltitude(cursor.getDouble(altitudeIdx));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int speedAccIdx = cursor.getColumnIndexOrThrow("speed_accuracy");
            if (!cursor.isNull(speedAccIdx)) {
                location.setSpeedAccuracyMetersPerSecond(cursor.getFloat(speedAccIdx));
            }
            final int bearingAccIdx = cursor.getColumnIndexOrThrow("bearing_accuracy");
            if (!cursor.isNull(bearingAccIdx)) {
                location.setBearingAccuracyDegrees(cursor.getFloat(bearingAccIdx));
            }
            final int vertAccIdx = cursor.getColumnIndexOrThrow("vertical_accuracy");
            if (!cursor.isNull(vertAccIdx)) {
                location.setVerticalAccuracyMeters(cursor.getFloat(vertAccIdx));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow("mock")) == 1) {
                location.setMock(true);
            }
        }
        // Rebuilds the uptime timestamp from the wall-clock age. A row 5 s old gets 5,000,000,000
        // ns subtracted from the current elapsedRealtimeNanos, and a time in the future is clamped
        // to age 0.
        long ageMs = Math.max(0, System.currentTimeMillis() - time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - (ageMs * 1_000_000L));
        return location;
    }

    /** Delete all stored history records and reset the throttle state. */
    public synchronized void clear() {
        // If the delete throws, lastLocation stays set and throttling continues against it.
        try {
            dbHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
            lastLocation = null;
        } catch (Exception e) {
            // ignore
        }
    }

    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(@NonNull Context ctx) {
            // Schema version 1; onUpgrade runs only when this number is raised.
            super(ctx, DATABASE_NAME, null, 1);
        }

        public final void createTable(@NonNull SQLiteDatabase db) {
            // IF NOT EXISTS makes the repeated calls from onCreate, onUpgrade and onOpen harmless.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "time INTEGER NOT NULL, " +
                    "provider TEXT, " +
                    "latitude REAL NOT NULL, " +
                    "longitude REAL NOT NULL, " +
                    "accuracy REAL NOT NULL, " +
                    "speed REAL, " +
                    "speed_accuracy REAL, " +
                    "bearing REAL, " +
                    "bearing_accuracy REAL, " +
                    "altitude REAL, " +
                    "vertical_accuracy REAL, " +
                    "mock INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only creates the table when it is missing, so an existing table keeps its columns
            // after a version bump.
            createTable(db);
        }

        @Override
        public void onOpen(@NonNull SQLiteDatabase db) {
            // onOpen runs on every open, after any create or upgrade, so the table exists before
            // any query.
            super.onOpen(db);
            // Safety net: ensure the table exists whenever the database is opened.
            createTable(db);
        }
    }
}
