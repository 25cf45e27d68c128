package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/**
 * 凭证列表按id查询: the list's page is cut by vouchers, not by entry rows. The ids of the vouchers
 * that pass the filters are read in the list's order first; the page's vouchers are then read with
 * all their rows, so a voucher's entries never spread over two pages.
 */
public class VoucherIdQuery implements IQuery {

    /** Where a query keeps what it worked out for later calls (a count, its state). */
    protected final QueryCache ics = new QueryCache();

    private QueryResult queryResult = new QueryResult();

    private List<DynamicObjectType> dataEntityTypes;

    @Override
    public DynamicObjectCollection getData(QueryBuilder qb) {
        ORM orm = ORM.create();
        orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet idSet = orm.queryDataSet(getClass().getName(), qb.getEntityName(), "id", qb.getFilters(),
                qb.getOrderBys(), 0, -1, WithEntityEntryDistinctable.get())) {
            for (Row row : idSet) {
                ids.add(row.get("id"));
            }
        }
        List<Object> allIds = new ArrayList<>(ids);
        int from = Math.min(Math.max(qb.getStart(), 0), allIds.size());
        int to = qb.getLimit() < 0 ? allIds.size() : Math.min(from + qb.getLimit(), allIds.size());
        List<Object> pageIds = allIds.subList(from, to);
        List<QFilter> filters = new ArrayList<>();
        if (qb.getFilters() != null) {
            filters.addAll(Arrays.asList(qb.getFilters()));
        }
        filters.add(new QFilter("id", "in", new ArrayList<>(pageIds)));
        try (DataSet rows = orm.queryDataSet(getClass().getName(), qb.getEntityName(), qb.getSelectFields(),
                filters.toArray(new QFilter[0]), qb.getOrderBys(), 0, -1, WithEntityEntryDistinctable.get())) {
            RowsResult rowsResult = getRowsResult(rows, qb);
            DynamicObjectCollection collection = getDynamicCollection(rowsResult.getDealRows(), null, rows.getRowMeta(), qb);
            setQueryResult(collection, collection.size(), allIds.size(), qb, rowsResult.getSummaryResults());
            return collection;
        }
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }

    @Override
    public void setDataEntityTypes(List<DynamicObjectType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    /** The rows of the data set, and the sums of the builder's sum fields over them. */
    protected RowsResult getRowsResult(DataSet dataSet, QueryBuilder qb) {
        List<Row> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(row);
        }
        List<SummaryResult> summaryResults = new ArrayList<>();
        for (String sumField : qb.getSumFields()) {
            if (dataSet.getRowMeta().getFieldIndex(sumField, false) < 0) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (Row row : rows) {
                BigDecimal value = row.getBigDecimal(sumField);
                sum = value == null ? sum : sum.add(value);
            }
            summaryResults.add(new SummaryResult(sumField, sum));
        }
        return new RowsResult(rows, summaryResults);
    }

    /**
     * The rows as objects of the type (a type of the row meta's fields when null), each field under
     * its name.
     */
    protected DynamicObjectCollection getDynamicCollection(List<Row> rows, DynamicObjectType type, RowMeta rowMeta,
            QueryBuilder qb) {
        DynamicObjectType rowType = type;
        if (rowType == null) {
            rowType = new DynamicObjectType(qb.getEntityName());
            for (String field : rowMeta.getFieldNames()) {
                rowType.addProperty(new DynamicProperty(field, "text", null, null));
            }
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(rowType);
        String[] fields = rowMeta.getFieldNames();
        for (Row row : rows) {
            DynamicObject object = new DynamicObject(rowType);
            for (int i = 0; i < fields.length; i++) {
                object.rawValues().put(fields[i], row.get(i));
            }
            collection.add(object);
        }
        return collection;
    }

    protected void setQueryResult(DynamicObjectCollection collection, int dataCount, int billDataCount, QueryBuilder qb,
            List<SummaryResult> summaryResults) {
        QueryResult result = new QueryResult();
        result.setCollection(collection);
        result.setDataCount(dataCount);
        result.setBillDataCount(billDataCount);
        result.setSummaryResults(summaryResults);
        this.queryResult = result;
    }

    /** The rows a query read, and its sums. */
    public static class RowsResult {

        private final List<Row> dealRows;
        private final List<SummaryResult> summaryResults;

        public RowsResult(List<Row> dealRows, List<SummaryResult> summaryResults) {
            this.dealRows = dealRows;
            this.summaryResults = summaryResults;
        }

        public List<Row> getDealRows() {
            return dealRows;
        }

        public List<SummaryResult> getSummaryResults() {
            return summaryResults;
        }
    }

    /** Values cached by key for the queries of every list. */
    public static class QueryCache {

        private static final Map<String, Map<String, String>> DATA = new ConcurrentHashMap<>();

        public void cacheData(String key, Map<String, String> values) {
            DATA.put(key, values);
        }
    }
}
