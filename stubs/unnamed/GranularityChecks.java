package unnamed;

/** Stand-in for Play services' location granularity check. */
public final class GranularityChecks {
    private GranularityChecks() {
    }

    public static void validate(int granularity) {
        if (granularity < 0 || granularity > 2) {
            throw new IllegalArgumentException("granularity " + granularity + " must be a Granularity.GRANULARITY_* constant");
        }
    }
}
