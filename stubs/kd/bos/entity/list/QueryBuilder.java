// Stand-in for the host platform's list query builder: the entity, the selected fields, the filters,
// the order, the page (start, limit) and the list's field lists.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private MainEntityType entityType;
    private String selectFields = "";
    private QFilter[] filters = new QFilter[0];
    private String orderBys = "";
    private int start;
    private int limit = -1;
    private List<ListField> pkFields = new ArrayList<>();
    private boolean selectedAllRows;
    private List<ListField> visibleSelectFieldList = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The fields, comma separated. */
    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /** The order, "field [desc], ...". */
    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** The most rows of a page; negative for all. */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The stand-in's lists sum no fields of their own. */
    public List<String> getSumFields() {
        return new ArrayList<>();
    }

    public List<ListField> getPkFields() {
        return pkFields;
    }

    public void setPkFields(List<ListField> pkFields) {
        this.pkFields = pkFields;
    }

    /** The stand-in's lists have no sequence field. */
    public String getSeqField() {
        return null;
    }

    /** The stand-in's lists show one row an entry row, never merged. */
    public boolean isMergeRow() {
        return false;
    }

    public int getMaxReturnData() {
        return limit;
    }

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    public List<ListField> getVisibleSelectFieldList() {
        return visibleSelectFieldList;
    }

    public void setVisibleSelectFieldList(List<ListField> visibleSelectFieldList) {
        this.visibleSelectFieldList = visibleSelectFieldList;
    }

    /** The shown fields that hold decimals (amounts too), whose values are formatted. */
    public List<ListField> getDecimalFields() {
        return visibleSelectFieldList.stream().filter(f -> {
            DynamicProperty p = f.getSrcFieldProp() != null ? f.getSrcFieldProp()
                    : entityType == null ? null : entityType.getProperty(f.getListFieldKey());
            return p instanceof DecimalProp;
        }).collect(Collectors.toList());
    }
}
