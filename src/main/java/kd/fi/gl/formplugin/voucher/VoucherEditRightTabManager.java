package kd.fi.gl.formplugin.voucher;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The right panel of the voucher edit page (panel "rightpanel" of "splitcontainerap"): the relation
 * tab ("relationtab", the relation records of the bills the voucher was made from, listed in
 * "relationpanel") and the notice tab ("noticetab", the notices of its entries).
 */
public class VoucherEditRightTabManager {

    private final VoucherEditView voucherEditView;

    protected VoucherEditRightTabManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    protected void setRightSplitPanelVisiable(boolean visible) {
        SplitContainer container = voucherEditView.getVchFormView().getControl("splitcontainerap");
        container.setCollapse("rightpanel", !visible);
    }

    protected void setRightSplitPanelVisiable() {
        setRightSplitPanelVisiable(true);
    }

    /** Shows the relation tab when the voucher was made from bills. */
    protected void setRelationTabVisiable() {
        boolean hasBills = !VoucherRelationHelper.getVoucherRelationIds(voucherEditView.getValueGetter().getId()).isEmpty();
        voucherEditView.getVchFormView().setVisible(hasBills, "relationtab");
    }

    /** Shows the notice tab when an entry of the voucher has a notice. */
    protected void setNoticeTabVisiable() {
        long voucherId = voucherEditView.getValueGetter().getId();
        boolean hasNotice = false;
        for (String entity : VoucherEditNoticeUtils.NOTICE_ENTITIES) {
            hasNotice |= QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("voucher", "=", voucherId)});
        }
        voucherEditView.getVchFormView().setVisible(hasNotice, "noticetab");
    }

    /** Whether the row's entry has a checked notice. */
    protected boolean getEntryRowNoticeCheckStatus(int rowIndex) {
        Set<Long> checked = VoucherEditNoticeUtils.getCheckedEntryIds(voucherEditView.getCacheManager());
        if (checked == null || rowIndex < 0
                || rowIndex >= voucherEditView.getVoucherEditModel().getEntryRowCount("entries")) {
            return false;
        }
        return checked.contains(voucherEditView.getVoucherEditModel().getEntryRowEntity("entries", rowIndex).getLong("id"));
    }

    /** Shows the voucher's upstream bills (its gl_voucherrelation rows) in the relation tab. */
    protected void showRelationView() {
        IFormView view = voucherEditView.getVchFormView();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("gl_voucherrelation");
        parameter.getListFilterParameter().getQFilters()
                .add(new QFilter("targentity", "=", voucherEditView.getValueGetter().getId()));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("relationpanel");
        view.showForm(parameter);
    }
}
