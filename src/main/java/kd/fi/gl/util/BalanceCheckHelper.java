package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;

/**
 * 余额检查: compares the books' balance rows (gl_balance, by account, assist group and currency)
 * and cash flow rows (gl_cashflow, by item, assist group and currency) with what their vouchers
 * (submitted or audited) give, period by period, and checks that each key's rows follow one
 * another (a row ends the period before the next one starts, the last ends at
 * {@link GLUtil#MAX_PERIOD}, and each begins with the end balance of the one before).
 */
public class BalanceCheckHelper {

    private static final String BOOK = "gl_accountbook";
    private static final String BOOK_FIELDS = "id,org,bookstype,startperiod,curperiod";

    private BalanceCheckHelper() {
    }

    /** The books of the orgs (of every org when none is given). */
    public static DynamicObjectCollection getAllBooks(Set<Long> orgIds) {
        return QueryServiceHelper.query(BOOK, BOOK_FIELDS,
                new QFilter[] {orgIds == null ? null : new QFilter("org", "in", orgIds)});
    }

    /** The books the orgs keep as business units (of every org when none is given). */
    public static DynamicObjectCollection getBizBook(Set<Long> orgIds) {
        return QueryServiceHelper.query(BOOK, BOOK_FIELDS, new QFilter[] {
            orgIds == null ? null : new QFilter("org", "in", orgIds), new QFilter("isbizunit", "=", "1")});
    }

