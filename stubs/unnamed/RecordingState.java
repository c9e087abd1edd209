package unnamed;

/** Stand-in for a recording's state; only its type is used here. */
public interface RecordingState {
}
