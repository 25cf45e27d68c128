package kd.fi.gl.finalprocess.service.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证摊销服务: what a voucher amortisation scheme may use.
 */
public class VchAmortService {

    private final VchAmortScheme scheme;

    public VchAmortService(VchAmortScheme scheme) {
        this.scheme = scheme;
    }

    /**
     * The accounts of the scheme's book in the version valid on the first day of the period: the
     * given one, else the scheme's start period, else the book's current period.
     */
    public QFBuilder getAccountFilterInVersion(Long periodId) {
        QFBuilder builder = new QFBuilder();
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(scheme.getOrgId(), scheme.getBookTypeId());
        if (book == null) {
            builder.add(QFilter.of("1 != 1"));
            return builder;
        }
        builder.add("accounttable", "=", book.getAccountTableId());
        long period = periodId != null ? periodId
                : scheme.getStartPeriodId() != 0L ? scheme.getStartPeriodId() : book.getCurPeriodId();
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[] {new QFilter("id", "=", period)});
        Date date = periodDyn == null ? new Date() : periodDyn.getDate("begindate");
        builder.add("startdate", "<=", date);
        builder.add("enddate", ">", date);
        return builder;
    }
}
