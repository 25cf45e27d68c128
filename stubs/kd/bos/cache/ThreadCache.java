// Stand-in for the host platform's per-request cache: a map (standin.Services) emptied before each runner command.
package kd.bos.cache;

import java.util.function.Supplier;

import standin.Services;

public final class ThreadCache {
    private ThreadCache() {
    }

    public static Object get(String key) {
        return Services.get().threadCache.get(key);
    }

    /** The cached value, made by the supplier and kept when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Object v = Services.get().threadCache.get(key);
        if (v == null) {
            v = supplier.get();
            Services.get().threadCache.put(key, v);
        }
        return (T) v;
    }

    public static void put(String key, Object value) {
        Services.get().threadCache.put(key, value);
    }

    public static void remove(String key) {
        Services.get().threadCache.remove(key);
    }
}
