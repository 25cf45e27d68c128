package kd.fi.gl.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 账簿锁: runs a task while holding the lock of one kind on an org's account book, so that two
 * calculations of the same book never run at once.
 */
public class Lock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private Lock() {
    }

    /**
     * Runs the task under the lock and returns true; returns false without running it when the
     * lock is held by another task.
     */
    public static boolean tryLock(long orgId, long bookTypeId, LockKey lockKey, Runnable task) {
        String key = lockKey + "-" + orgId + "-" + bookTypeId;
        if (!HELD.add(key)) {
            return false;
        }
        try {
            task.run();
            return true;
        } finally {
            HELD.remove(key);
        }
    }
}
