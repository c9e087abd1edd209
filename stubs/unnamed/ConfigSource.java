package unnamed;

/** Stand-in for CameraX's ReadableConfig marker. */
public interface ConfigSource {
}
