// Stand-in for the host platform's list data provider: the list entity's objects that pass the
// list's filters, in a collection with a type of its own (a plug-in may add columns to it).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        Store store = Host.get().store();
        DynamicObjectType type = store.typeOf(entityId).copy();
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        List<DynamicObject> found = store.select(entityId, qFilters.toArray(new QFilter[0]));
        for (int i = start; i < found.size() && rows.size() < limit; i++) {
            rows.add(store.copy(found.get(i), type));
        }
        return rows;
    }
}
