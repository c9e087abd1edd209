package unnamed;

/** Stand-in for Play services' OnFailureListener. */
public interface kl4 {
    void onFailure(Exception e);
}
