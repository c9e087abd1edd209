/*
 * Exposes build facts about the device through one lazily created shared instance; the context
 * argument is not used.
 */
package com.dorbefen.locationmanager.device;

import android.content.Context;
import android.os.Build;

/** Facts about the device the SDK runs on. */
public class DeviceInfo {
    public static volatile DeviceInfo instance;

    public static DeviceInfo getInstance(Context context) {
        // Uses double-checked locking: the volatile field makes the second null check inside the
        // lock see an instance already published, so only one instance is ever created.
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) instance = new DeviceInfo();
            }
        }
        return instance;
    }

    public String getModel() { return Build.MODEL; }
    public String getManufacturer() { return Build.MANUFACTURER; }
    public String getVersion() { return Build.VERSION.RELEASE; }
    public String getPlatform() { return "Android"; }
}
