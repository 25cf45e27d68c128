package kd.fi.gl.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 核算维度组合: the flex field values of an assist group, as entries that can be removed.
 */
public class FlexValue {

    private final List<FlexValueEntry> entries = new ArrayList<>();

    public FlexValue(Map<String, Object> flexToValues) {
        for (Map.Entry<String, Object> entry : flexToValues.entrySet()) {
            entries.add(new FlexValueEntry(entry.getKey(), entry.getValue()));
        }
    }

    /** Removes the entries that match. */
    public void remove(Predicate<FlexValueEntry> filter) {
        entries.removeIf(filter);
    }

    /** Flex field to value of the entries left, in their order. */
    public Map<String, Object> getFlexToValues() {
        Map<String, Object> values = new LinkedHashMap<>(entries.size());
        for (FlexValueEntry entry : entries) {
            values.put(entry.getFlexField(), entry.getValue());
        }
        return values;
    }
}
