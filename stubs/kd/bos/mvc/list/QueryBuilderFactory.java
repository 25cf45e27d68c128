// Stand-in for the host platform's list query factory: the query of a list data provider for one page.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public final class QueryBuilderFactory {
    private QueryBuilderFactory() {
    }

    /** The provider's entity, fields, filters and order; all rows when selectedAllRows. */
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean forExport,
            boolean selectedAllRows) {
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName(provider.getEntityType().getName());
        builder.setEntityType(provider.getEntityType());
        List<String> keys = new ArrayList<>();
        for (ListField f : provider.getListFields()) {
            keys.add(f.getListFieldKey());
        }
        builder.setSelectFields(String.join(",", keys));
        builder.setVisibleSelectFieldList(provider.getListFields());
        builder.setPkFields(provider.getPKFields());
        builder.setFilters(provider.getQFilters().toArray(new QFilter[0]));
        builder.setOrderBys(provider.getOrderByExpr());
        builder.setStart(selectedAllRows ? 0 : start);
        builder.setLimit(selectedAllRows ? -1 : limit);
        builder.setSelectedAllRows(selectedAllRows);
        return builder;
    }
}
