// Stand-in for the host platform's entity metadata: types and operations from standin.Meta (an entity
// without a metadata file has the store's loose type and no operations).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Operations;
import standin.Host;
import standin.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return Host.get().store().typeOf(entityId);
    }

    public static Operations getDataEntityOperations(String entityId) {
        Meta meta = Meta.of(entityId);
        return meta == null ? null : new Operations(meta.operations);
    }

    /**
     * An operation's metadata: key and type. An audit sets the entity's bill status field to "C", so its
     * parameter names that field (statusProp) and value when the entity has one.
     */
    public static Map<String, Object> getDataEntityOperate(String entityId, String key) {
        Meta meta = Meta.of(entityId);
        if (meta == null || !meta.operations.containsKey(key)) {
            return null;
        }
        Map<String, Object> op = new HashMap<>();
        op.put("key", key);
        op.put("type", meta.operations.get(key));
        if ("audit".equals(meta.operations.get(key))) {
            for (IDataEntityProperty p : meta.type().getProperties()) {
                if ("billstatus".equals(((DynamicProperty) p).kind())) {
                    Map<String, Object> parameter = new HashMap<>();
                    parameter.put("statusProp", p.getName());
                    parameter.put("value", "C");
                    op.put("parameter", parameter);
                }
            }
        }
        return op;
    }
}
