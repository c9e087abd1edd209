package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EnumTypeAdapterFactoryTest {
    enum Color { RED, GREEN }

    enum Op {
        PLUS {
            @Override
            int apply(int a, int b) {
                return a + b;
            }
        };

        abstract int apply(int a, int b);
    }

    private final EnumTypeAdapterFactory factory = new EnumTypeAdapterFactory();
    private final JsonMapper mapper = new JsonMapper();

    @Test
    public void enumGetsAnAdapterOverItsConstants() {
        EnumValueAdapter adapter = (EnumValueAdapter) factory.create(mapper, new TypeDescriptor(Color.class));

        assertSame(Color.GREEN, adapter.nameToConstant.get("GREEN"));
        assertEquals("RED", adapter.constantToName.get(Color.RED));
    }

    @Test
    public void nonEnumsAndEnumItselfGetNull() {
        assertNull(factory.create(mapper, new TypeDescriptor(String.class)));
        assertNull(factory.create(mapper, new TypeDescriptor(Enum.class)));
    }

    @Test
    public void constantWithABodyMapsToItsEnumClass() {
        EnumValueAdapter adapter = (EnumValueAdapter) factory.create(mapper, new TypeDescriptor(Op.PLUS.getClass()));

        assertSame(Op.PLUS, adapter.nameToConstant.get("PLUS"));
    }
}
