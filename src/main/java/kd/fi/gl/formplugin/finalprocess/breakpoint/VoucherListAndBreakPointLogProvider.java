/*
 * Feeds the break-point list one page at a time and joins each voucher to its newest adjustment
 * log. getData restricts the list to the cached org, loads the page from the base provider, and
 * adds four string columns for the log fields. It then queries the logs of that page's vouchers,
 * newest first, keeps the first log per voucher, and copies its fields onto the matching row. The
 * org and period come from the shared page cache and must be set before paging.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows of the voucher break-point list (断号调整): the vouchers of the list, each with the latest
 * adjustment logged for it in gl_voucherbreakpoint (adjuster, adjust date, number before and after)
 * in the org and period the list works on (page cache curOrg, curPeriod); only that org's vouchers are listed.
 */
public class VoucherListAndBreakPointLogProvider extends ListDataProvider {
    private static final String[] LOG_FIELDS = {"adjuster", "adjustdate", "curvoucherno", "newvoucherno"};
    private final IPageCache pageCache;

    public VoucherListAndBreakPointLogProvider(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // A missing or empty curOrg adds no org filter, so neither the list nor the log query is
        // limited to one org.
        String org = pageCache.get("curOrg");
        if (org != null && !org.isEmpty()) {
            getQFilters().add(new QFilter("org", "=", Long.valueOf(org)));
        }
        DynamicObjectCollection rows = super.getData(start, limit);
        // The columns are added before the empty check, so an empty page still has them. The
        // containsKey test stops a second add on later pages.
        for (String field : LOG_FIELDS) {
            if (!rows.getDynamicObjectType().getProperties().containsKey(field)) {
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(field, String.class, null));
            }
        }
        if (rows.isEmpty()) {
            return rows;
        }
        List<Object> voucherIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            voucherIds.add(row.getPkValue());
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("voucherid", "in", voucherIds));
        String period = pageCache.get("curPeriod");
        if (org != null && !org.isEmpty()) {
            filters.add(new QFilter("org", "=", Long.valueOf(org)));
        }
        // With no cached period, logs from every period are considered.
        if (period != null) {
            filters.add(new QFilter("period", "=", Long.valueOf(period)));
        }
        DynamicObjectCollection logs = QueryServiceHelper.query("gl_voucherbreakpoint",
                "voucherid, adjuster, adjustdate, curvoucherno, newvoucherno", filters.toArray(new QFilter[0]),
                "adjustdate desc");
        Map<Long, DynamicObject> latest = new HashMap<>();
        for (DynamicObject log : logs) {
            latest.putIfAbsent(log.getLong("voucherid"), log);
        }
        for (DynamicObject row : rows) {
            // The primary key is turned into a Long through its text form so that it matches the
            // map's keys. Rows without a log keep empty log columns.
            DynamicObject log = latest.get(Long.valueOf(row.getPkValue().toString()));
            if (log == null) {
                continue;
            }
            for (String field : LOG_FIELDS) {
                row.set(field, log.get(field));
            }
        }
        return rows;
    }
}
