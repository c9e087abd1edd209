package unnamed;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TypeAdapterRegistryTest {

    /** Loading the class builds its seven-tag descriptor chain; accept then throws as written. */
    @Test
    public void loadsAndAcceptThrowsAsWritten() {
        assertThrows(NullPointerException.class, () -> TypeAdapterRegistry.INSTANCE.accept(null, null));
        assertThrows(ClassCastException.class, () -> TypeAdapterRegistry.INSTANCE.accept(7, null));
    }
}
