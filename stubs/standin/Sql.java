// Stand-in host: the SQL engine, H2 in memory. The host's database (kd.bos.db.DB) is made from
// metadata/tables.sql when a host first uses it, plus the data file's "@sql" statements; a second
// database holds the temporary tables on which data set operations (kd.bos.algo) are run as SQL.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Sql {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is",
            "null", "like", "between", "case", "when", "then", "else", "end", "as", "true", "false", "distinct"));

    private static Host dbHost;
    private static Connection db;
    private static Connection algo;
    private static int nextTable;

    private Sql() {
    }

    /** The current host's database, made from metadata/tables.sql at its first use. */
    public static synchronized Connection db() {
        if (db == null || dbHost != Host.get()) {
            try {
                if (db != null) {
                    db.close();
                }
                db = org.h2.Driver.load().connect("jdbc:h2:mem:", new Properties());
                dbHost = Host.get();
                try (InputStream in = Sql.class.getClassLoader().getResourceAsStream("metadata/tables.sql");
                        Statement s = db.createStatement()) {
                    String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                    for (String statement : script.split(";")) {
                        if (!statement.trim().isEmpty()) {
                            s.execute(statement);
                        }
                    }
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("the stand-in database cannot be made", e);
            }
        }
        return db;
    }

    private static synchronized Connection algo() {
        try {
            if (algo == null) {
                algo = org.h2.Driver.load().connect("jdbc:h2:mem:", new Properties());
            }
            return algo;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a query on the host's database; the fields are named by the columns' labels in lower case. */
    public static RowSet query(String sql, Object... params) {
        return stored(sql, false, () -> select(sql, params));
    }

    private static RowSet select(String sql, Object... params) throws SQLException {
        try (PreparedStatement s = prepare(db(), sql, params); ResultSet rs = s.executeQuery()) {
            return read(rs, true);
        }
    }

    /** Runs an insert, update, delete or other statement on the host's database. */
    public static int execute(String sql, Object... params) {
        return stored(sql, true, () -> {
            try (PreparedStatement s = prepare(db(), sql, params)) {
                s.execute();
                return Math.max(s.getUpdateCount(), 0);
            }
        });
    }

    /** Runs one statement once for each parameter row. */
    public static int[] executeBatch(String sql, List<Object[]> params) {
        return stored(sql, true, () -> batch(sql, params));
    }

    private static int[] batch(String sql, List<Object[]> params) throws SQLException {
        try (PreparedStatement s = db().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(s, row);
                s.addBatch();
            }
            return s.executeBatch();
        }
    }

    private interface Run<T> {
        T run() throws SQLException;
    }

    /**
     * Runs a statement on the host's database. A table that an entity's metadata names as its own
     * ("table": t_<entity>, "entrytables": t_<entity>entry for an entry's rows) holds that entity's stored
     * objects: they are written into it before (see value) and what the statement changed is read back
     * after; an object whose row the statement deleted is deleted.
     */
    private static <T> T stored(String sql, boolean changes, Run<T> run) {
        Map<String, Meta> tables = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(?i)\\bt_(\\w+?)(entry)?\\b").matcher(sql);
        while (m.find()) {
            String table = m.group().toLowerCase(Locale.ROOT);
            for (String id : new String[] {table.substring(2), m.group(1).toLowerCase(Locale.ROOT)}) {
                Meta meta = Meta.of(id);
                if (meta != null && (table.equals(meta.table) || meta.entryTables.containsValue(table))) {
                    if (meta.table != null) {
                        tables.put(meta.table, meta);
                    }
                    meta.entryTables.values().forEach(t -> tables.put(t, meta));
                }
            }
        }
        try {
            Map<String, Map<String, Object>> columns = new HashMap<>();
            Map<String, Map<Object, Object[]>> before = new HashMap<>();
            for (Map.Entry<String, Meta> t : tables.entrySet()) {
                columns.put(t.getKey(), columns(t.getKey()));
                before.put(t.getKey(), writeIn(t.getValue(), t.getKey(), columns.get(t.getKey())));
            }
            T result = run.run();
            if (changes) {
                for (Map.Entry<String, Meta> t : tables.entrySet()) {
                    readBack(t.getValue(), t.getKey(), new ArrayList<>(columns.get(t.getKey()).keySet()), before.get(t.getKey()));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** The entry whose rows a table holds, or null for the entity's own table. */
    private static String entryOf(Meta meta, String table) {
        return meta.entryTables.entrySet().stream().filter(e -> e.getValue().equals(table)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    /** A table's columns (lower case), and each one's default value. */
    private static Map<String, Object> columns(String table) throws SQLException {
        List<String> names = new ArrayList<>();
        List<String> defaults = new ArrayList<>();
        try (ResultSet rs = db().getMetaData().getColumns(null, null, table.toUpperCase(Locale.ROOT), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                defaults.add(rs.getString("COLUMN_DEF") == null ? "NULL" : rs.getString("COLUMN_DEF"));
            }
        }
        Object[] values = select("SELECT " + String.join(", ", defaults)).remaining().get(0);
        Map<String, Object> columns = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            columns.put(names.get(i), values[i]);
        }
        return columns;
    }

    /** Makes the table hold the stored objects (or their entry's rows); gives its rows by fid (or fentryid). */
    private static Map<Object, Object[]> writeIn(Meta meta, String table, Map<String, Object> columns) throws SQLException {
        String entry = entryOf(meta, table);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : Host.get().store().all(meta.id)) {
            for (DynamicObject r : entry == null ? Collections.singletonList(o) : o.getDynamicObjectCollection(entry)) {
                rows.add(columns.entrySet().stream().map(c -> {
                    Object v = value(meta, o, r, entry != null, c.getKey());
                    return v == null ? c.getValue() : v;
                }).toArray());
            }
        }
        try (Statement s = db().createStatement()) {
            s.execute("DELETE FROM " + table);
        }
        batch("INSERT INTO " + table + " (" + String.join(", ", columns.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", rows);
        return rowsOf(table, entry != null);
    }

    private static Map<Object, Object[]> rowsOf(String table, boolean entryTable) throws SQLException {
        Map<Object, Object[]> rows = new LinkedHashMap<>();
        RowSet all = select("SELECT * FROM " + table);
        int key = all.getRowMeta().getFieldIndex(entryTable ? "fentryid" : "fid");
        for (Object[] row : all.remaining()) {
            rows.put(Values.key(row[key]), row);
        }
        return rows;
    }

    /**
     * A column's value: fid is the object's id (an entry row's is fentryid); fX is field X, or the column
     * the metadata's "tablecolumns" names, or reference X's id for fXid; a column of an entry's table
     * that its rows lack is the object's.
     */
    private static Object value(Meta meta, DynamicObject o, DynamicObject row, boolean entryTable, String column) {
        if (entryTable && ("fid".equals(column) || "fentryid".equals(column))) {
            return ("fid".equals(column) ? o : row).getPkValue();
        }
        DynamicProperty p = field(meta, row, column);
        DynamicObject holder = p == null && entryTable ? o : row;
        p = p == null && entryTable ? field(meta, o, column) : p;
        return p == null ? null : holder.get(p.isRef() ? p.getName() + "_id" : p.getName());
    }

    private static DynamicProperty field(Meta meta, DynamicObject o, String column) {
        String name = meta.tableColumns.getOrDefault(column, column.substring(1));
        DynamicProperty p = o.getDataEntityType().getProperty(name);
        return p != null || !name.endsWith("id") ? p : o.getDataEntityType().getProperty(name.substring(0, name.length() - 2));
    }

    /** Sets the fields whose columns the statement changed, and deletes the objects whose rows it deleted. */
    private static void readBack(Meta meta, String table, List<String> columns, Map<Object, Object[]> before) throws SQLException {
        Store store = Host.get().store();
        String entry = entryOf(meta, table);
        Map<Object, Object[]> after = rowsOf(table, entry != null);
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        for (Map.Entry<Object, Object[]> b : before.entrySet()) {
            Object[] a = after.get(b.getKey());
            if (a == null && entry == null) {
                store.delete(meta.id, b.getKey());
            }
            for (int i = 0; a != null && i < a.length; i++) {
                String column = columns.get(i);
                if (Objects.equals(a[i], b.getValue()[i]) || entry != null && "fid".equals(column)) {
                    continue;
                }
                Object id = entry == null ? b.getKey() : Values.key(b.getValue()[columns.indexOf("fid")]);
                DynamicObject o = changed.computeIfAbsent(id, k -> store.copyOf(meta.id, k));
                DynamicObject row = entry == null ? o : o.getDynamicObjectCollection(entry).stream()
                        .filter(r -> b.getKey().equals(Values.key(r.getPkValue()))).findFirst().orElse(null);
                DynamicProperty p = row == null ? null : field(meta, row, column);
                if (p != null && p.isRef()) {
                    row.set(p.getName() + "_id", a[i]);
                } else if (p != null) {
                    row.set(p.getName(), store.toFieldValue(p, a[i]));
                }
            }
        }
        changed.values().forEach(store::save);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        bind(s, params);
        return s;
    }

    private static void bind(PreparedStatement s, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            s.setObject(i + 1, jdbc(params[i]));
        }
    }

    private static Object jdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static RowSet read(ResultSet rs, boolean lowerCase) throws SQLException {
        ResultSetMetaData m = rs.getMetaData();
        Field[] fields = new Field[m.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            String label = m.getColumnLabel(i + 1);
            fields[i] = new Field(lowerCase ? label.toLowerCase(Locale.ROOT) : label, DataType.ofSql(m.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                Object v = rs.getObject(i + 1);
                row[i] = v instanceof java.sql.Date ? new Date(((java.sql.Date) v).getTime()) : v;
            }
            rows.add(row);
        }
        return new RowSet(new RowMeta(fields), rows);
    }

    /**
     * Runs a query over data sets: each input is loaded into a temporary table, whose name takes
     * the place of {0}, {1} ... in the statement; the result keeps the names the statement gives.
     */
    static synchronized RowSet algo(String sql, List<Object> params, RowSet... inputs) {
        Connection c = algo();
        String[] tables = new String[inputs.length];
        try {
            for (int i = 0; i < inputs.length; i++) {
                tables[i] = load(c, inputs[i]);
                sql = sql.replace("{" + i + "}", tables[i]);
            }
            try (PreparedStatement s = prepare(c, sql, params.toArray()); ResultSet rs = s.executeQuery()) {
                return read(rs, false);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage() + " in: " + sql, e);
        } finally {
            for (String t : tables) {
                if (t != null) {
                    try (Statement s = c.createStatement()) {
                        s.execute("DROP TABLE IF EXISTS " + t);
                    } catch (SQLException e) {
                        // the table is gone already
                    }
                }
            }
        }
    }

    private static String load(Connection c, RowSet input) throws SQLException {
        String table = "ds_" + (++nextTable);
        Field[] fields = input.getRowMeta().getFields();
        StringBuilder create = new StringBuilder("CREATE LOCAL TEMPORARY TABLE " + table + " (");
        StringBuilder insert = new StringBuilder("INSERT INTO " + table + " VALUES (");
        for (int i = 0; i < fields.length; i++) {
            DataType t = fields[i].getDataType() == null ? DataType.StringType : fields[i].getDataType();
            create.append(i == 0 ? "" : ", ").append(quote(fields[i].getName())).append(' ').append(t.sqlType());
            insert.append(i == 0 ? "?" : ", ?");
        }
        try (Statement s = c.createStatement()) {
            s.execute(create.append(fields.length == 0 ? "dummy INTEGER)" : ")").toString());
        }
        if (fields.length > 0) {
            try (PreparedStatement s = c.prepareStatement(insert.append(')').toString())) {
                for (Object[] row : input.remaining()) {
                    for (int i = 0; i < fields.length; i++) {
                        s.setObject(i + 1, column(row[i], fields[i].getDataType()));
                    }
                    s.addBatch();
                }
                s.executeBatch();
            }
        }
        return table;
    }

    private static Object column(Object v, DataType t) {
        v = jdbc(v);
        if (v == null) {
            return null;
        }
        if (t == DataType.StringType && !(v instanceof String)) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (t == DataType.BooleanType && !(v instanceof Boolean)) {
            return Values.bool(v);
        }
        return v;
    }

    /** A name as a quoted SQL identifier, so that its case and dots are kept. */
    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * A data set expression as H2 SQL over a table with the given fields: each field name (any case,
     * dotted paths too; not a keyword, nor a function's name before "(") becomes its quoted column,
     * prefixed by the qualifier when one is given; a name of vars becomes a parameter; "0L" loses its
     * suffix, "==" is "=", "!= null" is "is not null".
     */
    static String expr(String e, RowMeta meta, String qualifier, Map<String, Object> vars, List<Object> params) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < e.length()) {
            char ch = e.charAt(i);
            if (ch == '\'') {
                int end = i + 1;
                while (end < e.length() && (e.charAt(end) != '\'' || end + 1 < e.length() && e.charAt(end + 1) == '\'')) {
                    end += e.charAt(end) == '\'' ? 2 : 1;
                }
                out.append(e, i, Math.min(end + 1, e.length()));
                i = end + 1;
            } else if (Character.isLetter(ch) || ch == '_') {
                int end = i;
                while (end < e.length() && (Character.isLetterOrDigit(e.charAt(end)) || e.charAt(end) == '_' || e.charAt(end) == '.')) {
                    end++;
                }
                String word = e.substring(i, end);
                boolean function = e.substring(end).trim().startsWith("(");
                int field = function || KEYWORDS.contains(word.toLowerCase(Locale.ROOT)) ? -1 : meta.getFieldIndex(word, false);
                if (field >= 0) {
                    out.append(qualifier == null ? "" : qualifier + ".").append(quote(meta.getField(field).getName()));
                } else if (vars != null && vars.containsKey(word)) {
                    out.append('?');
                    params.add(jdbc(vars.get(word)));
                } else {
                    out.append(word);
                }
                i = end;
            } else if (Character.isDigit(ch)) {
                int end = i;
                while (end < e.length() && (Character.isDigit(e.charAt(end)) || e.charAt(end) == '.')) {
                    end++;
                }
                out.append(e, i, end);
                i = end < e.length() && (e.charAt(end) == 'L' || e.charAt(end) == 'l') ? end + 1 : end;
            } else if (e.startsWith("==", i)) {
                out.append('=');
                i += 2;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString().replaceAll("(?i)(!=|<>)\\s*null\\b", "IS NOT NULL").replaceAll("(?i)=\\s*null\\b", "IS NULL");
    }
}
