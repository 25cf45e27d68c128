// Stand-in for the host platform's event before one row is imported into the model: the row's source
// data, and whether the platform checks that the fields may be imported; a listener may cancel the row.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private Boolean checkImportable = Boolean.TRUE;
    private boolean cancel;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Boolean getCheckImportable() {
        return checkImportable;
    }

    public void setCheckImportable(Boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
