// Stand-in for the host platform's operation service, on the in-memory store: save, submit (status
// B) and audit (status C) save the objects, delete removes them, glcreatevoucher makes a scheme's voucher
// (standin.GenerateVoucher). An operation whose server side is not part of this module is, for now, a
// plain save of the objects. An object the data file's "@refuse:<operation>" names (by pk) is refused
// with its message and left as it is.
package kd.bos.servicehelper.operation;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.GenerateVoucher;
import standin.Host;
import standin.Services;
import standin.Store;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        Store store = Host.get().store();
        OperationResult result = new OperationResult();
        Map<String, Object> refused = Services.get().refusals.getOrDefault(operation, Collections.emptyMap());
        for (DynamicObject o : objects) {
            if (refused.containsKey(String.valueOf(o.getPkValue()))) {
                result.addErrorInfo(new OperateErrorInfo(o.getPkValue(), String.valueOf(refused.get(String.valueOf(o.getPkValue())))));
                continue;
            }
            if ("delete".equals(operation)) {
                if (store.delete(entity, o.getPkValue())) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                continue;
            }
            if ("glcreatevoucher".equals(operation)) {
                if (GenerateVoucher.generate(entity, o, option) != null) {
                    result.getSuccessPkIds().add(o.getPkValue());
                } else {
                    result.setSuccess(false);
                }
                continue;
            }
            if (("submit".equals(operation) || "audit".equals(operation)) && o.containsProperty("billstatus")) {
                o.set("billstatus", "submit".equals(operation) ? "B" : "C");
            }
            result.getSuccessPkIds().add(store.save(o));
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operation, entity, BusinessDataServiceHelper.load(pks, Host.get().store().typeOf(entity)), option);
    }
}
