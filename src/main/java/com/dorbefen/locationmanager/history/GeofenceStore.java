/*
 * Keeps geofences in a SQLite table keyed by identifier. Each row holds the geofence JSON plus
 * separate columns for its changing entry state, state time and hit count. addAll writes whole
 * rows, replacing any with the same identifier, while update changes only the three state columns.
 * Reads rebuild each TSGeofence by copying those columns back into the JSON before parsing, so the
 * column values take precedence over the stored JSON. Writers are synchronized on the store; the
 * readers are not.
 */
package com.dorbefen.locationmanager.history;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the geofences, one row each: the geofence JSON plus its entry state, state time
 * and hits.
 */
public class GeofenceStore {
    public static final String DATABASE_NAME = "tslocationmanager_geofences.db";
    public static final String TABLE_NAME = "geofences";

    /**
     * getInstance passes the application context to the helper, so keeping this static does not
     * hold on to an activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static GeofenceStore INSTANCE;

    public final SQLiteOpenHelper dbHelper;

    public GeofenceStore(@NonNull Context ctx) {
        // Version 1 with an empty onUpgrade: the table is created only when the database file is
        // first made.
        dbHelper = new SQLiteOpenHelper(ctx, DATABASE_NAME, null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + "identifier TEXT PRIMARY KEY, "
                        + "json TEXT NOT NULL, "
                        + "entry_state INTEGER NOT NULL DEFAULT 0, "
                        + "state_updated_at REAL NOT NULL DEFAULT 0, "
                        + "hits INTEGER NOT NULL DEFAULT 0)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
    }

    @NonNull
    public static synchronized GeofenceStore getInstance(@NonNull Context context) {
        // Synchronized so two first callers cannot each create a helper; the application context
        // outlives any activity that calls in.
        if (INSTANCE == null) INSTANCE = new GeofenceStore(context.getApplicationContext());
        return INSTANCE;
    }

    /** Inserts or replaces each geofence, in one transaction. */
    public synchronized void addAll(List<TSGeofence> geofences) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (TSGeofence g : geofences) {
                ContentValues values = new ContentValues();
                values.put("identifier", g.getIdentifier());
                values.put("json", g.toJson().toString());
                values.put("entry_state", g.getEntryState());
                values.put("state_updated_at", g.getStateUpdatedAt());
                values.put("hits", g.getHits());
                // CONFLICT_REPLACE on the identifier primary key: adding a geofence whose
                // identifier is stored overwrites its JSON and its state, hits included.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark endTransaction rolls back, so an exception on any geofence
            // discards the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Persists the entry state, state time and hits of a stored geofence. */
    public synchronized void update(TSGeofence g) {
        ContentValues values = new ContentValues();
        values.put("entry_state", g.getEntryState());
        values.put("state_updated_at", g.getStateUpdatedAt());
        values.put("hits", g.getHits());
        // The stored JSON is left untouched. A geofence whose identifier is not in the table
        // matches no row, and nothing is written.
        dbHelper.getWritableDatabase().update(TABLE_NAME, values, "identifier = ?", new String[]{g.getIdentifier()});
    }

    /** Null when absent. */
    public TSGeofence getGeofence(String identifier) {
        // identifier is the primary key, so at most one row matches.
        List<TSGeofence> found = query("identifier = ?", new String[]{identifier});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<TSGeofence> all() {
        return query(null, null);
    }

    public boolean exists(String identifier) {
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE_NAME + " WHERE identifier = ?", new String[]{identifier})) {
            // True when the query yields a row; try-with-resources closes the cursor.
            return c.moveToFirst();
        }
    }

    /** Deletes the listed geofences; null deletes all. */
    public synchronized void remove(List<String> identifiers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (identifiers == null) {
            db.delete(TABLE_NAME, null, null);
            return;
        }
        // Each identifier is deleted on its own, outside a transaction; unknown identifiers and an
        // empty list delete nothing.
        for (String id : identifiers) db.delete(TABLE_NAME, "identifier = ?", new String[]{id});
    }

    private List<TSGeofence> query(String where, String[] args) {
        List<TSGeofence> result = new ArrayList<>();
        try (Cursor c = dbHelper.getReadableDatabase().query(TABLE_NAME,
                new String[]{"json", "entry_state", "state_updated_at", "hits"}, where, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                try {
                    JSONObject json = new JSONObject(c.getString(0));
                    // These keys overwrite the same keys from the JSON, so the state saved by
                    // update is what fromJson sees.
                    json.put("entryState", c.getInt(1));
                    json.put("stateUpdatedAt", c.getDouble(2));
                    json.put("hits", c.getInt(3));
                    result.add(TSGeofence.fromJson(json));
                } catch (Exception e) {
                    // A bad row is logged and skipped, so one corrupt entry does not hide the
                    // others.
                    TSLog.logger.error(TSLog.error("GeofenceStore: unreadable row: " + e.getMessage()), e);
                }
            }
        }
        return result;
    }
}
