package unnamed;

import expo.modules.taskmanager.TaskService;

public final class TaskServiceRunnable implements Runnable {

    public final int id;
    public final String taskName;
    public final TaskService service;

    public TaskServiceRunnable(TaskService taskService, String str, int i) {
        this.id = i;
        this.service = taskService;
        this.taskName = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.id;
        String str = this.taskName;
        TaskService taskService = this.service;
        // Only id 0 calls TaskService.b; every other id, including negatives, calls TaskService.a,
        // both with the same task name.
        switch (i) {
            case 0:
                TaskService.b(taskService, str);
                break;
            default:
                TaskService.a(taskService, str);
                break;
        }
    }
}
