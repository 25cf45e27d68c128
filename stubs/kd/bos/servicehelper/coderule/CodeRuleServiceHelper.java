// Stand-in for the host platform's code rule service: the rules are the data file's bos_coderule
// objects (bizobject = the entity; org, when given, the org it serves); serial numbers come from a
// counter per rule and sort key, numbers given back are kept per entity and org (standin.Services).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Services;
import standin.Values;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** The entity's rule for the org (a rule of that org before one for every org), or null. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        DynamicObject shared = null;
        for (DynamicObject rule : Host.get().store().all("bos_coderule")) {
            if (!entity.equals(rule.get("bizobject")) || rule.containsProperty("enable") && !Values.bool(rule.get("enable"))) {
                continue;
            }
            Long org = rule.containsProperty("org") ? Values.id(rule.get("org")) : null;
            if (org == null || org == 0L) {
                shared = shared == null ? rule : shared;
            } else if (orgId != null && org.equals(Values.id(orgId))) {
                return new CodeRuleInfo(rule);
            }
        }
        return shared == null ? null : new CodeRuleInfo(shared);
    }

    /** Takes count serial numbers of the rule under a sort key, so that they are not given again. */
    public static void consumeIntermitNumber(CodeRuleInfo rule, String sortItemKey, int count) {
        Services.get().counters.merge(rule.getId() + "|" + sortItemKey, count, Integer::sum);
    }

    /** Gives a number back, to be handed out again. */
    public static boolean recycleNumber(String entity, DynamicObject data, String orgId, String number) {
        return Services.get().recycled(entity + "|" + orgId).add(number);
    }
}
