/*
 * Supplies voucher list data, choosing on each request between VoucherSqlQuery and VoucherIdQuery
 * and passing filters and order-bys through VoucherQueryUtils enhancements. For custom providers,
 * getData rebuilds the query builder and, when all rows are selected, narrows the fields to keys
 * and ordering fields. The count, bill count and summary paths apply the same filter enhancement
 * before delegating to the base class. The query object chosen is kept in a field so
 * getQueryResult reports on the latest getData call.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;

public class VoucherListDataProvider extends ListDataProvider {

    private static final Log LOG = LogFactory.getLog(VoucherListDataProvider.class);

    /**
     * Starts as a VoucherIdQuery so getQueryResult has an object before any getData call; getData
     * replaces it on every call.
     */
    private IQuery iQuery = new VoucherIdQuery();

    /**
     * Copy of the select-all flag as set through setSelectedAllRows, read by getData.
     */
    private boolean isSelectedAllRows;

    /**
     * Prefix that marks entry-level fields; existsEntrySelect tests field names against it.
     */
    private static final String ENTRIES_PREFIX = "entries.";

    @Override
    protected void setSelectedAllRows(boolean selectedAllRows) {
        isSelectedAllRows = selectedAllRows;
        super.setSelectedAllRows(selectedAllRows);
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        // Returns true here, so select-all loads only key and ordering fields; a subclass can
        // override it to load all fields.
        return true;
    }

    private boolean isSqlQuery() {
        return isForceSqlQuery();
    }

    private boolean isSortField(ListField listField) {
        // A field is sortable only if it maps to a filter field with a property alias, has a sort
        // type other than NotOrder, and is neither desensitized nor encrypted.
        FilterField filterField = FilterField.create((MainEntityType)getEntityType(), listField.getListFieldKey());
        return filterField != null && !filterField.isFieldPropAliasEmpty() && listField.getSortType() != null &&
                listField.getSortType() != SortType.NotOrder &&
                !filterField.isDesensitizeField() && !filterField.isEncryptField();
    }

    /**
     * Collects the list fields needed for ordering: those named in the order-by expression,
     * or otherwise all sortable list fields.
     */
    private List<ListField> getOrderByFieldList(){
        String orderByExpr = getOrderByExpr();
        if(StringUtils.isNotBlank(orderByExpr)){
            // Each comma-separated part is trimmed and cut at its first space, e.g. "billno desc,
            // bizdate" gives {"billno", "bizdate"}.
            Set<String> orderFieldSet = Arrays.stream(orderByExpr.split(","))
                    .map(x -> x.trim().split(" ")[0])
                    .collect(Collectors.toSet());
            // Matched on field name, so an order-by term with no list field of that name adds
            // nothing.
            return getListFields().stream().filter(x -> orderFieldSet.contains(x.getFieldName()))
                    .collect(Collectors.toList());
        } else {
            return getListFields().stream().filter(this::isSortField)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        LOG.info("VoucherList_isSelectedAllRows:" + isSelectedAllRows);
        if (isCustomListDataProvider()) {
            // when all rows are selected, only load the pk and order-by fields
            if(isSelectedAllRows && isOnlyPK4SelectedAllRows()){
                LOG.info("VoucherList_isSelectedAllRows and isOnlyPK4SelectedAllRows.");
                List<ListField> orderByFieldList = getOrderByFieldList();
                // Key fields come first, then the ordering fields; key fields are reset to the
                // primary keys alone.
                List<ListField> listFieldList = new ArrayList<>(getPKFields());
                listFieldList.addAll(orderByFieldList);
                setListFields(listFieldList);
                setKeyFields(getPKFields());
            }
            // Rebuilt from this provider's current fields with the requested start and limit, then
            // stored as the provider's builder.
            QueryBuilder queryBuilder =
                QueryBuilderFactory.createQueryBuilder(this, start, limit, false, isSelectedAllRows);
            queryBuilder.setSelectedAllRows(isSelectedAllRows);
            setQueryBuilder(queryBuilder);
            LOG.info("VoucherList_reset query builder:" + formatQueryBuilder(queryBuilder));
        }
        QueryBuilder queryBuilder = getQueryBuilder();
        // Order-bys are adjusted according to whether any visible select field is an entry field.
        queryBuilder.setOrderBys(VoucherQueryUtils.enhanceOrderBy(queryBuilder.getOrderBys(), existsEntrySelect(getVisibleSelectFieldList())));
        LOG.info("VoucherList_final query builder:" + formatQueryBuilder(queryBuilder));
        LOG.info("VoucherList_debug: isForceSQlQuery: {}, orderbys: {}", isForceSqlQuery(), getQueryBuilder().getOrderBys());
        // SQL query is used when forced or when no order-by remains; otherwise the id query is
        // used, e.g. an unforced request ordered by "billno" goes to VoucherIdQuery.
        if (isSqlQuery() || StringUtils.isEmpty(getQueryBuilder().getOrderBys())) {
            iQuery = new VoucherSqlQuery();
            // Only the SQL query is given the data entity types here.
            iQuery.setDataEntityTypes(getDataEntityTypes());
        } else {
            iQuery = new VoucherIdQuery();
        }
        LOG.info("VoucherList_query used:" + iQuery.getClass().getName());
        // Filters are enhanced after the query choice and right before the fetch, using the same
        // entry-field test.
        enhanceFilters(queryBuilder, existsEntrySelect(getQueryBuilder().getVisibleSelectFieldList()));
        return iQuery.getData(queryBuilder);
    }

    private boolean existsEntrySelect(List<ListField> visibleSelectField){
        return visibleSelectField.stream().anyMatch(x -> x.getFieldName() != null && x.getFieldName().startsWith(ENTRIES_PREFIX));
    }

    private String formatQueryBuilder(QueryBuilder queryBuilder){
        // Used only for logging; any failure is logged and an empty string returned, so the query
        // itself goes on.
        try{
            Map<String, String> params = new HashMap<>(8);
            params.put("sumFields", StringUtils.join(queryBuilder.getSumFields().toArray()));
            params.put("selectFields", queryBuilder.getSelectFields());
            params.put("filters", StringUtils.join(queryBuilder.getFilters()));
            params.put("orderBys", queryBuilder.getOrderBys());
            params.put("start", String.valueOf(queryBuilder.getStart()));
            params.put("limit" , String.valueOf(queryBuilder.getLimit()));
            params.put("entityType", queryBuilder.getEntityType().getName());
            params.put("pkFields", StringUtils.join(queryBuilder.getPkFields().toArray()));
            params.put("seqField", queryBuilder.getSeqField());
            params.put("mergeRow", String.valueOf(queryBuilder.isMergeRow()));
            params.put("maxReturnData", String.valueOf(queryBuilder.getMaxReturnData()));
            return SerializationUtils.toJsonString(params);
        } catch (Exception e){
            LOG.error("failed to serialize queryBuilder:" + e.getMessage(), e);
        }
        return "";
    }

    public QueryResult getQueryResult() {
        // Reports on the query run by the last getData call, or on the initial VoucherIdQuery if
        // getData has not run.
        return iQuery.getQueryResult();
    }

    @Override
    public int getRealCount() {
        // Enhancing filters before the base count keeps counts consistent with the conditions used
        // by getData.
        enhanceFilters(getQueryBuilder(), existsEntrySelect(getQueryBuilder().getVisibleSelectFieldList()));
        return super.getRealCount();
    }

    @Override
    public int getBillDataCount() {
        enhanceFilters(getQueryBuilder(), existsEntrySelect(getQueryBuilder().getVisibleSelectFieldList()));
        return super.getBillDataCount();
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        enhanceFilters(getQueryBuilder(), existsEntrySelect(getQueryBuilder().getVisibleSelectFieldList()));
        return super.getSummaryResults();
    }

    private void enhanceFilters(QueryBuilder queryBuilder, boolean selectEntry){
        // Reads the builder's filters, passes them through VoucherQueryUtils and writes the result
        // back, changing the shared builder in place.
        QFilter[] filters = queryBuilder.getFilters();
        QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(filters, selectEntry);
        queryBuilder.setFilters(enhanceFilters);
    }

}
