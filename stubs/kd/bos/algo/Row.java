// Stand-in for the host platform's data set row: values by field name (any case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Date getDate(int index);

    Boolean getBoolean(String field);
}
