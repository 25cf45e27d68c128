// Stand-in for the voucher generation progress form (gl_createvoucherprogress) of the period-end
// schemes, whose plug-in is not part of this module: on opening it generates the vouchers of the
// schemes (custom params selectIds, fp_entity, period) by the host's glcreatevoucher, and closing it
// hands back {success, message, FinalProcessingVouchers}.
package standin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CreateVoucherProgress extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        OperateOption option = OperateOption.create();
        Object period = parameter.getCustomParam("period");
        option.setVariableValue("period", period == null ? "0" : period.toString());
        OperationResult result = OperationServiceHelper.executeOperate("glcreatevoucher",
                (String) parameter.getCustomParam("fp_entity"), Values.items(parameter.getCustomParam("selectIds")).toArray(), option);
        Map<String, String> data = new HashMap<>();
        data.put("success", String.valueOf(result.isSuccess()));
        data.put("message", result.getSuccessPkIds().size() + " voucher(s) generated");
        data.put("FinalProcessingVouchers", option.getVariableValue("FinalProcessingVouchers"));
        getView().returnDataToParent(data);
    }
}
