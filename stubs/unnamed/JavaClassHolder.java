package unnamed;

/** Stand-in for Kotlin's ClassBasedDeclarationContainer: the wrapped Java class. */
public interface JavaClassHolder {
    Class<?> getJavaClass();
}
