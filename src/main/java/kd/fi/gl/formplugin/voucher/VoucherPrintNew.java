/*
 * Rebuilds the entry rows of each voucher being printed after the print engine loads its data,
 * working from the stored voucher rather than the loaded rows. afterLoadData reads the user's
 * print setting, optionally merges entries by a summary key, drops zero rows when configured,
 * rounds amounts to currency precision, and fills assist text and any other entry fields the
 * template asks for. Assist lookups are kept in per-thread ThreadCache maps, so later calls on the
 * same thread reuse rows already queried. checkContainAssgrp must run before
 * getTemplateEntryFieldMap, because the latter removes "assgrp" from the shared entry field list.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.BigIntegerField;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证打印插件（通用打印方案）
 * 
 */
public class VoucherPrintNew extends AbstractPrintPlugin {

	/**
	 * Key of the per-user setting read by getPrintConfig, which holds the summary mode and the
	 * zero-row flag.
	 */
	private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";

	// 按科目合计汇总
	private static final String SUMBYACCT = "1";
	// 按辅助核算汇总
	private static final String SUMBYACCTWITHASSGRP = "2";
	// 按现金流量项目进行汇总
	private static final String SUMBYACCTWTIHCF = "3";

	/**
	 * Entry fields that afterLoadData fills itself (amounts, seq, assist text) or that are ids;
	 * they are removed from the template field list so putOtherFieldsValue never overwrites them.
	 */
	private static final Set<String> excludeFields = new HashSet<String>() {
		{
			add("creditlocal");
			add("debitlocal");
			add("creditori");
			add("debitori");
			add("oriamount");
			add("seq");
			add("assgrp");

			// some entry fields should excluded
			add("assgrp.id");

			add("entries.id");
			add("entries.seq");
		}
	};

	/**
	 * ThreadCache keys: the maps stored under them live for the thread, not for one print call.
	 */
	private static final String FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY = "formId2nameAndNumberPropCacheKey";
	private static final String VALUEID_2_DYN_CACHEKEY = "valueId2DynCacheKey";
	/**
	 * SQL prefix left open after the first placeholder; getSql appends the remaining ",?" marks
	 * and the closing parenthesis.
	 */
	private static final String ASSGRP_ID_SQL = "select fassgrpid from t_gl_voucherentry where fassgrpid <> 0 and fid in (?";

	private static final Log log = LogFactory.getLog(VoucherPrintNew.class);

