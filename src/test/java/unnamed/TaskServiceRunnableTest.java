/*
 * Checks that TaskServiceRunnable with id 0 removes the key's headless task id and keeps the app
 * record, while id 1 drops the app record and keeps the task id. No pending events are set for the
 * key, so the app record counts as idle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import expo.modules.taskmanager.TaskService;

import org.junit.Test;

public class TaskServiceRunnableTest {

    @Test
    public void id0FinishesTheHeadlessTaskAndOtherIdsDropTheIdleAppRecord() {
        TaskService service = new TaskService();
        service.appRecords.add("app");
        service.headlessTaskIds.put("app", 12);

        new TaskServiceRunnable(service, "app", 0).run();
        assertFalse(service.headlessTaskIds.containsKey("app"));
        assertTrue(service.appRecords.contains("app"));

        service.headlessTaskIds.put("app", 12);
        new TaskServiceRunnable(service, "app", 1).run();
        assertFalse(service.appRecords.contains("app"));
        assertEquals(Integer.valueOf(12), service.headlessTaskIds.get("app"));
    }
}
