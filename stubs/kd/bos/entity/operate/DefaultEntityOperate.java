// Stand-in for the host platform's entity operation on the client: the base of an operation class that
// a form's metadata names. invokeOperation runs beforeInvokeOperation, the operation itself on the host
// (OperationServiceHelper.executeOperate on the open bill's object or the list's selected pks),
// afterInvokeOperation, then the success message, or the failed result's errors.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DefaultEntityOperate extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        IFormView view = getView();
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        if (view instanceof IListView) {
            result = OperationServiceHelper.executeOperate(getOperateKey(), view.getEntityId(),
                    ((IListView) view).getSelectedRows().getPrimaryKeyValues(), getOption());
        } else {
            result = OperationServiceHelper.executeOperate(getOperateKey(), view.getEntityId(),
                    new DynamicObject[] {view.getModel().getDataEntity(true)}, getOption());
        }
        afterInvokeOperation(result);
        if (result.isSuccess()) {
            showSuccessMessage();
        } else {
            view.showOperationResult(result);
        }
        return result;
    }

    /** False stops the operation. */
    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected void afterInvokeOperation(OperationResult result) {
    }

    protected void showSuccessMessage() {
        getView().showSuccessNotification(getOperateKey() + " succeeded");
    }
}
