package unnamed;

/** Stand-in for an event-source marker. */
public interface EventSource {
}
