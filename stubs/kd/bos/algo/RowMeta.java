// Stand-in for the host platform's row layout of a data set: its fields in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RowMeta {
    private final List<Field> fields;

    public RowMeta(Field... fields) {
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    public Field[] getFields() {
        return fields.toArray(new Field[0]);
    }

    public String[] getFieldNames() {
        return fields.stream().map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields.get(i);
    }

    /** The index of a field, the exact name first, else in any case; -1 (or an error when failOnMissing). */
    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }
}
