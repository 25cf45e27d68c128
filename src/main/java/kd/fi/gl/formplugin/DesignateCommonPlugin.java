package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.SystemParamHelper;

/**
 * Base of the two cash-flow designation forms (补充资料指定 and T型账户指定). The head fields org,
 * booktype, startperiod and endperiod are the filter; on each change (and when the form opens) the
 * filter is kept in the page cache as a {@link FilterContext} and the subclass queries its tree. The
 * tree rows hold a key of the page-cache map key -> voucher ids instead of the ids themselves.
 * Also the checks and drill-throughs both forms share.
 */
public abstract class DesignateCommonPlugin extends AbstractFormPlugin {
    protected static final String KEY_ORG = "org";
    protected static final String KEY_BOOKTYPE = "booktype";
    protected static final String KEY_STARTPERIOD = "startperiod";
    protected static final String KEY_ENDPERIOD = "endperiod";
    protected static final String KEY_CURRENCY = "currency";
    private static final String CACHE_FILTER = "filterContext";
    private static final String CACHE_VOUCHER_IDS = "infoKeyVoucherIds";
    private static final String CACHE_ID_SEQ = "infoKeySeq";

    /** Builds the tree of the filter's vouchers. */
    protected abstract void doQuery(FilterContext filterContext);

    /** Updates the view after a query. */
    protected abstract void doUpdateView();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        Object orgParam = getView().getFormShowParameter().getCustomParam(KEY_ORG);
        Long orgId = orgParam == null ? Long.valueOf(RequestContext.get().getOrgId()) : Long.valueOf(orgParam.toString());
        Object bookTypeParam = getView().getFormShowParameter().getCustomParam(KEY_BOOKTYPE);
        AccountBookInfo book = bookTypeParam == null ? AccSysUtil.getDefaultBookFromAccSys(orgId)
                : AccSysUtil.getBookFromAccSys(orgId, Long.parseLong(bookTypeParam.toString()));
        model.beginInit();
        model.setValue(KEY_ORG, orgId);
        if (book != null) {
            model.setValue(KEY_BOOKTYPE, book.getBookTypeId());
            setBookPeriodAndCurrency(book);
        }
        // The opener may name the periods (startperiod, endperiod); one period alone is both.
        Object startParam = getView().getFormShowParameter().getCustomParam(KEY_STARTPERIOD);
        Object endParam = getView().getFormShowParameter().getCustomParam(KEY_ENDPERIOD);
        if (startParam != null) {
            model.setValue(KEY_STARTPERIOD, Long.valueOf(startParam.toString()));
            model.setValue(KEY_ENDPERIOD, Long.valueOf((endParam == null ? startParam : endParam).toString()));
        }
        model.endInit();
        getView().updateView();
        refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (!KEY_ORG.equals(key) && !KEY_BOOKTYPE.equals(key) && !KEY_STARTPERIOD.equals(key)
                && !KEY_ENDPERIOD.equals(key)) {
            return;
        }
        if (KEY_ORG.equals(key) || KEY_BOOKTYPE.equals(key)) {
            // A new book starts on its current period in its own currency.
            Long orgId = getId(KEY_ORG);
            Long bookTypeId = getId(KEY_BOOKTYPE);
            AccountBookInfo book = orgId == null || bookTypeId == null ? null
                    : AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (book != null) {
                getModel().beginInit();
                setBookPeriodAndCurrency(book);
                getModel().endInit();
                getView().updateView();
            }
        }
        refresh();
    }

    private void setBookPeriodAndCurrency(AccountBookInfo book) {
        IDataModel model = getModel();
        model.setValue(KEY_STARTPERIOD, book.getCurPeriodId());
        model.setValue(KEY_ENDPERIOD, book.getCurPeriodId());
        model.setValue(KEY_CURRENCY, book.getBaseCurrencyId());
    }

    /** Keeps the head's filter in the page cache, clears the voucher-id map and queries again. */
    protected void refresh() {
        JSONObject filter = new JSONObject();
        filter.put("orgId", getId(KEY_ORG));
        filter.put("bookTypeId", getId(KEY_BOOKTYPE));
        filter.put("startPeriodId", getId(KEY_STARTPERIOD));
        filter.put("endPeriodId", getId(KEY_ENDPERIOD));
        getPageCache().put(CACHE_FILTER, filter.toJSONString());
        getPageCache().remove(CACHE_VOUCHER_IDS);
        doQuery(getFilterContextFromPageCache());
        doUpdateView();
    }

    private Long getId(String key) {
        DynamicObject value = (DynamicObject) getModel().getValue(key);
        return value == null ? null : value.getLong("id");
    }

    /** A new context from the cached filter on each call, so a caller may change its QFilter. */
    protected FilterContext getFilterContextFromPageCache() {
        String json = getPageCache().get(CACHE_FILTER);
        JSONObject filter = json == null ? new JSONObject() : JSON.parseObject(json);
        return new FilterContext(filter.getLong("orgId"), filter.getLong("bookTypeId"),
                filter.getLong("startPeriodId"), filter.getLong("endPeriodId"));
    }

    /** The map of row key -> voucher ids kept for the page. */
    protected Map<Long, Set<Long>> getCache() {
        String json = getPageCache().get(CACHE_VOUCHER_IDS);
        if (json == null) {
            return new HashMap<>();
        }
        return JSON.parseObject(json, new TypeReference<Map<Long, Set<Long>>>() {
        });
    }

    protected void putCache(Map<Long, Set<Long>> key2VoucherIds) {
        getPageCache().put(CACHE_VOUCHER_IDS, JSON.toJSONString(key2VoucherIds));
    }

    /** The voucher ids of a row's key (the text kept in the row); null when the key is not cached. */
    protected Set<Long> getCacheVoucherIds(String infoKey) {
        if (infoKey == null || infoKey.trim().isEmpty()) {
            return null;
        }
        return getCache().get(Long.valueOf(infoKey.trim()));
    }

    /** New row keys, unique within the page. */
    protected long[] batchGenGlobalIds(int count) {
        String seq = getPageCache().get(CACHE_ID_SEQ);
        long last = seq == null ? 0L : Long.parseLong(seq);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ++last;
        }
        getPageCache().put(CACHE_ID_SEQ, String.valueOf(last));
        return ids;
    }

    protected void checkParam(QFilter qFilter) {
        if (qFilter == null) {
            throw new KDBizException(ResManager.loadKDString("查询条件为空，请刷新后重试。", "DesignateCommonPlugin_0",
                    "fi-gl-formplugin"));
        }
    }

    /**
     * Null when the book has a current period; a message otherwise (a book that has not started
     * cannot take cash-flow designations).
     */
    protected String checkPeriod(AccountBookInfo book, Set<Long> voucherIds) {
        if (book == null || book.getCurPeriodId() == 0L) {
            return ResManager.loadKDString("账簿没有当前期间，不能指定现金流量。", "DesignateCommonPlugin_1", "fi-gl-formplugin");
        }
        return null;
    }

    /**
     * True when a voucher lies before its book's current period (a closed period) and the org's
     * parameter mdifyhiscfitem (修改结账期间现金流量) is off.
     */
    protected boolean checkModifyHisCf(Set<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return false;
        }
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id, org, booktype, period",
                new QFilter("id", "in", voucherIds).toArray());
        Map<String, AccountBookInfo> books = new HashMap<>();
        for (DynamicObject voucher : vouchers) {
            long orgId = voucher.getLong("org");
            long bookTypeId = voucher.getLong("booktype");
            AccountBookInfo book = books.computeIfAbsent(orgId + "_" + bookTypeId,
                    k -> AccSysUtil.getBookFromAccSys(orgId, bookTypeId));
            if (book != null && voucher.getLong("period") < book.getCurPeriodId()
                    && !SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false)) {
                return true;
            }
        }
        return false;
    }

    /** The accounts of the filter's book: id -> node, each node linked to its parent account. */
    protected Map<Object, TreeNode> getAccountMap() {
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        Map<Object, TreeNode> map = new LinkedHashMap<>();
        if (book == null) {
            return map;
        }
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                "id, masterid, number, name, level, parent", new QFilter("accounttable", "=", book.getAccountTableId())
                        .toArray(), "number");
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject account : accounts) {
            long id = account.getLong("id");
            TreeNode node = new TreeNode(id, account.getLong("masterid"));
            node.setPropValue("number", account.getString("number"));
            node.setPropValue("name", account.getString("name"));
            node.setPropValue("level", account.getInt("level"));
            map.put(id, node);
            parents.put(id, account.getLong("parent"));
        }
        parents.forEach((id, parentId) -> {
            TreeNode parent = map.get(parentId);
            if (parent != null) {
                map.get(id).setParent(parent);
            }
        });
        return map;
    }

    /** Opens the voucher list on the vouchers of the filter. */
    protected void hyperVoucher(QFilter filter) {
        FilterContext filterContext = getFilterContextFromPageCache();
        ListShowParameter parameter = ShowFormHelper.createShowListForm("gl_voucher", false);
        parameter.setCustomParam("source", "CashFlowDesignate");
        parameter.setCustomParam("org", String.valueOf(filterContext.getOrgId()));
        parameter.setCustomParam("filter", filter.toSerializedString());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * Opens the cash-flow list (gl_cashflowlist) on the vouchers of a row, limited to the item
     * number when one is given; type is "main" (主表项目) or "supp" (补充资料项目).
     */
    protected void hyperCashFlowList(String number, Set<Long> voucherIds, String type) {
        FilterContext filterContext = getFilterContextFromPageCache();
        ListShowParameter parameter = ShowFormHelper.createShowListForm("gl_cashflowlist", false);
        parameter.setCustomParam("source", "main".equals(type) ? "MainDesignate" : "CashFlowDesignate");
        parameter.setCustomParam("org", String.valueOf(filterContext.getOrgId()));
        parameter.setCustomParam("booktype", String.valueOf(filterContext.getBookTypeId()));
        parameter.setCustomParam("ids", new JSONArray(new ArrayList<Object>(voucherIds == null ? new HashSet<>() : voucherIds)));
        parameter.setCustomParam("num", number);
        parameter.setCustomParam("type", type);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /**
     * Turns the groups into preset parameters (one per group, in order) and collects their voucher
     * ids; a message when there is no group.
     */
    protected String initPresetParamAndVoucherIds(Map<String, PresetCashFlowDesignate> groups,
            List<PresetCashFlowItemParam> params, Set<Long> voucherIds) {
        if (groups == null || groups.isEmpty()) {
            return ResManager.loadKDString("没有需要指定现金流量的凭证分录。", "DesignateCommonPlugin_2", "fi-gl-formplugin");
        }
        for (PresetCashFlowDesignate group : groups.values()) {
            params.add(buildPresetParam(group));
            voucherIds.addAll(group.getEntryIds());
        }
        return null;
    }

    /** The preset mapping key of a group: account, long number, assist group, side, item type. */
    protected PresetCashFlowItemParam buildPresetParam(PresetCashFlowDesignate group) {
        return new PresetCashFlowItemParam(group.getAcctId(), group.getAcctLongNumber(), group.getAssgrpId(),
                group.getDc(), group.getItemType());
    }

    protected String presetMapToString(Map<PresetCashFlowItemParam, Long> presetMap) {
        StringBuilder text = new StringBuilder();
        presetMap.forEach((k, v) -> text.append(k).append('=').append(v).append(';'));
        return text.toString();
    }

    /** The designation filter: org, book type, period (one or a range) of the vouchers. */
    public static class FilterContext {
        private final Long orgId;
        private final Long bookTypeId;
        private final Long startPeriodId;
        private final Long endPeriodId;
        private AccountBookInfo book;

        public FilterContext(Long orgId, Long bookTypeId, Long startPeriodId, Long endPeriodId) {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
            this.startPeriodId = startPeriodId;
            this.endPeriodId = endPeriodId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getBookTypeId() {
            return bookTypeId;
        }

        /** The book of the org and book type, or null when either is missing or it has none. */
        public AccountBookInfo getBook() {
            if (book == null && orgId != null && bookTypeId != null) {
                book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            }
            return book;
        }

        /** The period when the filter is one period, else null. */
        public Long getPeriodId() {
            if (startPeriodId == null) {
                return null;
            }
            return endPeriodId == null || startPeriodId.equals(endPeriodId) ? startPeriodId : null;
        }

        /** The periods of the book's period type from the start to the end period, else null. */
        public List<Long> getPeriodIds() {
            if (startPeriodId == null || getPeriodId() != null || getBook() == null) {
                return null;
            }
            DynamicObject start = QueryServiceHelper.queryOne("bd_period", "begindate",
                    new QFilter("id", "=", startPeriodId).toArray());
            DynamicObject end = QueryServiceHelper.queryOne("bd_period", "enddate",
                    new QFilter("id", "=", endPeriodId).toArray());
            List<Long> ids = new ArrayList<>();
            if (start == null || end == null) {
                return ids;
            }
            Date begin = start.getDate("begindate");
            QFilter filter = new QFilter("periodtype", "=", getBook().getPeriodTypeId())
                    .and(new QFilter("begindate", ">=", begin))
                    .and(new QFilter("enddate", "<=", end.getDate("enddate")));
            for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate")) {
                ids.add(period.getLong("id"));
            }
            return ids;
        }

        /** The vouchers of the filter (submitted or audited); null while the filter is incomplete. */
        public QFilter getqFilter() {
            if (orgId == null || bookTypeId == null || startPeriodId == null || getBook() == null) {
                return null;
            }
            Long periodId = getPeriodId();
            QFilter period = periodId != null ? new QFilter("period", "=", periodId)
                    : new QFilter("period", "in", getPeriodIds());
            return new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId)).and(period)
                    .and(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        }
    }
}
