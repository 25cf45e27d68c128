// Stand-in for the host platform's print data source: its name, the form and page printed, the
// object (or group) it is loaded for, and the fields the template queries from it.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class PrtDataSource {
    private final String dsName;
    private final String pageId;
    private String formId;
    private Object pkId;
    private List<String> queryField = new ArrayList<>();

    public PrtDataSource(String dsName, String pageId) {
        this.dsName = dsName;
        this.pageId = pageId;
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The template's fields of this data source; the list is the source's own (plug-ins may add to it). */
    public List<String> getQueryField() {
        return queryField;
    }

    public void setQueryField(List<String> queryField) {
        this.queryField = new ArrayList<>(queryField);
    }
}
