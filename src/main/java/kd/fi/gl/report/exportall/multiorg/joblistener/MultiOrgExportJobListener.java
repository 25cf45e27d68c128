package kd.fi.gl.report.exportall.multiorg.joblistener;

import java.util.List;

import kd.fi.bd.model.Context;
import kd.fi.gl.report.exportall.multiorg.FormJobExecutor;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;

/** Keeps the files of a finished multi-org export for the page that fetches them by task id. */
public class MultiOrgExportJobListener implements FormJobExecutor.JobListener {
    @Override
    public void onFinished(String taskId, Context context, List<String> results) {
        MultipleOrgReportExportTask.UrlManager.put(taskId, results);
    }
}
