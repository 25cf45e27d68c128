// Stand-in for the sibling finance app's voucher queries: over the store's gl_voucher objects
// through the host's query service, and the filter-list helpers the voucher list uses. The
// stand-in's vouchers are not sharded, so filters and order need no enhancing for it.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class VoucherQueryUtils {
    private static final String VOUCHER = "gl_voucher";

    private VoucherQueryUtils() {
    }

    /** The vouchers' selected fields (one row per entry row when entry fields are selected); top < 0 is all. */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), VOUCHER, selectFields, filters, orderBy, top);
    }

    /** The ids of the vouchers that pass, in order, each once; top < 0 is all. */
    public static List<Object> queryPrimaryKeys(QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(VOUCHER, "id", filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    /** The single conditions the filters must all meet (each "and" part on its own), each once. */
    public static List<QFilter> distinctToFilterList(QFilter[] filters) {
        Map<String, QFilter> distinct = new LinkedHashMap<>();
        for (QFilter f : filters) {
            if (f != null) {
                for (QFilter part : f.recombine()) {
                    distinct.putIfAbsent(part.toString(), part);
                }
            }
        }
        return new ArrayList<>(distinct.values());
    }

    /** The filters that match, with every filter nested in them matching too. */
    public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filters, Predicate<QFilter> match) {
        List<QFilter> found = new ArrayList<>();
        for (QFilter f : filters) {
            if (match.test(f) && f.getNests(true).stream().allMatch(n -> match.test(n.getFilter()))) {
                found.add(f);
            }
        }
        return found;
    }

    /** Each filter turned into another, its nested filters turned the same way and joined as they were. */
    public static List<QFilter> transFilterList(List<QFilter> filters, Function<QFilter, QFilter> trans) {
        List<QFilter> result = new ArrayList<>(filters.size());
        for (QFilter f : filters) {
            result.add(trans(f, trans));
        }
        return result;
    }

    private static QFilter trans(QFilter f, Function<QFilter, QFilter> trans) {
        QFilter t = trans.apply(f);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            QFilter nested = trans(n.getFilter(), trans);
            t = n.isAnd() ? t.and(nested) : t.or(nested);
        }
        return t;
    }

    public static String enhanceOrderBy(String orderBys, boolean selectEntry) {
        return orderBys;
    }

    public static QFilter[] enhanceFilters(QFilter[] filters, boolean selectEntry) {
        return filters;
    }
}
