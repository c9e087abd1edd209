package com.dorbefen.locationmanager.event;

/**
 * Whether the device's power-save mode is on.
 */
public class PowerSaveModeChangeEvent {
    private final boolean isPowerSaveMode;

    public PowerSaveModeChangeEvent(boolean isPowerSaveMode) {
        this.isPowerSaveMode = isPowerSaveMode;
    }

    public boolean isPowerSaveMode() {
        return isPowerSaveMode;
    }
}
