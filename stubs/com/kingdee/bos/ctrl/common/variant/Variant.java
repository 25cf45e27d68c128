// Stand-in for the host platform's control library value holder: one value of any type.
package com.kingdee.bos.ctrl.common.variant;

public class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
