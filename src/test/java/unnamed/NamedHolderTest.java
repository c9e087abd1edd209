package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NamedHolderTest {

    @Test
    public void nullNameThrows() {
        assertThrows(NullPointerException.class, () -> new NamedHolder(null));
    }

    @Test
    public void callbackIsSettable() {
        NamedHolder holder = new NamedHolder("camera");

        holder.setCallback(() -> "called");

        assertEquals("called", holder.callback.invoke());
    }
}
