package unnamed;

/** Stand-in for CameraX's AudioProfileProxy; only its type is used here. */
public final class AudioProfileInfo {
}
