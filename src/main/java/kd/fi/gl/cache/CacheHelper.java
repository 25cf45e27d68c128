/*
 * Hands out one DistributeCache per module, creating it on the first request and reusing it after
 * that.
 */
package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存工具: the distributed cache of each module.
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    private CacheHelper() {
    }

    /**
     * EnumMap is not thread-safe, so the lock keeps two callers from creating separate caches for
     * one module.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
