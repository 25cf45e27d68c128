// Stand-in for the host platform's split container: which of its panels are folded.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<String, Boolean> collapsed = new HashMap<>();

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }
}
