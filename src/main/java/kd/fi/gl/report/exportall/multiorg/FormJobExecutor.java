package kd.fi.gl.report.exportall.multiorg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.context.OperationContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.model.Context;
import kd.fi.gl.model.schema.JobExecuteFormSchema;

/**
 * Runs a form's background job: the job (a {@link JobInfo} class) makes its task, which runs on the
 * thread pool with the context; its listeners (named by class) get the results. The form keeps the
 * task id and the job status in its page cache, the job form (see {@link JobExecuteEdit}) shows
 * while the job runs, and the form's progress bar of the job starts, so its listener fetches the results.
 */
public class FormJobExecutor {
    private static final Log LOG = LogFactory.getLog(FormJobExecutor.class);

    private FormJobExecutor() {
    }

    public static void execute(Class<?> jobInfoType, List<String> listenerTypeNames, Context context, IFormView view) {
        JobInfo jobInfo = (JobInfo) newInstance(jobInfoType.getName());
        List<JobListener> listeners = new ArrayList<>(listenerTypeNames.size());
        for (String typeName : listenerTypeNames) {
            listeners.add((JobListener) newInstance(typeName));
        }
        String taskId = UUID.randomUUID().toString();
        IPageCache pageCache = view.getPageCache();
        pageCache.put(JobExecuteFormSchema.INSTANCE.Param_TaskID.toTypeName(), taskId);
        JobExecuteEdit.JobStatus.changeJobStatus(pageCache, JobExecuteEdit.JobStatus.running);
        context.registerContext(JobExecuteFormSchema.INSTANCE.Param_TaskID, taskId);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(JobExecuteEdit.FORM_ID);
        parameter.setCaption(jobInfo.getCaption());
        parameter.setCustomParam(JobExecuteFormSchema.INSTANCE.Param_TaskID.toString(), taskId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
        ((ProgressBar) view.getControl(jobInfo.getProgressBarKey())).start();

        ThreadPools.executeOnceIncludeRequestContext("fi-gl-formjob-" + taskId, () -> {
            List<String> results = new ArrayList<>();
            try {
                results = jobInfo.createTask().execute(context);
            } catch (RuntimeException e) {
                LOG.error("job " + jobInfo.getCaption() + " failed", e);
            }
            for (JobListener listener : listeners) {
                listener.onFinished(taskId, context, results);
            }
        }, OperationContext.get());
    }

    private static Object newInstance(String typeName) {
        try {
            return Class.forName(typeName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("job type " + typeName + " cannot be made", e);
        }
    }

    /** A job: its caption, the key of the form's progress bar that follows it and the task that does it. */
    public interface JobInfo {
        String getCaption();

        String getProgressBarKey();

        JobTask createTask();
    }

    /** The work of a job; its results (e.g. file urls). */
    public interface JobTask {
        List<String> execute(Context context);
    }

    /** Told when a job's task has run. */
    public interface JobListener {
        void onFinished(String taskId, Context context, List<String> results);
    }
}
