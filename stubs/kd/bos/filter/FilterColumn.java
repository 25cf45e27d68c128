// Stand-in for the host platform's filter column of a list's filter panel: its field, default values
// and the compare type the user chose (none: equals). A column over a reference's name or number
// ("org.name") holds ids of the referenced objects.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();
    private String compareType;
    private boolean reference;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The field the panel's values filter on: a reference column shown by name or number filters on its id. */
    public String getFilterFieldName() {
        return reference ? fieldName + ".id" : fieldName.replaceAll("\\.(name|number)$", ".id");
    }

    /** A column over a reference field itself (a report's filter field "org") filters on its id. */
    public void setReference(boolean reference) {
        this.reference = reference;
    }

    /** The first default value as text; null when there is none. */
    public String getDefaultValue() {
        return defaultValues.isEmpty() || defaultValues.get(0) == null ? null : defaultValues.get(0).toString();
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** The compare type id the user chose; null for equals (or "in" with several values). */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
}
