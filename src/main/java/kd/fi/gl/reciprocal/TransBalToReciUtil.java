/*
 * Turns an account's gl_balance rows into initial reciprocal rows, and checks saved initial rows
 * against that same balance. Both public methods read through balances. It sums the balance rows
 * of every version of the account (all bd_accountview ids sharing its masterid) into local and
 * original amounts, keyed by the pair [assist group, currency]. The save keeps that key on each
 * row; the check folds it into currency alone and compares it with the initial rows summed by
 * currency. Instances hold no state.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 余额转往来: the balance of a reciprocal account at the start of a period (gl_balance, by assist
 * group and currency) as initial reciprocal rows (gl_initacccurrent), and the check that the
 * initial rows add up to that balance.
 */
public class TransBalToReciUtil {

    /**
     * Saves one initial row for each assist group and currency whose balance at the start of the
     * period is not zero, dated the day before the period. Returns the messages of what failed;
     * empty when all went well.
     */
    public StringBuilder transBalanceToReciprocalAndSave(DynamicObject account, Set<Long> assgrpIds, Long periodId,
            Long[] currencyIds, AccountBookInfo book) {
        StringBuilder messages = new StringBuilder();
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        // A missing period ends the call with its message and saves nothing; it is the only
        // message this method appends.
        if (period == null) {
            return messages.append(ResManager.loadKDString("初始化期间不存在。\r\n", "TransBalToReciUtil_0",
                    "fi-gl-formplugin"));
        }
        // The rows are dated one day before the period begins, in the default time zone; a begin
        // date of 1 March gives the last day of February, as Calendar rolls the month back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(period.getDate("begindate"));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date bizDate = calendar.getTime();
        List<DynamicObject> inits = new ArrayList<>();
        for (Map.Entry<List<Long>, BigDecimal[]> balance
                : balances(account, book, periodId, assgrpIds, currencyIds).entrySet()) {
            BigDecimal[] amounts = balance.getValue();
            // A pair is skipped only when both amounts are zero, so local 0 with original 5 still
            // yields a row.
            if (amounts[0].signum() == 0 && amounts[1].signum() == 0) {
                continue;
            }
            DynamicObject init = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
            init.set("org", book.getOrgId());
            init.set("booktype", book.getBookTypeId());
            init.set("account", account.getLong("id"));
            // Key element 0 is the assist group and element 1 the currency, as balances builds the
            // key.
            init.set("assgrp", balance.getKey().get(0));
            init.set("currency", balance.getKey().get(1));
            init.set("bizdate", bizDate);
            init.set("expiredate", bizDate);
            init.set("amountlocal", amounts[0]);
            init.set("amountfor", amounts[1]);
            init.set("reciprocalrecord", 0L);
            init.set("modifydate", TimeServiceHelper.now());
            inits.add(init);
        }
        // All rows go in one save call, which is skipped when there are none.
        if (!inits.isEmpty()) {
            SaveServiceHelper.save(inits.toArray(new DynamicObject[0]));
        }
        return messages;
    }

    /**
     * "" when, for each currency, the account's initial rows add up to its balance at the start of
     * the period; else a line naming the account.
     */
    public String compareBalanceWithReciprocal(DynamicObject account, long periodId, AccountBookInfo book) {
        Map<Long, BigDecimal[]> balanceByCurrency = new LinkedHashMap<>();
        // Null filters take every assist group and currency; summing by currency merges the assist
        // groups.
        for (Map.Entry<List<Long>, BigDecimal[]> balance : balances(account, book, periodId, null, null).entrySet()) {
            add(balanceByCurrency, balance.getKey().get(1), balance.getValue()[0], balance.getValue()[1]);
        }
        Map<Long, BigDecimal[]> initByCurrency = new LinkedHashMap<>();
        // Initial rows are matched by master id, so rows saved against any version of the account
        // count; they are not limited by period or date.
        for (DynamicObject init : QueryServiceHelper.query("gl_initacccurrent", "currency.id as currency,amountlocal,amountfor",
                new QFilter[] {new QFilter("org", "=", book.getOrgId()), new QFilter("booktype", "=", book.getBookTypeId()),
                        new QFilter("account.masterid", "=", account.getLong("masterid"))})) {
            add(initByCurrency, init.getLong("currency"), init.getBigDecimal("amountlocal"), init.getBigDecimal("amountfor"));
        }
        // The union lets a currency found on one side only compare against zero, so initial rows
        // in a currency with no balance rows make a mismatch.
        for (Long currency : union(balanceByCurrency.keySet(), initByCurrency.keySet())) {
            BigDecimal[] balance = balanceByCurrency.getOrDefault(currency, zero());
            BigDecimal[] init = initByCurrency.getOrDefault(currency, zero());
            // compareTo ignores scale, so 1.0 and 1.00 agree.
            if (balance[0].compareTo(init[0]) != 0 || balance[1].compareTo(init[1]) != 0) {
                // The first mismatching currency ends the check; the number and full name are
                // joined with no separator.
                return String.format(ResManager.loadKDString("%s科目往来初始化数据与科目余额不一致，不能结束初始化。\r\n",
                        "TransBalToReciUtil_1", "fi-gl-formplugin"),
                        account.getString("number") + account.getString("fullname"));
            }
        }
        return "";
    }

