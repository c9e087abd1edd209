/*
 * Checks how SpecIndex converts loosely typed input values into the type each configuration field
 * declares, and how validate reports unknown keys, nulls and values that cannot be converted. The
 * index is built from FieldIndex.get(), and meta looks up a field's metadata by its flat key in
 * byFlat. Each test passes raw values either to the static coerce or to validate on that index.
 */
package com.dorbefen.locationmanager.config.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecIndexTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own index.
     */
    private final SpecIndex spec = SpecIndex.build(FieldIndex.get());

    private FieldIndex.Meta meta(String flat) {
        return spec.byFlat.get(flat);
    }

    @Test
    public void numbersAreCoercedToTheFieldType() {
        // Each line pairs a field with a number of a different width, and the result must be the
        // field's own boxed type. For example, the Long 7 becomes Integer 7 for stationaryRadius,
        // and the Double 2.5 becomes Float 2.5 for distanceFilter.
        assertEquals(Integer.valueOf(7), SpecIndex.coerce(meta("stationaryRadius"), 7L));
        assertEquals(Long.valueOf(7), SpecIndex.coerce(meta("stopTimeout"), 7));
        assertEquals(Float.valueOf(2.5f), SpecIndex.coerce(meta("distanceFilter"), 2.5d));
        assertEquals(Double.valueOf(3), SpecIndex.coerce(meta("heartbeatInterval"), 3));
    }

    @Test
    public void booleansListsMapsAndJsonObjects() throws Exception {
        // The string "true" becomes a Boolean, a JSONArray becomes a List and a JSONObject becomes
        // a Map. For headers the direction is reversed: a Map becomes a JSONObject.
        assertEquals(Boolean.TRUE, SpecIndex.coerce(meta("sticky"), "true"));
        assertEquals(Arrays.asList("a", "b"), SpecIndex.coerce(meta("actions"), new JSONArray().put("a").put("b")));
        assertEquals(Collections.singletonMap("k", "v"), SpecIndex.coerce(meta("strings"), new JSONObject().put("k", "v")));
        Object headers = SpecIndex.coerce(meta("headers"), Collections.singletonMap("h", "1"));
        assertEquals("1", ((JSONObject) headers).getString("h"));
    }

    @Test
    public void nullPassesAndUnknownShapesAreReturnedUnchanged() {
        // JSONObject.NULL comes back as Java null. An object of an unhandled type comes back as
        // the same instance, and a string that does not parse as a boolean stays a string.
        assertNull(SpecIndex.coerce(meta("url"), JSONObject.NULL));
        Object odd = new Object();
        assertSame(odd, SpecIndex.coerce(meta("stationaryRadius"), odd));
        assertEquals("yes", SpecIndex.coerce(meta("sticky"), "yes"));
    }

    @Test
    public void validateFailsOnUnknownNullOrUncoercible() {
        // validate fails for a key the index lacks, for null and JSONObject.NULL, and for "high",
        // which cannot become a number. The passing value 2L is narrowed, so ok.value must equal
        // Integer 2 for the Object comparison to hold.
        assertFalse(spec.validate("noSuchKey", 1).ok);
        assertFalse(spec.validate("title", null).ok);
        assertFalse(spec.validate("title", JSONObject.NULL).ok);
        assertFalse(spec.validate("priority", "high").ok);
        ValidationResult ok = spec.validate("priority", 2L);
        assertTrue(ok.ok);
        assertEquals(2, ok.value);
    }
}
