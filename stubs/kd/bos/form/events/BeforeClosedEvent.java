// Stand-in for the host platform's event before a form closes. The stand-in asks no question about
// changed data, so checkDataChange and skipNoField are kept and not read.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;
    private boolean skipNoField;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public void setSkipNoField(Boolean skipNoField) {
        this.skipNoField = skipNoField;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
