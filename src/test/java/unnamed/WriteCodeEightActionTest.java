/*
 * Checks that the action makes one write through the callback it is given: code 8 with a null
 * value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WriteCodeEightActionTest {

    @Test
    public void writesEntry8WithNull() {
        List<Object> entries = new ArrayList<>();

        new WriteCodeEightAction().write((code, value) -> entries.addAll(Arrays.asList(code, value)));

        assertEquals(Arrays.asList(8, null), entries);
    }
}
