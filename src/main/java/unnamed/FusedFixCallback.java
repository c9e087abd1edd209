package unnamed;

import android.location.Location;
import android.location.LocationListener;

import expo.modules.passbylocation.TrackingService;

/** Hands each fused-location fix to the service's delivery to JS; the caller's code (1) is kept, not read. */
public final class FusedFixCallback implements LocationListener {
    public final int code;
    public final Object owner;

    public FusedFixCallback(int code, Object owner) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location) {
        TrackingService.Companion.deliverLocation((TrackingService) owner, location);
    }
}
