package unnamed;

/** Stand-in for an R8 API-outline placeholder before the notification-channel calls; it does nothing. */
public final class ChannelSupport {
    private ChannelSupport() {
    }

    public static void prepare() {
    }
}
