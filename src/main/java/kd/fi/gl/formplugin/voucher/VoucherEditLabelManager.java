package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * Writes the texts of the voucher edit page's labels (the balance labels under the entries).
 */
public class VoucherEditLabelManager {

    private final IFormView view;

    protected VoucherEditLabelManager(IFormView view) {
        this.view = view;
    }

    protected void setLabelText(String key, String text) {
        Label label = view.getControl(key);
        label.setText(text);
    }
}
