package unnamed;

import android.content.Context;

/** Stand-in for Play services' LocationServices: one fused client per application context. */
public final class LocationClients {
    private static LocationClientImpl client;

    private LocationClients() {
    }

    public static synchronized LocationClientImpl get(Context context) {
        if (client == null || client.context != context.getApplicationContext()) {
            client = new LocationClientImpl(context.getApplicationContext());
        }
        return client;
    }
}
