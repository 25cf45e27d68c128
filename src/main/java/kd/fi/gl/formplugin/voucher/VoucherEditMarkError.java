/*
 * Lets a voucher in status "B" be marked as erroneous, with a reason, and later have that mark
 * cleared. Clicking the mark item opens the modal gl_markerror form prefilled with the current
 * reason. When it closes, the returned reason goes to markError, which writes errorstatus and
 * errormsg, runs the markerror operation on gl_voucher, and then either shows the mark or rolls
 * the fields back. The model field errorstatus ("1" marked, "0" not) is the shared state from
 * which afterBindData sets the error tab, the error image, the cancel button and the audit button.
 * Clearing a mark runs through the cancelmarkerror operation: beforeDoOperation blocks it while
 * the model has unsaved changes, and afterDoOperation clears the mark on success.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证编辑的审核驳回（错误标记）插件
 */
public class VoucherEditMarkError extends AbstractBillPlugIn implements ItemClickListener {

    /**
     * Serves as both the modal form id and the callback action id, so closedCallBack reacts only
     * to this form closing.
     */
    private static final String GL_MARKERROR = "gl_markerror";
    private static final String ERROR_TAB = "errortab";
    private static final String ERRORIMAGE = "errorimage";
    /**
     * Used as the item key tested in itemClick and as the operation key passed to executeOperate.
     */
    private static final String MARKERROR = "markerror";
    /**
     * Used as the cancel button key and as the operate key matched in beforeDoOperation and
     * afterDoOperation.
     */
    private static final String CANCELMARKERROR = "cancelmarkerror";
    private static final String TBSAVE = "tbsave";
    private static final String CONTENT = "content";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TBSAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new voucher starts unmarked with an empty reason, so the following bind hides the tab
        // and image.
        setErrorStatus("0");
        setErrorMsg("");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Recomputed on each bind. A loaded voucher with "1" shows the tab and image, enables
        // cancel and disables audit; "0" gives the reverse.
        boolean errorStatus = isErrorStatus();
        showErrorTab(errorStatus);
        showErrorImage(errorStatus);
        setCancelMarkErrorEnable(errorStatus);
        setAuditEnable(!errorStatus);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy must not inherit the source voucher's mark, so the fields are reset and the tab
        // and image hidden. The buttons are left untouched here.
        setErrorStatus("0");
        setErrorMsg("");
        showErrorTab(Boolean.FALSE);
        showErrorImage(Boolean.FALSE);
    }

    private boolean isErrorStatus() {
        // Any value other than "1", null included, counts as unmarked.
        return "1".equals(getErrorStatus());
    }

    private String getErrorStatus() {
        return (String) this.getModel().getValue("errorstatus");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (MARKERROR.equals(itemKey)) {
            showMarkErrorEdit();
        }
    }

    /**
     * 显示驳回/错误处理界面
     */
    private void showMarkErrorEdit() {
        String voucherStatus = getVoucherStatus();
        // Only billstatus "B" opens the form; any other value, null included, only shows a tip.
        if ("B".equals(voucherStatus)) {
            // Unsaved edits block the form because the operation later runs on the model's entity,
            // which would carry those edits with it.
            if (this.getModel().getDataChanged()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前凭证数据已修改，请先提交。",
                        "VoucherEditMarkError_2", GLApp.instance.formpluginModule()));
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(GL_MARKERROR);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置回调
            parameter.setCloseCallBack(new CloseCallBack(this, GL_MARKERROR));
            // The current reason is passed as "content" so the modal can start from it when a
            // voucher is marked again.
            parameter.setCustomParam(CONTENT, getErrorMsg());
            this.getView().showForm(parameter);
        }
        else {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("只有提交状态的凭证可以审核驳回。", "VoucherEditMarkError_0",
                        GLApp.instance.formpluginModule()));
        }
    }

    private String getVoucherStatus() {
        return (String) this.getModel().getValue("billstatus");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (GL_MARKERROR.equals(actionId)) {
            // The return data is cast to String, and a null result is ignored inside markError.
            markError((String) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 标记错误
     */
    private void markError(String errorMsg) {

        // Null means the modal closed without returning a reason, so nothing changes.
        if (errorMsg == null) {
            return;
        }

        // The flags are written before the operation runs so the entity it receives already
        // carries errorstatus "1" and the reason. If the operation fails, the previous state is put
        // back.
        boolean wasMarked = isErrorStatus();
        String oldErrorMsg = getErrorMsg();
        setErrorStatus("1");
        setErrorMsg(errorMsg);

        // An empty Optional means success; a present value holds the error text for the
        // notification.
        Optional<String> opResult = executeMarkErrorOp();
        if (opResult.isPresent()) {
            // This rolls back the status and reason set above: an existing mark keeps its previous
            // reason, otherwise the tab, image and buttons are reset to the unmarked state.
            if (wasMarked) {
                setErrorMsg(oldErrorMsg);
            }
            else {
                removeError();
            }
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("审核驳回失败：%s。", "VoucherEditMarkError_1", GLApp.instance.formpluginModule()), opResult.get()));
        }
        else {
            showErrorTab(Boolean.TRUE);
            showErrorImage(Boolean.TRUE);
            setCancelMarkErrorEnable(true);
            setAuditEnable(false);
        }
    }

    /**
     * 清除错误标记，应用场景：
     * 1、驳回操作失败时回滚之前标记的错误
     * 2、取消错误操作成功后清除错误标记
     */
    private void removeError() {
        setErrorStatus("0");
        setErrorMsg("");
        showErrorTab(Boolean.FALSE);
        showErrorImage(Boolean.FALSE);
        setCancelMarkErrorEnable(Boolean.FALSE);
        setAuditEnable(Boolean.TRUE);
    }

    /**
     * 设置错误状态，"1"：有错误；"0"：无错误
     */
    private void setErrorStatus(String errorStatus) {
        this.getModel().setValue("errorstatus", errorStatus);
    }

    /**
     * 设置错误原因
     */
    private void setErrorMsg(String errorMsg) {
        this.getModel().setValue("errormsg", errorMsg);
    }

    private String getErrorMsg() {
        return (String) this.getModel().getValue("errormsg");
    }

    /**
     * 执行错误标记操作
     */
    private Optional<String> executeMarkErrorOp() {
        // Empty entry rows are dropped before the entity is taken, so the operation receives only
        // filled rows.
        this.getModel().clearNoDataRow(); // 清除分录空行
        // Runs on a single-element array holding the model's current entity, including the flags
        // just written by markError.
        OperationResult operationResult = OperationServiceHelper.executeOperate(MARKERROR, "gl_voucher", new DynamicObject[] { this.getModel().getDataEntity(true) }, OperateOption.create());

        if (operationResult.isSuccess()) {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("审核驳回成功。", "VoucherEditMarkError_3", GLApp.instance.formpluginModule()));
            // Check and uncheck stay disabled while the voucher is marked; a successful cancel in
            // afterDoOperation re-enables them.
            this.getView().setEnable(false, "bar_check", "bar_uncheck");
            return Optional.empty();
        }
        else {
            return Optional.of(GLUtil.getErrorInfoByOperationResult(operationResult));
        }
    }

    private void showErrorTab(Boolean visiable) {
        this.getView().setVisible(visiable, ERROR_TAB);
    }

    private void showErrorImage(Boolean visiable) {
        this.getView().setVisible(visiable, ERRORIMAGE);
    }

    private void setCancelMarkErrorEnable(boolean enable) {
        this.getView().setEnable(enable, CANCELMARKERROR);
    }

    private void setAuditEnable(boolean enable) {
        this.getView().setEnable(enable, "bar_audit");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only operation sources are inspected; other sources pass through unchanged.
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            String operateKey = op.getOperateKey();
            if (CANCELMARKERROR.equals(operateKey)) {
                if (this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前凭证数据已修改，请先提交。",
                            "VoucherEditMarkError_2", GLApp.instance.formpluginModule()));
                    // Cancelling stops the operation, so afterDoOperation sees no success and the
                    // mark stays.
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (CANCELMARKERROR.equals(operateKey)) {
            // On failure the mark, the reason and the buttons are left as they were.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                removeError();
                this.getView().setEnable(Boolean.TRUE, "bar_check", "bar_uncheck");
            }
        }
    }
}
