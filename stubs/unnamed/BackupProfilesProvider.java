package unnamed;

import android.media.MediaRecorder;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for CameraX's backup profiles provider: for each listed quality it answers one video
 * profile at the quality's typical size (MPEG-4, 60 s); other ids get null.
 */
public final class BackupProfilesProvider implements ProfilesProvider {
    public final InternalCameraInfo cameraInfo;
    public final List<VideoQuality> qualities;
    public final DeviceQuirks quirks;

    public BackupProfilesProvider(InternalCameraInfo cameraInfo, List<VideoQuality> qualities, DeviceQuirks quirks) {
        this.cameraInfo = cameraInfo;
        this.qualities = qualities;
        this.quirks = quirks;
    }

    @Override
    public EncoderProfileSet getProfiles(int profileId) {
        for (VideoQuality quality : qualities) {
            ConstantQuality constant = (ConstantQuality) quality;
            if (constant.getProfileId(1) == profileId) {
                return new EncoderProfileSet(60, MediaRecorder.OutputFormat.MPEG_4, Collections.emptyList(),
                        Collections.singletonList(new VideoProfileInfo(constant.typicalSize)));
            }
        }
        return null;
    }
}
