package unnamed;

public final class ResumeOnResult implements ResultListener {
    public final ResultContinuation continuation;

    public ResumeOnResult(ResultContinuation continuation) {
        this.continuation = continuation;
    }

    @Override // unnamed.ResultListener
    public final void onResult(int i) {
        ResultContinuation continuation = this.continuation;
        // Only -1 resumes normally with null; any other code resumes with a failure holding
        // CodedException(10).
        if (i == -1) {
            continuation.resumeWith((Object) null);
        } else {
            CodedException error = new CodedException(10);
            continuation.resumeWith(new ResultFailure(error));
        }
    }
}
