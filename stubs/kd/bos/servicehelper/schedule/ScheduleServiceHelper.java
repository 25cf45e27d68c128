// Stand-in for the host platform's schedule service: the stand-in schedules no tasks, so a task id
// finds none.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    public static TaskInfo queryTask(String taskId) {
        return null;
    }
}
