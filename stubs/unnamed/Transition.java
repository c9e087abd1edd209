package unnamed;

/** Stand-in for Play services' ActivityTransition (its constructor is not public): an activity type and ENTER (0) or EXIT (1). */
public final class Transition {
    public final int activityType;
    public final int transitionType;

    public Transition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public static void checkTransitionType(int transitionType) {
        if (transitionType != 0 && transitionType != 1) {
            throw new IllegalArgumentException("Transition type " + transitionType + " is not valid.");
        }
    }
}
