// Stand-in for the host platform's org unit relations: in the stand-in every relation follows the
// one org tree of the data file's bos_org objects (see OrgServiceHelper).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Values;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The orgs above an org, the nearest first. */
    public static List<Long> getFromOrgs(String fromViewType, Long orgId, String toViewType) {
        List<Long> found = new ArrayList<>();
        Long current = orgId;
        while (current != null) {
            DynamicObject org = Host.get().store().copyOf("bos_org", current);
            current = org == null || !org.containsProperty("parent") ? null : Values.id(org.get("parent"));
            if (current == null || current == 0L || found.contains(current)) {
                break;
            }
            found.add(current);
        }
        return found;
    }

    /** The orgs below an org, at any depth. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        List<Long> found = new ArrayList<>();
        OrgServiceHelper.addChildren(orgId, found);
        return found;
    }
}
