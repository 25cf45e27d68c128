// Stand-in for the sibling finance app's balance query, computed from the store's gl_balance
// objects. A balance object holds one dimension's amounts (org, account, assgrp, currency,
// measureunit) for the periods from its "period" (none: from the start) to its "endperiod" (none:
// on and on): begin<t>, debit<t>, credit<t>, end<t>, yeardebit<t>, yearcredit<t> for each amount
// type t (local, for, qty, ...). For periods B..E a column is worked out by its name:
//   begin*  the begin of the object holding B when it starts at B, else that object's end;
//   end*    the end of the object holding E;
//   debit*, credit*  the sum over the objects that start in B..E;
//   yeardebit*, yearcredit*  those of the object holding E when it starts in E's year, else 0.
// Any other selected column is a dimension: rows are grouped by the selected dimensions and their
// amounts summed. The param's filters narrow the objects (accounts by a filter on bd_accountview,
// currencies, assist groups, leaf accounts); zeroBalNoDisplay drops rows whose amounts are all 0.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.RowSet;

public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final String BALANCE = "gl_balance";
    private static final List<String> DIMENSIONS = Arrays.asList("org", "account", "assgrp", "currency", "measureunit");
    private static final String[] AMOUNT_PREFIXES = {"yeardebit", "yearcredit", "begin", "end", "debit", "credit"};

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId,
            long beginPeriod, long endPeriod, QueryParam param) {
        List<String> columns = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            columns.add(f.trim());
        }
        Set<String> read = new LinkedHashSet<>(DIMENSIONS);
        read.addAll(Arrays.asList("accounttable", "period", "endperiod"));
        for (String c : columns) {
            String prefix = prefixOf(c);
            if (prefix == null) {
                read.add(c);
            } else {
                String type = c.substring(prefix.length());
                read.add(c);
                read.add("end" + type);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        Set<Long> accounts = accounts(param);
        Map<List<Object>, List<DynamicObject>> byDimension = new LinkedHashMap<>();
        for (DynamicObject o : QueryServiceHelper.query(BALANCE, String.join(",", read), filters.toArray(new QFilter[0]))) {
            if (o.get("accounttable") != null && o.getLong("accounttable") != accountTableId
                    || accounts != null && !accounts.contains(o.getLong("account"))
                    || param != null && param.getCurrencyIds() != null
                            && !Arrays.asList(param.getCurrencyIds()).contains(o.getLong("currency"))
                    || param != null && param.getAssGrpIds() != null && !param.getAssGrpIds().contains(o.getLong("assgrp"))) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            for (String d : DIMENSIONS) {
                key.add(o.get(d) == null ? 0L : o.getLong(d));
            }
            byDimension.computeIfAbsent(key, k -> new ArrayList<>()).add(o);
        }
        Map<List<Object>, Object[]> grouped = new LinkedHashMap<>();
        Map<Long, Long> years = new HashMap<>();
        for (List<DynamicObject> timeline : byDimension.values()) {
            DynamicObject atBegin = holding(timeline, beginPeriod);
            DynamicObject atEnd = holding(timeline, endPeriod);
            List<Object> key = new ArrayList<>();
            Object[] row = new Object[columns.size()];
            boolean any = false;
            for (int i = 0; i < columns.size(); i++) {
                String c = columns.get(i);
                String prefix = prefixOf(c);
                if (prefix == null) {
                    Object v = timeline.get(0).get(c);
                    row[i] = DIMENSIONS.contains(c) ? Long.valueOf(v == null ? 0L : timeline.get(0).getLong(c)) : v;
                    key.add(row[i]);
                } else {
                    row[i] = amount(c, prefix, timeline, atBegin, atEnd, beginPeriod, endPeriod, years);
                    any = true;
                }
            }
            Object[] sum = grouped.get(key);
            if (sum == null) {
                grouped.put(key, row);
            } else if (any) {
                for (int i = 0; i < row.length; i++) {
                    if (row[i] instanceof BigDecimal) {
                        sum[i] = ((BigDecimal) sum[i]).add((BigDecimal) row[i]);
                    }
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : grouped.values()) {
            boolean zero = true;
            boolean amounts = false;
            for (Object v : row) {
                amounts = amounts || v instanceof BigDecimal;
                zero = zero && (!(v instanceof BigDecimal) || ((BigDecimal) v).signum() == 0);
            }
            if (!(param != null && param.isZeroBalNoDisplay() && amounts && zero)) {
                rows.add(row);
            }
        }
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            String prefix = prefixOf(columns.get(i));
            fields[i] = new Field(columns.get(i), prefix != null ? DataType.BigDecimalType
                    : DIMENSIONS.contains(columns.get(i)) ? DataType.LongType : DataType.StringType);
        }
        return new RowSet(new RowMeta(fields), rows);
    }

    /** The ids of the accounts the param lets through: null for all. */
    private static Set<Long> accounts(QueryParam param) {
        if (param == null || param.getAccountFilter() == null && !param.isOnlyLeafAcctBal()) {
            return null;
        }
        QFilter[] filters = param.getAccountFilter() == null ? new QFilter[0] : new QFilter[] {param.getAccountFilter()};
        Set<Long> ids = new HashSet<>();
        for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "id,isleaf", filters)) {
            // an account that does not say whether it is a leaf counts as one
            if (!param.isOnlyLeafAcctBal() || a.get("isleaf") == null || a.getBoolean("isleaf")) {
                ids.add(a.getLong("id"));
            }
        }
        return ids;
    }

    private static String prefixOf(String column) {
        for (String p : AMOUNT_PREFIXES) {
            if (column.startsWith(p) && column.length() > p.length()) {
                return p;
            }
        }
        return null;
    }

    private static long start(DynamicObject o) {
        return o.get("period") == null ? 0L : o.getLong("period");
    }

    /** The object of a dimension that holds in a period: from its period to its endperiod. */
    private static DynamicObject holding(List<DynamicObject> timeline, long period) {
        for (DynamicObject o : timeline) {
            long end = o.get("endperiod") == null ? Long.MAX_VALUE : o.getLong("endperiod");
            if (start(o) <= period && period <= end) {
                return o;
            }
        }
        return null;
    }

    private static BigDecimal amount(String column, String prefix, List<DynamicObject> timeline, DynamicObject atBegin,
            DynamicObject atEnd, long beginPeriod, long endPeriod, Map<Long, Long> years) {
        String type = column.substring(prefix.length());
        switch (prefix) {
            case "begin":
                return atBegin == null ? BigDecimal.ZERO
                        : atBegin.getBigDecimal(start(atBegin) == beginPeriod ? column : "end" + type);
            case "end":
                return atEnd == null ? BigDecimal.ZERO : atEnd.getBigDecimal(column);
            case "debit":
            case "credit":
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject o : timeline) {
                    if (start(o) >= beginPeriod && start(o) <= endPeriod) {
                        sum = sum.add(o.getBigDecimal(column));
                    }
                }
                return sum;
            default:
                return atEnd != null && yearOf(start(atEnd), years) == yearOf(endPeriod, years) ? atEnd.getBigDecimal(column)
                        : BigDecimal.ZERO;
        }
    }

    /**
     * A period's year: its bd_period "periodyear", else the id without its last two digits (202403: 2024); read
     * once a query and kept in {@code years}.
     */
    private static long yearOf(long period, Map<Long, Long> years) {
        return years.computeIfAbsent(period, id -> {
            DynamicObject p = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[] {new QFilter("id", "=", id)});
            return p != null && p.get("periodyear") != null ? p.getLong("periodyear") : id / 100;
        });
    }
}
