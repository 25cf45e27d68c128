// Stand-in for the host platform's object-relational access: queries on the stand-in's store
// (standin.Store), the rows flattened under the selected names as QueryServiceHelper gives them (the
// whole objects when no fields are named).
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import standin.Host;
import standin.RowSet;
import standin.Store;

public class ORM {
    private final Map<String, DynamicObjectType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /** The type to read an entity with (the store's type of that entity otherwise). */
    public void setDataEntityType(String entityName, DynamicObjectType type) {
        types.put(entityName, type);
    }

    /** The entity's objects that pass the filters, whole (a reference holds its object). */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        Store store = Host.get().store();
        DynamicObjectType type = types.containsKey(entityName) ? types.get(entityName) : store.typeOf(entityName);
        DynamicObjectCollection objects = new DynamicObjectCollection(type);
        store.select(entityName, filters).forEach(o -> objects.add(store.copy(o, type)));
        return objects;
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Host.get().store().query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows from start, at most limit of them (all when limit is negative). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int start, int limit, WithEntityEntryDistinctable distinctable) {
        Store store = Host.get().store();
        DynamicObjectCollection rows = store.query(entityName, selectFields, filters, orderBys, limit < 0 ? -1 : start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType());
        page.addAll(rows.subList(Math.min(start, rows.size()), rows.size()));
        return RowSet.of(page);
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Host.get().store().query(entityName, selectFields, filters, null, -1).size();
    }
}
