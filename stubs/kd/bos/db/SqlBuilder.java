// Stand-in for the host platform's SQL builder: statement text with its parameters in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... params) {
        sql.append(text);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    /** Appends "text in (?, ?, ...)", one parameter a value. */
    public SqlBuilder appendIn(String text, Collection<?> values) {
        sql.append(text).append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public SqlBuilder appendIn(String text, Object[] values) {
        return appendIn(text, Arrays.asList(values));
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
