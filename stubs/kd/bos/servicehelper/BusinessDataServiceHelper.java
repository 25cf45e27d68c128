// Stand-in for the host platform's business data service: whole objects from the in-memory store
// (copies; the selected fields are not needed, as every field of a stored object is at hand).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    /** The objects that pass the filters, in the order orderBy gives ("a, b desc"). */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1)) {
            DynamicObject o = Host.get().store().copyOf(entity, pk);
            if (o != null && (found.isEmpty() || !found.get(found.size() - 1).getPkValue().equals(o.getPkValue()))) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The stored objects of these pks (those that exist), in the pks' order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Host.get().store().copyOf(type.getName(), pk);
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The stored object of a pk, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Host.get().store().copyOf(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * This stub has no cache: each call reads the in-memory store, as loadSingle does. The
     * platform's loadSingleFromCache serves objects from its cache instead.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    /**
     * This stub reads the store on each call rather than from a cache, unlike the platform's
     * loadFromCache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byPk(load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, Host.get().store().typeOf(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            found.put(o.getPkValue(), o);
        }
        return found;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Host.get().store().typeOf(entity));
    }
}
