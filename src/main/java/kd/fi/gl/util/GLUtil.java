package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.formplugin.voucher.VchRelationId;
import kd.fi.gl.formplugin.voucher.VoucherRelationHelper;

/**
 * 总账工具: periods, accounts, exchange rates, permissions, system parameters and the list filters
 * that the general ledger's forms share.
 */
public class GLUtil {

    /**
     * The end period of a balance row that still holds (it has no later row): balances carry
     * forward in rows whose endperiod is this value.
     */
    public static final long MAX_PERIOD = 999999999999L;

    /**
     * A period id is its period type's id times this, plus year times 100 plus period number, so
     * that {@code periodId / TYPE_PERIOD_L} is the period type.
     */
    public static final long TYPE_PERIOD_L = 1000000L;

    private static final String PERIOD = "bd_period";
    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,"
            + "isadjustperiod";
    private static final String ACCOUNT = "bd_accountview";
    private static final String ASSIST_TYPE = "bd_asstacttype";
    /** 反结账打开的期间: the periods before a book's current one that are open again. */
    private static final String OPEN_PERIOD = "gl_openperiod";

    private GLUtil() {
    }

    /**
     * 总账系统参数: the general ledger's parameter of an org; null when it is not set.
     */
    public static Object getSystemParam(String key, Long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache("gl", orgId, key);
    }

    /** 是否启用业务凭证 (parameter enablebizvoucher). */
    public static boolean getEnableBizVoucherBySysParam(Long orgId) {
        return Boolean.TRUE.equals(getSystemParam("enablebizvoucher", orgId));
    }

    /**
     * The account field that shows an account's name: fullname when the org's parameter
     * showacctfullname is on, else name.
     */
    public static String getAcctNameBySysParam(Long orgId) {
        return Boolean.TRUE.equals(getSystemParam("showacctfullname", orgId)) ? "fullname" : "name";
    }

    // ---- periods ----

