// Stand-in for the host platform's delete service, on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Host;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the objects that pass the filters; the number deleted. */
    public static int delete(String entity, QFilter[] filters) {
        int deleted = 0;
        for (DynamicObject o : Host.get().store().select(entity, filters)) {
            deleted += Host.get().store().delete(entity, o.getPkValue()) ? 1 : 0;
        }
        return deleted;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Host.get().store().delete(type.getName(), pk);
        }
    }
}
