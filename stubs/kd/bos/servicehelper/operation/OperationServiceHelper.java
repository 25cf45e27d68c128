// Stand-in for the host platform's operation service, on the in-memory store: save, submit (status
// B), audit (status C, auditor), unaudit (status A), post (ispost, poster) and cancelmarkerror (errorstatus "0") save the objects, delete removes them,
// glcreatevoucher makes a scheme's voucher (standin.GenerateVoucher), a new account book is saved once
// for each of its orgs, closeinitbalance/anticloseinitbalance set the book's isendinit, closeinitcashflow/
// anticloseinitcashflow its cashinitperiod (the current period, or none), and
// checkbreakpoint (the voucher number gaps' adjustment) renumbers the period's vouchers. An operation
// whose server side is not part of this module is, for now, a plain save of the objects (markerror:
// the voucher's mark, which its plug-in has set). An object the data file's "@refuse:<operation>"
// names (by pk) is refused with its message and left as it is.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import standin.GenerateVoucher;
import standin.Host;
import standin.Services;
import standin.Store;
import standin.Values;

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
            if ("save".equals(operation) && "gl_accountbook".equals(entity) && saveBookPerOrg(o, result)) {
                continue;
            }
            if (operation.endsWith("closeinitbalance")) {
                // the server's end (or reversal) of a book's balance initialisation: the book's flag
                o.set("isendinit", operation.startsWith("close"));
            }
            if (operation.endsWith("closeinitcashflow")) {
                // the server's end (or reversal) of a book's cash-flow initialisation: the period it ended in
                o.set("cashinitperiod", operation.startsWith("close") ? o.get("curperiod") : null);
            }
            if ("checkbreakpoint".equals(operation)) {
                renumber(o, option == null ? null : option.getVariableValue("bookeddateorder"));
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
            if ("cancelmarkerror".equals(operation)) {
                // the voucher's error mark is taken off
                o.set("errorstatus", "0");
                o.set("errormsg", "");
            }
            if ("post".equals(operation) && o.containsProperty("ispost")) {
                o.set("ispost", Boolean.TRUE);
            }
            // who audited or posted it: the current user (an unaudit takes the auditor off)
            String user = "post".equals(operation) ? "poster" : operation.endsWith("audit") ? "auditor" : null;
            if (user != null && o.containsProperty(user)) {
                o.set(user, "audit".equals(operation) || "post".equals(operation) ? Host.get().context().get("userId") : null);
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

    /**
     * The org's submitted and audited vouchers of the book type and period get new numbers: in each
     * group of numbers (the text around the voucher code rule's serial) the serials run 1, 2, 3 ... in
     * the order asked ("1" booked date, "2" business date, else the number).
     */
    private static void renumber(DynamicObject param, String order) {
        Store store = Host.get().store();
        CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule("gl_voucher", param, String.valueOf(param.get("org_id")));
        List<DynamicObject> parts = rule == null ? new ArrayList<>() : new ArrayList<>(rule.getRuleEntry());
        parts.sort(Comparator.comparingInt(p -> p.getInt("seq")));
        int length = 0;
        int suffix = -1;
        for (DynamicObject part : parts) {
            if ("4".equals(part.getString("attributetype"))) {
                length = part.getInt("length");
                suffix = 0;
            } else if (suffix >= 0) {
                String text = "1".equals(part.getString("attributetype")) ? part.getString("value") : part.getString("format");
                suffix += text == null || text.isEmpty() ? "yyyyMM".length() : text.length();
            }
        }
        String field = "1".equals(order) ? "bookeddate" : "2".equals(order) ? "bizdate" : "billno";
        List<DynamicObject> vouchers = store.select("gl_voucher", new QFilter[] {
            new QFilter("org", "=", param.get("org_id")), new QFilter("booktype", "=", param.get("booktype_id")),
            new QFilter("period", "=", param.get("period_id")), new QFilter("billstatus", "in", Arrays.asList("B", "C"))});
        vouchers.sort(Comparator.comparing((DynamicObject v) -> Values.text(v.get(field))).thenComparing(v -> v.getString("billno")));
        Map<String, Integer> serials = new HashMap<>();
        for (DynamicObject v : vouchers) {
            String no = v.getString("billno");
            int end = no.length() - Math.max(suffix, 0);
            if (length <= 0 || end - length < 0) {
                continue;
            }
            String head = no.substring(0, end - length);
            int serial = serials.merge(head + "|" + no.substring(end), 1, Integer::sum);
            v.set("billno", head + String.format("%0" + length + "d", serial) + no.substring(end));
            store.save(v);
        }
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operation, entity, BusinessDataServiceHelper.load(pks, Host.get().store().typeOf(entity)), option);
    }
}
