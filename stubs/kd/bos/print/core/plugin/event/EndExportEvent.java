// Stand-in for the host platform's print event: the print's output is finished.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.service.PrtAttach;

public class EndExportEvent {
    private final PrtAttach prtAttach;

    public EndExportEvent(PrtAttach prtAttach) {
        this.prtAttach = prtAttach;
    }

    public PrtAttach getPrtAttach() {
        return prtAttach;
    }
}
