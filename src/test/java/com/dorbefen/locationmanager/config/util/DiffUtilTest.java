/*
 * Checks DiffUtil.diff, which returns the names of fields that differ between two ConfigState
 * values, and DiffUtil.valuesEqual, which compares single values.
 */
package com.dorbefen.locationmanager.config.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.ConfigState;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiffUtilTest {

    @Test
    public void aNestedGroupIsNamedOnce() {
        ConfigState before = new ConfigState();
        // The edits go into the state returned by build(). The assertion needs before to keep its
        // default values, otherwise the diff would be empty.
        Editor editor = new Editor(null, before);
        editor.geo().setDistanceFilter(99f);
        editor.geo().filter().setUseKalman(true);
        editor.geo().filter().setRollingWindow(12);
        // Three setters touch two top-level entries: distanceFilter, and two fields of the nested
        // filter group. The filter group appears once, as "filter", and the names come in this
        // order.
        assertEquals(Arrays.asList("distanceFilter", "filter"), DiffUtil.diff(FieldIndex.get(), before, editor.build()));
    }

    @Test
    public void separatelyBuiltDefaultsGiveNoChanges() {
        // Two separately constructed defaults give an empty list, so the states are compared by
        // value rather than by identity.
        assertTrue(DiffUtil.diff(FieldIndex.get(), new ConfigState(), new ConfigState()).isEmpty());
    }

    @Test
    public void jsonComparesByTextAndNumbersByType() throws Exception {
        // Two JSONObjects with the same content count as equal. Integer 5 and Long 5 do not,
        // because the numeric type must also match.
        assertTrue(DiffUtil.valuesEqual(new JSONObject().put("a", 1), new JSONObject().put("a", 1)));
        assertFalse(DiffUtil.valuesEqual(5, 5L));
        assertTrue(DiffUtil.valuesEqual(Collections.emptyList(), Collections.emptyList()));
    }
}
