package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RegistrationTypeAdapterTest {

    @Test
    public void descriptorChainBuildsAtClassLoad() {
        assertNotNull(RegistrationTypeAdapter.INSTANCE);
    }

    @Test
    public void acceptThrowsAsWritten() {
        assertThrows(NullPointerException.class, () -> RegistrationTypeAdapter.INSTANCE.accept(null, null));
        assertThrows(ClassCastException.class, () -> RegistrationTypeAdapter.INSTANCE.accept("value", null));
    }
}
