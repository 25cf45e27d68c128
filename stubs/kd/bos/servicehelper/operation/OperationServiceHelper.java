// Stand-in for the host platform's operation service, on the in-memory store: save, submit (status
// B), audit (status C, auditor), unaudit (status A), post (ispost, poster), antipost (not posted, no poster),
// vouchercheck / voucheruncheck (the cashier's check: ischeck "c" and cashier, or "b" and none) and cancelmarkerror
// (errorstatus "0") save the objects, delete removes them, voucheragainst saves each voucher's reversing copy,
// checkoutop / cancelcheck / cancelcheckout set a notice's checkstatus ("1" / "0", its check log dropped),
// deletevoucher removes a period-end scheme's vouchers, the data check tool's fixallacct, fixallcf,
// recalallacctbal, recalallcfbal and recalallbal recalculate the balances that differ from the vouchers,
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.util.BalanceCheckHelper;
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
            if (operation.startsWith("fixall") || operation.startsWith("recalall")) {
                fixBalances(option);
                result.getSuccessPkIds().add(o.getPkValue());
                continue;
            }
            if ("deletevoucher".equals(operation)) {
                // the scheme's generated vouchers go, with their links to it
                for (DynamicObject link : store.select("gl_voucherrelation", new QFilter[] {new QFilter("srcentity", "=", o.getPkValue())})) {
                    store.delete("gl_voucher", link.get("targentity"));
                    store.delete("gl_voucherrelation", link.getPkValue());
                }
                result.getSuccessPkIds().add(o.getPkValue());
                continue;
            }
            if ("checkoutop".equals(operation) || operation.startsWith("cancelcheck")) {
                // a notice checked (or unchecked, its check log rows dropped); one already so is left as it is
                String status = "checkoutop".equals(operation) ? "1" : "0";
                if (status.equals(o.getString("checkstatus"))) {
                    continue;
                }
                o.set("checkstatus", status);
                if ("0".equals(status)) {
                    for (DynamicObject log : store.select(entity + "checklog", new QFilter[] {new QFilter("notice", "=", o.getPkValue())})) {
                        store.delete(entity + "checklog", log.getPkValue());
                    }
                }
            }
            if ("voucheragainst".equals(operation)) {
                o.set("hasreverse", Boolean.TRUE);
                store.save(o);
                result.getSuccessPkIds().add(reverse(o));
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
            if (operation.endsWith("post") && o.containsProperty("ispost")) {
                o.set("ispost", "post".equals(operation));
            }
            boolean cashier = "vouchercheck".equals(operation) || "voucheruncheck".equals(operation);
            if (cashier) {
                o.set("ischeck", "vouchercheck".equals(operation) ? "c" : "b");
            }
            // who audited, posted or checked it: the current user (an unaudit, antipost or uncheck takes them off)
            String user = operation.endsWith("post") ? "poster" : operation.endsWith("audit") ? "auditor" : cashier ? "cashier" : null;
            if (user != null && o.containsProperty(user)) {
                o.set(user, "audit".equals(operation) || "post".equals(operation) || "vouchercheck".equals(operation)
                        ? Host.get().context().get("userId") : null);
            }
            result.getSuccessPkIds().add(store.save(o));
        }
        return result;
    }

    /**
     * The data check tool's all-org fixes (option type "1" balances, "2" cash flows, "3" both): the
     * periods that differ from the vouchers are recalculated in the books of the option's org, or of
     * every org with recalall "1".
     */
    private static void fixBalances(OperateOption option) {
        String org = "1".equals(option.getVariableValue("recalall")) ? null : option.getVariableValue("org");
        DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(org == null ? null : Collections.singleton(Long.valueOf(org)));
        if (!"2".equals(option.getVariableValue("type"))) {
            BalanceCheckHelper.getAcctBalErrData(books, true);
        }
        if (!"1".equals(option.getVariableValue("type"))) {
            BalanceCheckHelper.getCfBalErrData(books, true);
        }
    }

    /**
     * The reversing voucher of a voucher: a new copy with every amount negated (isreverse), numbered by
     * the voucher code rule, saved unchecked and unposted by the current user, in the book's current
     * period when the voucher's is earlier; returns its id.
     */
    private static Object reverse(DynamicObject voucher) {
        Store store = Host.get().store();
        DynamicObject copy = Host.get().newCopy(voucher, voucher.getDataEntityType());
        negate(copy);
        copy.set("isreverse", Boolean.TRUE);
        copy.set("hasreverse", Boolean.FALSE);
        copy.set("ischeck", "b");
        copy.set("ispost", Boolean.FALSE);
        copy.set("errorstatus", "0");
        for (String user : new String[] {"submitter", "auditor", "cashier", "poster"}) {
            copy.set(user, null);
        }
        copy.set("creator", Host.get().context().get("userId"));
        DynamicObject book = store.copyOf("gl_accountbook", Values.id(voucher.get("book")));
        Long current = book == null ? null : Values.id(book.get("curperiod"));
        if (current != null && current > Values.id(voucher.get("period"))) {
            copy.set("period", current);
            copy.set("bookeddate", store.copyOf("bd_period", current).get("begindate"));
        }
        copy.set("billno", CodeRuleServiceHelper.getNumber("gl_voucher", copy, String.valueOf(Values.id(voucher.get("org")))));
        return store.save(copy);
    }

    /** Every amount of the object and its rows negated (quantities and original amounts too). */
    private static void negate(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            String kind = ((DynamicProperty) p).kind();
            if ("entry".equals(kind)) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    negate(row);
                }
            } else if (o.get(p.getName()) != null && ("amount".equals(kind)
                    || Arrays.asList("oriamount", "debitori", "creditori", "quantity").contains(p.getName()))) {
                o.set(p.getName(), o.getBigDecimal(p.getName()).negate());
            }
        }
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
