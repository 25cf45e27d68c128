package kd.fi.gl.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;

/**
 * 总账表单工具: defaults and cached values that the general ledger's forms share.
 */
public class GlFormUtil {

    private GlFormUtil() {
    }

    /**
     * 默认核算组织: the current org when it is among the orgs, else the first of them; null when
     * there are none.
     */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        long current = RequestContext.get().getOrgId();
        return orgIds.contains(current) ? Long.valueOf(current) : orgIds.get(0);
    }

    /**
     * 以前年度同期: the normal period with the same number {@code years} years before; null when
     * there is none.
     */
    public static DynamicObject getSamePeriodOfYear(long periodId, int years) {
        List<DynamicObject> periods = GLUtil.periodsOfTypeOf(periodId);
        DynamicObject period = periods.stream().filter(p -> p.getLong("id") == periodId).findFirst().orElse(null);
        if (period != null) {
            for (DynamicObject other : periods) {
                if (other.getInt("periodyear") == period.getInt("periodyear") - years
                        && other.getInt("periodnumber") == period.getInt("periodnumber")) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * 所在部门: the user's department of the main (not part-time) job under "dpt"; nothing when the
     * user has none.
     */
    public static Map<String, Object> getDptNameByUserId(Long userId) {
        Map<String, Object> dpt = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt,entryentity.ispartjob",
                new QFilter[] {new QFilter("id", "=", userId)})) {
            if (!row.getBoolean("entryentity.ispartjob") && row.get("entryentity.dpt") != null) {
                dpt.put("dpt", row.get("entryentity.dpt"));
                break;
            }
        }
        return dpt;
    }

    /**
     * The assist groups that the assist expression cached in the page under a row id admits: those
     * whose value of each dimension of the expression is one of the values it names. Nothing when
     * the row has no expression.
     */
    public static Optional<Set<Long>> getAssgrpsByRowid(String rowId, IPageCache pageCache) {
        String cached = rowId == null ? null : pageCache.get(rowId);
        if (cached == null || cached.trim().isEmpty()) {
            return Optional.empty();
        }
        DynamicObject expression = fromDynamicString(cached,
                EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"));
        FinalProcessAssgrp assgrp = FinalProcessAssgrp.create(expression.getDynamicObjectCollection("entryentity"));
        Map<String, Set<String>> admitted = new HashMap<>();
        if (assgrp != null) {
            assgrp.getFlex2values().forEach((flex, values) -> {
                if (values != null) {
                    Set<String> texts = new HashSet<>();
                    values.getValues().forEach(v -> texts.add(String.valueOf(v)));
                    admitted.put(flex, texts);
                }
            });
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject group : QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter[0])) {
            String assvals = group.getString("assvals");
            JSONObject values = assvals == null || assvals.isEmpty() ? new JSONObject() : JSONObject.parseObject(assvals);
            boolean matches = true;
            for (Map.Entry<String, Set<String>> dim : admitted.entrySet()) {
                Object value = values.get(dim.getKey());
                if (value == null || !dim.getValue().contains(String.valueOf(value))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                ids.add(group.getLong("id"));
            }
        }
        return Optional.of(ids);
    }

    /**
     * An object of the type from the JSON text kept in a page cache (as FPFormUtil.toDynamicObjectJson
     * writes it): fields by name, a reference by its id, an entry as an array of rows, several
     * references as an array of ids.
     */
    public static DynamicObject fromDynamicString(String text, MainEntityType type) {
        DynamicObject object = new DynamicObject(type);
        fill(object, JSONObject.parseObject(text));
        return object;
    }

    private static void fill(DynamicObject object, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!(value.getValue() instanceof JSONArray)) {
                object.set(value.getKey(), value.getValue());
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
            for (Object item : (JSONArray) value.getValue()) {
                DynamicObject row = rows.addNew();
                if (item instanceof JSONObject) {
                    fill(row, (JSONObject) item);
                } else {
                    row.set("fbasedataid_id", item);
                }
            }
        }
    }
}
