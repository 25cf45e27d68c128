/*
 * Holds one region's string entries in a concurrent map; get returns null for a key that is not
 * there.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存: one region's entries, shared by every request.
 */
public class DistributeCache {

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    /**
     * Only code in this package, such as CacheHelper, can create a region.
     */
    DistributeCache() {
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    public String get(String key) {
        return entries.get(key);
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
