package kd.fi.gl.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 科目工具: the accounts of an account table that an org may use, in the version that holds at a
 * period's end or on a date.
 */
public class AccountUtils {

    private static final String ACCOUNT = "bd_accountview";

    private AccountUtils() {
    }

    /**
     * The filter of the accounts of the table that the org may use, in the version that holds at
     * the end of the period; leaves only when asked; with the caller's own filter added.
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, long periodId, boolean onlyLeaf,
            QFilter customFilter) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        Date date = period == null ? new Date() : period.getDate("enddate");
        return getAccountFilter(orgId, accountTableId, date, onlyLeaf, customFilter);
    }

    private static QFBuilder getAccountFilter(long orgId, long accountTableId, Date date, boolean onlyLeaf,
            QFilter customFilter) {
        QFBuilder builder = new QFBuilder();
        builder.add("accounttable", "=", accountTableId).add("startdate", "<=", date).add("enddate", ">", date)
                .add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId));
        if (onlyLeaf) {
            builder.add("isleaf", "=", Boolean.TRUE);
        }
        if (customFilter != null) {
            builder.add(customFilter);
        }
        return builder;
    }

    /** The ids of the accounts of {@link #getAccountFilter}. */
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, long periodId, Boolean onlyLeaf,
            QFilter customFilter) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "id",
                getAccountFilter(orgId, accountTableId, periodId, Boolean.TRUE.equals(onlyLeaf), customFilter).toArray())) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }

    /**
     * The fields of the accounts of the table that the org may use in the version that holds on
     * the date; leaves only when asked; with the caller's own filter added.
     */
    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date date, Boolean onlyLeaf,
            QFilter customFilter, String[] fields) {
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT, String.join(",", fields),
                getAccountFilter(orgId, accountTableId, date, Boolean.TRUE.equals(onlyLeaf), customFilter).toArray(),
                null);
    }
}
