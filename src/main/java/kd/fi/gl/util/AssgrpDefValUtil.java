package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算维度默认值: the assist values an org keeps per account of an account table
 * (gl_assgrpdefval), to fill a voucher row's assist group.
 */
public class AssgrpDefValUtil {

    private AssgrpDefValUtil() {
    }

    /**
     * The assist group for a row of the account in the currency: the given values, with each of
     * the account's dimensions they leave empty taken from the defaults (those for the row's
     * currency or for any currency); null when no default applies.
     */
    public static Object getAssgrpDefVal(long orgId, long accountTableId, long userId, long accountId, long currencyId,
            Map<String, Object> values) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        if (account == null) {
            return null;
        }
        Map<Long, String> flexOfType = new HashMap<>();
        for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject type = item.getDynamicObject("asstactitem");
            if (type != null) {
                flexOfType.put(type.getLong("id"), type.getString("flexfield"));
            }
        }
        Map<String, Object> filled = new HashMap<>(values);
        boolean applied = false;
        for (DynamicObject defaults : BusinessDataServiceHelper.load("gl_assgrpdefval", "id,entryentity",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableId)})) {
            for (DynamicObject row : defaults.getDynamicObjectCollection("entryentity")) {
                long currency = row.getLong("currency_id");
                String flex = flexOfType.get(row.getLong("assgrptype_id"));
                Object value = row.get("basepk");
                if (row.getLong("account_id") != accountId || (currency != 0L && currency != currencyId)
                        || flex == null || value == null || "".equals(value) || filled.get(flex) != null) {
                    continue;
                }
                filled.put(flex, value);
                applied = true;
            }
        }
        return applied ? FlexUtils.saveFlexData(filled) : null;
    }
}
