/*
 * Builds the video capabilities for one camera by choosing a profile source, assembling an
 * encoder-profile provider, and returning it with that source and the camera's supported dynamic
 * ranges as ProfilesCapabilities. Source 2 keeps the camera's own provider, or an empty one when
 * the camera lacks codec source support. Every other source becomes 1 and goes through three
 * stages: validation of each constant quality, a backup provider when none validates, and a chain
 * of wrapping providers built with the shared encoder-info finder and the device quirks.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class QualityProfilesSupplier implements Function0 {
    public final PublicCameraInfo cameraInfo;
    /**
     * Requested source; only 2 is kept as it is, and every other value, for example 0 or 3, is
     * treated as 1.
     */
    public final int source;
    public final DeviceQuirks quirks;

    public QualityProfilesSupplier(PublicCameraInfo cameraInfo, int source, DeviceQuirks quirks) {
        this.cameraInfo = cameraInfo;
        this.source = source;
        this.quirks = quirks;
    }

    @Override
    public final Object invoke() {
        cameraInfo.getClass();
        InternalCameraInfo internalInfo = (InternalCameraInfo) cameraInfo;
        int resolvedSource;
        if (source == 2) {
            resolvedSource = 2;
        } else {
            resolvedSource = 1;
        }
        quirks.getClass();
        ProfilesProvider provider = internalInfo.getEncoderProfilesProvider();
        provider.getClass();
        if (resolvedSource == 2) {
            // On the source 2 path there is no validation or wrapping; the provider is returned as
            // obtained or replaced by EMPTY.
            if (!internalInfo.isCodecSourceSupported()) {
                provider = ProfilesProvider.EMPTY;
            }
        } else {
            // Insertion order follows CONSTANT_QUALITIES, and only qualities with a default video
            // profile are added.
            LinkedHashMap profilesByQuality = new LinkedHashMap<>();
            TreeMap qualityByResolution = new TreeMap<>(new SizeAreaComparator(false));
            ConstantQuality firstQuality = VideoQuality.SD;
            // Iterates over a copy of CONSTANT_QUALITIES; each entry must pass the ConstantQuality
            // check, and its profile id depends on the resolved source.
            for (VideoQuality quality : new ArrayList<>(VideoQuality.CONSTANT_QUALITIES)) {
                Checks.checkState("Currently only support ConstantQuality", quality instanceof ConstantQuality);
                EncoderProfileSet profiles = provider.getProfiles(((ConstantQuality) quality).getProfileId(resolvedSource));
                // Qualities for which the provider has no profiles are skipped without logging.
                if (profiles == null) {
                    continue;
                }
                CameraLog.debug("CapabilitiesByQuality", "profiles = " + profiles);
                boolean empty = profiles.getVideoProfiles().isEmpty();
                AudioProfileInfo audioProfile = null;
                ValidatedProfiles validated = null;
                // A set with video profiles is copied into unmodifiable lists, with its first
                // video profile as the default and its first audio profile, if there is one, as
                // the audio default; with no audio profiles the audio default stays null.
                if (!empty) {
                    int duration = profiles.getDefaultDurationSeconds();
                    int fileFormat = profiles.getRecommendedFileFormat();
                    List audioProfiles = profiles.getAudioProfiles();
                    List videoProfiles = profiles.getVideoProfiles();
                    Checks.checkArgument("Should contain at least one VideoProfile.", !videoProfiles.isEmpty());
                    VideoProfileInfo videoProfile = (VideoProfileInfo) videoProfiles.get(0);
                    if (!audioProfiles.isEmpty()) {
                        audioProfile = (AudioProfileInfo) audioProfiles.get(0);
                    }
                    validated = new ValidatedProfiles(duration, fileFormat,
                            Collections.unmodifiableList(new ArrayList<>(audioProfiles)),
                            Collections.unmodifiableList(new ArrayList<>(videoProfiles)), audioProfile, videoProfile);
                }
                // A set without video profiles leaves validated null, so it is logged and skipped
                // and reaches neither map.
                if (validated == null) {
                    CameraLog.warn("CapabilitiesByQuality",
                            "EncoderProfiles of quality " + quality + " has no video validated profiles.");
                    continue;
                }
                qualityByResolution.put(validated.defaultVideoProfile.getResolution(), quality);
                profilesByQuality.put(quality, validated);
            }
            if (profilesByQuality.isEmpty()) {
                CameraLog.error("CapabilitiesByQuality", "No supported EncoderProfiles");
            } else {
                ArrayDeque orderedProfiles = new ArrayDeque<>(profilesByQuality.values());
                ValidatedProfiles firstProfiles = (ValidatedProfiles) orderedProfiles.peekFirst();
                ValidatedProfiles lastProfiles = (ValidatedProfiles) orderedProfiles.peekLast();
            }
            // When no quality validated, the camera's provider is replaced by a
            // BackupProfilesProvider limited to FHD, HD and SD, in that order.
            if (new ArrayList<>(profilesByQuality.keySet()).isEmpty()) {
                CameraLog.warn("EncoderProfilesResolver",
                        "Camera EncoderProfilesProvider doesn't contain any supported Quality.");
                List fallbackQualities = CollectionsKt.listOf(new VideoQuality[]{VideoQuality.FHD, VideoQuality.HD, VideoQuality.SD});
                provider = new BackupProfilesProvider(internalInfo, fallbackQualities, quirks);
            }
            EncoderInfoFinder finder = VideoEncoderInfoSource.FINDER;
            finder.getClass();
            // The remaining provider, from the camera or the backup, is explored with the finder,
            // camera info and quirks, then wrapped with the finder, and below it is also matched
            // against camera info.
            ExploredProfilesProvider explored = new ExploredProfilesProvider(provider, finder, internalInfo, quirks);
            WrappedProfilesProvider wrapped = new WrappedProfilesProvider(explored, finder);
            Set dynamicRanges = internalInfo.getSupportedDynamicRanges();
            dynamicRanges.getClass();
            // Wrap once more with the quirks if a range with encoding 3 and a 10-bit depth is supported
            for (Object item : dynamicRanges) {
                DynamicRangeInfo range = (DynamicRangeInfo) item;
                if (range.encoding == 3 && range.bitDepth == 10) {
                    // The break means the quirks wrapper is added at most once, even if several
                    // ranges match.
                    wrapped = new WrappedProfilesProvider(wrapped, quirks);
                    break;
                }
            }
            provider = new MatchedProfilesProvider(wrapped, internalInfo, finder);
        }
        // The dynamic range set is read again here because the source 2 path never fetched it;
        // requireNonNull throws if it is null.
        return new ProfilesCapabilities(provider, resolvedSource, Objects.requireNonNull(internalInfo.getSupportedDynamicRanges()));
    }
}
