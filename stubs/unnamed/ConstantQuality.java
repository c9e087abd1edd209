package unnamed;

import android.util.Size;

/** Stand-in for CameraX's ConstantQuality: a quality tied to CamcorderProfile ids. */
public final class ConstantQuality extends VideoQuality {
    private final int profileId;
    private final int highSpeedProfileId;
    public final Size typicalSize;

    ConstantQuality(String name, int profileId, int highSpeedProfileId, Size typicalSize) {
        super(name);
        this.profileId = profileId;
        this.highSpeedProfileId = highSpeedProfileId;
        this.typicalSize = typicalSize;
    }

    /** Source 2 (high-speed codec source) uses the high-speed ids; any other source the regular ones. */
    public int getProfileId(int source) {
        return source == 2 ? highSpeedProfileId : profileId;
    }
}
