// Stand-in for the host platform's report filter panel control: whether it is collapsed.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private boolean collapse;

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
