package unnamed;

import android.media.CamcorderProfile;
import android.util.Size;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stand-in for CameraX's video Quality. */
public abstract class VideoQuality {
    /**
     * No UHD constant exists here, unlike CameraX, so the highest-first list starts at FHD.
     */
    public static final ConstantQuality SD = new ConstantQuality("SD", CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_HIGH_SPEED_480P, new Size(720, 480));
    public static final ConstantQuality HD = new ConstantQuality("HD", CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_HIGH_SPEED_720P, new Size(1280, 720));
    public static final ConstantQuality FHD = new ConstantQuality("FHD", CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_HIGH_SPEED_1080P, new Size(1920, 1080));
    /** Highest first. */
    public static final List<VideoQuality> CONSTANT_QUALITIES = Collections.unmodifiableList(Arrays.asList(FHD, HD, SD));

    private final String name;

    VideoQuality(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
