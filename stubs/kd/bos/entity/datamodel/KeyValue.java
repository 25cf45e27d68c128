// Stand-in for the host platform's key and value pair (an export caption: a column key and its title,
// or its title and layout values).
package kd.bos.entity.datamodel;

public class KeyValue {
    private final String key;
    private final Object value;
    private final Object[] params;

    public KeyValue(String key, Object value) {
        this(key, value, new Object[0]);
    }

    public KeyValue(String key, Object value, Object[] params) {
        this.key = key;
        this.value = value;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Object[] getParams() {
        return params;
    }
}
