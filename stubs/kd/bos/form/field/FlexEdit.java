// Stand-in for the host platform's flex (assist dimension) field editor: its picker listeners, and
// setting the field's value (the dimension group id) in the model.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends BasedataEdit {
    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addBeforeF7SelectListener(listener);
    }

    public void setFlexModelValue(Object value, int row) {
        getView().getModel().setValue(getKey(), value, row);
    }
}
