package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WorkDataTest {
    @Test
    public void gettersTakeTheDefaultFirstAndCheckTheType() {
        Map<String, Object> m = new HashMap<>();
        m.put("i", 5);
        m.put("l", 9L);
        WorkData d = new WorkData(m);
        assertEquals(5, d.getInt(0, "i"));
        assertEquals(9L, d.getLong(0L, "l"));
        assertEquals(-1L, d.getLong(-1L, "i"));
        assertEquals(3, d.getInt(3, "missing"));
    }

    @Test
    public void theBuilderRejectsOtherTypesAndOversizedData() {
        assertThrows(IllegalArgumentException.class,
                () -> new WorkDataBuilder(14).putAll(Collections.singletonMap("o", new Object())));
        WorkDataBuilder big = new WorkDataBuilder(14).putAll(Collections.singletonMap("s", new String(new char[11_000])));
        assertThrows(IllegalStateException.class, big::build);
    }
}
