// Stand-in for the host platform's print field that holds no value.
package kd.bos.print.core.data.field;

public class NullField extends Field {
    @Override
    public Object getValue() {
        return null;
    }
}
