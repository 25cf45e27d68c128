// Stand-in for the host platform's print field that holds rows: an entry's rows in a print row.
package kd.bos.print.core.data.field;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    private final List<DataRowSet> value;

    public CollectionField(List<DataRowSet> value) {
        this.value = value;
    }

    @Override
    public List<DataRowSet> getValue() {
        return value;
    }
}
