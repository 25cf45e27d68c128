// Stand-in for the host platform's operation service, on the in-memory store: save, submit (status
// B), audit (status C), unaudit (status A) and post (ispost) save the objects, delete removes them,
// glcreatevoucher makes a scheme's voucher (standin.GenerateVoucher), a new account book is saved once
// for each of its orgs, and closeinitbalance/anticloseinitbalance set the book's isendinit. An
// operation whose server side is not part of this module is, for now, a plain save of the objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.GenerateVoucher;
import standin.Host;
import standin.Store;
import standin.Values;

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
            if ("save".equals(operation) && "gl_accountbook".equals(entity) && saveBookPerOrg(o, result)) {
                continue;
            }
            if (operation.endsWith("closeinitbalance")) {
                // the server's end (or reversal) of a book's balance initialisation: the book's flag
                o.set("isendinit", operation.startsWith("close"));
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

    /**
     * The book's save on the server (base-data app): a new book is saved once for each org of its
     * multi-org field, with that org; false for any other book.
     */
    private static boolean saveBookPerOrg(DynamicObject book, OperationResult result) {
        Long id = Values.id(book.getPkValue());
        if (id != null && id != 0L || book.getDynamicObjectCollection("multiplechoiceorg").isEmpty()) {
            return false;
        }
        for (DynamicObject org : book.getDynamicObjectCollection("multiplechoiceorg")) {
            DynamicObject one = Host.get().store().copy(book, book.getDataEntityType());
            one.set("id", 0L);
            one.set("org", org.get("fbasedataid_id"));
            result.getSuccessPkIds().add(Host.get().store().save(one));
        }
        return true;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operation, entity, BusinessDataServiceHelper.load(pks, Host.get().store().typeOf(entity)), option);
    }
}
