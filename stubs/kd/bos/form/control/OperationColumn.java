// Stand-in for the host platform's operation column of a grid: its items (the form's design gives
// them; the stand-in's metadata names none, so the list starts empty).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    private final List<OperationColItem> items = new ArrayList<>();

    public List<OperationColItem> getOperationColItems() {
        return items;
    }
}
