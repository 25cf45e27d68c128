package kd.fi.gl.closeperiod.breakpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 断号调整的公共方法: books, periods and orgs of the break-point list, and its log rows.
 */
public class BreakPointCommonUtil {

    private BreakPointCommonUtil() {
    }

    /** The current period of the org's book of the type; 0 when there is no book or period. */
    public static long getCurentPeriod(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("curperiod");
    }

    /** The orgs as combo items: name shown, id as value. */
    public static List<ComboItem> getOrgComboItems(List<Long> orgIds) {
        List<ComboItem> items = new ArrayList<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[] {new QFilter("id", "in", orgIds)})) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    public static String getOrgName(String orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(orgId))});
        return org == null ? "" : org.getString("name");
    }

    /** Whether the two periods belong to the same period type. */
    public static boolean checkSamePeriodType(String periodId, String otherPeriodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(periodId))});
        DynamicObject other = QueryServiceHelper.queryOne("bd_period", "periodtype",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(otherPeriodId))});
        return period != null && other != null && period.getLong("periodtype") == other.getLong("periodtype");
    }

    /** Whether the period is open for the org's book: its current period or another open one. */
    public static boolean checkInOpenPeriod(long periodId, long curPeriodId, long orgId, long bookTypeId) {
        return periodId == curPeriodId || GLUtil.getOpenPeriod(orgId, bookTypeId).contains(periodId);
    }

    /** The org's books of the type, each as {masterId: book type id, bookNm: book type name}. */
    public static List<Map<String, String>> getBookByOrgBooktype(long orgId, long bookTypeId) {
        List<Map<String, String>> books = new ArrayList<>(1);
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "bookstype,bookstype.name",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)})) {
            Map<String, String> item = new HashMap<>(2);
            item.put("masterId", book.getString("bookstype"));
            item.put("bookNm", book.getString("bookstype.name"));
            books.add(item);
        }
        return books;
    }

    /** A new break-point log row of the voucher: its org, book type, period and number now. */
    public static DynamicObject buildVoucherBreakPoint(DynamicObject voucher, MainEntityType type) {
        DynamicObject log = (DynamicObject) type.createInstance();
        log.set("voucherid", voucher.getLong("id"));
        log.set("org", voucher.getLong("org_id"));
        log.set("booktype", voucher.getLong("booktype_id"));
        log.set("period", voucher.getLong("period_id"));
        log.set("curvoucherno", voucher.getString("billno"));
        return log;
    }

    /** The vouchers by id, with the fields their number's code rule may take. */
    public static Map<Long, DynamicObject> getVoucherMap(List<Long> voucherIds) {
        Map<Long, DynamicObject> vouchers = new HashMap<>(voucherIds.size());
        if (voucherIds.isEmpty()) {
            return vouchers;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(voucherIds.toArray(),
                EntityMetadataCache.getDataEntityType("gl_voucher"));
        for (DynamicObject row : rows) {
            vouchers.put(row.getLong("id"), row);
        }
        return vouchers;
    }
}
