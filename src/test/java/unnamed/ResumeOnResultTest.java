package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class ResumeOnResultTest {

    static final class Recorder implements Continuation<Object> {
        int calls;
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            calls++;
            this.result = result;
        }
    }

    @Test
    public void resultOkResumesWithNull() {
        Recorder continuation = new Recorder();

        new ResumeOnResult(continuation).onResult(-1);

        assertEquals(1, continuation.calls);
        assertNull(continuation.result);
    }

    @Test
    public void anyOtherCodeResumesWithAFailureHoldingCode10() {
        for (int code : new int[] {0, 1, -2}) {
            Recorder continuation = new Recorder();

            new ResumeOnResult(continuation).onResult(code);

            assertEquals(1, continuation.calls);
            CodedException error = assertThrows(CodedException.class, () -> ResultKt.throwOnFailure(continuation.result));
            assertEquals(10, error.code);
        }
    }
}
