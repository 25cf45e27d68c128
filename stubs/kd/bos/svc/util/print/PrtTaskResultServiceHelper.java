// Stand-in for the host platform's print result service: the results of the prints run in this
// client, by task id (BosPrintServiceHelper records them).
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PrtTaskResultServiceHelper {
    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    private PrtTaskResultServiceHelper() {
    }

    /** The result of a task; a task not run has none (null). */
    public static PrtTaskResult getPrtResult(String taskId) {
        return RESULTS.get(taskId);
    }

    public static void putPrtResult(PrtTaskResult result) {
        RESULTS.put(result.getTaskId(), result);
    }
}
