// Stand-in for the host platform's list data provider: the list entity's objects that pass the
// list's filters, in a collection with a type of its own (a plug-in may add columns to it), with the
// counts and sums of the filtered rows. A plug-in may hand a subclass of its own.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private List<ListField> listFields;
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();
    private boolean selectedAllRows;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public MainEntityType getEntityType() {
        return Host.get().store().typeOf(entityId);
    }

    public List<DynamicObjectType> getDataEntityTypes() {
        return Collections.singletonList(getEntityType());
    }

    /** The list's columns: by default a field a head property of the entity. */
    public List<ListField> getListFields() {
        if (listFields == null) {
            listFields = new ArrayList<>();
            for (IDataEntityProperty p : getEntityType().getProperties()) {
                if (!((DynamicProperty) p).isCollection()) {
                    listFields.add(new ListField(p.getName()));
                }
            }
        }
        return listFields;
    }

    public void setListFields(List<ListField> fields) {
        this.listFields = fields;
    }

    public List<ListField> getVisibleSelectFieldList() {
        return getListFields();
    }

    public List<ListField> getPKFields() {
        return Collections.singletonList(new ListField("id"));
    }

    /** The key fields are the pk in the stand-in. */
    public void setKeyFields(List<ListField> keyFields) {
    }

    /** The list's order: the store's order. */
    public String getOrderByExpr() {
        return "";
    }

    /** The stand-in's queries all run on the store. */
    public boolean isForceSqlQuery() {
        return false;
    }

    /** Whether a plug-in handed this provider (a subclass) instead of the list's own. */
    public boolean isCustomListDataProvider() {
        return getClass() != ListDataProvider.class;
    }

    protected void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    public QueryBuilder getQueryBuilder() {
        if (queryBuilder == null) {
            queryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, Integer.MAX_VALUE, false, selectedAllRows);
        }
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    private List<DynamicObject> found() {
        return Host.get().store().select(entityId, getQueryBuilder().getFilters());
    }

    public DynamicObjectCollection getData(int start, int limit) {
        Store store = Host.get().store();
        DynamicObjectType type = store.typeOf(entityId).copy();
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        List<DynamicObject> found = found();
        for (int i = start; i < found.size() && rows.size() < limit; i++) {
            rows.add(store.copy(found.get(i), type));
        }
        queryResult.setCollection(rows);
        queryResult.setDataCount(found.size());
        queryResult.setBillDataCount(found.size());
        return rows;
    }

    /** The result of the last getData: its rows and counts (a plug-in may set its amounts' formats). */
    public QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return found().size();
    }

    public int getBillDataCount() {
        return found().size();
    }

    /** The sums of the entity's decimal fields over the rows the filters let through. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> sums = new ArrayList<>();
        List<DynamicObject> found = found();
        for (IDataEntityProperty p : getEntityType().getProperties()) {
            if ("decimal".equals(((DynamicProperty) p).kind())) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject o : found) {
                    BigDecimal v = o.getBigDecimal(p.getName());
                    sum = v == null ? sum : sum.add(v);
                }
                sums.add(new SummaryResult(p.getName(), sum));
            }
        }
        return sums;
    }
}
