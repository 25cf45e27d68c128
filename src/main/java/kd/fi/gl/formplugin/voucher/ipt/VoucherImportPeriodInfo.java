package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Date;

/**
 * A period an imported voucher may fall in: its id and its begin and end dates.
 */
public class VoucherImportPeriodInfo {

    private final long id;
    private final Date beginDate;
    private final Date endDate;

    protected VoucherImportPeriodInfo(long id, Date beginDate, Date endDate) {
        this.id = id;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    protected long getId() {
        return id;
    }

    protected Date getBeginDate() {
        return beginDate;
    }

    protected Date getEndDate() {
        return endDate;
    }
}
