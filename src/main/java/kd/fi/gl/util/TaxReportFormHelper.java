package kd.fi.gl.util;

import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 报表表单工具.
 */
public class TaxReportFormHelper {

    private TaxReportFormHelper() {
    }

    /** The current period of the org's book of a book type; 0 when it has none. */
    public static Long getCurPeriod(Long orgId, Long bookTypeId) {
        AccountBookInfo book = orgId == null || bookTypeId == null ? null : AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        return book == null ? 0L : book.getCurPeriodId();
    }
}
