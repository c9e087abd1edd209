package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TypeAdapterRegistryTest {

    @Test
    public void descriptorChainBuildsAtClassLoad() {
        assertNotNull(TypeAdapterRegistry.INSTANCE);
    }

    @Test
    public void acceptThrowsAsWritten() {
        assertThrows(NullPointerException.class, () -> TypeAdapterRegistry.INSTANCE.accept(null, new EncoderContext() { }));
        assertThrows(ClassCastException.class, () -> TypeAdapterRegistry.INSTANCE.accept(7, null));
    }
}
