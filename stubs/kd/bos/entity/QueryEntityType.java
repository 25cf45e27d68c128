// Stand-in for the host platform's query entity type (a list over a query of several entities): its
// data set is the query of the entity it is named after on the store.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import standin.Host;
import standin.RowSet;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public QueryEntityType(String name) {
        super(name);
    }

    public DataSet getQueryDataSet(QueryBuilder queryBuilder, String selectFields, boolean withOrder) {
        return RowSet.of(Host.get().store().query(getName(), selectFields, queryBuilder.getFilters(),
                withOrder ? queryBuilder.getOrderBys() : null, -1));
    }
}
