package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证摊销方案工具: the periods a scheme spans and the share of the current period it amortises.
 */
public class VoucherAmortSchemeUtils {

    private static final long DAY = 24L * 3600 * 1000;

    private VoucherAmortSchemeUtils() {
    }

    /** The normal periods from the start one to the end one, both included, in order. */
    public static List<Long> getPeriodIds(Long startPeriodId, Long endPeriodId) {
        List<Long> ids = new ArrayList<>();
        boolean in = false;
        for (DynamicObject period : GLUtil.periodsOfTypeOf(startPeriodId)) {
            long id = period.getLong("id");
            in = in || id == startPeriodId;
            if (in) {
                ids.add(id);
            }
            if (id == endPeriodId) {
                break;
            }
        }
        return ids;
    }

    /** The {@code count} normal periods from the start one on, fewer when the calendar ends first. */
    public static List<DynamicObject> getPeriods(Long startPeriodId, int count) {
        List<DynamicObject> periods = new ArrayList<>();
        for (DynamicObject period : GLUtil.periodsOfTypeOf(startPeriodId)) {
            if (period.getLong("id") == startPeriodId || !periods.isEmpty()) {
                if (periods.size() == count) {
                    break;
                }
                periods.add(period);
            }
        }
        return periods;
    }

    /** Turns the direction of the detail rows: their original and local totals change sign. */
    public static void negateAllDetailEntry(DynamicObjectCollection detailRows) {
        for (DynamicObject row : detailRows) {
            for (String field : new String[] {"detailoritotal", "detailloctotal"}) {
                BigDecimal amount = row.getBigDecimal(field);
                if (amount != null) {
                    row.set(field, amount.negate());
                }
            }
        }
    }

    /**
     * The periods' worth a date-range scheme amortises in the book's current period: the share of
     * that period's days the range covers (0 when it covers none), at most what the plan has left.
     */
    public static BigDecimal queryCurPeriodAmortPeriod(Long orgId, Long bookTypeId, Date begin, Date end,
            BigDecimal planPeriod) {
        Long curPeriodId = TaxReportFormHelper.getCurPeriod(orgId, bookTypeId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[] {new QFilter("id", "=", curPeriodId)});
        if (period == null || begin == null || end == null) {
            return BigDecimal.ZERO;
        }
        Date periodBegin = period.getDate("begindate");
        Date periodEnd = period.getDate("enddate");
        Date from = begin.after(periodBegin) ? begin : periodBegin;
        Date to = end.before(periodEnd) ? end : periodEnd;
        long covered = days(from, to);
        long total = days(periodBegin, periodEnd);
        if (covered <= 0 || total <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal share = BigDecimal.valueOf(covered).divide(BigDecimal.valueOf(total), 10, RoundingMode.HALF_UP);
        return planPeriod != null && planPeriod.compareTo(share) < 0 ? planPeriod : share;
    }

    /** Days from one date to another, both counted. */
    private static long days(Date from, Date to) {
        return (DateUtils.getDataFormat(to, true).getTime() - DateUtils.getDataFormat(from, true).getTime()) / DAY + 1;
    }
}
