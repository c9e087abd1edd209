/*
 * Checks that the switch map has one slot per ReadableType ordinal, holding 1 for Number, 2 for
 * String and 0 for every other type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableType;

import org.junit.Test;

public class ReadableTypeMappingTest {

    @Test
    public void numberIs1StringIs2TheRest0() {
        int[] map = ReadableTypeMapping.$SwitchMap$com$facebook$react$bridge$ReadableType;

        assertEquals(ReadableType.values().length, map.length);
        for (ReadableType type : ReadableType.values()) {
            int expected = type == ReadableType.Number ? 1 : type == ReadableType.String ? 2 : 0;
            assertEquals(type.name(), expected, map[type.ordinal()]);
        }
    }
}
