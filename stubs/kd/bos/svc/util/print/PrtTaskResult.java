// Stand-in for the host platform's print task result: the files a print task gave.
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {
    private final String taskId;
    private final List<Attach> attach = new ArrayList<>();

    public PrtTaskResult(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public List<Attach> getAttach() {
        return attach;
    }

    /** One printed file. */
    public static class Attach {
        private final String attachId;

        public Attach(String attachId) {
            this.attachId = attachId;
        }

        public String getAttachId() {
            return attachId;
        }
    }
}
