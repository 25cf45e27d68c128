/*
 * Looks up, once per import request, the orgs, book types, books and periods that the imported
 * vouchers name. getOrCreate keeps one instance in the thread cache, and each batch calls init,
 * which adds to the maps without clearing them, so later batches see earlier results. Data flows
 * in order: the org numbers pass the view-permission filter, the permitted orgs give their books,
 * the books give their period types, and those period types with the batch's booked-date range
 * give the candidate periods. The getters hand out the live maps.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * What one import of vouchers looks up once for all its rows, kept for the import request: the
 * orgs (those whose vouchers the user may see), book types, books, periods and open periods that
 * the rows' numbers and booked dates name.
 */
public class VoucherImportContext {

    /**
     * The class name is the key, so each thread cache holds at most one context.
     */
    private static final String KEY = VoucherImportContext.class.getName();

    /**
     * Maps org number to id, but only for orgs with view permission on vouchers, so a missing
     * number means the org is unknown or not permitted.
     */
    private final Map<String, Long> orgNumberIdMap = new HashMap<>();
    /**
     * Holds the first book type whose accounttype is the main book; once set it is not replaced by
     * later init calls.
     */
    private Tuple<String, Long> mainBookType;
    private final Map<String, Long> bookTypeNumberIdMap = new HashMap<>();
    /**
     * Maps org id, then book type id, to the book; an org with no book has no entry.
     */
    private final Map<Long, Map<Long, VoucherImportBookInfo>> bookInfoMap = new HashMap<>();
    /**
     * Maps period number, then period type id, to the period, because one number can exist under
     * several period types and the book's period type picks the right one.
     */
    private final Map<String, Map<Long, VoucherImportPeriodInfo>> periodNumberTypeInfoMap = new HashMap<>();
    /**
     * Maps org id, then book type id, to the ids of that book's open periods.
     */
    private final Map<Long, Map<Long, Set<Long>>> openedPeriodIdMap = new HashMap<>();
    /**
     * Maps period type to its periods that overlap the booked-date range of the batches seen, with
     * no duplicate ids, so a voucher's period can be found from its booked date.
     */
    private final Map<Long, List<VoucherImportPeriodInfo>> periodTypePeriodInfoMap = new HashMap<>();
    /**
     * Filled as a side effect of toPeriodInfo, so it holds the end date of every period found by
     * either period lookup.
     */
    private final Map<Long, Date> periodIdEndDateMap = new HashMap<>();

    private VoucherImportContext() {
    }

    /** The import request's context (kept in its thread cache), made when it has none. */
    protected static VoucherImportContext getOrCreate() {
        return ThreadCache.get(KEY, VoucherImportContext::new);
    }

    /** The import request's context; null before one is made. */
    protected static VoucherImportContext get() {
        return (VoucherImportContext) ThreadCache.get(KEY);
    }

    /** Looks up what the vouchers name, adding to what earlier batches looked up. */
    protected void init(VoucherImportDataCollection vouchers) {
        List<Long> permittedOrgs = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number",
                new QFilter[] {new QFilter("number", "in", vouchers.getOrgNumberSet())})) {
            if (permittedOrgs.contains(org.getLong("id"))) {
                orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
            }
        }
        // Every book type is read, with no filter, on each init call; putting the same number
        // again just overwrites the same id.
        for (DynamicObject bookType : QueryServiceHelper.query("bd_accountbookstype", "id,number,accounttype", null)) {
            bookTypeNumberIdMap.put(bookType.getString("number"), bookType.getLong("id"));
            if (mainBookType == null && AccountBooksType.MAIN_BOOK.getValue().equals(bookType.getString("accounttype"))) {
                mainBookType = new Tuple<>(bookType.getString("number"), bookType.getLong("id"));
            }
        }
        Set<Long> periodTypes = new HashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook",
                "id,org,bookstype,curperiod,periodtype,basecurrency.id as currencyid,basecurrency.number as currencynumber",
                new QFilter[] {new QFilter("org", "in", orgNumberIdMap.values())})) {
            long orgId = book.getLong("org");
            long bookTypeId = book.getLong("bookstype");
            bookInfoMap.computeIfAbsent(orgId, k -> new HashMap<>()).put(bookTypeId, new VoucherImportBookInfo(
                    book.getLong("id"), book.getLong("curperiod"), book.getLong("periodtype"),
                    book.getLong("currencyid"), book.getString("currencynumber")));
            openedPeriodIdMap.computeIfAbsent(orgId, k -> new HashMap<>())
                    .put(bookTypeId, new HashSet<>(GLUtil.getOpenPeriod(orgId, bookTypeId)));
            // Only the period types of the books read in this call are collected.
            periodTypes.add(book.getLong("periodtype"));
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,number,periodtype,begindate,enddate",
                new QFilter[] {new QFilter("number", "in", vouchers.getPeriodNumberSet())})) {
            periodNumberTypeInfoMap.computeIfAbsent(period.getString("number"), k -> new HashMap<>())
                    .put(period.getLong("periodtype"), toPeriodInfo(period));
        }
        // Runs only when the batch has both a min and a max booked date and some book was found;
        // otherwise the date-based map is left unchanged.
        if (vouchers.getMinDate() != null && vouchers.getMaxDate() != null && !periodTypes.isEmpty()) {
            // A period overlaps the range when it begins on or before the latest date and ends on
            // or after the earliest; for rows booked from mid-March to early May, a monthly type
            // gives its March, April and May periods.
            for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,number,periodtype,begindate,enddate",
                    new QFilter[] {new QFilter("periodtype", "in", periodTypes),
                            new QFilter("begindate", "<=", vouchers.getMaxDate()),
                            new QFilter("enddate", ">=", vouchers.getMinDate())})) {
                List<VoucherImportPeriodInfo> periods = periodTypePeriodInfoMap.computeIfAbsent(
                        period.getLong("periodtype"), k -> new ArrayList<>());
                // A later batch's range can overlap an earlier one, so a period already listed is
                // skipped by a linear scan on its id.
                if (periods.stream().noneMatch(p -> p.getId() == period.getLong("id"))) {
                    periods.add(toPeriodInfo(period));
                }
            }
        }
    }

    private VoucherImportPeriodInfo toPeriodInfo(DynamicObject period) {
        periodIdEndDateMap.put(period.getLong("id"), period.getDate("enddate"));
        return new VoucherImportPeriodInfo(period.getLong("id"), period.getDate("begindate"), period.getDate("enddate"));
    }

    protected Map<String, Long> getOrgNumberIdMap() {
        return orgNumberIdMap;
    }

    /** The main book type (number, id); null when there is none. */
    protected Tuple<String, Long> getMainBookType() {
        return mainBookType;
    }

    protected Map<String, Long> getBookTypeNumberIdMap() {
        return bookTypeNumberIdMap;
    }

    protected Map<Long, Map<Long, VoucherImportBookInfo>> getBookInfoMap() {
        return bookInfoMap;
    }

    protected Map<String, Map<Long, VoucherImportPeriodInfo>> getPeriodNumberTypeInfoMap() {
        return periodNumberTypeInfoMap;
    }

    protected Map<Long, Map<Long, Set<Long>>> getOpenedPeriodIdMap() {
        return openedPeriodIdMap;
    }

    protected Map<Long, List<VoucherImportPeriodInfo>> getPeriodTypePeriodInfoMap() {
        return periodTypePeriodInfoMap;
    }

    protected Map<Long, Date> getPeriodIdEndDateMap() {
        return periodIdEndDateMap;
    }
}
