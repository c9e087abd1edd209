package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class ResumeOnResult implements ResultListener {
    public final Continuation continuation;

    public ResumeOnResult(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override // unnamed.ResultListener
    public final void onResult(int i) {
        Continuation continuation = this.continuation;
        // Only -1 resumes normally with null; any other code resumes with a failure holding
        // CodedException(10).
        if (i == -1) {
            continuation.resumeWith((Object) null);
        } else {
            CodedException error = new CodedException(10);
            continuation.resumeWith(ResultKt.createFailure(error));
        }
    }
}
