// Stand-in for the host platform's network lock: a lock on an object for an operation, held in
// memory until it is released.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public final class MutexHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    private MutexHelper() {
    }

    /** Takes the lock; when another holds it, says so in msg and gives false. */
    public static synchronized boolean require(String entity, Object pk, String operation, StringBuilder msg) {
        if (LOCKS.add(entity + "|" + pk + "|" + operation)) {
            return true;
        }
        msg.append(entity).append(' ').append(pk).append(" is locked for ").append(operation);
        return false;
    }

    public static synchronized void release(String entity, String operation, String pk) {
        LOCKS.remove(entity + "|" + pk + "|" + operation);
    }
}
