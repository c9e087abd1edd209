/*
 * Checks that the factory builds an EnumValueAdapter that maps constant names to constants for an
 * enum type, and gives null for any other type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnumTypeAdapterFactoryTest {
    enum Op {
        /**
         * PLUS has a body, so Op.PLUS.getClass() is an anonymous subclass rather than Op, and the
         * second test resolves that subclass back to Op's constants.
         */
        PLUS {
            @Override
            int apply(int a, int b) {
                return a + b;
            }
        },
        MINUS;

        int apply(int a, int b) {
            return a - b;
        }
    }

    private final EnumTypeAdapterFactory factory = new EnumTypeAdapterFactory();

    private EnumValueAdapter create(Class<?> type) {
        return (EnumValueAdapter) factory.create(new JsonMapper(), new TypeDescriptor(type));
    }

    @Test
    public void enumGetsAnAdapterOverItsConstants() {
        assertEquals(Op.MINUS, create(Op.class).nameToConstant.get("MINUS"));
    }

    @Test
    public void constantWithABodyMapsToItsEnumClass() {
        assertEquals(Op.PLUS, create(Op.PLUS.getClass()).nameToConstant.get("PLUS"));
    }

    @Test
    public void nonEnumsAndEnumItselfGetNull() {
        assertNull(create(String.class));
        // Enum itself is not an enum type, so it gets null just like String.
        assertNull(create(Enum.class));
    }
}
