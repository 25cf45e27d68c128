package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存: values kept in this process's memory under a key.
 */
public class LocalCacheHelper {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private LocalCacheHelper() {
    }

    /** The value under the key when it is of the class, else null. */
    public static Object get(String key, Class<?> clazz) {
        Object value = VALUES.get(key);
        return clazz.isInstance(value) ? value : null;
    }

    /** Keeps the value under the key; a null value removes the key. */
    public static void put(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }
}
