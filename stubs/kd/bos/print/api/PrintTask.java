// Stand-in for the host platform's print task: one template printed over one form's page (or objects).
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain setting holder; pkIds starts empty, and setPkIds stores the given list, not a copy.
 */
public class PrintTask {
    private String pageId;
    private String formId;
    private String tplId;
    private String printType;
    private List<Object> pkIds = new ArrayList<>();

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
