package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/**
 * Receives a location, or an error code (boxed: it may be null).
 */
public interface TSLocationCallback {
    void onLocation(LocationEvent event);

    void onError(Integer code);
}
