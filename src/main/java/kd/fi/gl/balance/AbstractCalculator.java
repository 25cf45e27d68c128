package kd.fi.gl.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 余额计算: the balance rows of a book are kept per key and period. A row of period p with end
 * period e stands for the periods p..e; the latest row of a key ends at GLUtil.MAX_PERIOD. A
 * period is recalculated from the amounts its vouchers (submitted or audited) give and from the
 * row that stood before it; the key's later rows then carry its end balances and year totals on.
 */
abstract class AbstractCalculator implements ICalculator {

    private final String balanceEntity;
    private final String logEntity;
    private final String[] keyFields;

    AbstractCalculator(String balanceEntity, String logEntity, String... keyFields) {
        this.balanceEntity = balanceEntity;
        this.logEntity = logEntity;
        this.keyFields = keyFields;
    }

    /** The voucher amounts of the period by key; each array ends with the number of entries. */
    protected abstract Map<List<Object>, BigDecimal[]> collect(long orgId, long bookTypeId, long periodId);

    /** The period's amounts into the row, carried on from the row before (null when none). */
    protected abstract void fill(DynamicObject row, DynamicObject before, boolean sameYear, BigDecimal[] amounts);

    /** A row's own amounts of its period, as collect gives them. */
    protected abstract BigDecimal[] amountsOf(DynamicObject row);

    /** The fields of a balance row besides the key, the period and the end period. */
    protected abstract String amountFields();

    @Override
    public int calculate(long orgId, long bookTypeId) {
        DynamicObjectCollection logs = QueryServiceHelper.query(logEntity, "id,period",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        if (logs.isEmpty()) {
            return 0;
        }
        Set<Long> periods = new TreeSet<>();
        List<Long> logIds = new ArrayList<>(logs.size());
        for (DynamicObject log : logs) {
            periods.add(log.getLong("period"));
            logIds.add(log.getLong("id"));
        }
        for (Long period : periods) {
            reCalculate(orgId, bookTypeId, period);
        }
        DeleteServiceHelper.delete(logEntity, new QFilter[] {new QFilter("id", "in", logIds)});
        return logIds.size();
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        Map<List<Object>, BigDecimal[]> amounts = collect(orgId, bookTypeId, periodId);
        String fields = "id,org,booktype," + String.join(",", keyFields) + ",period,endperiod," + amountFields();
        DynamicObject[] rows = BusinessDataServiceHelper.load(balanceEntity, fields, new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        // The rows of each key in period order.
        Map<List<Object>, List<DynamicObject>> series = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            series.computeIfAbsent(keyOf(row), k -> new ArrayList<>()).add(row);
        }
        series.values().forEach(list -> list.sort(Comparator.comparingLong(r -> r.getLong("period"))));
        Set<List<Object>> keys = new LinkedHashSet<>(amounts.keySet());
        for (Map.Entry<List<Object>, List<DynamicObject>> key : series.entrySet()) {
            if (key.getValue().stream().anyMatch(r -> r.getLong("period") == periodId)) {
                keys.add(key.getKey());
            }
        }
        Map<Long, Integer> years = new HashMap<>();
        List<DynamicObject> toSave = new ArrayList<>();
        List<Object> toDelete = new ArrayList<>();
        for (List<Object> key : keys) {
            List<DynamicObject> list = series.getOrDefault(key, new ArrayList<>());
            DynamicObject last = null;
            DynamicObject row = null;
            List<DynamicObject> later = new ArrayList<>();
            for (DynamicObject r : list) {
                long period = r.getLong("period");
                if (period < periodId) {
                    last = r;
                } else if (period == periodId) {
                    row = r;
                } else {
                    later.add(r);
                }
            }
            BigDecimal[] amount = amounts.get(key);
            if (amount == null) {
                // No voucher of the period has the key any more: the row before stands for it again.
                toDelete.add(row.getPkValue());
                if (last != null) {
                    last.set("endperiod", row.getLong("endperiod"));
                    toSave.add(last);
                }
            } else {
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject(balanceEntity);
                    row.set("org", orgId);
                    row.set("booktype", bookTypeId);
                    for (int i = 0; i < keyFields.length; i++) {
                        row.set(keyFields[i], key.get(i));
                    }
                    row.set("period", periodId);
                    row.set("endperiod", later.isEmpty() ? GLUtil.MAX_PERIOD : later.get(0).getLong("period") - 1);
                    if (last != null) {
                        last.set("endperiod", periodId - 1);
                        toSave.add(last);
                    }
                }
                fill(row, last, sameYear(years, last, periodId), amount);
                toSave.add(row);
                last = row;
            }
            // The later rows carry the period's end balances and year totals forward.
            for (DynamicObject next : later) {
                fill(next, last, sameYear(years, last, next.getLong("period")), amountsOf(next));
                toSave.add(next);
                last = next;
            }
        }
        if (!toDelete.isEmpty()) {
            DeleteServiceHelper.delete(balanceEntity, new QFilter[] {new QFilter("id", "in", toDelete)});
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private static boolean sameYear(Map<Long, Integer> years, DynamicObject before, long periodId) {
        return before != null && years.computeIfAbsent(before.getLong("period"), AbstractCalculator::yearOf)
                .equals(years.computeIfAbsent(periodId, AbstractCalculator::yearOf));
    }

    private List<Object> keyOf(DynamicObject row) {
        List<Object> key = new ArrayList<>(keyFields.length);
        for (String field : keyFields) {
            Object value = row.get(field);
            key.add(value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : row.getLong(field));
        }
        return key;
    }

    /** The fiscal year of a period. */
    private static int yearOf(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear",
                new QFilter[] {new QFilter("id", "=", periodId)});
        return period == null ? 0 : period.getInt("periodyear");
    }

    /** Adds the values to the amounts of the key, and counts one entry. */
    protected static void add(Map<List<Object>, BigDecimal[]> amounts, int size, BigDecimal[] values, Object... key) {
        BigDecimal[] sums = amounts.computeIfAbsent(Arrays.asList(key), k -> {
            BigDecimal[] zero = new BigDecimal[size + 1];
            Arrays.fill(zero, BigDecimal.ZERO);
            return zero;
        });
        for (int i = 0; i < values.length; i++) {
            sums[i] = sums[i].add(values[i] == null ? BigDecimal.ZERO : values[i]);
        }
        sums[size] = sums[size].add(BigDecimal.ONE);
    }

    /** A value of the row before, or zero when there is none. */
    protected static BigDecimal of(DynamicObject before, String field) {
        BigDecimal value = before == null ? null : before.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The filters on the period's vouchers that count: submitted or audited. */
    protected static QFilter[] voucherFilters(long orgId, long bookTypeId, long periodId) {
        return new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                new QFilter("period", "=", periodId), new QFilter("billstatus", "in", Arrays.asList("B", "C"))};
    }
}