    /**
     * The normal (not adjusting) period of a period type that holds the date; null when none does or no date is given.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        if (date == null) {
            return null;
        }
        DynamicObjectCollection periods = getPeriodByDate(date, PERIOD_FIELDS, periodTypeId, Boolean.FALSE);
        return periods.isEmpty() ? null : periods.get(0);
    }

    /**
     * The periods of a period type that hold the date, adjusting ones included, in id order.
     */
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectFields, long periodTypeId) {
        return getPeriodByDate(date, selectFields, periodTypeId, Boolean.TRUE);
    }

    /**
     * The periods of a period type that hold the date, in id order, with adjusting periods only
     * when asked.
     */
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectFields, long periodTypeId,
            Boolean includeAdjust) {
        Date day = DateUtils.getDataFormat(date, true);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        filters.add(new QFilter("begindate", "<=", day));
        filters.add(new QFilter("enddate", ">=", day));
        if (!Boolean.TRUE.equals(includeAdjust)) {
            filters.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        }
        return QueryServiceHelper.query(PERIOD, selectFields, filters.toArray(new QFilter[0]), "id");
    }

    /** The ids of the periods of any type that overlap the date range. */
    public static Set<Long> getPeriodIdSet(Date begin, Date end) {
        return periodIds(begin, end, new ArrayList<>());
    }

    /** The ids of the periods of a type that overlap the date range, adjusting ones only when asked. */
    public static Set<Long> getPeriodIdSet(Date begin, Date end, long periodTypeId, Boolean includeAdjust) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        if (!Boolean.TRUE.equals(includeAdjust)) {
            filters.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        }
        return periodIds(begin, end, filters);
    }

    private static Set<Long> periodIds(Date begin, Date end, List<QFilter> filters) {
        filters.add(new QFilter("begindate", "<=", DateUtils.getDataFormat(end, true)));
        filters.add(new QFilter("enddate", ">=", DateUtils.getDataFormat(begin, true)));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject period : QueryServiceHelper.query(PERIOD, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /** The normal period after this one in its period type; null at the last. */
    public static DynamicObject getNextPeriod(long periodId) {
        return periodAt(periodId, 1);
    }

    /** The normal period before this one in its period type; null at the first. */
    public static DynamicObject getPreviousPeriod(long periodId) {
        return periodAt(periodId, -1);
    }

    /**
     * The id of the last of {@code count} normal periods that start at this one; the last period
     * there is when fewer follow.
     */
    public static Long getMaxPeriodIdByCount(long startPeriodId, int count) {
        List<DynamicObject> periods = periodsOfTypeOf(startPeriodId);
        int start = indexOf(periods, startPeriodId);
        if (start < 0) {
            return startPeriodId;
        }
        int last = Math.min(periods.size() - 1, start + Math.max(count, 1) - 1);
        return periods.get(last).getLong("id");
    }

    /** The normal periods of the period's type, in year and number order. */
    static List<DynamicObject> periodsOfTypeOf(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, "periodtype",
                new QFilter[] {new QFilter("id", "=", periodId)});
        if (period == null) {
            return Collections.emptyList();
        }
        return QueryServiceHelper.query(PERIOD, PERIOD_FIELDS,
                new QFilter[] {new QFilter("periodtype", "=", period.getLong("periodtype")),
                    new QFilter("isadjustperiod", "=", Boolean.FALSE)}, "periodyear,periodnumber");
    }

    private static int indexOf(List<DynamicObject> periods, long periodId) {
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i).getLong("id") == periodId) {
                return i;
            }
        }
        return -1;
    }

    private static DynamicObject periodAt(long periodId, int offset) {
        List<DynamicObject> periods = periodsOfTypeOf(periodId);
        int i = indexOf(periods, periodId);
        return i < 0 || i + offset < 0 || i + offset >= periods.size() ? null : periods.get(i + offset);
    }

    /**
     * 打开的期间: the periods before the book's current one in which the org's book of this type
     * still takes vouchers.
     */
    public static List<Long> getOpenPeriod(long orgId, long bookTypeId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject open : QueryServiceHelper.query(OPEN_PERIOD, "period",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)}, "period")) {
            ids.add(open.getLong("period"));
        }
        return ids;
    }

    // ---- accounts ----

    /** 损益类科目: an account with a profit-and-loss type other than "0". */
    public static boolean isPLAcct(DynamicObject account) {
        if (account == null) {
            return false;
        }
        String plType = account.getString("pltype");
        return plType != null && !plType.trim().isEmpty() && !"0".equals(plType);
    }

    /** 现金类科目: a cash, bank or cash-equivalent account. */
    public static boolean isCashAcct(DynamicObject account) {
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank")
                || account.getBoolean("iscashequivalent"));
    }

    /**
     * Adds to {@code leafIds} the accounts under each of {@code accountIds}, following the parent
     * links: only the leaves (a given leaf itself too) when {@code onlyLeaf}, else all below it.
     */
    public static void getLeafIds(HashSet<Long> accountIds, HashSet<Long> leafIds, boolean onlyLeaf) {
        Set<Long> seen = new HashSet<>();
        Set<Long> level = new HashSet<>(accountIds);
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "id,isleaf",
                new QFilter[] {new QFilter("id", "in", accountIds)})) {
            if (onlyLeaf && account.getBoolean("isleaf")) {
                leafIds.add(account.getLong("id"));
            }
        }
        while (!level.isEmpty()) {
            seen.addAll(level);
            Set<Long> next = new HashSet<>();
            for (DynamicObject child : QueryServiceHelper.query(ACCOUNT, "id,isleaf",
                    new QFilter[] {new QFilter("parent", "in", level)})) {
                long id = child.getLong("id");
                if (!seen.contains(id)) {
                    next.add(id);
                    if (!onlyLeaf || child.getBoolean("isleaf")) {
                        leafIds.add(id);
                    }
                }
            }
            level = next;
        }
    }

    /** 科目最新版本的失效日期: the end date of an account version that still holds. */
    public static Date getEndDate() {
        return AccountVersionUtil.getEndDate();
    }

    /**
     * 最新版本过滤: whether the filter keeps only the accounts' versions that still hold, i.e. it
     * is {@code enddate = }{@link #getEndDate()}.
     */
    public static boolean isLastVersionFilter(QFilter filter) {
        return filter != null && "enddate".equalsIgnoreCase(filter.getProperty()) && "=".equals(filter.getCP())
                && filter.getValue() instanceof Date && filter.getValue().equals(getEndDate());
    }

    /**
     * The version of an account (by its master id) that the org may use and that holds on the
     * date; null when there is none.
     */
    public static DynamicObject getAccIdByMasterId(Long orgId, Long masterId, Date date) {
        return QueryServiceHelper.queryOne(ACCOUNT, "id,number,name,masterid",
                new QFilter[] {new QFilter("masterid", "=", masterId), new QFilter("startdate", "<=", date),
                    new QFilter("enddate", ">", date), BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId)});
    }

    /**
     * The ids of the objects of an entity with these master ids that also pass the filter; at most
     * {@code top} of them, all when it is negative.
     */
    public static List<Object> getIdsByMasterIds(String entity, Set<Long> masterIds, QFilter filter, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, "id",
                new QFilter[] {new QFilter("masterid", "in", masterIds), filter}, "id")) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(o.get("id"));
        }
        return ids;
    }

    /** The assist dimensions (核算维度) that the org may use. */
    public static List<Object> getAssistPKByOrg(long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject type : QueryServiceHelper.query(ASSIST_TYPE, "id",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(ASSIST_TYPE, orgId)}, "id")) {
            ids.add(type.get("id"));
        }
        return ids;
    }

    /** The deepest level of the cash flow items that the org may use; 1 when it has none. */
    public static int getCFItemMaxLevel(Object orgId) {
        int max = 1;
        for (DynamicObject item : QueryServiceHelper.query("gl_cashflowitem", "level",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId == null ? 0L : transferStr2Long(orgId.toString()))})) {
            max = Math.max(max, item.getInt("level"));
        }
        return max;
    }

    // ---- exchange rates ----

    /** The rate of a currency to another in a rate table on a date; 1 between a currency and itself. */
    public static BigDecimal getExchangeRate(long exrateTableId, long oriCurrencyId, long localCurrencyId, Date date) {
        if (oriCurrencyId == localCurrencyId) {
            return BigDecimal.ONE;
        }
        return BaseDataServiceHelper.getExchangeRate(exrateTableId, oriCurrencyId, localCurrencyId, date);
    }

    /** The decimal places of that rate as the rate table gives it; 8 when it gives none. */
    public static int getRatePrecision(long exrateTableId, long oriCurrencyId, long localCurrencyId, Date date) {
        BigDecimal rate = getExchangeRate(exrateTableId, oriCurrencyId, localCurrencyId, date);
        return rate == null ? 8 : Math.max(rate.scale(), 0);
    }

    // ---- permissions ----

    /** Whether the user holds the permission item on the entity in the org. */
    public static boolean hasPermission(String permItemId, long orgId, String entityId) {
        return PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), Long.valueOf(orgId),
                "gl", entityId, permItemId) != 0;
    }

    /** Whether the user holds the permission item on the entity in every one of the orgs. */
    public static boolean hasPermission(String permItemId, List<Long> orgIds, String entityId) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        return PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), "DIM_ORG", orgIds,
                appId, entityId, permItemId) == 1;
    }

    // ---- list filters and page state ----

    /**
     * The ids a list's filter holds for a field such as "org.id", blanks left out; null when it
     * holds none.
     */
    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        ControlFilters filters = ((IListView) view).getControlFilters();
        List<Object> values = filters == null ? null : filters.getFilter(fieldName);
        if (values == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (Object v : values) {
            Long id = transferStr2Long(v == null ? null : v.toString());
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    /** The first id of {@link #getCustomFilterIds}; null when there is none. */
    public static Long getCustomFilterId(IFormView view, String fieldName) {
        List<Long> ids = getCustomFilterIds(view, fieldName);
        return ids == null ? null : ids.get(0);
    }

    /**
     * The org a list's filter starts with: the one the page already chose (page cache
     * "defaultOrg"), else the default of the orgs whose books the user may view for the entity.
     */
    public static Long getFilterInitDefOrgId(IPageCache pageCache, String entityId) {
        String cached = pageCache.get("defaultOrg");
        if (cached != null && !cached.trim().isEmpty()) {
            return Long.valueOf(cached.trim());
        }
        Long orgId = GlFormUtil.getDefaultAcctOrg(
                kd.fi.gl.accsys.AccSysUtil.getAcctOrgPkList(entityId, false, PermissonType.VIEW));
        if (orgId != null) {
            pageCache.put("defaultOrg", orgId.toString());
        }
        return orgId;
    }

    /** A serialisable value as text, to keep in a page cache or hand on as a custom param. */
    public static String toSerializedString(Object value) {
        return SerializationUtils.serializeToBase64(value);
    }

    /** The value that {@link #toSerializedString} wrote. */
    public static Object fromSerializedString(String text) {
        return SerializationUtils.deSerializeFromBase64(text);
    }

    // ---- small helpers ----

    /** A number as a Long; 0 when the text is blank or not a number. */
    public static Long transferStr2Long(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** The exception with its stack trace, for the log. */
    public static String printError(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The column names of a data set, in a list the caller may change. */
    public static List<String> getDataSetCols(DataSet ds) {
        return new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
    }

    /** The messages of a failed operation, one a line; its message when it has none. */
    public static String getErrorInfoByOperationResult(OperationResult result) {
        String infos = result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage())
                .collect(Collectors.joining("\n"));
        return infos.isEmpty() ? result.getMessage() : infos;
    }

    // ---- upstream bills ----

    /** The bills the vouchers were made from: bill id to its entity. */
    public static Map<Long, String> getVoucherLinkUpBills(List<Long> voucherIds) {
        Map<Long, String> bills = new LinkedHashMap<>();
        for (Long voucherId : voucherIds) {
            for (VchRelationId relation : VoucherRelationHelper.getVoucherRelationIds(voucherId)) {
                bills.put(relation.getBillId(), relation.getEntityId());
            }
        }
        return bills;
    }

    /** Same as {@link #getVoucherLinkUpBills}. */
    public static Map<Long, String> getVoucherLinkUpBillsInFast(List<Long> voucherIds) {
        return getVoucherLinkUpBills(voucherIds);
    }

    // ---- assist groups (辅助核算) ----

    /**
     * Collects from assist group values (JSON of flex field to value) what is needed to show them:
     * each flex field's entity, each entity's name and number properties, and the value ids by
     * entity. Text dimensions have no entity and are left out.
     */
    public static void batchDealAssgrp(Set<String> assgrpValues, Map<String, String> flexField2FormId,
            Map<String, String[]> formId2nameNumberProp, Map<String, Set<Object>> formId2valueIds) {
        for (String value : assgrpValues) {
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Object> item : JSONObject.parseObject(value).entrySet()) {
                String formId = flexField2FormId.computeIfAbsent(item.getKey(), f -> formIdOf(assistType(f)));
                if (formId == null || formId.isEmpty() || item.getValue() == null) {
                    continue;
                }
                formId2nameNumberProp.computeIfAbsent(formId, f -> new String[] {"name", "number"});
                formId2valueIds.computeIfAbsent(formId, f -> new HashSet<>()).add(item.getValue());
            }
        }
    }

    /**
     * An assist group's values as text, one "dimension:number name" a value, joined by the
     * separator; a value whose object is not among the loaded ones shows as it is.
     */
    public static String dealAssgrp(JSONObject values, String separator, Map<String, Map<Object, DynamicObject>> valueId2Dyn,
            Map<String, String[]> formId2nameNumberProp) {
        StringJoiner text = new StringJoiner(separator);
        for (Map.Entry<String, Object> item : values.entrySet()) {
            DynamicObject type = assistType(item.getKey());
            String typeName = type == null ? item.getKey() : type.getString("name");
            String formId = formIdOf(type);
            DynamicObject valueDyn = null;
            Map<Object, DynamicObject> loaded = formId == null ? null : valueId2Dyn.get(formId);
            if (loaded != null) {
                valueDyn = loaded.get(item.getValue());
                if (valueDyn == null) {
                    valueDyn = loaded.get(transferStr2Long(String.valueOf(item.getValue())));
                }
            }
            String shown;
            if (valueDyn == null) {
                shown = String.valueOf(item.getValue());
            } else {
                String[] props = formId2nameNumberProp.getOrDefault(formId, new String[] {"name", "number"});
                shown = valueDyn.getString(props[1]) + " " + valueDyn.getString(props[0]);
            }
            text.add(typeName + ":" + shown);
        }
        return text.toString();
    }

    private static DynamicObject assistType(String flexField) {
        return QueryServiceHelper.queryOne(ASSIST_TYPE, "id,name,valuetype,valuesource",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
    }

    /**
     * The entity an assist type's values are objects of: its value source for base data (type "1"),
     * the assistant data for type "2"; null for a text dimension.
     */
    private static String formIdOf(DynamicObject type) {
        return type == null ? null
                : AssistValueType.valueEntityId(type.getString("valuetype"), type.getString("valuesource"));
    }
}
