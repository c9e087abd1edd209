package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

/**
 * Callback that receives the {@link BackgroundGeolocation} instance.
 */
@FunctionalInterface
public interface TSGetInstanceCallback {
    /**
     * @param instance BackgroundGeolocation instance.
     */
    void onInstance(BackgroundGeolocation instance);
}
