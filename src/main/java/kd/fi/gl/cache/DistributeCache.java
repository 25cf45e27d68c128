package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存: one region's entries, shared by every request.
 */
public class DistributeCache {

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    DistributeCache() {
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
