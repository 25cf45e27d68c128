package kd.fi.gl.report.exportall.multiorg;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The form shown while a background job runs (gl_formjobexecute). Its button btnbackground sends
 * the job to the background: the page that started it is marked, so that page fetches the job's
 * results itself, and the form closes.
 */
public class JobExecuteEdit extends AbstractFormPlugin {
    public static final String FORM_ID = "gl_formjobexecute";
    private static final String BTN_BACKGROUND = "btnbackground";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_BACKGROUND);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_BACKGROUND.equals(((Control) evt.getSource()).getKey())) {
            IFormView parent = getView().getParentView();
            if (parent != null && JobStatus.jobStatus(parent.getPageCache()) == JobStatus.running) {
                JobStatus.changeJobStatus(parent.getPageCache(), JobStatus.backgrounded);
            }
            getView().close();
        }
    }

    /** The state of the job a page started, kept in that page's cache. */
    public enum JobStatus {
        running, backgrounded, ended;

        private static final String CACHE_KEY = "JobExecuteEdit.JobStatus";

        /** The page's job status, or null when it started none. */
        public static JobStatus jobStatus(IPageCache pageCache) {
            String status = pageCache.get(CACHE_KEY);
            return status == null ? null : valueOf(status);
        }

        public static void changeJobStatus(IPageCache pageCache, JobStatus status) {
            pageCache.put(CACHE_KEY, status.name());
        }
    }
}
