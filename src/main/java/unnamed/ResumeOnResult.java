/*
 * Turns a result callback into a coroutine resumption: code -1 resumes the continuation
 * successfully with null, and any other code resumes it with a failure that carries
 * CodedException(10).
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class ResumeOnResult implements ResultListener {
    public final Continuation continuation;

    public ResumeOnResult(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override // unnamed.ResultListener
    public final void onResult(int resultCode) {
        if (resultCode == -1) {
            continuation.resumeWith(null);
        } else {
            CodedException error = new CodedException(10);
            continuation.resumeWith(ResultKt.createFailure(error));
        }
    }
}
