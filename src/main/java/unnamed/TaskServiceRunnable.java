package unnamed;

import expo.modules.taskmanager.TaskService;

public final class TaskServiceRunnable implements Runnable {

    public final int id;
    public final String taskName;
    public final TaskService service;

    public TaskServiceRunnable(TaskService service, String taskName, int id) {
        this.id = id;
        this.service = service;
        this.taskName = taskName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only id 0 finishes the headless task; every other id, including negatives, drops the idle
        // app record, both for the same task name.
        switch (this.id) {
            case 0:
                TaskService.finishHeadlessTask(this.service, this.taskName);
                break;
            default:
                TaskService.dropIdleAppRecord(this.service, this.taskName);
                break;
        }
    }
}
