/*
 * Checks that ClassReferenceWrapper equals a wrapper of the same class but not the bare Class, has
 * the same hash as the Class, and prints the class followed by a fixed suffix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ClassReferenceWrapperTest {

    @Test
    public void equalByClassWithTheClassHashCodeAndTheSuffix() {
        ClassReferenceWrapper a = new ClassReferenceWrapper(String.class);

        assertEquals(a, new ClassReferenceWrapper(String.class));
        assertNotEquals(a, new ClassReferenceWrapper(Integer.class));
        assertNotEquals(a, String.class);
        assertEquals(String.class.hashCode(), a.hashCode());
        assertEquals("class java.lang.String (Kotlin reflection is not available)", a.toString());
    }
}
