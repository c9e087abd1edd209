package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LocationTaskImplTest {
    private static final java.util.concurrent.Executor DIRECT = Runnable::run;

    @Test
    public void listenersFireOnceOnCompletionAndAtOnceWhenAddedLater() {
        List<Object> seen = new ArrayList<>();
        LocationTaskImpl task = new LocationTaskImpl();
        task.addSuccessListener(DIRECT, seen::add);
        task.addFailureListener(DIRECT, seen::add);
        task.setResult("fix");
        task.setException(new Exception("ignored: already complete"));
        task.addSuccessListener(DIRECT, r -> seen.add("late " + r));
        assertEquals(List.of("fix", "late fix"), seen);
    }

    @Test
    public void aFailedTaskCallsOnlyFailureListeners() {
        List<Object> seen = new ArrayList<>();
        Exception e = new Exception("boom");
        LocationTaskImpl task = LocationTaskImpl.forException(e);
        task.addSuccessListener(DIRECT, seen::add);
        task.addFailureListener(DIRECT, seen::add);
        assertEquals(List.of(e), seen);
        assertTrue(task.isComplete());
    }
}
