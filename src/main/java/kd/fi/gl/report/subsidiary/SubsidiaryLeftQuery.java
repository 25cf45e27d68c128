/*
 * Builds from the report filter an in-memory DataSet of dimension-value rows for the left tree.
 * query first learns from bd_asstacttype which flex fields hold typed-in text, then
 * queryAssistValues narrows vouchers to distinct assist groups and reads their JSON assvals. combo
 * turns each group into one row of values, and duplicate rows are kept once in first-seen order.
 * When a tree dimension is named, addTreeRows adds group rows for its ancestors and six tree
 * columns to every row. createMulTreeValue then copies such a DataSet into the form's tree entry.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

/**
 * The left tree of the subsidiary ledger by assist dimensions (核算维度明细账): the combinations of
 * dimension values that the filter's voucher entries carry (org, book type, periods, accounts,
 * currency; submitted or audited vouchers), one column a dimension (its flex field: the value id,
 * or the text of a typed-in dimension), restricted to the values each flex filter item allows.
 * Entries without one of the dimensions are left out. When one dimension is shown as a tree
 * (paramMap treename), its values hang under their parent values (entities with a parent field)
 * as group nodes, with the columns treename, treenumber, id, pid, isgroupnode and level.
 */
public class SubsidiaryLeftQuery {
    private static final String TREE_ENTRY = "treeentryentity";