	/**
	 * Replaces each loaded voucher's "entries" collection with rows built from the reloaded
	 * voucher, so anything the print engine loaded for entries is discarded for vouchers with a
	 * non-zero id.
	 */
	@Override
	public void afterLoadData(AfterLoadDataEvent evt) {
		super.afterLoadData(evt);
		List<DataRowSet> voucherdataRowSets = evt.getDataRowSets();
		if (voucherdataRowSets == null || voucherdataRowSets.isEmpty()) {
			return;
		}

		// Read once per call and applied to every voucher in this batch.
		PrintConfig printConfig = getPrintConfig();

		// 需要打印的凭证id集合
		List<Object> voucherIdList = voucherdataRowSets.stream()
				.map(voucher -> voucher.getField("id").getValue()).collect(Collectors.toList());

		// Returns the data source's own list, which getTemplateEntryFieldMap later trims in place.
		List<String> entryFields = getEntryFields(evt.getDataSource());

		// Has to run before getTemplateEntryFieldMap, since "assgrp" is in excludeFields and is
		// removed from entryFields there.
		boolean containAssgrp = checkContainAssgrp(entryFields);

		// 获取模板中的分录其他字段
		Map<String, Field> templateEntryFieldMap = getTemplateEntryFieldMap(voucherdataRowSets, entryFields);

		// key: formId, value: nameProp, numberProp
		Map<String, String[]> formId2nameAndNumberProp = getCachedFormDisplayPropMap();

		// 若模板中有辅助核算项字段，将所有的凭证辅助核算数据缓存
		Map<String, Map<Object, DynamicObject>> valueId2Dyn = cacheAssistIfNecessary(containAssgrp, voucherIdList,
				formId2nameAndNumberProp);

		for (DataRowSet voucherData : voucherdataRowSets) {
			Field id = voucherData.getField("id");
			// The id field must hold a Long here, otherwise the cast throws.
			long voucherId = (Long) id.getValue();
			// A zero id skips only this voucher, which keeps the entries it was loaded with.
			if (voucherId == 0L) {
				continue;
			}

			DynamicObject vou = BusinessDataServiceHelper.loadSingle(voucherId,
					MetadataServiceHelper.getDataEntityType("gl_voucher"));

			// Local currency precision is used for local amounts, while each entry's own currency
			// precision is used for original amounts.
			int amtprecision = vou.getDynamicObject("localcur").getInt("amtprecision");
			String localCurrencyNumber = vou.getDynamicObject("localcur").getString("number");
			String localCurrencySign = vou.getDynamicObject("localcur").getString("sign");

			DynamicObjectCollection col = vou.getDynamicObjectCollection("entries");

			// 对分录数据进行汇总
			List<DynamicObject> dyn = sumDataByConfig(col, printConfig.getSumfilter());

			// Accounts are needed only to order assist items in putAssgrpIfExists.
			Map<Object, DynamicObject> accountMap = getAccountMap(dyn);

			List<DataRowSet> entriesDataRowSets = new ArrayList<>(dyn.size());
			// 初始化序号
			int seq = 1;
			for (DynamicObject d : dyn) {
				DataRowSet newEntryDataRowSet = new DataRowSet();

				// 原币精度
				int precision = d.getDynamicObject("currency").getInt("amtprecision");
				String currencyNumber = d.getDynamicObject("currency").getString("number");
				String currencySign = d.getDynamicObject("currency").getString("sign");

				BigDecimal crLoc = d.getBigDecimal("creditlocal");
				BigDecimal drLoc = d.getBigDecimal("debitlocal");
				BigDecimal crOri = d.getBigDecimal("creditori");
				BigDecimal drOri = d.getBigDecimal("debitori");

				// 汇总后，若金额均为0，且设置了不打印0值，则该行不打印
				if ("1".equals(printConfig.getExcludezero()) && crLoc.compareTo(BigDecimal.ZERO) == 0
						&& drLoc.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				// Rounding mode 4 is HALF_UP: with precision 2, 12.345 becomes 12.35 and 12.344
				// becomes 12.34.
				DecimalField crLocField = new DecimalField(crLoc.setScale(amtprecision, 4));
				crLocField.setSymbol(localCurrencySign);
				crLocField.setCode(localCurrencyNumber);

				DecimalField drLocField = new DecimalField(drLoc.setScale(amtprecision, 4));
				drLocField.setSymbol(localCurrencySign);
				drLocField.setCode(localCurrencyNumber);

				DecimalField crOriField = new DecimalField(crOri.setScale(precision, 4));
				crOriField.setSymbol(currencySign);
				crOriField.setCode(currencyNumber);

				DecimalField drOriField = new DecimalField(drOri.setScale(precision, 4));
				drOriField.setSymbol(currencySign);
				drOriField.setCode(currencyNumber);

				newEntryDataRowSet.put("creditlocal", crLocField);
				newEntryDataRowSet.put("debitlocal", drLocField);
				newEntryDataRowSet.put("creditori", crOriField);
				newEntryDataRowSet.put("debitori", drOriField);
				// Original amount takes the credit side unless credit is zero; for credit 0 and
				// debit 100 it shows the debit field, 100.
				DecimalField oriAmountField = crOri.compareTo(BigDecimal.ZERO) == 0 ? drOriField : crOriField;
				newEntryDataRowSet.put("oriamount", oriAmountField);
				newEntryDataRowSet.put("seq", new IntegerField(seq++));

				if (containAssgrp) {
					// 设置辅助核算项信息
					putAssgrpIfExists(newEntryDataRowSet, d, accountMap, valueId2Dyn, formId2nameAndNumberProp);
				}

				putOtherFieldsValue(newEntryDataRowSet, d, templateEntryFieldMap);

				entriesDataRowSets.add(newEntryDataRowSet);
			}

			// Overwrites the collection loaded by the engine with the rebuilt rows.
			voucherData.put("entries", new CollectionField(entriesDataRowSets));
		}

	}

	/**
	 * Entries without an account are skipped; the result is keyed by account primary key, which
	 * putAssgrpIfExists uses to look accounts up.
	 */
	private Map<Object, DynamicObject> getAccountMap(List<DynamicObject> entries) {
		Object[] accountIdArray = entries.stream().filter(v -> null != v.get("account"))
				.map(v -> v.getDynamicObject("account").getLong("id")).toArray();
		Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accountIdArray,
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		return accountMap;
	}

	/**
	 * Assumes the main data source's first child is the entry data source and reads its query
	 * field names.
	 */
	private List<String> getEntryFields(PrtDataSource dataSource) {
		MainDataSource mainDataSource = (MainDataSource) dataSource;
		List<String> entryFields = ((PrtDataSource) mainDataSource.getChildrenDs().get(0)).getQueryField();
		log.info("entryFields: {}", entryFields);
		return entryFields;
	}

	/**
	 * Copies each remaining template field from the voucher entry, typed like the template's
	 * sample value; any failure is logged with the field and entry and rethrown as a generic
	 * KDBizException.
	 */
	private void putOtherFieldsValue(DataRowSet newEntryDataRowSet, DynamicObject voucherEntry,
			Map<String, Field> templateEntryFieldMap) {
		// other fields
		for (Map.Entry<String, Field> templateEntryFieldEntry : templateEntryFieldMap.entrySet()) {
			String fieldStr = templateEntryFieldEntry.getKey();
			Field fieldType = templateEntryFieldEntry.getValue();

			try {
				Object fieldValue = voucherEntry.get(fieldStr);

				Field field = getFieldValueByType(fieldValue, fieldType);

				newEntryDataRowSet.put(fieldStr, field);
			} catch (Exception e) {
				log.error("打印异常, fieldStr:{}, fieldType:{}, voucherEntry:{}", fieldStr, fieldType, voucherEntry, e);
				throw new KDBizException(ResManager.loadKDString("打印异常，请联系开发人员查看。", "VoucherPrintNew_0", "fi-gl-formplugin"));
			}

		}
	}

	/**
	 * The template field's class picks the wrapper, and the value is cast to match, so a value of
	 * another type throws ClassCastException, which the caller turns into KDBizException. A null
	 * value yields a null field, and a multilingual value is first reduced to its current-locale
	 * text.
	 */
	private Field getFieldValueByType(Object fieldValue, Field fieldType) {
		Object result;
		if (null == fieldValue) {
			return null;
		}

		if (fieldValue instanceof OrmLocaleValue) {
			OrmLocaleValue ormLocaleValue = (OrmLocaleValue) fieldValue;
			fieldValue = ormLocaleValue.getLocaleValue();
		}

		// A NullField template (sample value was null) is treated as text, so the value must be a
		// String.
		if (fieldType instanceof TextField || fieldType instanceof NullField) {
			result = new TextField((String) fieldValue);
		} else if (fieldType instanceof DecimalField) {
			result = new DecimalField((BigDecimal) fieldValue);
		} else if (fieldType instanceof DateTimeField) {
			result = new DateTimeField((Timestamp) fieldValue);
		} else if (fieldType instanceof LongField) {
			result = new LongField((Long) fieldValue);
		} else if (fieldType instanceof IntegerField) {
			result = new IntegerField((Integer) fieldValue);
		} else if (fieldType instanceof BigIntegerField) {
			result = new BigIntegerField((BigInteger) fieldValue);
		} else {
			result = new ObjectField(fieldValue);
		}
		return (Field) result;
	}

	/**
	 * Uses the first entry of the first voucher as the type sample for every field, so at least
	 * one loaded entry is required. Removes excludeFields from the passed list in place before
	 * building the field map.
	 */
	private Map<String, Field> getTemplateEntryFieldMap(List<DataRowSet> voucherdataRowSets,
			List<String> entryFields) {
		DataRowSet oneEntry = (DataRowSet) voucherdataRowSets.get(0).getCollectionField("entries").getValue().get(0);

		// remove excluded fields from entryFields
		entryFields.removeAll(excludeFields);
		Map<String, Field> templateEntryFieldMap = new HashMap<>(entryFields.size());
		for (String fieldStr : entryFields) {
			Field field = oneEntry.getField(fieldStr);

			templateEntryFieldMap.put(fieldStr, field);
		}
		return templateEntryFieldMap;
	}

	/**
	 * Does nothing for entries without an assist group; otherwise parses the group's JSON value,
	 * orders it by the account's check items and joins the display text with newlines.
	 */
	private void putAssgrpIfExists(DataRowSet newEntryDataRowSet, DynamicObject voucherEntry,
			Map<Object, DynamicObject> accountMap, Map<String, Map<Object, DynamicObject>> valueId2Dyn,
			Map<String, String[]> formId2nameAndNumberProp) {
		DynamicObject assgrp = voucherEntry.getDynamicObject("assgrp");
		if (assgrp == null) {
			return;
		}
		String value = assgrp.getString("value");
		JSONObject valueJson = JSONObject.parseObject(value);
		// The entry's account must be in accountMap, which holds every account of the merged
		// entries.
		JSONObject sortItems = sortItems(valueJson, accountMap.get(voucherEntry.getDynamicObject("account").getPkValue()));
		String itemStr = GLUtil.dealAssgrp(sortItems, "\n", valueId2Dyn, formId2nameAndNumberProp);
		newEntryDataRowSet.put("assgrp", new TextField(itemStr));
	}

	/**
	 * Only the three known summary modes merge; an empty or unknown setting prints every entry
	 * unmerged.
	 */
	private List<DynamicObject> sumDataByConfig(DynamicObjectCollection entries, String sumFilter) {
		if (StringUtils.isNotEmpty(sumFilter)) {
			switch (sumFilter) {
			case SUMBYACCT:
			case SUMBYACCTWITHASSGRP:
			case SUMBYACCTWTIHCF:
				return sumData(entries, sumFilter);
			default:
				break;
			}
		}
		List<DynamicObject> dyn = new ArrayList<>(entries);
		return dyn;
	}

	/**
	 * The stored setting is normally a JSON map with "sumfilter" and "excludezero"; when parsing
	 * throws, the whole string is taken as the summary mode, the older format, and excludezero
	 * stays null.
	 */
	private PrintConfig getPrintConfig() {
		PrintConfig printConfig = new PrintConfig();
		String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), CONFIG_CUSTOM);
		try {
			Map<String, String> cusdata = SerializationUtils.fromJsonString(settingData, Map.class);
			printConfig.setSumfilter(cusdata.get("sumfilter"));
			printConfig.setExcludezero(cusdata.get("excludezero"));
		} catch (Exception ex) {
			// 兼容升级，早期的配置数据中只有单据汇总配置
			printConfig.setSumfilter(settingData);
		}
		return printConfig;
	}

	/**
	 * When the template lacks an assist field, an empty map is returned and no assist data is
	 * queried.
	 */
	private Map<String, Map<Object, DynamicObject>> cacheAssistIfNecessary(boolean containAssgrp, List<Object> voucherIdList, Map<String, String[]> formId2nameAndNumberProp) {
		// key: formId, value: <key: valueId, value: value Dy>
		Map<String, Map<Object, DynamicObject>> valueId2Dyn = new HashMap<>(1);
		if (containAssgrp) {
			valueId2Dyn = cacheAssist(voucherIdList, formId2nameAndNumberProp);
		}
		return valueId2Dyn;
	}

	private boolean checkContainAssgrp(List<String> entryFields) {
		for (String entryField : entryFields) {
			// 仅在模板中含辅助核算项字段时，才加载并缓存辅助核算数据
			if ("assgrp".equals(entryField)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按汇总方式，以科目id+（辅助核算id或现金流量项目id）+币别id+计量单位id+借贷方向为键汇总
	 */
	private List<DynamicObject> sumData(Collection<DynamicObject> Values, String sumType) {
		String key = "";
		// LinkedHashMap keeps merged rows in the order their keys first appear.
		Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>();
		for (DynamicObject obj : Values) {
			// sum voucher entries by account & currencyId & measureunitId & entrydc

			switch (sumType) {
			case SUMBYACCT:
				key = obj.getString("account.id") + "-" + obj.getString("currency.id") + "-"
						+ obj.getString("measureunit.id") + "-" + obj.getString("entrydc");
				break;
			case SUMBYACCTWITHASSGRP:
				key = obj.getString("account.id") + "-" + obj.getString("assgrp.id") + "-"
						+ obj.getString("currency.id") + "-" + obj.getString("measureunit.id") + "-"
						+ obj.getString("entrydc");
				break;
			case SUMBYACCTWTIHCF:
				key = obj.getString("account.id") + "-" + obj.getString("maincfitem.id") + "-"
						+ obj.getString("currency.id") + "-" + obj.getString("measureunit.id") + "-"
						+ obj.getString("entrydc");
				break;
			default:
				break;
			}

			// Only the four amount fields are added; every other field keeps the value of the
			// first entry with that key. Example: two debit entries on the same account, currency
			// and unit with local debits 100 and 50 become one row with 150.
			if (map.containsKey(key)) {

				DynamicObject o = map.get(key);

				o.set("creditori", obj.getBigDecimal("creditori").add(o.getBigDecimal("creditori")));
				o.set("debitori", obj.getBigDecimal("debitori").add(o.getBigDecimal("debitori")));
				o.set("creditlocal", obj.getBigDecimal("creditlocal").add(o.getBigDecimal("creditlocal")));
				o.set("debitlocal", obj.getBigDecimal("debitlocal").add(o.getBigDecimal("debitlocal")));

			} else {
				// The first entry is cloned so that sums accumulate on the copy and the loaded
				// voucher's entries stay unchanged.
				DynamicObject newObj = (DynamicObject) new CloneUtils(false, false).clone(obj.getDataEntityType(), obj);
				// sumByAccount or sumByCashFlowItem, clear unmatched fields
				if (sumType.equals(SUMBYACCT)) {
					newObj.set("assgrp", null); // assgrp unmatched.
					newObj.set("maincfitem", null); // cf item unmatched
				} else if (sumType.equals(SUMBYACCTWTIHCF)) {
					newObj.set("assgrp", null); // assgrp unmatched.
				}

				map.put(key, newObj);
			}
		}
		return new ArrayList<>(map.values());
	}

	/**
	 * 辅助项按基础资料设置排序
	 */
	private JSONObject sortItems(JSONObject valueJson, DynamicObject account) {
		DynamicObjectCollection dynamicObjectCollection = account.getDynamicObjectCollection("checkitementry");
		dynamicObjectCollection.sort(Comparator.comparingInt(item -> item.getInt("seq")));
		JSONObject js = new JSONObject(true);

		for (DynamicObject entry : dynamicObjectCollection) {
			String flexfield = entry.getDynamicObject("asstactitem").getString("flexfield");
			Object objId = valueJson.get(flexfield);
			if (null != objId) {
				js.put(flexfield, objId);
			}
		}
		return js;
	}

	/** formId2nameAndNumberPropMap*/
	private Map<String, String[]> getCachedFormDisplayPropMap(){
		// Each ThreadCache getter below creates its map or list on first access in the thread and
		// returns the same instance afterwards.
		return ThreadCache.get(FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY, () -> new HashMap<>(16));
	}

	/** cached formId2valueIds in table*/
	private Map<String, Set<Object>> getCachedFormIdValuesMap(){
		return ThreadCache.get("formId2valueIds", () -> new HashMap<>(16));
	}

	/** cached the user querying voucher pks */
	private List<Object> getCachedPkIds(){
		return ThreadCache.get("voucher_print_pkids", () -> new ArrayList<>(10));
	}

	/**cached the value dyn of formId */
	private Map<String, Map<Object, DynamicObject>> getCachedValueIdDynMap(){
		return ThreadCache.get(VALUEID_2_DYN_CACHEKEY, () -> new HashMap<>(16));
	}

	private Map<String, String> getCachedFlexFieldFormIdMap() {
		return ThreadCache.get("flexField2FormId", () -> new HashMap<>(16));
	}

	/**
	 *  将所有的凭证辅助核算数据缓存
	 */
	private Map<String, Map<Object, DynamicObject>> cacheAssist(List<Object> pkIds, Map<String, String[]> cachedFormDisplayPropMap) {
		// Only voucher ids not yet handled on this thread are queried; they are marked as handled
		// before the query runs.
		List<Object> cachedPkIds = getCachedPkIds(); // 从cache中查询已查询到的pks
        List<Object> batchPkIds = new ArrayList<>(pkIds);
        batchPkIds.removeAll(cachedPkIds); // 将待执行sql的pks: pkIds - cachedPkIds

        cachedPkIds.addAll(batchPkIds); // 将执行sql的pks更新到cachedPkIds
		Map<String, Map<Object, DynamicObject>> cachedValueIdDynMap = getCachedValueIdDynMap();
		if(batchPkIds.isEmpty()){
			return cachedValueIdDynMap;
		}

		// 1.根据凭证id 查询辅助核算id
		String sql = getSql(batchPkIds.size(), ASSGRP_ID_SQL, "fassgrpid");

		Object[] params = batchPkIds.toArray();

		Set<Long> assgrpIds = new HashSet<>(1);
		try( DataSet rows = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), sql, params)) {
			for (Row row : rows) {
				assgrpIds.add(row.getLong("fassgrpid"));
			}
		}

		// Without assist groups the cached map from earlier calls is returned unchanged.
		if(assgrpIds.isEmpty()){
			// 若没有用辅助核算项，则直接返回,避免无效循环和sql
			return cachedValueIdDynMap;
		}

		// 2.根据辅助核算id 查询辅助核算项的动态对象 json串
		Set<String> assgrpValues = new HashSet<>(assgrpIds.size());
		// Each gl_assist row stores its assist values as a JSON string in "assvals".
		try( DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist", "assvals", new QFilter[]{new QFilter("id","in",assgrpIds)}, null)) {
			for (Row row : rows) {
				assgrpValues.add(row.getString("assvals"));
			}
		}

		// 3.将所有的json 串解析，并分表收集对应的辅助项的值id
		Map<String, Set<Object>> cachedFormIdValuesMap = getCachedFormIdValuesMap();
		// 处理辅助核算，收集资料信息和资料id信息；资料信息包括名称、编码
		GLUtil.batchDealAssgrp(assgrpValues, getCachedFlexFieldFormIdMap(), cachedFormDisplayPropMap, cachedFormIdValuesMap);

		// 4.根据资料id 去资料表查询动态对象
		for (Map.Entry<String, Set<Object>> assistValueEntry : cachedFormIdValuesMap.entrySet()) {
			// 根据formid获取名称、编码
			String key = assistValueEntry.getKey();
			// fields[0] is the name property and fields[1] the number property of the form, as
			// filled by batchDealAssgrp.
			String[] fields = cachedFormDisplayPropMap.get(key);
			// 查询id,fields
			DynamicObjectCollection assists = QueryServiceHelper.query(key, "id,"+fields[0]+","+fields[1],
					new QFilter[] { new QFilter("id", "in", assistValueEntry.getValue()) });

			// 获取key 的map,若没有则创建
			Map<Object, DynamicObject> idDynMap = cachedValueIdDynMap.computeIfAbsent(key, k -> new HashMap<>(assists.size()));

			// 填充idDynMap数据
			for (DynamicObject assist : assists) {
				// Rows are keyed by their id so GLUtil.dealAssgrp can resolve assist values to
				// names and numbers.
				idDynMap.put(assist.get("id"), assist);
			}
		}
		return cachedValueIdDynMap;
	}

	/**
	 * Appends size - 1 placeholders because the prefix already holds the first one; cacheAssist
	 * never calls this with an empty id list.
	 */
	private String getSql(int size, String sql, String groupBy) {
		StringBuilder sb = new StringBuilder(sql);
		for (int i = 0; i < size-1; i++) {
			sb.append(",?");
		}
		sb.append(")");
		if (groupBy != null) {
			sb.append(" group by ");
			sb.append(groupBy);
		}
		return sb.toString();
	}

	/**
	 * Holds the two raw string settings read by getPrintConfig: the summary mode and the
	 * exclude-zero flag, "1" meaning skip zero rows.
	 */
	private static class PrintConfig {

		private String sumfilter;

		private String excludezero;

		public String getSumfilter() {
			return sumfilter;
		}

		public void setSumfilter(String sumfilter) {
			this.sumfilter = sumfilter;
		}

		public String getExcludezero() {
			return excludezero;
		}

		public void setExcludezero(String excludezero) {
			this.excludezero = excludezero;
		}
	}

}
