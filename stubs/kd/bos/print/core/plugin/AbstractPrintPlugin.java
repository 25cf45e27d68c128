// Stand-in for the host platform's print plug-in base: empty events, and the print's extra
// parameters (those the print work was given).
package kd.bos.print.core.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;

public abstract class AbstractPrintPlugin {
    private Map<String, Object> extParam = new HashMap<>();

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam == null ? new HashMap<>() : extParam;
    }

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }

    public void afterOutputWidget(AfterOutputWidgetEvent evt) {
    }

    public void endExport(EndExportEvent evt) {
    }
}
