// Stand-in for the host platform's permission service: the user may use the orgs that the data
// file's @context.orgs lists, or every org when it lists none.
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
        List<Long> orgs = new ArrayList<>();
        if (listed == null) {
            for (DynamicObject org : Host.get().store().all("bos_org")) {
                orgs.add(Values.id(org.getPkValue()));
            }
        } else {
            listed.forEach(o -> orgs.add(Values.id(o)));
        }
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return listed == null;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }
}
