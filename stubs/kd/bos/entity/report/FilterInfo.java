// Stand-in for the host platform's report filter: the report form's filter fields and their values.
package kd.bos.entity.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public class FilterInfo {
    private final Map<String, Object> values;

    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    public long getLong(String key) {
        Long v = Values.id(values.get(key));
        return v == null ? 0L : v;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = values.get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }
}
