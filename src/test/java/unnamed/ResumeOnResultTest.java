/*
 * Checks that ResumeOnResult resumes the continuation once per result. It resumes with null for
 * code -1, and for code 0 with a failure that holds a CodedException of code 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class ResumeOnResultTest {
    private final List<Object> resumed = new ArrayList<>();
    /**
     * The continuation only records each Result value it gets, so the tests read the outcome from
     * resumed.
     */
    private final ResumeOnResult listener = new ResumeOnResult(new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            resumed.add(result);
        }
    });

    @Test
    public void resultOkResumesWithNull() {
        listener.onResult(-1);

        assertEquals(Arrays.asList((Object) null), resumed);
    }

    @Test
    public void anyOtherCodeResumesWithAFailureHoldingCode10() {
        listener.onResult(0);

        assertEquals(1, resumed.size());
        // throwOnFailure rethrows the exception held in a failed Result, which lets the test read
        // its code.
        CodedException error = assertThrows(CodedException.class, () -> ResultKt.throwOnFailure(resumed.get(0)));
        assertEquals(10, error.code);
    }
}
