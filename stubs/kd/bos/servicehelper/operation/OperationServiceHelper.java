// Stand-in for the host platform's operation service, on the in-memory store: save, submit (status
// B), audit (status C), unaudit (status A) and post (ispost) save the objects, delete removes them,
// glcreatevoucher makes a scheme's voucher (standin.GenerateVoucher). An operation whose server side is
// not part of this module is, for now, a plain save of the objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.GenerateVoucher;
import standin.Host;
import standin.Store;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        Store store = Host.get().store();
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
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
            if (("submit".equals(operation) || "audit".equals(operation) || "unaudit".equals(operation))
                    && o.containsProperty("billstatus")) {
                o.set("billstatus", "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : "A");
            }
            if ("post".equals(operation) && o.containsProperty("ispost")) {
                o.set("ispost", Boolean.TRUE);
            }
            result.getSuccessPkIds().add(store.save(o));
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operation, entity, BusinessDataServiceHelper.load(pks, Host.get().store().typeOf(entity)), option);
    }
}
