package com.dorbefen.locationmanager.location.filter;

/** Smoothing profile of the odometer's filter. */
public enum KalmanProfile {
    Default(0),
    Aggressive(1),
    Conservative(2);

    public final int id;

    KalmanProfile(int id) {
        this.id = id;
    }

    /** Unknown ids give {@link #Default}. */
    public static KalmanProfile fromId(int id) {
        for (KalmanProfile p : values()) {
            if (p.id == id) return p;
        }
        return Default;
    }
}
