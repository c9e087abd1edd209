package unnamed;

/** Stand-in for a closeable resource marker. */
public interface ResourceHandle {
}
