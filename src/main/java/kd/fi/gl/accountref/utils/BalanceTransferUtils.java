package kd.fi.gl.accountref.utils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目表版本化: the account tables an org's book has used. A book whose data (its reciprocal
 * initialisation states) lies in accounts of a table other than its current one has been moved to
 * a new table version.
 */
public class BalanceTransferUtils {

    private BalanceTransferUtils() {
    }

    /** The book's current account table first, then the other tables its data lies in. */
    public static Set<Long> queryAccountTableIds(Long orgId, Long bookTypeId) {
        Set<Long> tableIds = new LinkedHashSet<>();
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        if (book != null && book.getLong("accounttable") != 0L) {
            tableIds.add(book.getLong("accounttable"));
        }
        for (DynamicObject state : QueryServiceHelper.query("gl_reci_init_state", "account.accounttable as accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)})) {
            if (state.getLong("accounttable") != 0L) {
                tableIds.add(state.getLong("accounttable"));
            }
        }
        return tableIds;
    }

    /** Whether the book has used more than one account table. */
    public static boolean isAccountTableVersion(long orgId, long bookTypeId) {
        return queryAccountTableIds(orgId, bookTypeId).size() > 1;
    }

    /** The accounts in the version valid on the date; null without a date. */
    public static QFilter getAccountRefFilter(Date date) {
        if (date == null) {
            return null;
        }
        return new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">", date));
    }
}
