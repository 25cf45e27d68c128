package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算维度控制: the values an account admits for one of its assist dimensions.
 */
public class AssgrpFilterUtil {

    private AssgrpFilterUtil() {
    }

    /**
     * The filter on the dimension's values to those the account's check item of that dimension
     * lists in its value range; null when it lists none (every value is admitted).
     */
    public static QFilter getAssgrpFilter(long orgId, long accountTableId, long accountId, long assgrpTypeId,
            MainEntityType valueType) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        if (account == null || account.getLong("accounttable_id") != accountTableId) {
            return null;
        }
        List<Object> admitted = new ArrayList<>();
        for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
            if (item.getLong("asstactitem_id") == assgrpTypeId && item.containsProperty("valuerange")) {
                for (DynamicObject value : item.getDynamicObjectCollection("valuerange")) {
                    admitted.add(value.get("fbasedataid_id"));
                }
            }
        }
        return admitted.isEmpty() ? null : new QFilter("id", "in", admitted);
    }
}