    /**
     * The account's balances (every version of it) at the start of the period, by assist group and
     * currency: local then original amount. The row of the period gives its begin balance, an
     * earlier row still standing its end balance.
     */
    private Map<List<Long>, BigDecimal[]> balances(DynamicObject account, AccountBookInfo book, long periodId,
            Set<Long> assgrpIds, Long[] currencyIds) {
        List<Object> accountIds = new ArrayList<>();
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id",
                new QFilter[] {new QFilter("masterid", "=", account.getLong("masterid"))})) {
            accountIds.add(version.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>(7);
        filters.add(new QFilter("org", "=", book.getOrgId()));
        filters.add(new QFilter("booktype", "=", book.getBookTypeId()));
        filters.add(new QFilter("account", "in", accountIds));
        // A row stands for the period when its period id is at most, and its endperiod id at
        // least, the given id.
        filters.add(new QFilter("period", "<=", periodId));
        filters.add(new QFilter("endperiod", ">=", periodId));
        // A null assist group set applies no filter, while for currencies either a null or an
        // empty array applies none.
        if (assgrpIds != null) {
            filters.add(new QFilter("assgrp", "in", assgrpIds));
        }
        if (currencyIds != null && currencyIds.length > 0) {
            filters.add(new QFilter("currency", "in", Arrays.asList(currencyIds)));
        }
        Map<List<Long>, BigDecimal[]> balances = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance",
                "assgrp,currency,period,beginlocal,beginfor,endlocal,endfor", filters.toArray(new QFilter[0]))) {
            // A row opened in the period gives its begin balance; an earlier row still standing
            // gives its end balance. Asking for period 5, a row with period 3 and endperiod 6
            // supplies endlocal and endfor.
            boolean ofPeriod = row.getLong("period") == periodId;
            BigDecimal local = row.getBigDecimal(ofPeriod ? "beginlocal" : "endlocal");
            BigDecimal ori = row.getBigDecimal(ofPeriod ? "beginfor" : "endfor");
            // The key is a list, so equal pairs from different rows land on one entry.
            BigDecimal[] sums = balances.computeIfAbsent(Arrays.asList(row.getLong("assgrp"), row.getLong("currency")),
                    k -> zero());
            sums[0] = sums[0].add(local == null ? BigDecimal.ZERO : local);
            sums[1] = sums[1].add(ori == null ? BigDecimal.ZERO : ori);
        }
        return balances;
    }

    private static void add(Map<Long, BigDecimal[]> sums, Long currency, BigDecimal local, BigDecimal ori) {
        // Adds in place into the currency's pair, with nulls counting as zero.
        BigDecimal[] sum = sums.computeIfAbsent(currency, k -> zero());
        sum[0] = sum[0].add(local == null ? BigDecimal.ZERO : local);
        sum[1] = sum[1].add(ori == null ? BigDecimal.ZERO : ori);
    }

    /**
     * Returns a fresh array on each call, since sums are updated in place and a shared array would
     * mix entries.
     */
    private static BigDecimal[] zero() {
        return new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
    }

    private static List<Long> union(Set<Long> one, Set<Long> other) {
        // Keeps the first set's order, then appends the other set's new items; contains is linear,
        // so the cost grows with the product of the sizes.
        List<Long> all = new ArrayList<>(one);
        for (Long item : other) {
            if (!all.contains(item)) {
                all.add(item);
            }
        }
        return all;
    }
}
