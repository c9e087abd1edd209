/*
 * Tests TSLog's database-backed logger. setUp clears the static database and context, sets verbose
 * level through config and calls init, so each test writes into a fresh log. setLevel edits config
 * from defaults and commits, and the next logger call uses the new level. log() runs getLog with a
 * query and hands back the text through the callback, failing the test on an error. row() inserts
 * entries with chosen timestamps straight into the table.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.data.SQLQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TSLog.database = null;
        TSLog.context = null;
        // Verbose level starts every test with nothing filtered out.
        setLevel(TSLog.LOG_LEVEL_VERBOSE);
        TSLog.init(context);
    }

    private void setLevel(int level) {
        Editor editor = TSConfig.getInstance(context).editFromDefaults();
        editor.logger().setLogLevel(level);
        editor.commit();
    }

    private static String log(SQLQuery query) {
        // The one-element array lets the anonymous callback store the result; reading it right
        // after getLog relies on the callback running before getLog returns.
        String[] out = new String[1];
        TSLog.getLog(query, new TSGetLogCallback() {
            @Override public void onSuccess(String log) { out[0] = log; }
            @Override public void onFailure(String error) { throw new AssertionError(error); }
        });
        return out[0];
    }

    private static void row(long timestamp, String message) {
        ContentValues v = new ContentValues();
        v.put("timestamp", timestamp);
        v.put("level", TSLog.LOG_LEVEL_INFO);
        v.put("message", message);
        // Writing to the table directly skips the level filter and sets exact timestamps.
        TSLog.database.getWritableDatabase().insert(TSLog.TABLE_NAME, null, v);
    }

    @Test
    public void linesAboveLogLevelAreDropped() {
        setLevel(TSLog.LOG_LEVEL_WARNING);
        TSLog.logger.error("an error");
        TSLog.logger.warn("a warning");
        TSLog.logger.info("some info");
        TSLog.logger.debug("a debug line");

        // An empty query returns every stored line.
        String text = log(SQLQuery.create());
        assertTrue(text.contains("ERROR an error"));
        assertTrue(text.contains("WARN a warning"));
        assertFalse(text.contains("some info"));
        assertFalse(text.contains("a debug line"));

        setLevel(TSLog.LOG_LEVEL_OFF);
        TSLog.logger.error("silenced");
        // LOG_LEVEL_OFF drops even errors.
        assertFalse(log(SQLQuery.create()).contains("silenced"));
    }

    @Test
    public void getLogFiltersByRangeOrderAndLimit() {
        row(1_000, "first");
        row(2_000, "second");
        row(3_000, "third");

        // A start of 1500 excludes the 1000 row, and the 3000 row is still returned, so the end
        // bound is inclusive.
        String range = log(SQLQuery.create().setStart(1_500).setEnd(3_000));
        assertFalse(range.contains("first"));
        assertTrue(range.contains("second") && range.contains("third"));

        String newest = log(SQLQuery.create().setOrder(SQLQuery.ORDER_DESC).setLimit(1));
        assertTrue(newest.contains("third"));
        // Each entry is one line, so a limit of 1 gives exactly one line.
        assertEquals(1, newest.split("\n").length);

        String asc = log(SQLQuery.create().setLimit(2));
        assertTrue(asc.indexOf("first") < asc.indexOf("second"));
        // The default order is ascending: a limit of 2 keeps the two oldest and drops "third".
        assertFalse(asc.contains("third"));
    }
}
