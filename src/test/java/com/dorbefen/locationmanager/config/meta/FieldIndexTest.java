package com.dorbefen.locationmanager.config.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.ConfigState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldIndexTest {
    private final FieldIndex idx = FieldIndex.get();

    @Test
    public void everyGroupAndNestedGroupHasItsConstructor() {
        for (String g : new String[]{"geo", "geo.filter", "app", "app.notification", "http", "persistence", "activity", "logger", "authorization"}) {
            assertTrue(g, idx.orderedByGroup.containsKey(g));
            assertTrue(g, idx.ctorsByGroup.containsKey(g));
        }
    }

    @Test
    public void membersAreSortedByNameAndNestedGroupsAreMarked() {
        List<String> keys = new ArrayList<>();
        for (FieldIndex.Meta m : idx.orderedByGroup.get("logger")) keys.add(m.key);
        assertEquals(List.of("debug", "logLevel", "logMaxDays"), keys);
        FieldIndex.Meta filter = null;
        for (FieldIndex.Meta m : idx.all) if (m.key.equals("filter")) filter = m;
        assertTrue(filter.isNested);
        assertEquals("geo.filter", filter.nestedGroup);
    }

    @Test
    public void getFromStateWalksTheGroupPath() {
        Editor editor = new Editor(null, new ConfigState());
        editor.app().notification().setTitle("Hi");
        ConfigState s = editor.build();
        FieldIndex.Meta title = SpecIndex.build(idx).byFlat.get("title");
        assertEquals("Hi", idx.getFromState(s, title));
    }
}
