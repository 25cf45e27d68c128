// Stand-in for the host platform's save service, on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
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
}
