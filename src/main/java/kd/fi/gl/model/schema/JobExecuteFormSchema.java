package kd.fi.gl.model.schema;

/**
 * 后台任务执行界面的参数: the keys under which a job's form keeps its parent page and its task.
 */
public class JobExecuteFormSchema {

    public static final JobExecuteFormSchema INSTANCE = new JobExecuteFormSchema();

    /** 发起任务的页面 */
    public final Param Param_ParentPageID = new Param("parentpageid");

    /** 任务 */
    public final Param Param_TaskID = new Param("taskid");

    private JobExecuteFormSchema() {
    }

    /** One parameter: its name is its key. */
    public static class Param {

        private final String name;

        Param(String name) {
            this.name = name;
        }

        /** The key of the parameter's value, as the page cache keeps it. */
        public String toTypeName() {
            return JobExecuteFormSchema.class.getSimpleName() + "." + name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
