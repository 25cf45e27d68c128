package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系工具: the account books of the accounting system, by org and book type.
 */
public class AccSysUtil {

    private static final String BOOK = "gl_accountbook";

    private AccSysUtil() {
    }

    /**
     * The org's book of a book type, enabled or not; null when the org has none of that type.
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, "id,curperiod,accounttable,basecurrency",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? null : new AccountBookInfo(book);
    }
}
