package unnamed;

/** Stand-in for CameraX's public camera info (host side). */
public interface PublicCameraInfo {
}
