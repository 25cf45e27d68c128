// Stand-in for the host platform's org service: the org tree is the data file's bos_org objects,
// each naming its parent ("parent"); every view has that one tree.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Values;

public final class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** The orgs below an org, at any depth (and the org itself when includeSelf). */
    public static List<Long> getOrgAllSubIds(long orgId, String viewNumber, Boolean includeSelf) {
        List<Long> found = new ArrayList<>();
        if (Boolean.TRUE.equals(includeSelf)) {
            found.add(orgId);
        }
        addChildren(orgId, found);
        return found;
    }

    static void addChildren(long orgId, List<Long> found) {
        for (DynamicObject org : Host.get().store().all("bos_org")) {
            Long parent = org.containsProperty("parent") ? Values.id(org.get("parent")) : null;
            Long id = Values.id(org.getPkValue());
            if (parent != null && parent == orgId && !found.contains(id)) {
                found.add(id);
                addChildren(id, found);
            }
        }
    }

    /** Whether no org lies below the org. */
    public static boolean isLeaf(long orgId, long viewId) {
        List<Long> children = new ArrayList<>();
        addChildren(orgId, children);
        return children.isEmpty();
    }
}
