// Stand-in for the sibling finance app's utilities: the superior orgs of an org, following each
// bos_org object's "parent" up the store.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BDUtil {
    private BDUtil() {
    }

    /** The org's parent, its parent's parent and so on up to the root; the org itself first when includeSelf. */
    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        long current = orgId;
        while (true) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent", new QFilter[] {new QFilter("id", "=", current)});
            long parent = org == null || org.get("parent") == null ? 0L : org.getLong("parent");
            if (parent == 0L || parent == orgId || ids.contains(parent)) {
                return ids;
            }
            ids.add(parent);
            current = parent;
        }
    }
}
