package unnamed;

import java.util.Set;

/** Stand-in for CameraX's internal camera info; the camera device (a host) implements it. */
public interface InternalCameraInfo extends PublicCameraInfo {
    ProfilesProvider getEncoderProfilesProvider();

    boolean isCodecSourceSupported();

    /** Never null. */
    Set<DynamicRangeInfo> getSupportedDynamicRanges();
}
