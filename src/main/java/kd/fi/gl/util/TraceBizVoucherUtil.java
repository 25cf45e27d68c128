package kd.fi.gl.util;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 溯源业务凭证: shows the business vouchers (of the event library) that general ledger vouchers
 * were made from.
 */
public class TraceBizVoucherUtil {

    private static final String BIZ_VOUCHER = "ai_bizvoucher";

    private TraceBizVoucherUtil() {
    }

    /** Opens the list of the business vouchers whose general ledger voucher is one of these. */
    public static void showBizVoucherPage(IFormView view, Set<Long> glVoucherIds) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BIZ_VOUCHER, false);
        parameter.getListFilterParameter().setFilter(new QFilter("glvoucher", "in", glVoucherIds));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
