// Stand-in for the host platform's print field value.
package kd.bos.print.core.data.field;

public abstract class Field {
    public abstract Object getValue();

    /** The value's text, so that a field prints as what it holds. */
    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
