// Stand-in for the host platform's business data service: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        Store store = Host.get().store();
        return store.select(entity, filters).stream().map(o -> store.copy(o, o.getDataEntityType()))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, selectFields, filters)) {
            found.put(o.getPkValue(), o);
        }
        return found;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Host.get().store().typeOf(entity));
    }
}
