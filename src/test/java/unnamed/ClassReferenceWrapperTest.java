package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ClassReferenceWrapperTest {

    @Test
    public void equalByClassWithTheClassHashCode() {
        ClassReferenceWrapper a = new ClassReferenceWrapper(String.class);

        assertEquals(a, new ClassReferenceWrapper(String.class));
        assertNotEquals(a, new ClassReferenceWrapper(Integer.class));
        assertNotEquals(a, String.class);
        assertEquals(String.class.hashCode(), a.hashCode());
    }

    @Test
    public void toStringAppendsTheSuffix() {
        assertEquals("class java.lang.String (Kotlin reflection is not available)",
                new ClassReferenceWrapper(String.class).toString());
    }

    @Test
    public void nullClassThrows() {
        assertThrows(NullPointerException.class, () -> new ClassReferenceWrapper(null));
    }
}
