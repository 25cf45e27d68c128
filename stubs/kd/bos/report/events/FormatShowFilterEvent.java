// Stand-in for the host platform's event that formats the filter text shown above a report.
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.FilterInfo;

public class FormatShowFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterInfo filter;
    private String formatedFilterString;

    public FormatShowFilterEvent(Object source, FilterInfo filter, String formatedFilterString) {
        super(source);
        this.filter = filter;
        this.formatedFilterString = formatedFilterString;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
