/*
 * Wraps a Java Class as a JavaClassHolder. Two wrappers are equal exactly when they hold the same
 * class, and hashing uses that class, so equals and hashCode agree.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ClassReferenceWrapper implements JavaClassHolder {

    public final Class<?> javaClass;

    public ClassReferenceWrapper(Class<?> cls) {
        // getClass throws NullPointerException on a null class, so javaClass is never null.
        cls.getClass();
        this.javaClass = cls;
    }

    @Override
    public final Class<?> getJavaClass() {
        return this.javaClass;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ClassReferenceWrapper) {
            Class javaClass = ((ClassReferenceWrapper) obj).javaClass;
            if (Intrinsics.areEqual(this.javaClass, javaClass)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.javaClass.hashCode();
    }

    @Override
    public final String toString() {
        // Gives the class name followed by a note that Kotlin reflection is not available.
        return this.javaClass.toString() + " (Kotlin reflection is not available)";
    }
}
