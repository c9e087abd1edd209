package unnamed;

/** Stand-in for the activity-result callback: receives the result code. */
public interface ResultListener {
    void onResult(int resultCode);
}
