/*
 * Checks that LocationDatabase queries apply limit, page, offset and order to real stored rows.
 * setUp drops the shared instance so that getInstance opens a fresh one. It then inserts five rows
 * whose "n" field records their insertion order, 0 to 4. ns turns a query result back into those
 * numbers, so each assertion compares plain integer lists.
 */
package com.dorbefen.locationmanager.history;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationQuery;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationDatabaseTest {
    private LocationDatabase db;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without this, getInstance would hand back the previous test's instance.
        LocationDatabase.instance = null;
        db = LocationDatabase.getInstance(context);
        for (int i = 0; i < 5; i++) {
            db.insert(new JSONObject().put("uuid", "u" + i).put("n", i));
        }
    }

    private static List<Integer> ns(List<LocationModel> rows) {
        List<Integer> out = new ArrayList<>();
        // optInt gives 0 for a row without "n", so the stored field is what the lists compare.
        for (LocationModel r : rows) out.add(r.json.optInt("n"));
        return out;
    }

    @Test
    public void queryClausesPageAndOrderRealRows() {
        assertEquals(List.of(0, 1, 2, 3, 4), ns(db.all(LocationQuery.create())));
        assertEquals(List.of(0, 1), ns(db.all(LocationQuery.create().setLimit(2))));
        // With limit 2, page 1 skips the first two rows and returns 2 and 3, so pages count from
        // zero and are scaled by the limit.
        assertEquals(List.of(2, 3), ns(db.all(LocationQuery.create().setLimit(2).setPage(1))));
        assertEquals(List.of(3, 4), ns(db.all(LocationQuery.create().setOffset(3))));
        assertEquals(List.of(4, 3), ns(db.all(LocationQuery.create().setOrder(LocationQuery.ORDER_DESC).setLimit(2))));
        // Descending order comes first: the order is 4, 3, 2, 1, 0, offset 3 skips 4, 3 and 2, and
        // 1 and 0 remain.
        assertEquals(List.of(1, 0), ns(db.all(LocationQuery.create().setOrder(LocationQuery.ORDER_DESC).setOffset(3))));
    }
}
