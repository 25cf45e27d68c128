// Stand-in for the host platform's list query: a page of rows for a query builder, and its result.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IQuery {
    DynamicObjectCollection getData(QueryBuilder queryBuilder);

    QueryResult getQueryResult();

    void setDataEntityTypes(List<DynamicObjectType> dataEntityTypes);
}
