package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * Shows or hides optional columns of the voucher entry grid and gives them the width of a column
 * configuration: 1 the currency columns, 2 hidden, 4 the rate columns without the original amount,
 * 5 the reciprocal columns (due date, business number).
 */
public class VoucherEditVisibleHelper {

    /** Column widths by configuration index. */
    private static final String[] WIDTHS = {"100px", "100px", "0px", "100px", "90px", "110px"};

    private VoucherEditVisibleHelper() {
    }

    protected static void setVisibleAndWidth(IFormView view, int configIndex, boolean visible, String... keys) {
        view.setVisible(visible, keys);
        EntryGrid grid = view.getControl("entries");
        String width = configIndex >= 0 && configIndex < WIDTHS.length ? WIDTHS[configIndex] : WIDTHS[0];
        for (String key : keys) {
            grid.setColumnProperty(key, "vi", visible);
            grid.setColumnProperty(key, "w", visible ? width : "0px");
        }
    }
}
