// Stand-in for the host platform's permission service: the user may use the orgs that the data
// file's @context.orgs lists (every org when it lists none), with the permission items that
// @context.permitems lists (every item when it lists none).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson2.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Host;
import standin.Values;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        JSONArray listed = Host.get().context().getJSONArray("orgs");
        boolean item = hasItem(permItemId);
        List<Long> orgs = new ArrayList<>();
        if (item && listed == null) {
            for (DynamicObject org : Host.get().store().all("bos_org")) {
                orgs.add(Values.id(org.getPkValue()));
            }
        } else if (item) {
            listed.forEach(o -> orgs.add(Values.id(o)));
        }
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return item && listed == null;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** 1 when the user has the item in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return hasItem(permItemId) && hasOrg(orgId) ? 1 : 0;
    }

    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** 1 when the user has the item in every org of the dimension's ids, else 0. */
    public static int checkPermission(Long userId, String dimType, List<Long> dimIds, String appId, String entityNum, String permItemId) {
        for (Long orgId : dimIds) {
            if (!hasOrg(orgId)) {
                return 0;
            }
        }
        return hasItem(permItemId) ? 1 : 0;
    }

    /** Whether the user has the item in some org. */
    public static boolean checkPermission(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty();
    }

    private static boolean hasOrg(Long orgId) {
        JSONArray listed = Host.get().context().getJSONArray("orgs");
        return listed == null || listed.stream().anyMatch(o -> Values.eq(o, orgId));
    }

    private static boolean hasItem(String permItemId) {
        JSONArray items = Host.get().context().getJSONArray("permitems");
        return items == null || items.contains(permItemId);
    }
}
