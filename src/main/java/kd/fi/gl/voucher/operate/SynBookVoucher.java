/*
 * Operation on vouchers that adds a bill-number prefix to error messages once the operation has
 * run, and that can collect the primary keys of the bills the user is working on. The pre-invoke
 * check and the success message both pass straight to the base operation. The error rewrite runs
 * only after the base post-invoke step has finished, and it reads bill numbers through the current
 * view.
 */
package kd.fi.gl.voucher.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.IListView;

public class SynBookVoucher extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        return true;
    }

    /**
     * Gathers Long primary keys from the view: every selected row of a list view, or the single
     * bill of a bill view. Keys of other types are skipped, as is any other kind of view, so the
     * set may be empty.
     */
    protected Set<Long> getSelectedBillIds() {
        Set<Long> billIds = new HashSet<>();
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (getView() instanceof IBillView) {
            IBillView billView = (IBillView) getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }
        return billIds;
    }
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        // 错误信息中没有单据编号前缀时补上
        if (!opResult.isSuccess() && opResult.getAllErrorOrValidateInfo().size() > 0) {
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
            List<OperateErrorInfo> errors = opResult.getAllErrorInfo();
            for (OperateErrorInfo error : errors) {
                // Only messages without a colon are treated as lacking a prefix; for example
                // "Period closed" on bill V001 becomes "V001: Period closed", while a message that
                // already contains ':' is left alone.
                if (error.getMessage().indexOf(":") == -1) {
                    String billNo = fieldValueReader.getBillNo(error.getPkValue());
                    // When no bill number is found the prefix is empty, so the message stays as it
                    // was.
                    if (billNo == null) {
                        billNo = "";
                    } else {
                        billNo += ": ";
                    }
                    error.setMessage(billNo + error.getMessage());
                }
            }
        }
    }

    @Override
    protected void showSuccessMessage() {
        super.showSuccessMessage();
    }
}
