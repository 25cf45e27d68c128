// Stand-in for the host platform's print output: the print task and the form it printed.
package kd.bos.print.core.service;

public class PrtAttach {
    private final String taskId;
    private final String formId;

    public PrtAttach(String taskId, String formId) {
        this.taskId = taskId;
        this.formId = formId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getFormId() {
        return formId;
    }
}