    /** The combinations, or null when the filter names no dimension. */
    public DataSet query(ReportQueryParam queryParam, Map<String, Object> paramMap) {
        FilterInfo filter = queryParam.getFilter();
        List<FilterItemInfo> flexItems = filter.getFlexFilterItems();
        if (flexItems == null || flexItems.isEmpty()) {
            return null;
        }
        // The flex items' order fixes the column order of every row; each field starts as
        // non-text, so a flex field with no bd_asstacttype row is read as a long id.
        Map<String, Boolean> isText = new LinkedHashMap<>();
        for (FilterItemInfo item : flexItems) {
            isText.put(item.getPropName(), false);
        }
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "flexfield, valuetype",
                new QFilter("flexfield", "in", isText.keySet()).toArray())) {
            // If several types share one flex field, the last row read decides.
            isText.put(type.getString("flexfield"), AssistValueType.isManualTxt(type.getString("valuetype")));
        }
        // A set of lists drops repeated combinations, since List equality is element by element,
        // and keeps first-seen order; e.g. two groups both giving [5, 7] make one row.
        Set<List<Object>> combos = new LinkedHashSet<>();
        for (String assvals : queryAssistValues(filter)) {
            List<Object> combo = combo(JSON.parseObject(assvals), flexItems, isText);
            if (combo != null) {
                combos.add(combo);
            }
        }
        List<Field> fields = new ArrayList<>();
        for (Map.Entry<String, Boolean> flex : isText.entrySet()) {
            // Text dimensions get string columns and the others long columns, matching the value
            // types combo produces.
            fields.add(new Field(flex.getKey(), flex.getValue() ? DataType.StringType : DataType.LongType));
        }
        List<Object[]> rows = new ArrayList<>();
        String treeFlex = (String) paramMap.get("treename");
        if (treeFlex == null) {
            combos.forEach(combo -> rows.add(combo.toArray()));
        } else {
            fields.add(new Field("treename", DataType.StringType));
            fields.add(new Field("treenumber", DataType.StringType));
            fields.add(new Field("id", DataType.LongType));
            fields.add(new Field("pid", DataType.LongType));
            fields.add(new Field("isgroupnode", DataType.BooleanType));
            fields.add(new Field("level", DataType.IntegerType));
            // The tree column is located by the flex field's position in the same order as the row
            // values.
            addTreeRows(rows, combos, new ArrayList<>(isText.keySet()).indexOf(treeFlex),
                    (String) paramMap.get("entityId"));
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        // The rows become a DataSet in memory, with this class's name as the algo key.
        return Algo.create(getClass().getName()).createDataSet(new CollectionInput(meta, rows));
    }

    /** The assist values (gl_assist.assvals) of the filter's voucher entries. */
    private Collection<String> queryAssistValues(FilterInfo filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        // Only entries with a non-zero assist group, that is entries carrying dimensions, are
        // considered.
        filters.add(new QFilter("entries.assgrp", "!=", 0L));
        addIdFilter(filters, "org", filter.getValue("org"));
        addIdFilter(filters, "booktype", filter.getValue("booktype"));
        DynamicObject start = period(filter.getValue("startperiod"));
        DynamicObject end = period(filter.getValue("endperiod"));
        // Periods bound the range by dates, from the start period's begin date to the end period's
        // end date; either bound may be given alone.
        if (start != null) {
            filters.add(new QFilter("period.begindate", ">=", start.getDate("begindate")));
        }
        if (end != null) {
            filters.add(new QFilter("period.enddate", "<=", end.getDate("enddate")));
        }
        Object accounts = filter.getValue("account");
        // Accounts restrict only as a non-empty collection; an empty or other value adds no
        // account filter.
        if (accounts instanceof DynamicObjectCollection && !((DynamicObjectCollection) accounts).isEmpty()) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject account : (DynamicObjectCollection) accounts) {
                ids.add(idOf(account));
            }
            filters.add(new QFilter("entries.account", "in", ids));
        }
        Object currency = filter.getValue("currency");
        // Currency restricts only when it is an object, a number or all-digit text; any other text
        // adds no filter.
        if (currency instanceof DynamicObject || currency instanceof Number
                || currency instanceof String && ((String) currency).matches("\\d+")) {
            addIdFilter(filters, "entries.currency", currency);
        }
        // Distinct group ids are collected first, so gl_assist is queried once and each group is
        // read once however many entries share it.
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher", "entries.assgrp assgrp",
                filters.toArray(new QFilter[0]))) {
            groups.add(entry.getLong("assgrp"));
        }
        List<String> values = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("gl_assist", "id, assvals",
                new QFilter("id", "in", groups).toArray())) {
            values.add(group.getString("assvals"));
        }
        return values;
    }

    private static void addIdFilter(List<QFilter> filters, String field, Object value) {
        // The id goes through its text, so numbers, digit strings and objects all end up as a
        // Long.
        Object id = idOf(value);
        if (id != null) {
            filters.add(new QFilter(field, "=", Long.valueOf(id.toString())));
        }
    }

    private static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            // An object with a fbasedataid_id property yields that value, any other its primary
            // key; empty text counts as no value.
            return object.containsProperty("fbasedataid_id") ? object.get("fbasedataid_id") : object.getPkValue();
        }
        return value == null || "".equals(value) ? null : value;
    }

    private static DynamicObject period(Object value) {
        Object id = idOf(value);
        // Null when no period is given, or when no bd_period row has that id.
        return id == null ? null : QueryServiceHelper.queryOne("bd_period", "begindate, enddate",
                new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
    }

    /** The group's values in the items' order; null when one is missing or not allowed. */
    private static List<Object> combo(JSONObject values, List<FilterItemInfo> items, Map<String, Boolean> isText) {
        List<Object> combo = new ArrayList<>(items.size());
        for (FilterItemInfo item : items) {
            Object value = values.get(item.getPropName());
            // A missing or empty dimension rejects the whole group, so only entries carrying every
            // chosen dimension appear.
            if (value == null || "".equals(value)) {
                return null;
            }
            // Non-text values are parsed from their text, e.g. "123" becomes 123L.
            value = isText.get(item.getPropName()) ? value.toString() : Long.valueOf(value.toString());
            // Only a collection filter value restricts; any other filter value allows every value.
            if (item.getValue() instanceof Collection && !allows((Collection<?>) item.getValue(), value)) {
                return null;
            }
            combo.add(value);
        }
        return combo;
    }

    private static boolean allows(Collection<?> allowed, Object value) {
        for (Object a : allowed) {
            // Compared as text, so a Long 5 matches an allowed "5" or Integer 5.
            if (String.valueOf(a).equals(String.valueOf(value))) {
                return true;
            }
        }
        // An empty collection allows everything; a non-empty one without a match rejects the
        // value.
        return allowed.isEmpty();
    }

    /**
     * Leaf rows under group rows of the tree dimension's parent values, each group once. A row's id is
     * its tree value (a group's the parent value), its pid that of the group above it (0 at the top).
     */
    private void addTreeRows(List<Object[]> rows, Set<List<Object>> combos, int treeIndex, String entityId) {
        // Width is the number of dimension columns; the six tree columns follow them.
        int width = combos.isEmpty() ? 0 : combos.iterator().next().size();
        // Without a parent field every value becomes a top-level leaf.
        boolean hasParent = entityId != null && MetadataServiceHelper.getDataEntityType(entityId).getProperty("parent") != null;
        Map<Long, DynamicObject> nodes = new HashMap<>();
        if (entityId != null) {
            // Every node of the entity is loaded unfiltered, so ancestors can be walked in memory.
            for (DynamicObject node : QueryServiceHelper.query(entityId, hasParent ? "id, number, name, parent" : "id, number, name",
                    new QFilter[0])) {
                nodes.put(node.getLong("id"), node);
            }
        }
        Set<Long> groupsAdded = new LinkedHashSet<>();
        for (List<Object> combo : combos) {
            Object value = combo.get(treeIndex);
            List<Long> ancestors = new ArrayList<>();
            DynamicObject node = value instanceof Long ? nodes.get(value) : null;
            long parent = hasParent && node != null ? node.getLong("parent") : 0L;
            // Builds the chain root first, stopping at parent 0, at a parent not loaded, or at a
            // repeat, so a cycle cannot loop forever. E.g. value 30 whose parent is 20, whose
            // parent is 10 with parent 0, gives ancestors [10, 20].
            while (parent != 0L && nodes.containsKey(parent) && !ancestors.contains(parent)) {
                ancestors.add(0, parent);
                parent = nodes.get(parent).getLong("parent");
            }
            long pid = 0L;
            for (int level = 0; level < ancestors.size(); level++) {
                Long group = ancestors.get(level);
                // A group row is written only the first time it is met; pid still advances for
                // later combos under the same group.
                if (groupsAdded.add(group)) {
                    Object[] row = new Object[width + 6];
                    // Group rows fill only the tree column; the other dimension columns stay null.
                    row[treeIndex] = group;
                    // Levels count depth from 1: in the example, 10 gets level 1 with pid 0, 20
                    // level 2 with pid 10, and the leaf 30 level 3 with pid 20.
                    fillTree(row, width, nodes.get(group), group, pid, true, level + 1);
                    rows.add(row);
                }
                pid = group;
            }
            Object[] row = new Object[width + 6];
            for (int i = 0; i < width; i++) {
                row[i] = combo.get(i);
            }
            // A leaf's id is its value; a text value has none, so it takes rows.size() + 1, its
            // position in the row list.
            fillTree(row, width, node, value instanceof Long ? (Long) value : rows.size() + 1L, pid, false,
                    ancestors.size() + 1);
            if (node == null) {
                // A value with no loaded node shows its own text as the tree name.
                row[width] = String.valueOf(value);
            }
            rows.add(row);
        }
    }

    private static void fillTree(Object[] row, int width, DynamicObject node, long id, long pid, boolean group,
            int level) {
        // The columns after the dimensions are name, number, id, pid, group flag and level, in the
        // order query declared them.
        row[width] = node == null ? null : node.getString("name");
        row[width + 1] = node == null ? null : node.getString("number");
        row[width + 2] = id;
        row[width + 3] = pid;
        row[width + 4] = group;
        row[width + 5] = level;
    }

    /**
     * Fills the tree entry (treeentryentity) from the rows: each entry field takes the column the
     * key map names for it (treename its own column); then shows it.
     */
    public void createMulTreeValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model,
            Map<String, String> keyMap, IFormView view) {
        // The setter's fields name the entry columns; keyMap maps each to a DataSet column, except
        // treename, which reads its own column.
        List<String> fields = vs.getFields();
        for (Row row : ds) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                String field = fields.get(i);
                values[i] = row.get("treename".equals(field) ? "treename" : keyMap.get(field));
            }
            vs.addRow(values);
        }
        // All rows go in as one batch; afterwards the model's initialisation is ended and only the
        // tree entry is redrawn.
        model.batchCreateNewEntryRow(TREE_ENTRY, vs);
        model.endInit();
        view.updateView(TREE_ENTRY);
    }
}
