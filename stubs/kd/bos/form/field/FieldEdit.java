// Stand-in for the host platform's field editor control: whether the field must be filled, and its caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private LocaleString caption;

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