    /** The latest period with a voucher of the book, or the current period when that is later. */
    public static long getMaxVchPeriodId(long orgId, long bookTypeId, long curPeriodId) {
        long max = curPeriodId;
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "period", bookFilters(orgId, bookTypeId))) {
            max = Math.max(max, voucher.getLong("period"));
        }
        return max;
    }

    /**
     * The balance rows of the book in the periods that break the chain of their key, as
     * "org-booktype-account-assgrp-currency-period".
     */
    public static List<String> checkBalPeriod(long orgId, long bookTypeId, long startPeriodId, long endPeriodId) {
        Map<String, List<DynamicObject>> series = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance",
                "account,assgrp,currency,period,endperiod,beginlocal,endlocal", bookFilters(orgId, bookTypeId))) {
            series.computeIfAbsent(key(orgId, bookTypeId, row, "account", "assgrp", "currency"), k -> new ArrayList<>())
                    .add(row);
        }
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> key : series.entrySet()) {
            List<DynamicObject> rows = key.getValue();
            rows.sort(Comparator.comparingLong(r -> r.getLong("period")));
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                long period = row.getLong("period");
                DynamicObject next = i + 1 < rows.size() ? rows.get(i + 1) : null;
                boolean broken = next == null ? row.getLong("endperiod") != GLUtil.MAX_PERIOD
                        : row.getLong("endperiod") != next.getLong("period") - 1
                                || amount(next, "beginlocal").compareTo(amount(row, "endlocal")) != 0;
                if (broken && period >= startPeriodId && period <= endPeriodId) {
                    errors.add(key.getKey() + "-" + period);
                }
            }
        }
        return errors;
    }

    /**
     * The keys whose balance rows differ from the vouchers' debit and credit in some period, as
     * "org-booktype-account-assgrp-currency"; with {@code fix} those periods are recalculated.
     */
    public static List<String> getAcctBalErrData(DynamicObjectCollection books, boolean fix) {
        return check(books, fix, "gl_balance", "account,assgrp,currency,debitlocal,creditlocal",
                new String[] {"account", "assgrp", "currency"}, CalculatorFactory.createBalanceCalculator());
    }

    /**
     * The keys whose cash flow rows differ from the vouchers' cash flow amounts in some period, as
     * "org-booktype-cfitem-assgrp"; with {@code fix} those periods are recalculated.
     */
    public static List<String> getCfBalErrData(DynamicObjectCollection books, boolean fix) {
        return check(books, fix, "gl_cashflow", "cfitem,assgrp,amount", new String[] {"cfitem", "assgrp"},
                CalculatorFactory.createCashflowCalculator());
    }

    private static List<String> check(DynamicObjectCollection books, boolean fix, String entity, String fields,
            String[] keyFields, ICalculator calculator) {
        Set<String> errors = new LinkedHashSet<>();
        boolean cashflow = "gl_cashflow".equals(entity);
        for (DynamicObject book : books) {
            long orgId = book.getLong("org");
            long bookTypeId = book.getLong("bookstype");
            Map<Long, Map<String, BigDecimal[]>> stored = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(entity, "period," + fields, bookFilters(orgId, bookTypeId))) {
                BigDecimal[] amounts = cashflow ? new BigDecimal[] {amount(row, "amount")}
                        : new BigDecimal[] {amount(row, "debitlocal"), amount(row, "creditlocal")};
                merge(stored, row.getLong("period"), key(orgId, bookTypeId, row, keyFields), amounts);
            }
            Map<Long, Map<String, BigDecimal[]>> expected = cashflow ? cashflowOfVouchers(orgId, bookTypeId)
                    : balanceOfVouchers(orgId, bookTypeId);
            Set<Long> periods = new TreeSet<>(stored.keySet());
            periods.addAll(expected.keySet());
            for (Long period : periods) {
                Set<String> wrong = differing(stored.get(period), expected.get(period));
                errors.addAll(wrong);
                if (fix && !wrong.isEmpty()) {
                    calculator.reCalculate(orgId, bookTypeId, period);
                }
            }
        }
        return new ArrayList<>(errors);
    }

    private static Set<String> differing(Map<String, BigDecimal[]> stored, Map<String, BigDecimal[]> expected) {
        Set<String> keys = new LinkedHashSet<>();
        if (stored != null) {
            keys.addAll(stored.keySet());
        }
        if (expected != null) {
            keys.addAll(expected.keySet());
        }
        Set<String> wrong = new LinkedHashSet<>();
        for (String key : keys) {
            BigDecimal[] a = stored == null ? null : stored.get(key);
            BigDecimal[] b = expected == null ? null : expected.get(key);
            if (a == null || b == null) {
                BigDecimal[] only = a == null ? b : a;
                if (Arrays.stream(only).anyMatch(x -> x.signum() != 0)) {
                    wrong.add(key);
                }
                continue;
            }
            for (int i = 0; i < a.length; i++) {
                if (a[i].compareTo(b[i]) != 0) {
                    wrong.add(key);
                }
            }
        }
        return wrong;
    }

    private static Map<Long, Map<String, BigDecimal[]>> balanceOfVouchers(long orgId, long bookTypeId) {
        Map<Long, Map<String, BigDecimal[]>> sums = new HashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher",
                "period,entries.account.id account,entries.assgrp.id assgrp,entries.currency.id currency,"
                        + "entries.debitlocal debitlocal,entries.creditlocal creditlocal", voucherFilters(orgId, bookTypeId))) {
            if (entry.getLong("account") != 0L) {
                merge(sums, entry.getLong("period"), key(orgId, bookTypeId, entry, "account", "assgrp", "currency"),
                        new BigDecimal[] {amount(entry, "debitlocal"), amount(entry, "creditlocal")});
            }
        }
        return sums;
    }

    /**
     * The main items' amounts with their assist group, the supplementary items' amounts, and the
     * profit item (isprefit) the credit less the debit of the profit and loss accounts (account
     * type "4") of vouchers not made by the period-end transfer.
     */
    private static Map<Long, Map<String, BigDecimal[]>> cashflowOfVouchers(long orgId, long bookTypeId) {
        Map<Long, Map<String, BigDecimal[]>> sums = new HashMap<>();
        DynamicObject profitItem = QueryServiceHelper.queryOne("gl_cashflowitem", "id",
                new QFilter[] {new QFilter("isprefit", "=", "1")});
        String prefix = orgId + "-" + bookTypeId + "-";
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher",
                "period,sourcetype,entries.maincfitem.masterid maincfitem,entries.maincfassgrp.id maincfassgrp,"
                        + "entries.maincfamount maincfamount,entries.suppcfitem.masterid suppcfitem,"
                        + "entries.suppcfamount suppcfamount,entries.account.accounttype.accounttype accounttype,"
                        + "entries.debitlocal debitlocal,entries.creditlocal creditlocal", voucherFilters(orgId, bookTypeId))) {
            long period = entry.getLong("period");
            if (entry.getLong("maincfitem") != 0L) {
                merge(sums, period, prefix + entry.getLong("maincfitem") + "-" + entry.getLong("maincfassgrp"),
                        new BigDecimal[] {amount(entry, "maincfamount")});
            }
            if (entry.getLong("suppcfitem") != 0L) {
                merge(sums, period, prefix + entry.getLong("suppcfitem") + "-0",
                        new BigDecimal[] {amount(entry, "suppcfamount")});
            }
            if (profitItem != null && "4".equals(entry.getString("accounttype")) && !"1".equals(entry.getString("sourcetype"))) {
                merge(sums, period, prefix + profitItem.getLong("id") + "-0",
                        new BigDecimal[] {amount(entry, "creditlocal").subtract(amount(entry, "debitlocal"))});
            }
        }
        return sums;
    }

    private static void merge(Map<Long, Map<String, BigDecimal[]>> sums, long period, String key, BigDecimal[] amounts) {
        BigDecimal[] total = sums.computeIfAbsent(period, p -> new HashMap<>()).computeIfAbsent(key, k -> {
            BigDecimal[] zero = new BigDecimal[amounts.length];
            Arrays.fill(zero, BigDecimal.ZERO);
            return zero;
        });
        for (int i = 0; i < amounts.length; i++) {
            total[i] = total[i].add(amounts[i]);
        }
    }

    private static String key(long orgId, long bookTypeId, DynamicObject row, String... fields) {
        StringBuilder key = new StringBuilder().append(orgId).append('-').append(bookTypeId);
        for (String field : fields) {
            key.append('-').append(row.getLong(field));
        }
        return key.toString();
    }

    private static QFilter[] bookFilters(long orgId, long bookTypeId) {
        return new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)};
    }

    private static QFilter[] voucherFilters(long orgId, long bookTypeId) {
        return new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
            new QFilter("billstatus", "in", Arrays.asList("B", "C"))};
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
