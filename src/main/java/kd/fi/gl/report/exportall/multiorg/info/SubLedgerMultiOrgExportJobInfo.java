/*
 * Describes the sub-ledger multi-org export job to the form job executor: its localized caption,
 * the key of its progress bar and the task each run executes.
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.FormJobExecutor;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;

/** The sub-ledger's export for several orgs (明细账多组织引出), one file an org. */
public class SubLedgerMultiOrgExportJobInfo implements FormJobExecutor.JobInfo {
    @Override
    public String getCaption() {
        return ResManager.loadKDString("明细账多组织引出", "SubLedgerMultiOrgExportJobInfo_0", "fi-gl-formplugin");
    }

    @Override
    public String getProgressBarKey() {
        return SubLedgerSchema.INSTANCE.multiOrgsExportBar.toString();
    }

    @Override
    public FormJobExecutor.JobTask createTask() {
        // Each call returns a new task; the task has no fields and works only from the context
        // given to execute.
        return new MultipleOrgReportExportTask();
    }
}
