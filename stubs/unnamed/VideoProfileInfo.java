package unnamed;

import android.util.Size;

/** Stand-in for CameraX's VideoProfileProxy, reduced to its resolution. */
public final class VideoProfileInfo {
    private final Size resolution;

    public VideoProfileInfo(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        // Prints only the resolution, unlike CameraX's generated toString.
        return "VideoProfile{" + resolution + "}";
    }
}
