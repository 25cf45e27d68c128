package kd.fi.gl.common;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 凭证冲销: opens the vouchers a reverse operation gave, each in a new tab of the main page.
 */
public class VoucherAgainst {

    private VoucherAgainst() {
    }

    public static void openVoucher(IFormView view, List<Object> voucherIds) {
        if (voucherIds == null) {
            return;
        }
        for (Object voucherId : voucherIds) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(voucherId);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }
}
