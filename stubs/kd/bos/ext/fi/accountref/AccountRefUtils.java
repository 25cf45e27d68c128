// Stand-in for the sibling finance app's account version lookups, on the store: the version of an
// account (bd_accountview) that holds in a period, in the same table (by master id) or in another
// table (by number); the assist group (gl_assist) an entry keeps under the new version; the
// account table of an org's book (gl_accountbook).
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccountRefUtils {
    private static final String ACCOUNT = "bd_accountview";

    private AccountRefUtils() {
    }

    /** The cache key of a replacement: the parts joined by "_". */
    public static String getVersonKey(Object[] parts) {
        StringBuilder s = new StringBuilder();
        for (Object p : parts) {
            s.append(s.length() == 0 ? "" : "_").append(p);
        }
        return s.toString();
    }

    /** The version of the account (same master id) in the param's table that holds on its date; null when none. */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam param) {
        return latest(param, new QFilter("masterid", "=", param.getAccMasterId()));
    }

    /** The account of the same number in the param's (other) table that holds on its date; null when none. */
    public static DynamicObject getCurAccountContainTable(AccountVersionReplaceParam param) {
        return latest(param, new QFilter("number", "=", param.getCurAccount().getString("number")));
    }

    private static DynamicObject latest(AccountVersionReplaceParam param, QFilter which) {
        List<QFilter> filters = new ArrayList<>(param.getCustomAccountFilterList());
        filters.add(which);
        filters.add(new QFilter("accounttable", "=", param.getAccountTableId()));
        Date date = param.getDate();
        if (date != null) {
            filters.add(new QFilter("startdate", "<=", date));
            filters.add(new QFilter("enddate", ">", date));
        }
        DynamicObject found = null;
        for (DynamicObject a : BusinessDataServiceHelper.load(ACCOUNT, "id", filters.toArray(new QFilter[0]))) {
            Date start = a.containsProperty("startdate") ? a.getDate("startdate") : null;
            Date foundStart = found == null || !found.containsProperty("startdate") ? null : found.getDate("startdate");
            if (found == null || start != null && (foundStart == null || start.after(foundStart))) {
                found = a;
            }
        }
        return found;
    }

    /**
     * The assist group an entry keeps under the new account: the old group's values of the
     * dimensions the account checks, plus the default of each checked dimension the old group
     * lacks; the id of the gl_assist group with exactly those values, 0 when there is none (or no
     * value is left). Results are kept in replaceMap (when given) by old group and new account.
     */
    public static long getAssgrpReplaceId(long oldAssgrpId, String oldValue, DynamicObject account, long orgId,
            long accMasterId, Map<String, Long> replaceMap, AssGrpDefaultVal defaults, long periodId) {
        String key = oldAssgrpId + "_" + account.getPkValue();
        if (replaceMap != null && replaceMap.containsKey(key)) {
            return replaceMap.get(key);
        }
        JSONObject old = oldValue == null || oldValue.trim().isEmpty() ? new JSONObject() : JSON.parseObject(oldValue);
        Map<String, String> wanted = new TreeMap<>();
        for (String flex : flexFields(account)) {
            Object v = old.containsKey(flex) ? old.get(flex) : defaults == null ? null : defaults.getValues().get(flex);
            if (v != null) {
                wanted.put(flex, String.valueOf(v));
            }
        }
        long id = 0L;
        if (!wanted.isEmpty()) {
            for (DynamicObject group : QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter[0])) {
                String assvals = group.getString("assvals");
                Map<String, String> values = new TreeMap<>();
                if (assvals != null && !assvals.trim().isEmpty()) {
                    JSON.parseObject(assvals).forEach((k, v) -> values.put(k, String.valueOf(v)));
                }
                if (values.equals(wanted)) {
                    id = group.getLong("id");
                    break;
                }
            }
        }
        if (replaceMap != null) {
            replaceMap.put(key, id);
        }
        return id;
    }

    /** The flex fields of the dimensions an account checks (its checkitementry rows' asstactitem). */
    private static List<String> flexFields(DynamicObject account) {
        List<String> fields = new ArrayList<>();
        if (!account.containsProperty("checkitementry")) {
            return fields;
        }
        for (DynamicObject row : account.getDynamicObjectCollection("checkitementry")) {
            Object item = row.get("asstactitem");
            if (item instanceof DynamicObject) {
                fields.add(((DynamicObject) item).getString("flexfield"));
            } else if (item != null) {
                DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield",
                        new QFilter[] {new QFilter("id", "=", item)});
                if (type != null) {
                    fields.add(type.getString("flexfield"));
                }
            }
        }
        return fields;
    }

    /** The account table of the org's book of the book type (0 when it has none). */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null || book.get("accounttable") == null ? 0L : book.getLong("accounttable");
    }
}
