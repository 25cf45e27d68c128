// Stand-in for the host platform's print field: an integer.
package kd.bos.print.core.data.field;

public class IntegerField extends Field {
    private final Integer value;

    public IntegerField(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
