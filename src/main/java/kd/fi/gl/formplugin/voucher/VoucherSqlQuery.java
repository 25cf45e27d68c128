/*
 * Runs a paged voucher list query against the sharded gl_voucher table and turns the resulting
 * data set into the list's row collection. getData merges the select fields with the ordering
 * fields and drops any ordering on entries.* fields from the ORM query. It then sorts the returned
 * data set by the complete ordering before handing it to the inherited row and summary helpers.
 * SqlRunner is a separate task that counts the matching bills and stores that count, with a state
 * flag, in a cache under a caller-given key prefix.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;

public class VoucherSqlQuery extends VoucherIdQuery {

	private static final String COMMA = ",";
	private static final String ENTRY_PREF = "entries.";

	@Override
	public DynamicObjectCollection getData(QueryBuilder qb) {
		// Collects the select fields without duplicates; a set's iteration order is unspecified,
		// so the final column order may differ from the requested one.
		Set<String> selectFieldSet = new HashSet<>(16);
		for (String f : qb.getSelectFields().split(COMMA)) {
			selectFieldSet.add(f);
		}
		String orderByStr = qb.getOrderBys();
		if (StringUtils.isNotBlank(orderByStr)) {
			String[] tempStrs = orderByStr.trim().split(COMMA);
			for (String t : tempStrs) {
				// Each ordering term such as "BillNo desc" adds only its field name, lower-cased,
				// here "billno", so the sort column exists in the data set that is ordered later.
				selectFieldSet.add(t.trim().split(" ")[0].toLowerCase());
			}
		}
		StringBuilder selectFields = new StringBuilder();
		for (String f : selectFieldSet) {
			selectFields.append(f).append(COMMA);
		}

		ORM orm = ORM.create();
		orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
		// entry fields are left out of the query order; the full order is applied to the data set afterwards
		String orderString = qb.getOrderBys();
		boolean existEntryOrder = orderString != null && existEntryOrder(orderString);
		if (existEntryOrder) {
			orderString = removeEntryOrder(qb.getOrderBys());
		}
		// The lambda below needs an effectively final copy of the possibly shortened ordering.
		String order = orderString;
		// The filters go to the sharding helper so it can pick the voucher tables to query; the
		// callback returns one data set.
		DataSet dsResult = (DataSet) FIXDBShardingHelper.doSharingTableOperation("gl_voucher",
				new QFilterBuilder(qb.getFilters()), (ctx, hints) -> {
					DataSet _ds;
					if (qb.getEntityType() instanceof QueryEntityType) {
						QueryEntityType qet = (QueryEntityType) qb.getEntityType();
						_ds = qet.getQueryDataSet(qb, qb.getSelectFields(), true);
					} else {
						// The substring cuts the trailing comma left by the field loop, which
						// needs at least one field in the set.
						_ds = orm.queryDataSet(getClass().getName(), qb.getEntityName(),
								selectFields.substring(0, selectFields.length() - 1), qb.getFilters(), order,
								qb.getStart(), qb.getLimit(), WithEntityEntryDistinctable.get());
						if (StringUtils.isNotBlank(qb.getOrderBys())) {
							_ds = _ds.orderBy(qb.getOrderBys().split(COMMA));
						}
					}
					return _ds;
				});
		RowsResult rowsResult = getRowsResult(dsResult, qb);
		List<Row> dsLs = rowsResult.getDealRows();
		DynamicObjectCollection collection = getDynamicCollection(dsLs, null, dsResult.getRowMeta(), qb);
		setQueryResult(collection, 0, 0, qb, rowsResult.getSummaryResults());
		return collection;
	}

	/**
	 * True when any comma-separated ordering term begins with "entries."; terms are compared
	 * without trimming.
	 */
	private boolean existEntryOrder(String order) {
		String[] orderFields = order.split(COMMA);
		for (String orderField : orderFields) {
			if (orderField.startsWith(ENTRY_PREF)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the ordering without entry terms and keeps the rest in order: "billno
	 * desc,entries.seq asc" becomes "billno desc". If every term is an entry term, the result is
	 * empty.
	 */
	private String removeEntryOrder(String order) {
		String[] orderFields = order.split(COMMA);
		StringBuilder newOrder = new StringBuilder();
		for (String orderField : orderFields) {
			if (!orderField.startsWith(ENTRY_PREF)) {
				if (newOrder.length() > 0) {
					newOrder.append(COMMA);
				}
				newOrder.append(orderField);
			}
		}
		return newOrder.toString();
	}

	/**
	 * Holds the cache key, the key prefix, the query to count and the creator's request context,
	 * since run may execute on another thread.
	 */
	class SqlRunner implements Runnable {
		String cacheKey;
		Map<String, String> cacheMap = new HashMap<>(16);
		String preFixStr;
		QueryBuilder qb;
		RequestContext rc;

		public SqlRunner(String cacheKey, String preFixStr, QueryBuilder qb, RequestContext rc) {
			this.preFixStr = preFixStr;
			this.cacheKey = cacheKey;
			this.qb = qb;
			this.rc = rc;
		}

		@Override
		public void run() {
			// Installs a copy of the creator's context on the running thread before any ORM call.
			RequestContext.copyAndSet(this.rc);
			cacheMap.put(preFixStr + "BILLLIST_cacheState", "run");
			ORM orm = ORM.create();
			orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
			StringBuilder selectFileds = new StringBuilder();
			for (ListField field : qb.getPkFields()) {
				selectFileds.append(field.getFieldName()).append(COMMA);
			}
			// Counts the rows matching the query filters, passing the primary key fields joined by
			// commas.
			int billDataCount = orm.count(getClass().toString(), qb.getEntityName(),
					selectFileds.substring(0, selectFileds.length() - 1), qb.getFilters());

			// With prefix "p" the keys become "pBILLLIST_billDataCount" and
			// "pBILLLIST_cacheState"; the map reaches the cache only in the final call, after the
			// count.
			cacheMap.put(preFixStr + "BILLLIST_billDataCount", Integer.toString(billDataCount));
			cacheMap.put(preFixStr + "BILLLIST_cacheState", "end");
			ics.cacheData(cacheKey, cacheMap);
		}
	}
}
