// Stand-in for the host platform's single-org mode: on when the data file's @context says
// "singleOrgManageMode": true.
package kd.bos.form;

import standin.Host;

public final class SingleOrgContextHelper {
    private SingleOrgContextHelper() {
    }

    public static boolean isSingleOrgManageMode() {
        return Host.get().context().getBooleanValue("singleOrgManageMode");
    }
}
