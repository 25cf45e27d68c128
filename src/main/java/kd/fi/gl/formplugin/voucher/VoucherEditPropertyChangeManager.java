package kd.fi.gl.formplugin.voucher;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * What follows a change on the voucher edit page besides the plug-in's own handling:
 * <ul>
 * <li>bizdate: due dates earlier than the new business date move up to it;</li>
 * <li>currency, while an account change is going on: the row's default assist values are taken
 * again, since a bank account default depends on the currency.</li>
 * </ul>
 */
public class VoucherEditPropertyChangeManager {

    private VoucherEditPropertyChangeManager() {
    }

    protected static void propertyChanged(PropertyChangedArgs e, IFormView view, IDataModel model, IPageCache pageCache) {
        ChangeData change = e.getChangeSet()[0];
        switch (e.getProperty().getName()) {
            case "bizdate":
                if (change.getNewValue() != null) {
                    VoucherEditExpireDateHelper.afterChangeBizDate((Date) change.getNewValue(), model);
                }
                break;
            case "currency":
                VoucherEditView voucherEditView = new VoucherEditView(view, model, pageCache);
                if (voucherEditView.isAccountChanged() && change.getNewValue() != null) {
                    voucherEditView.autoSetAssistValue(change.getRowIndex());
                }
                break;
            default:
                break;
        }
    }
}
