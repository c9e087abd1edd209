package unnamed;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/** Stand-in for the renamed holder of play-services-basement's GOOGLE_PLAY_SERVICES_VERSION_CODE. */
public final class PlayServicesVersion {
    public static final int code = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    private PlayServicesVersion() {
    }
}
