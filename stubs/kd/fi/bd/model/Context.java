// Stand-in for the sibling finance app's job context: values registered under keys (a key is
// taken by its text, so a schema property and its name are the same key).
package kd.fi.bd.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Context {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Context registerContext(Object key, Object value) {
        values.put(String.valueOf(key), value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getContext(Object key) {
        return (T) values.get(String.valueOf(key));
    }
}
