package kd.fi.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.print.core.data.DataRowSet;
import standin.Client;

/** What the tests share: command lines run on a client, what it showed last, amounts, ids and printed fields. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The client, having run the lines. */
    public static Client run(Client c, String... lines) {
        for (String line : lines) {
            c.run(line);
        }
        return c;
    }

    public static String last(Client c) {
        return c.output().get(c.output().size() - 1);
    }

    /** An amount compared by value (7.0 is 7). */
    public static void assertAmount(String expected, Object actual, String message) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), message);
    }

    public static void assertAmount(String expected, IDataModel model, String field, int row) {
        assertAmount(expected, model.getValue(field, row), field + " " + row);
    }

    /** The id of a head field's base data. */
    public static long id(IDataModel model, String field) {
        return ((DynamicObject) model.getValue(field)).getLong("id");
    }

    /** The id of a row's base data, 0 when it is empty. */
    public static long id(IDataModel model, String field, int row) {
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        return value == null ? 0L : value.getLong("id");
    }

    /** A printed field's value as text. */
    public static String text(DataRowSet row, String key) {
        return String.valueOf(row.get(key).getValue());
    }
}
