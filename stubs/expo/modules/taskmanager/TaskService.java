package expo.modules.taskmanager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Expo's task-manager service (no JS engine). It keeps only the per-app-key state
 * that its two deferred actions touch: drop the app record when no events are pending, and
 * remove and finish the headless task kept alive for the key.
 */
public class TaskService {
    public final Map<String, Set<String>> pendingEvents = new HashMap<>();
    public final Set<String> appRecords = new HashSet<>();
    public final Map<String, Integer> headlessTaskIds = new HashMap<>();

    public static void dropIdleAppRecord(TaskService service, String appScopeKey) {
        Set<String> events = service.pendingEvents.get(appScopeKey);
        if (events == null || events.isEmpty()) {
            service.appRecords.remove(appScopeKey);
        }
    }

    public static void finishHeadlessTask(TaskService service, String appScopeKey) {
        service.headlessTaskIds.remove(appScopeKey);
    }
}
