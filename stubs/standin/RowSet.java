// Stand-in host: the data set of kd.bos.algo, rows in memory read once by iterating. Its SQL-like
// operations load the rows not yet read into a temporary H2 table and run the SQL (standin.Sql);
// each gives a new data set and leaves this one as it was.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Keeps rows as value arrays described by a RowMeta, with a cursor that next() advances.
 * remaining() gives the rows from the cursor on, and copy, top, union and count read only those,
 * so rows already iterated drop out of their results. Field expressions become SQL through
 * Sql.expr, which appends bound values to a list in order. items splits field lists at commas
 * outside quotes and parentheses. groupBy and join return builders that gather SQL fragments and
 * values until finish() runs one query over this set and, for a join, the right set as alias r.
 */
public class RowSet implements DataSet {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$");
    private static final Pattern SHORT_ALIAS = Pattern.compile("^([\\w.]+)\\s+(\\w+)$");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public RowSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows of a query (flattened objects, one field a property in order); types from the values. */
    public static RowSet of(DynamicObjectCollection objects) {
        return of(objects, null);
    }

    /** The same, a field without values typed by its sample (e.g. its empty value), else text. */
    public static RowSet of(DynamicObjectCollection objects, Object[] samples) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : objects.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        DataType[] types = new DataType[names.size()];
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = o.rawValues().get(names.get(i));
                row[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                types[i] = DataType.common(types[i], DataType.of(row[i]));
            }
            rows.add(row);
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType sample = samples == null || i >= samples.length ? null : DataType.of(samples[i]);
            fields[i] = new Field(names.get(i), types[i] != null ? types[i] : sample != null ? sample : DataType.StringType);
        }
        return new RowSet(new RowMeta(fields), rows);
    }

    List<Object[]> remaining() {
        return rows.subList(next, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new RowValues(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new RowSet(meta, new ArrayList<>(remaining()));
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        List<Object> values = new ArrayList<>();
        return Sql.algo("SELECT * FROM {0} WHERE " + Sql.expr(expression, meta, null, params, values), values, this);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        List<Object> values = new ArrayList<>();
        return Sql.algo("SELECT {0}.*, (" + Sql.expr(expression, meta, null, null, values) + ") AS " + Sql.quote(alias)
                + " FROM {0}", values, this);
    }

    @Override
    public DataSet select(String... fields) {
        List<Object> values = new ArrayList<>();
        StringBuilder items = new StringBuilder();
        for (String item : items(fields)) {
            items.append(items.length() == 0 ? "" : ", ").append(item(item, meta, null, values));
        }
        return Sql.algo("SELECT " + items + " FROM {0}", values, this);
    }

    /** One selected item as SQL, named by its alias, else by the field it names (or its text). */
    private static String item(String item, RowMeta meta, String qualifier, List<Object> values) {
        String expression = item;
        String alias = null;
        Matcher m = ALIAS.matcher(item);
        Matcher s = SHORT_ALIAS.matcher(item);
        if (m.matches()) {
            expression = m.group(1).trim();
            alias = m.group(2);
        } else if (s.matches()) {
            expression = s.group(1);
            alias = s.group(2);
        }
        if (alias == null) {
            int i = meta.getFieldIndex(expression, false);
            alias = i >= 0 ? meta.getField(i).getName() : expression;
        }
        return Sql.expr(expression, meta, qualifier, null, values) + " AS " + Sql.quote(alias);
    }

    /** The items of field lists: each text split at its top-level commas. */
    private static List<String> items(String... lists) {
        List<String> items = new ArrayList<>();
        for (String list : lists) {
            int depth = 0;
            boolean quoted = false;
            int start = 0;
            for (int i = 0; i <= list.length(); i++) {
                char ch = i < list.length() ? list.charAt(i) : ',';
                quoted = ch == '\'' ? !quoted : quoted;
                depth += quoted ? 0 : ch == '(' ? 1 : ch == ')' ? -1 : 0;
                if (ch == ',' && depth == 0 && !quoted) {
                    if (!list.substring(start, i).trim().isEmpty()) {
                        items.add(list.substring(start, i).trim());
                    }
                    start = i + 1;
                }
            }
        }
        return items;
    }

    @Override
    public DataSet orderBy(String... fields) {
        List<Object> values = new ArrayList<>();
        StringBuilder order = new StringBuilder();
        for (String item : items(fields)) {
            String[] words = item.split("\\s+");
            String direction = words.length > 1 && words[words.length - 1].matches("(?i)asc|desc") ? words[words.length - 1] : "";
            String expression = direction.isEmpty() ? item : item.substring(0, item.length() - direction.length()).trim();
            order.append(order.length() == 0 ? "" : ", ").append(Sql.expr(expression, meta, null, null, values)).append(' ').append(direction);
        }
        return Sql.algo("SELECT * FROM {0} ORDER BY " + order, values, this);
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fields = meta.getFields();
        List<Object[]> all = new ArrayList<>(remaining());
        for (DataSet other : others) {
            RowSet o = (RowSet) other;
            for (int i = 0; i < fields.length && i < o.meta.getFieldCount(); i++) {
                fields[i] = new Field(fields[i].getName(), DataType.common(fields[i].getDataType(), o.meta.getField(i).getDataType()));
            }
            all.addAll(o.remaining());
        }
        return new RowSet(new RowMeta(fields), all);
    }

    @Override
    public DataSet distinct() {
        return Sql.algo("SELECT DISTINCT * FROM {0}", new ArrayList<>(), this);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = remaining();
        return new RowSet(meta, new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return remaining().size();
        }
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        for (Object[] row : remaining()) {
            seen.add(row[i]);
        }
        return seen.size();
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join((RowSet) other, type);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    /** A row: values by field name (the exact name first, else in any case) or by index. */
    private final class RowValues implements Row {
        private final Object[] values;

        RowValues(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }

        @Override
        public Long getLong(String field) {
            return Values.id(get(field));
        }

        @Override
        public Long getLong(int index) {
            return Values.id(get(index));
        }

        @Override
        public Integer getInteger(String field) {
            Long v = Values.id(get(field));
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return (BigDecimal) Values.convert(get(field), "decimal");
        }

        @Override
        public Date getDate(String field) {
            return (Date) Values.convert(get(field), "date");
        }

        @Override
        public Date getDate(int index) {
            return (Date) Values.convert(get(index), "date");
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Values.bool(v);
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> aggregates = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String function, String expression, String alias) {
            aggregates.add(function + "(" + Sql.expr(expression, meta, null, null, values) + ") AS " + Sql.quote(alias));
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        @Override
        public GroupbyDataSet sum(String expression, String alias) {
            return add("SUM", expression, alias);
        }

        @Override
        public GroupbyDataSet count() {
            return count("count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("COUNT", "*", alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("MAX", field, field);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("MIN", field, field);
        }

        @Override
        public DataSet finish() {
            List<Object> params = new ArrayList<>();
            StringBuilder group = new StringBuilder();
            for (String key : keys) {
                group.append(group.length() == 0 ? "" : ", ").append(Sql.expr(key, meta, null, null, params));
            }
            List<String> items = new ArrayList<>();
            for (String key : keys) {
                items.add(item(key, meta, null, params));
            }
            items.addAll(aggregates);
            params.addAll(values);
            return Sql.algo("SELECT " + String.join(", ", items) + " FROM {0}"
                    + (group.length() == 0 ? "" : " GROUP BY " + group), params, RowSet.this);
        }
    }

    private final class Join implements JoinDataSet {
        private final RowSet right;
        private final JoinType type;
        private final List<String> on = new ArrayList<>();
        private final List<String> items = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        Join(RowSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(Sql.expr(leftField, meta, "l", null, values) + " = " + Sql.expr(rightField, right.meta, "r", null, values));
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            for (String f : items(fields)) {
                String name = f.split("\\s+")[0];
                boolean left = meta.getFieldIndex(name, false) >= 0 || right.meta.getFieldIndex(name, false) < 0;
                items.add(left ? item(f, meta, "l", values) : item(f, right.meta, "r", values));
            }
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            for (String f : items(leftFields)) {
                items.add(item(f, meta, "l", values));
            }
            for (String f : items(rightFields)) {
                items.add(item(f, right.meta, "r", values));
            }
            return this;
        }

        @Override
        public DataSet finish() {
            String select = items.isEmpty() ? "l.*, r.*" : String.join(", ", items);
            List<Object> params = new ArrayList<>(values);
            return Sql.algo("SELECT " + select + " FROM {0} l " + type.sql() + " {1} r ON "
                    + (on.isEmpty() ? "1 = 1" : String.join(" AND ", on)), params, RowSet.this, right);
        }
    }
}
