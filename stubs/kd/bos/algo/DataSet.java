// Stand-in for the host platform's data set: rows in memory (standin.RowSet), read once by
// iterating; its SQL-like operations (filter, addField, select, groupBy, join, orderBy ...) are
// evaluated by the stand-in's H2 engine.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    boolean isEmpty();

    /** An independent copy of the rows not yet read. */
    DataSet copy();

    DataSet filter(String expression);

    /** A filter whose names in params stand for values. */
    DataSet filter(String expression, Map<String, Object> params);

    DataSet addField(String expression, String alias);

    /** Fields or expressions, each "expr [as alias]"; one text may list several, comma separated. */
    DataSet select(String... fields);

    /** Fields, each "field [asc|desc]". */
    DataSet orderBy(String... fields);

    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet top(int n);

    /** The number of rows not yet read (of distinct values of the field when distinct is set). */
    int count(String field, boolean distinct);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet join(DataSet other);
}
