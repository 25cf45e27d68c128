// Stand-in for the host platform's report filter: its items (a report form's filter fields with their
// values, plus what plug-ins add), the flex (dimension) items and the other entries' filter values.
// Items are kept in order; a getter reads the first item of its name, the two-argument add sets it.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private Map<String, List<Object>> otherEntryFilter = new LinkedHashMap<>();
    /** Filter grid conditions by entity: they are not serialized with the filter. */
    private transient Map<String, FilterCondition> commFilters;

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The items of one field (a new list, empty when there is none). */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> found = new ArrayList<>();
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                found.add(item);
            }
        }
        return found;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /** A field of the common filter: the stand-in has one filter panel, so this is its item. */
    public FilterItemInfo getCommFilter(String propName) {
        return getFilterItem(propName);
    }

    /** An entity's condition from a filter grid, which the report's query applies to that entity. */
    public void addCommFilter(String entityId, FilterCondition condition, ITimeService timeService, IUserService userService) {
        if (commFilters == null) {
            commFilters = new LinkedHashMap<>();
        }
        commFilters.put(entityId, condition);
    }

    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems;
    }

    /** Sets the field's value: that of its item, else a new item. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            addFilterItem(propName, value, "=");
        } else {
            item.setValue(value);
        }
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public long getLong(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0L : item.getLong();
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public Date getDate(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDate();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObject();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public Map<String, List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(Map<String, List<Object>> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }
}
