package kd.fi.gl.flex;

/**
 * 核算维度值: one flex field of an assist group with its value.
 */
public class FlexValueEntry {

    private final FlexItem flexItem;
    private final String flexField;
    private final Object value;

    public FlexValueEntry(String flexField, Object value) {
        this.flexItem = new FlexItem(flexField);
        this.flexField = flexField;
        this.value = value;
    }

    public FlexItem getFlexItem() {
        return flexItem;
    }

    String getFlexField() {
        return flexField;
    }

    Object getValue() {
        return value;
    }
}
