/*
 * Checks that a listener that throws does not stop delivery to later listeners of the same event,
 * and that off with the id returned by on ends delivery.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSEventBusTest {
    @Test
    public void eventBusDeliversUntilOff() {
        List<Object> got = new ArrayList<>();
        // The throwing listener is registered first.
        TSEventBus.get().on("test:event", data -> { throw new RuntimeException("bad listener"); });
        String id = TSEventBus.get().on("test:event", got::add);
        TSEventBus.get().emit("test:event", "one");
        TSEventBus.get().off(id);
        TSEventBus.get().emit("test:event", "two");
        assertEquals(List.of("one"), got);
    }
}
