package unnamed;

import java.util.concurrent.Executor;

/** Stand-in for Play services' Task: completes once with a result or an exception. */
public abstract class LocationTask {
    public abstract LocationTask addSuccessListener(Executor executor, SuccessListener listener);

    public abstract LocationTask addFailureListener(Executor executor, kl4 listener);

    /** Failure listener called on the main thread. */
    public LocationTask addFailureListener(kl4 listener) {
        return addFailureListener(TaskRunner.EXECUTOR, listener);
    }

    public LocationTask onFailure(kl4 listener) {
        return addFailureListener(listener);
    }

    public abstract void setResult(Object result);

    public abstract void setException(Exception e);
}
