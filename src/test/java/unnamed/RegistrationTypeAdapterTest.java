package unnamed;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RegistrationTypeAdapterTest {

    /** Loading the class builds its descriptor chain; accept then throws as written. */
    @Test
    public void loadsAndAcceptThrowsAsWritten() {
        assertThrows(NullPointerException.class, () -> RegistrationTypeAdapter.INSTANCE.accept(null, null));
        assertThrows(ClassCastException.class, () -> RegistrationTypeAdapter.INSTANCE.accept("value", null));
    }
}
