/*
 * Queues recorded locations in a SQLite table, one JSON record per row, with an autoincrement id,
 * a unique uuid and the insert time in milliseconds. Records enter through insert. They are read
 * back as LocationModel objects, oldest first or in the direction and page a query gives. They
 * leave through destroy, by uuid or by the ids of models already read, or all at once through
 * destroyAll. One shared instance comes from getInstance.
 */
package com.dorbefen.locationmanager.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQLite store of the recorded TSLocation records waiting for sync (one row each: uuid, record
 * time, JSON). Not LocationHistoryDAO, which keeps a short throttled fix history.
 */
public class LocationDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "tslocationmanager.db";
    public static final String TABLE_NAME = "locations";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile LocationDatabase instance;

    public LocationDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public static LocationDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationDatabase.class) {
                // The application context keeps the singleton from holding an activity or service.
                if (instance == null) instance = new LocationDatabase(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reused, so ordering by id is insertion order.
        // UNIQUE on uuid makes a repeated uuid fail the insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, timestamp INTEGER, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public int count() {
        // Counts rows without reading them, unreadable ones included.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME);
    }

    /** @return the uuid of the new row, or null when the location could not be stored. */
    public String insert(TSLocation location) {
        try {
            return insert(location.toJson());
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("LocationDatabase.insert failed: " + e.getMessage()), e);
            // Any failure, whether from toJson or from insertOrThrow (for example a duplicate
            // uuid), is logged and becomes null.
            return null;
        }
    }

    /** Stores the record under its "uuid" (a new one is added when missing). @return the uuid. */
    public String insert(JSONObject json) throws JSONException {
        String uuid = json.optString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            json.put("uuid", uuid);
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        // The time of storing, not any time inside the record's JSON.
        values.put("timestamp", System.currentTimeMillis());
        values.put("json", json.toString());
        getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
        return uuid;
    }

    /** Records paged and ordered by the query (by id; ascending when the query leaves it open). */
    public List<LocationModel> all(LocationQuery query) {
        return read(getReadableDatabase().query(TABLE_NAME, null, null, null, null, null,
                "id " + query.getOrderDirection("ASC"), query.getLimitClause()));
    }

    /** The oldest records; {@code limit} <= 0 returns all. */
    public List<LocationModel> first(int limit) {
        return read(getReadableDatabase().query(TABLE_NAME, null, null, null, null, null,
                "id ASC", (limit > 0) ? String.valueOf(limit) : null));
    }

    public boolean destroy(String uuid) {
        // True when a row with that uuid existed; uuid is unique, so at most one row is removed.
        return getWritableDatabase().delete(TABLE_NAME, "uuid = ?", new String[]{uuid}) > 0;
    }

    public void destroy(List<LocationModel> records) {
        // All deletes share one transaction: every listed id is removed, or none is on an
        // exception. Matching is by id, so the models must come from this table.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (LocationModel r : records) {
                db.delete(TABLE_NAME, "id = ?", new String[]{String.valueOf(r.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void destroyAll() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    private static List<LocationModel> read(Cursor c) {
        List<LocationModel> out = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                // Columns are found by name; the queries pass a null projection, which selects
                // every column.
                long id = c.getLong(c.getColumnIndexOrThrow("id"));
                String json = c.getString(c.getColumnIndexOrThrow("json"));
                try {
                    out.add(new LocationModel(id, c.getString(c.getColumnIndexOrThrow("uuid")),
                            c.getLong(c.getColumnIndexOrThrow("timestamp")), new JSONObject(json)));
                } catch (JSONException e) {
                    // A row whose JSON fails to parse is skipped but not deleted, so it stays in
                    // the table and in count().
                    TSLog.logger.warn(TSLog.warn("LocationDatabase: unreadable record " + id));
                }
            }
        } finally {
            // The cursor is closed here, so each caller passes in a freshly opened one.
            c.close();
        }
        return out;
    }
}
