// Stand-in for the host platform's print work: its tasks, language, page numbering and the extra
// parameters the print plug-ins get.
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain settings holder; taskList and extParam start empty, and their setters store the given
 * objects, not copies.
 */
public class PrintWork {
    private String printLang;
    private String pageId;
    private String pageNumType;
    private List<PrintTask> taskList = new ArrayList<>();
    private Map<String, Object> extParam = new HashMap<>();

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageNumType() {
        return pageNumType;
    }

    public void setPageNumType(String pageNumType) {
        this.pageNumType = pageNumType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }
}
