package unnamed;

/** Stand-in for GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE (play-services-basement 18.4). */
public final class PlayServicesVersion {
    public static final int code = 12451000;

    private PlayServicesVersion() {
    }
}
