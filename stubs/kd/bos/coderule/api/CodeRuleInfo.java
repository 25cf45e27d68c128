// Stand-in for the host platform's code rule: one bos_coderule object of the data file (id,
// bizobject, org, ismodifiable, isnonbreak, its conditionentry and entry rows).
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public class CodeRuleInfo {
    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return String.valueOf(rule.getPkValue());
    }

    public boolean getIsModifiable() {
        return rule.containsProperty("ismodifiable") && Values.bool(rule.get("ismodifiable"));
    }

    public boolean getIsNonBreak() {
        return rule.containsProperty("isnonbreak") && Values.bool(rule.get("isnonbreak"));
    }

    /** The conditions under which the rule applies. */
    public List<DynamicObject> getConditionEntry() {
        return rows("conditionentry");
    }

    /** The rule's parts (constants, fields, serial number) in order. */
    public List<DynamicObject> getRuleEntry() {
        return rows("entry");
    }

    private List<DynamicObject> rows(String entry) {
        return rule.containsProperty(entry) ? rule.getDynamicObjectCollection(entry) : new ArrayList<>();
    }
}
