package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void toMapIsDeep() throws Exception {
        JSONObject json = new JSONObject("{\"a\":1,\"b\":{\"c\":[1,{\"d\":\"e\"}]},\"n\":null}");
        Map<String, Object> map = Util.toMap(json);
        assertEquals(1, map.get("a"));
        List<?> c = (List<?>) ((Map<?, ?>) map.get("b")).get("c");
        assertEquals("e", ((Map<?, ?>) c.get(1)).get("d"));
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n"));
        assertEquals(2, Util.toList(new JSONArray("[1,2]")).size());
    }

    @Test
    public void pendingIntentFlagsAreMutable() {
        int flags = Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE, flags);
    }

    @Test
    public void activityNames() {
        assertEquals("in_vehicle", Util.getActivityName(0));
        assertEquals("walking", Util.getActivityName(7));
        assertEquals("unknown", Util.getActivityName(6));
    }

    @Test
    public void eventBusDeliversUntilOff() {
        List<Object> got = new ArrayList<>();
        String id = TSEventBus.get().on("test:event", got::add);
        TSEventBus.get().on("test:event", data -> { throw new RuntimeException("bad listener"); });
        TSEventBus.get().emit("test:event", "one");
        TSEventBus.get().off(id);
        TSEventBus.get().emit("test:event", "two");
        assertEquals(List.of("one"), got);
    }
}
