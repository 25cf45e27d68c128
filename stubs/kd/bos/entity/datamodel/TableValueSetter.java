// Stand-in for the host platform's batch of entry rows: field names, then rows of values in that order
// (a row's values are copied, so one array may be filled again for the next row).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... params) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values.clone());
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public List<Object[]> rows() {
        return rows;
    }
}
