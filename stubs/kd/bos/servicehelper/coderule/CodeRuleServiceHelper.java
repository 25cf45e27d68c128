// Stand-in for the host platform's code rule service: the rules are the data file's bos_coderule
// objects (bizobject = the entity; org, when given, the org it serves); serial numbers come from a
// counter per rule and sort key, numbers given back are kept per entity and org (standin.Services)
// and handed out again first.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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

    /**
     * The next number of the entity's rule for an object, or null when there is no rule: a number
     * given back is handed out first; else the parts in order (1 a constant, 2 the date of the field
     * valueattribute (or today) in its format, 3 the field's value, 4 the serial, padded to its length),
     * the serial counted per the sort items' texts.
     */
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        CodeRuleInfo rule = getCodeRule(entity, data, orgId);
        if (rule == null) {
            return null;
        }
        String recycled = Services.get().recycled(entity + "|" + orgId).poll();
        if (recycled != null) {
            return recycled;
        }
        List<DynamicObject> parts = new ArrayList<>(rule.getRuleEntry());
        parts.sort(Comparator.comparingInt(p -> p.getInt("seq")));
        StringBuilder sortKey = new StringBuilder();
        for (DynamicObject part : parts) {
            if (!"4".equals(part.getString("attributetype")) && part.getBoolean("issortitem")) {
                sortKey.append(text(part, data));
            }
        }
        StringBuilder number = new StringBuilder();
        for (DynamicObject part : parts) {
            if ("4".equals(part.getString("attributetype"))) {
                String serial = String.valueOf(Services.get().counters.merge(rule.getId() + "|" + sortKey, 1, Integer::sum));
                number.append(String.join("", Collections.nCopies(Math.max(0, part.getInt("length") - serial.length()), "0")));
                number.append(serial);
            } else {
                number.append(text(part, data));
            }
        }
        return number.toString();
    }

    private static String text(DynamicObject part, DynamicObject data) {
        String field = part.getString("valueattribute");
        Object value = field == null || field.isEmpty() ? null : data.get(field);
        switch (part.getString("attributetype")) {
            case "1":
                return part.getString("value") == null ? "" : part.getString("value");
            case "2":
                String format = part.getString("format");
                return new SimpleDateFormat(format == null || format.isEmpty() ? "yyyyMMdd" : format)
                        .format(value instanceof Date ? (Date) value : new Date());
            default:
                return value instanceof DynamicObject && ((DynamicObject) value).containsProperty("number")
                        ? ((DynamicObject) value).getString("number") : Values.text(value);
        }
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
