package com.dorbefen.locationmanager.location.filter;

/** What a filter does with a jump: pass it, cap it, or refuse it. */
public enum LocationFilterPolicy {
    PassThrough(0),
    Adjust(1),
    Conservative(2);

    public final int id;

    LocationFilterPolicy(int id) {
        this.id = id;
    }

    /** Unknown ids give {@link #Adjust}. */
    public static LocationFilterPolicy fromId(int id) {
        for (LocationFilterPolicy p : values()) {
            if (p.id == id) return p;
        }
        return Adjust;
    }
}
