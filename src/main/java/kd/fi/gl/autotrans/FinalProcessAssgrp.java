package kd.fi.gl.autotrans;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 期末处理的核算维度范围: the rows of a gl_finalprocess_assgrp record, each an assist type
 * (fieldname) with the base data it takes (value) or the texts typed for it (txtval, split by ";"),
 * gathered by the type's flex field.
 */
public class FinalProcessAssgrp {

    private final Map<String, AssgrpValues> flex2values = new LinkedHashMap<>();

    private FinalProcessAssgrp() {
    }

    /** The range of the rows; null when no row names an assist type. */
    public static FinalProcessAssgrp create(DynamicObjectCollection rows) {
        FinalProcessAssgrp assgrp = new FinalProcessAssgrp();
        for (DynamicObject row : rows) {
            DynamicObject type = row.getDynamicObject("fieldname");
            if (type == null) {
                continue;
            }
            AssgrpValues values = assgrp.flex2values.computeIfAbsent(type.getString("flexfield"), k -> new AssgrpValues());
            DynamicObjectCollection baseData = row.getDynamicObjectCollection("value");
            if (baseData != null) {
                for (DynamicObject value : baseData) {
                    values.values.add(value.getLong("fbasedataid_id"));
                }
            }
            String text = row.getString("txtval");
            if (text != null && !text.trim().isEmpty()) {
                for (String item : text.split(";")) {
                    values.values.add(item);
                }
            }
        }
        return assgrp.flex2values.isEmpty() ? null : assgrp;
    }

    public Map<String, AssgrpValues> getFlex2values() {
        return flex2values;
    }

    /** The values of one assist type. */
    public static class AssgrpValues {

        private final Set<Object> values = new LinkedHashSet<>();

        public Set<Object> getValues() {
            return values;
        }
    }
}
