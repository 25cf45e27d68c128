// Stand-in for the host platform's date field editor: the earliest date it takes.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
