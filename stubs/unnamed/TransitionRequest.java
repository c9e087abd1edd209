package unnamed;

import java.util.List;

/** Stand-in for Play services' ActivityTransitionRequest: the transitions a PendingIntent wants to hear of. */
public final class TransitionRequest {
    public final String tag;
    public final List<?> clients;
    public final List<Transition> transitions;
    public String attributionTag;

    public TransitionRequest(String tag, List<?> clients, List<Transition> transitions, String attributionTag) {
        this.tag = tag;
        this.clients = clients;
        this.transitions = transitions;
        this.attributionTag = attributionTag;
    }
}
