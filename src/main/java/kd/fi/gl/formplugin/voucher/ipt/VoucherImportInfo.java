/*
 * Gives typed access to one imported voucher's mutable source map. The getters read nested maps
 * and fall back to "" for text and 0 for ids, so a missing org, book or period never yields null.
 * The setters write the resolved ids into those nested maps, creating them when needed. The book
 * info, period info and account table id are also held in the wrapper, but only their ids, plus
 * the local currency, reach the map. The period can be loaded lazily from its id, and the entry
 * rows are wrapped once, at construction.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.format.DateFormatter;

/**
 * Wraps one imported voucher (its source map: org, booktype, book, period and localcur as maps
 * with number and id, bookeddate, and the entry rows under "entries"). The setters write the ids
 * they resolve back into the map, so a wrapper made again from the same map reads them.
 */
public class VoucherImportInfo {

    /**
     * The flag lives in the source map itself, so a new wrapper over the same map still sees it.
     */
    private static final String INITED = "isinited";

    private final Map<String, Object> sourceDataInfoMap;
    private final VoucherImportEntryInfoCollection voucherImportEntryInfoCollection;
    private VoucherImportBookInfo bookInfo;
    private VoucherImportPeriodInfo periodInfo;
    private long accountTableId;

    protected VoucherImportInfo(Map<String, Object> sourceDataInfoMap) {
        this.sourceDataInfoMap = sourceDataInfoMap;
        // A value under "entries" that is not a List is treated as no entries.
        Object entries = sourceDataInfoMap.get("entries");
        this.voucherImportEntryInfoCollection = new VoucherImportEntryInfoCollection(
                entries instanceof List ? (List<Map<String, Object>>) entries : Collections.emptyList());
    }

    protected Boolean isInited() {
        // Never null: true only when Boolean.TRUE is stored.
        return Boolean.TRUE.equals(sourceDataInfoMap.get(INITED));
    }

    protected void setInited() {
        sourceDataInfoMap.put(INITED, Boolean.TRUE);
    }

    protected String getOrgNumber() {
        return getString("org", "number");
    }

    protected long getOrgId() {
        return getId("org");
    }

    protected void setOrgId(Long orgId) {
        // A null id is stored as is and then reads back as 0, because getId accepts only a Number.
        put("org", "id", orgId);
    }

    protected String getBookTypeNumber() {
        return getString("booktype", "number");
    }

    protected void setBookTypeNumber(String bookTypeNumber) {
        put("booktype", "number", bookTypeNumber);
    }

    protected long getBookTypeId() {
        return getId("booktype");
    }

    protected void setBookTypeId(long bookTypeId) {
        put("booktype", "id", bookTypeId);
    }

    protected long getBookId() {
        return getId("book");
    }

    protected VoucherImportBookInfo getBookInfo() {
        return bookInfo;
    }

    /** The book, and its base currency as the voucher's local currency. */
    protected void setBookInfo(VoucherImportBookInfo bookInfo) {
        this.bookInfo = bookInfo;
        // A null book stores id 0 and leaves any earlier local currency in the map.
        put("book", "id", bookInfo == null ? 0L : bookInfo.getId());
        if (bookInfo != null) {
            put("localcur", "id", bookInfo.getBaseCurrencyId());
            put("localcur", "number", bookInfo.getBaseCurrencyNumber());
        }
    }

    protected String getPeriodNumber() {
        return getString("period", "number");
    }

    /** The period type of the book; null without a book. */
    protected Long getPeriodTypeId() {
        // A Long, so that "no book" (null) stays distinct from a real id.
        return bookInfo == null ? null : bookInfo.getPeriodTypeId();
    }

    /** The voucher's period: the one set, else the one whose id the map holds; null without one. */
    protected VoucherImportPeriodInfo getPeriodInfo() {
        long periodId = getId("period");
        // The query runs only when no period is held and the map has a non-zero id; if the period
        // is not found, periodInfo stays null and the next call queries again.
        if (periodInfo == null && periodId != 0L) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate",
                    new QFilter[] {new QFilter("id", "=", periodId)});
            if (period != null) {
                periodInfo = new VoucherImportPeriodInfo(periodId, period.getDate("begindate"), period.getDate("enddate"));
            }
        }
        return periodInfo;
    }

    protected void setPeriodInfo(VoucherImportPeriodInfo periodInfo) {
        this.periodInfo = periodInfo;
        // A null period stores id 0, so getPeriodInfo will not look it up again.
        put("period", "id", periodInfo == null ? 0L : periodInfo.getId());
    }

    protected long getPeriodId() {
        VoucherImportPeriodInfo period = getPeriodInfo();
        return period == null ? 0L : period.getId();
    }

    /** The booked date, given as a date or as "yyyy-MM-dd" text; null without one. */
    protected Date getBookedDate() {
        Object bookedDate = sourceDataInfoMap.get("bookeddate");
        if (bookedDate instanceof Date) {
            // A Timestamp is copied into a plain Date with the same milliseconds, so callers
            // compare it like any other Date.
            return bookedDate instanceof Timestamp ? new Date(((Timestamp) bookedDate).getTime()) : (Date) bookedDate;
        }
        // Blank text counts as no date, just like a missing value.
        if (bookedDate instanceof String && !((String) bookedDate).trim().isEmpty()) {
            return DateFormatter.yearMonthDayParse((String) bookedDate);
        }
        return null;
    }

    protected long getAccountTableId() {
        // Kept only in the wrapper, not in the source map; it is 0 until set.
        return accountTableId;
    }

    protected void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    protected VoucherImportEntryInfoCollection getVoucherImportEntryInfoCollection() {
        return voucherImportEntryInfoCollection;
    }

    protected long getBaseCurrencyId() {
        return getId("localcur");
    }

    protected String getBaseCurrcncyNumber() {
        return getString("localcur", "number");
    }

    protected Map<String, Object> getSourceDataInfoMap() {
        return sourceDataInfoMap;
    }

    private Map<String, Object> getMap(String key) {
        Object value = sourceDataInfoMap.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private String getString(String key, String field) {
        Map<String, Object> map = getMap(key);
        Object value = map == null ? null : map.get(field);
        // A missing map or field gives "" rather than null, so callers can test for emptiness
        // directly.
        return value == null ? "" : value.toString();
    }

    private long getId(String key) {
        Map<String, Object> map = getMap(key);
        Object value = map == null ? null : map.get("id");
        // Only numeric ids are read; a text id or a missing one gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private void put(String key, String field, Object value) {
        Map<String, Object> map = getMap(key);
        // The nested map is created when the key is missing or holds something other than a Map,
        // replacing that value.
        if (map == null) {
            map = new HashMap<>(2);
            sourceDataInfoMap.put(key, map);
        }
        map.put(field, value);
    }
}
