// Stand-in for the host platform's query service, on the stand-in's in-memory store: selected
// fields ("a", "b.c", "x as y" or "x y") come back flattened under their names. A data set gets,
// as the platform's does, 0 (or false) for an empty number, boolean or reference field.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.RowSet;
import standin.Store;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Host.get().store().query(entity, fields(selectFields), filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Host.get().store().query(entity, fields(selectFields), filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Host.get().store().query(entity, fields(selectFields), filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Host.get().store().select(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Store store = Host.get().store();
        String fields = fields(selectFields);
        DynamicObjectCollection rows = store.query(entity, fields, filters, orderBy, top);
        List<String[]> selected = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            selected.add(new String[] {parts[0], parts[parts.length - 1]});
        }
        Object[] empties = new Object[selected.size()];
        for (int i = 0; i < empties.length; i++) {
            String[] f = selected.get(i);
            Object empty = emptyValue(store, entity, f[0]);
            empties[i] = empty;
            for (DynamicObject row : rows) {
                if (empty != null && row.rawValues().get(f[1]) == null) {
                    row.rawValues().put(f[1], empty);
                }
            }
        }
        return RowSet.of(rows, empties);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Host.get().store().query(entity, "id", filters, orderBy, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entity, filters, orderBy, top);
    }

    /** The fields with each "path alias" written "path as alias"; none named (null): every head field. */
    private static String fields(String selectFields) {
        if (selectFields == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String f : selectFields.split(",")) {
            String[] words = f.trim().split("\\s+");
            out.append(out.length() == 0 ? "" : ",")
                    .append(words.length == 2 && !"as".equalsIgnoreCase(words[0]) ? words[0] + " as " + words[1] : f.trim());
        }
        return out.toString();
    }

    /** What an empty value of a property path reads as in a data set: 0, 0L, 0.0 or false; null for text. */
    private static Object emptyValue(Store store, String entity, String path) {
        DynamicObjectType type = store.typeOf(entity);
        DynamicProperty p = null;
        for (String segment : path.trim().split("\\.")) {
            if (type == null) {
                return null;
            }
            p = type.getProperty(segment);
            if (p == null) {
                return null;
            }
            type = p.isCollection() ? p.itemType() : p.isRef() ? store.typeOf(p.refEntity()) : null;
        }
        if (p.isRef()) {
            return 0L;
        }
        switch (p.kind()) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
            case "amount":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
