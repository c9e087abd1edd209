package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionKeysTest {

    @Test
    public void twoDistinctOptionIds() {
        assertEquals("camerax.core.target.name", OptionKeys.NAME_OPTION.id);
        assertEquals(String.class, OptionKeys.NAME_OPTION.valueClass);
        assertEquals("camerax.core.target.class", OptionKeys.CLASS_OPTION.id);
        assertEquals(Class.class, OptionKeys.CLASS_OPTION.valueClass);
    }
}
