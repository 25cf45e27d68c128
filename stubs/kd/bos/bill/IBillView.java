// Stand-in for the host platform's bill view: a form view of a bill, which can load a saved object again.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void load(Object pk);
}
