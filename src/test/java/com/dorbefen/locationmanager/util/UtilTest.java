package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
    public void eventBusDeliversUntilOff() {
        List<Object> got = new ArrayList<>();
        TSEventBus.get().on("test:event", data -> { throw new RuntimeException("bad listener"); });
        String id = TSEventBus.get().on("test:event", got::add);
        TSEventBus.get().emit("test:event", "one");
        TSEventBus.get().off(id);
        TSEventBus.get().emit("test:event", "two");
        assertEquals(List.of("one"), got);
    }
}
