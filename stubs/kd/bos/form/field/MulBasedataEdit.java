// Stand-in for the host platform's multi-select reference field editor; click opens its picker.
package kd.bos.form.field;

import standin.Host;

public class MulBasedataEdit extends BasedataEdit {
    private boolean f7Click;

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    public void click() {
        Host.get().f7(this, 0);
    }
}
