// Stand-in for the host platform's print field: a long.
package kd.bos.print.core.data.field;

public class LongField extends Field {
    private final Long value;

    public LongField(Long value) {
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }
}
