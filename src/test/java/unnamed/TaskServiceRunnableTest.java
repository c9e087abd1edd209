package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import expo.modules.taskmanager.TaskService;

import org.junit.Before;
import org.junit.Test;

public class TaskServiceRunnableTest {
    private final TaskService service = new TaskService();

    @Before
    public void setUp() {
        service.appRecords.add("app");
        service.headlessTaskIds.put("app", 12);
    }

    @Test
    public void id0FinishesTheHeadlessTask() {
        new TaskServiceRunnable(service, "app", 0).run();

        assertFalse(service.headlessTaskIds.containsKey("app"));
        assertTrue(service.appRecords.contains("app"));
    }

    @Test
    public void otherIdsInvalidateTheAppRecord() {
        for (int id : new int[] {1, -1}) {
            service.appRecords.add("app");

            new TaskServiceRunnable(service, "app", id).run();

            assertFalse(service.appRecords.contains("app"));
            assertEquals(Integer.valueOf(12), service.headlessTaskIds.get("app"));
        }
    }
}
