package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;

/**
 * 现金流量指定: sets or clears the main (type "1") or supplementary (type "2") cash flow item of
 * voucher entries, works out the voucher's cash flow statuses again (mainstatus, suppstatus), and
 * keeps the books' cash flow balances in step.
 * <p>
 * The callers collect, per voucher, a status row {mainstatus, suppstatus, voucher id} and the
 * changed voucher, and the books touched ("org_booktype"); {@link #saveData} saves the vouchers and
 * {@link #calBal} recalculates the books.
 */
public class CashFlowItemHelper {

    /** 主表项目 */
    private static final String MAIN = "1";

    /** What the designation did, for the log. */
    public static final LogFacts logFacts = new LogFacts();

    private CashFlowItemHelper() {
    }

    /**
     * Gives the voucher's entries in the map the item (of the type) with their amount; with
     * {@code clearOthers} its other entries lose their item of that type.
     */
    public static void calVoucherStatus(long voucherId, Map<Long, BigDecimal> entryAmounts, long itemId, String type,
            Set<String> bookIds, List<Object[]> params, List<DynamicObject> vouList, boolean clearOthers) {
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
        if (voucher == null) {
            return;
        }
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            BigDecimal amount = entryAmounts.get(entry.getLong("id"));
            if (amount != null) {
                setItem(entry, type, itemId, amount, null);
            } else if (clearOthers) {
                setItem(entry, type, 0L, BigDecimal.ZERO, null);
            }
        }
        collect(voucher, bookIds, params, vouList);
    }

    /** Takes the item (of the type) off the voucher's entries in the list. */
    public static void calVoucherStatus(long voucherId, List<Long> entryIds, String type, Set<String> bookIds,
            List<Object[]> params, List<DynamicObject> vouList) {
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
        if (voucher == null) {
            return;
        }
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            if (entryIds.contains(entry.getLong("id"))) {
                setItem(entry, type, 0L, BigDecimal.ZERO, MAIN.equals(type) ? 0L : null);
            }
        }
        collect(voucher, bookIds, params, vouList);
    }

    /**
     * Gives the voucher's entries in the map a main item with their amount: the one item given, or
     * else each entry's own item of the map; with the assist group given, that one too.
     *
     * @param vouchers the vouchers already loaded, by id (the voucher is loaded when missing)
     */
    public static void calVoucherStatusV1(long voucherId, Map<Long, BigDecimal> entryAmounts, String type,
            Set<String> bookIds, List<Object[]> params, List<DynamicObject> vouList, Map<Long, DynamicObject> cfItems,
            Map<Long, Long> entryItemIds, Long itemId, Long assgrpId, Map<Long, DynamicObject> vouchers) {
        DynamicObject voucher = vouchers.get(voucherId);
        if (voucher == null) {
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
        }
        if (voucher == null) {
            return;
        }
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            long entryId = entry.getLong("id");
            BigDecimal amount = entryAmounts.get(entryId);
            Long item = itemId != null ? itemId : entryItemIds == null ? null : entryItemIds.get(entryId);
            if (amount != null && item != null) {
                DynamicObject cfItem = cfItems == null ? null : cfItems.get(item);
                setItem(entry, type, cfItem != null ? cfItem : item, amount, assgrpId);
            }
        }
        collect(voucher, bookIds, params, vouList);
    }

    private static void setItem(DynamicObject entry, String type, Object item, BigDecimal amount, Long assgrpId) {
        String prefix = MAIN.equals(type) ? "maincf" : "suppcf";
        entry.set(prefix + "item", item);
        entry.set(prefix + "amount", amount);
        if (MAIN.equals(type) && assgrpId != null) {
            entry.set("maincfassgrp", assgrpId);
        }
        synchronized (logFacts) {
            logFacts.entries++;
        }
    }

    private static void collect(DynamicObject voucher, Set<String> bookIds, List<Object[]> params,
            List<DynamicObject> vouList) {
        String[] status = statusOf(voucher);
        params.add(new Object[] {status[0], status[1], voucher.getPkValue()});
        vouList.add(voucher);
        bookIds.add(voucher.getLong("org_id") + "_" + voucher.getLong("booktype_id"));
        synchronized (logFacts) {
            logFacts.vouchers++;
        }
    }

    /**
     * Sets the statuses of the status rows on their vouchers, saves the vouchers, and marks their
     * periods for the cash flow balance (gl_cashflow_log).
     */
    public static void saveData(List<Object[]> params, List<DynamicObject> vouList) {
        Map<Object, Object[]> statusById = new HashMap<>();
        for (Object[] param : params) {
            statusById.put(param[2], param);
        }
        Set<String> periods = new LinkedHashSet<>();
        for (DynamicObject voucher : vouList) {
            Object[] status = statusById.get(voucher.getPkValue());
            if (status != null) {
                voucher.set("mainstatus", status[0]);
                voucher.set("suppstatus", status[1]);
            }
            periods.add(voucher.getLong("org_id") + "_" + voucher.getLong("booktype_id") + "_"
                    + voucher.getLong("period_id"));
        }
        if (vouList.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(vouList.toArray(new DynamicObject[0]));
        DynamicObject[] logs = new DynamicObject[periods.size()];
        int i = 0;
        for (String period : periods) {
            String[] ids = period.split("_");
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("gl_cashflow_log");
            log.set("org", Long.valueOf(ids[0]));
            log.set("booktype", Long.valueOf(ids[1]));
            log.set("period", Long.valueOf(ids[2]));
            logs[i++] = log;
        }
        SaveServiceHelper.save(logs);
    }

    /** Recalculates the cash flow balances of the books ("org_booktype", joined by ", "). */
    public static void calBal(String orgBooktypes) {
        for (String book : orgBooktypes.split(",")) {
            String[] ids = book.trim().split("_");
            if (ids.length == 2) {
                CalculatorFactory.createCashflowCalculator().calculate(Long.parseLong(ids[0]), Long.parseLong(ids[1]));
            }
        }
    }

    /**
     * The voucher's cash flow statuses {main, supplementary}. Vouchers of the period-end profit
     * transfer (sourcetype "1") need none ("0","0"). Main: "0" not needed (no cash entry, or only
     * cash entries), "1" not designated, "2" partly (the main amounts differ from the net cash), "3"
     * done. Supplementary, where the main items call for it: "1" none, "2" partly, "3" done; a
     * voucher without cash and profit-and-loss entries: "a" no item, "b" items, "c" items of zero.
     */
    static String[] statusOf(DynamicObject voucher) {
        String[] status = {"0", "0"};
        if ("1".equals(voucher.getString("sourcetype"))) {
            return status;
        }
        boolean hasCash = false;
        boolean hasPl = false;
        boolean hasOther = false;
        boolean hasMain = false;
        boolean hasSupp = false;
        boolean needDesign = false;
        boolean plMain = false;
        BigDecimal cash = BigDecimal.ZERO;
        BigDecimal plAmount = BigDecimal.ZERO;
        BigDecimal main = BigDecimal.ZERO;
        BigDecimal dealActivity = BigDecimal.ZERO;
        BigDecimal supp = BigDecimal.ZERO;
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject account = entry.getDynamicObject("account");
            BigDecimal debit = amount(entry, "debitlocal");
            BigDecimal credit = amount(entry, "creditlocal");
            boolean cashAccount = GLUtil.isCashAcct(account);
            boolean plAccount = GLUtil.isPLAcct(account);
            if (cashAccount) {
                hasCash = true;
                cash = cash.add(debit).subtract(credit);
            }
            if (plAccount) {
                hasPl = true;
                plAmount = plAmount.add(credit).subtract(debit);
            }
            hasOther |= !cashAccount && !plAccount;
            DynamicObject mainItem = entry.getDynamicObject("maincfitem");
            if (mainItem != null) {
                hasMain = true;
                boolean dealActivityItem = mainItem.getBoolean("isdealactivity");
                needDesign |= plAccount != dealActivityItem;
                plMain |= plAccount;
                // the amount is in the item's direction: an outflow item's is negated to the net cash's
                BigDecimal mainAmount = amount(entry, "maincfamount");
                mainAmount = "o".equals(mainItem.getString("direction")) ? mainAmount.negate() : mainAmount;
                main = main.add(mainAmount);
                if (dealActivityItem) {
                    dealActivity = dealActivity.add(mainAmount);
                }
            }
            if (entry.getDynamicObject("suppcfitem") != null) {
                hasSupp = true;
                supp = supp.add(amount(entry, "suppcfamount"));
            }
        }
        if (hasCash) {
            if (hasPl || hasOther) {
                if (!hasMain) {
                    status[0] = "1";
                } else {
                    status[0] = cash.compareTo(main) == 0 ? "3" : "2";
                    if (needDesign) {
                        status[1] = suppStatus(plMain ? dealActivity.subtract(plAmount) : dealActivity, supp);
                    }
                }
            }
        } else if (hasPl) {
            if (hasOther) {
                status[1] = suppStatus(dealActivity.subtract(plAmount), supp);
            }
        } else if (hasSupp) {
            status[1] = supp.signum() == 0 ? "c" : "b";
        } else {
            status[1] = "a";
        }
        return status;
    }

    private static String suppStatus(BigDecimal expected, BigDecimal supp) {
        if (expected.compareTo(supp) == 0) {
            return "3";
        }
        return supp.signum() == 0 ? "1" : "2";
    }

    private static BigDecimal amount(DynamicObject entry, String field) {
        BigDecimal value = entry.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Counts of what the designation changed since {@link #init}. */
    public static class LogFacts {

        private long vouchers;
        private long entries;

        public synchronized void init() {
            vouchers = 0L;
            entries = 0L;
        }

        @Override
        public synchronized String toString() {
            return "LogFacts{vouchers=" + vouchers + ", entries=" + entries + '}';
        }
    }
}
