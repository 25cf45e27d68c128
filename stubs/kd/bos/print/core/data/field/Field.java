// Stand-in for the host platform's print field value.
package kd.bos.print.core.data.field;

public abstract class Field {
    public abstract Object getValue();
}
