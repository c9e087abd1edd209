package unnamed;

import com.google.android.gms.location.Granularity;

/** Stand-in for Play services' location granularity check. */
public final class GranularityChecks {
    private GranularityChecks() {
    }

    public static void validate(int granularity) {
        if (granularity < Granularity.GRANULARITY_PERMISSION_LEVEL || granularity > Granularity.GRANULARITY_FINE) {
            throw new IllegalArgumentException("granularity " + granularity + " must be a Granularity.GRANULARITY_* constant");
        }
    }
}
