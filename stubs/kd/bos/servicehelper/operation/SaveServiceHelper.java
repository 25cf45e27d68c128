// Stand-in for the host platform's save service, on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Host;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Host.get().store().save(o);
        }
        return objects;
    }

    /**
     * Ignores the type argument; saves only the objects.
     */
    public static Object[] save(DynamicObjectType type, DynamicObject[] objects) {
        return save(objects);
    }
}
