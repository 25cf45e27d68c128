// Stand-in for the host platform's combo field editor: its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    /** The items the combo offers (what the runner's "show" prints). */
    public List<ComboItem> comboItems() {
        return comboItems;
    }
}
