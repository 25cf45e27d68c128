// Stand-in for the host platform's operations of an entity, from its metadata's "operations" (key: kind).
package kd.bos.entity.operate;

import java.util.Map;

public class Operations {
    private final Map<String, String> operations;

    public Operations(Map<String, String> operations) {
        this.operations = operations;
    }

    /** The key of the entity's audit operation, or null when it has none. */
    public String getAudit() {
        for (Map.Entry<String, String> e : operations.entrySet()) {
            if ("audit".equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
