// Stand-in for the host platform's print field: a date and time.
package kd.bos.print.core.data.field;

import java.util.Date;

public class DateTimeField extends Field {
    private final Date value;

    public DateTimeField(Date value) {
        this.value = value;
    }

    @Override
    public Date getValue() {
        return value;
    }
}
