// Stand-in for the host platform's filter panel value of one field: its values and compare type id
// ("110" equals, "111" contains, "59" like ...).
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final List<Object> value;
    private final String compareType;

    public ControlFilter(List<Object> value, String compareType) {
        this.value = value;
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
