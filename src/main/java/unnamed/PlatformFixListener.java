package unnamed;

import android.location.Location;
import android.location.LocationListener;

import expo.modules.passbylocation.TrackingService;

/** Hands each platform LocationManager fix to the service's delivery to JS. */
public final class PlatformFixListener implements LocationListener {
    public final TrackingService service;

    public PlatformFixListener(TrackingService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        TrackingService.Companion.deliverLocation(service, location);
    }
}
