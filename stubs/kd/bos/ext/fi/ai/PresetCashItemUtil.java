// Stand-in for the sibling finance app's preset cash flow items, read from the store's
// "ai_presetcashflowitem" objects (an id chosen for the stand-in): each maps an account long number
// (it covers the account's children too), optionally a side (dc) and an assist group, and an item
// type to a cash flow item (cfitem), for an org (none: every org) and an account table.
package kd.bos.ext.fi.ai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PresetCashItemUtil {
    private static final String PRESET = "ai_presetcashflowitem";

    private PresetCashItemUtil() {
    }

    /** Each key that a mapping covers, with its item: the mapping of the longest (nearest) account wins. */
    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params,
            long orgId, long accountTableId) {
        List<DynamicObject> mappings = QueryServiceHelper.query(PRESET, "org,accounttable,acctlongnumber,dc,assgrp,itemtype,cfitem",
                new QFilter[] {new QFilter("accounttable", "=", accountTableId)});
        Map<PresetCashFlowItemParam, Long> found = new LinkedHashMap<>();
        for (PresetCashFlowItemParam p : params) {
            DynamicObject best = null;
            for (DynamicObject m : mappings) {
                if (covers(m, p, orgId) && (best == null
                        || m.getString("acctlongnumber").length() > best.getString("acctlongnumber").length())) {
                    best = m;
                }
            }
            if (best != null) {
                found.put(p, best.getLong("cfitem"));
            }
        }
        return found;
    }

    private static boolean covers(DynamicObject m, PresetCashFlowItemParam p, long orgId) {
        String number = m.getString("acctlongnumber");
        String acct = p.getAcctLongnumber();
        boolean account = number != null && acct != null && (acct.equals(number) || acct.startsWith(number + "_")
                || acct.startsWith(number + "."));
        return account && (m.get("org") == null || m.getLong("org") == 0L || m.getLong("org") == orgId)
                && (blank(m.getString("dc")) || m.getString("dc").equals(p.getDc()))
                && (m.get("assgrp") == null || m.getLong("assgrp") == 0L
                        || p.getAssgrp() != null && m.getLong("assgrp") == p.getAssgrp())
                && String.valueOf(p.getItemType()).equals(m.getString("itemtype"));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
