// Stand-in for the host platform's print field: any other value.
package kd.bos.print.core.data.field;

public class ObjectField extends Field {
    private final Object value;

    public ObjectField(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
