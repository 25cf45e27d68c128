package kd.fi.gl.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
 * row that stood before it.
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
                new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                new QFilter("period", "<=", periodId)});
        Map<List<Object>, DynamicObject> current = new LinkedHashMap<>();
        // The row before the period: of each key the one of the latest earlier period.
        Map<List<Object>, DynamicObject> before = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = keyOf(row);
            if (row.getLong("period") == periodId) {
                current.put(key, row);
            } else if (!before.containsKey(key) || before.get(key).getLong("period") < row.getLong("period")) {
                before.put(key, row);
            }
        }
        Set<List<Object>> keys = new LinkedHashSet<>(current.keySet());
        keys.addAll(amounts.keySet());
        int year = yearOf(periodId);
        List<DynamicObject> toSave = new ArrayList<>();
        List<Object> toDelete = new ArrayList<>();
        for (List<Object> key : keys) {
            DynamicObject row = current.get(key);
            DynamicObject last = before.get(key);
            BigDecimal[] amount = amounts.get(key);
            if (amount == null) {
                // No voucher of the period has the key any more: the row before stands for it again.
                toDelete.add(row.getPkValue());
                if (last != null) {
                    last.set("endperiod", row.getLong("endperiod"));
                    toSave.add(last);
                }
                continue;
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(balanceEntity);
                row.set("org", orgId);
                row.set("booktype", bookTypeId);
                for (int i = 0; i < keyFields.length; i++) {
                    row.set(keyFields[i], key.get(i));
                }
                row.set("period", periodId);
                row.set("endperiod", last == null ? GLUtil.MAX_PERIOD : last.getLong("endperiod"));
                if (last != null) {
                    last.set("endperiod", periodId - 1);
                    toSave.add(last);
                }
            }
            fill(row, last, last != null && yearOf(last.getLong("period")) == year, amount);
            toSave.add(row);
        }
        if (!toDelete.isEmpty()) {
            DeleteServiceHelper.delete(balanceEntity, new QFilter[] {new QFilter("id", "in", toDelete)});
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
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
