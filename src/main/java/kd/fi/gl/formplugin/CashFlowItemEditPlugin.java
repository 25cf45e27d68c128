/*
 * Drives a voucher's cash-flow editing form, where each entry row maps an account to a main
 * cash-flow item, a supplementary item and their amounts. After data binding, the rows are scanned
 * once into an EntryContext of cash and profit-and-loss flags, which is kept as JSON in the page
 * cache. That context decides which columns are hidden and which cells are enabled. When either
 * cash-flow item changes, propertyChanged reloads the context, fills or clears the dependent
 * amounts and the auxiliary group, and recomputes that row's enablement. Closing the form releases
 * the voucher's modify lock, and a successful save tells the parent view.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class CashFlowItemEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(CashFlowItemEditPlugin.class);

    /**
     * Above this row count only a warning is logged; every row is still processed.
     */
    private static final int COLLECTION_THRESHOLD = 800;

    /**
     * Page-cache key shared by afterBindData, which writes the serialized EntryContext, and
     * propertyChanged, which reads it back.
     */
    private static final String CACHE_KEY = "entryContext";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entries");
        if (CollectionUtils.isEmpty(entryCollection)) {
            return;
        }

        if (entryCollection.size() > COLLECTION_THRESHOLD) {
            logger.warn(String.format("设置现金流量分录行数超过限制行数!actualSize=%s,collectionThreshold=%s", entryCollection.size(), COLLECTION_THRESHOLD));
        }

        // The context is built once per bind and cached, so later property changes can reuse the
        // row-wide flags without rescanning every entry.
        DynamicObject voucher = this.getModel().getDataEntity();
        EntryContext entryContext = buildEntryContext(voucher, entryCollection);
        this.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(entryContext));

        this.setFieldsVisible(entryContext);
        this.setFieldsEditable(entryContext);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit maincf = getView().getControl("maincfitem");
        if (maincf != null){
            // Main items offered in the picker must be leaf nodes, not flagged isprefit, and not
            // of direction "b".
            maincf.addBeforeF7SelectListener(evt -> {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                QFilter filter = new QFilter("isleaf","=","1")
                        .and(new QFilter("isprefit", "=", false))
                        .and(new QFilter("direction", "!=", "b"));
                filters.add(filter);
            });
        }

        BasedataEdit suppcf = getView().getControl("suppcfitem");
        if (suppcf != null){
            // Supplementary items need only be leaf nodes that are not flagged isprefit; unlike
            // main items, direction is not filtered.
            suppcf.addBeforeF7SelectListener(evt -> {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                QFilter filter = new QFilter("isleaf","=","1")
                        .and(new QFilter("isprefit", "=", false));
                filters.add(filter);
            });
        }
    }

    /**
     * 现金流量项目、补充现金流项目监听
     */
    private static final Set<String> PROPERTY_CHANGED_LISTENER = Sets.newHashSet("maincfitem", "suppcfitem");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!PROPERTY_CHANGED_LISTENER.contains(e.getProperty().getName())) {
            return;
        }

        // The cache is filled only by afterBindData, so a blank value means that step never stored
        // it and no row flags are available.
        String cacheContext = this.getPageCache().get(CACHE_KEY);
        if (StringUtils.isBlank(cacheContext)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志!", "CashFlowItemEditPlugin_0", "fi-gl-formplugin", new Object[0]));
            logger.warn("load entryContext from page cache return null！");
            return;
        }

        EntryContext entryContext = SerializationUtils.fromJsonString(cacheContext, EntryContext.class);
        // This flag is set only on the copy read back from the cache. It keeps doSetFieldsEditable
        // from toggling the maincfitem cell being edited, and it makes isProfitLossAccount query
        // the database instead of using the transient id list.
        entryContext.setPropertyEdit(true);
        String changePropertyName = e.getProperty().getName();
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // A null new value means the item was removed, so dependent values are reset instead
            // of recalculated.
            if (newValue == null) {
                this.invokeClearAction(changePropertyName, changeData);
            } else {
                invokeEditAction(changePropertyName, changeData, entryContext);
            }

            // The row is re-read after the edit or clear action so that enablement reflects the
            // values just written.
            DynamicObject rowData = this.getModel().getEntryRowEntity("entries", rowIndex);
            DynamicObject account = rowData.getDynamicObject("account");
            DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            doSetFieldsEditable(rowIndex, account, mainCF, entryContext);
        }
    }

    private void invokeEditAction(String changePropertyName, ChangeData changeData, EntryContext entryContext) {
        if ("maincfitem".equals(changePropertyName)) {
            doEditMainCF(changeData);
        } else if ("suppcfitem".equals(changePropertyName)) {
            doEditSuppCF(changeData, entryContext);
        }
    }

    private void invokeClearAction(String changePropertyName, ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        if ("maincfitem".equals(changePropertyName)) {
            this.doClearMainCF(rowIndex);
        } else if ("suppcfitem".equals(changePropertyName)) {
            this.doClearSuppCF(rowIndex);
        }
    }

    /**
     * Choosing a main item drops any earlier supplementary choice and amount, then sets
     * maincfamount from the row's local amounts. For example, debit 100 and credit 0 give 0 - 100
     * = -100, which becomes 100 when the item's direction is "o".
     */
    private void doEditMainCF(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        DynamicObject mainCF = (DynamicObject) changeData.getNewValue();
        this.getModel().setValue("suppcfitem", null, rowIndex);
        this.getModel().setValue("suppcfamount", 0, rowIndex);
        // Items without auxiliary accounting clear the auxiliary group; items with it get a group
        // rebuilt from the row's own assgrp.
        if (!mainCF.getBoolean("isassist")) {
            this.getModel().setValue("maincfassgrp", null, rowIndex);
        }else{
            autoSetAssgrp(changeData,rowIndex);
        }
        DynamicObject rowData = this.getModel().getEntryRowEntity("entries", rowIndex);
        BigDecimal value = rowData.getBigDecimal("creditlocal").subtract(rowData.getBigDecimal("debitlocal"));
        value = "o".equals(mainCF.getString("direction")) ? value.negate() : value;
        this.getModel().setValue("maincfamount", value, rowIndex);
    }

    /**
     * Only one of three cases fills the amount. With no main item: credit minus debit. With a
     * profit-and-loss account and a non-deal main item: debit minus credit. With a
     * non-profit-and-loss account and a deal main item: the main amount, negated for direction
     * "o". In every other case suppcfamount is left unchanged.
     */
    private void doEditSuppCF(ChangeData changeData, EntryContext entryContext) {
        int rowIndex = changeData.getRowIndex();
        DynamicObject rowData = this.getModel().getEntryRowEntity("entries", rowIndex);
        DynamicObject account = rowData.getDynamicObject("account");
        DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
        boolean isProfitLossAccount = this.isProfitLossAccount(entryContext, account);
        boolean isDealActivity = this.isDealActivity(mainCF);
        boolean isNonDealActivity = this.isNonDealActivity(mainCF);

        BigDecimal value;
        if (mainCF == null) {
            value = rowData.getBigDecimal("creditlocal").subtract(rowData.getBigDecimal("debitlocal"));
        } else if (isProfitLossAccount && isNonDealActivity) {
            value = rowData.getBigDecimal("debitlocal").subtract(rowData.getBigDecimal("creditlocal"));
        } else if (!isProfitLossAccount && isDealActivity) {
            BigDecimal mainCFAmount = rowData.getBigDecimal("maincfamount");
            // For example, maincfamount 100 under a main item of direction "o" gives a
            // supplementary amount of -100.
            value = "o".equals(mainCF.getString("direction")) ? mainCFAmount.negate() : mainCFAmount;
        } else {
            logger.warn(String.format("科目与主表项目处于未知状态:isProfitLossAccount=%s,isDealActivity=%s,isNonDealActivity=%s", isProfitLossAccount, isDealActivity, isNonDealActivity));
            return;
        }

        this.getModel().setValue("suppcfamount", value, rowIndex);
    }

    /**
     * Removing the main item also drops everything that depends on it: the auxiliary group, the
     * supplementary item and both amounts.
     */
    private void doClearMainCF(int rowIndex) {
        this.getModel().setValue("maincfassgrp", null, rowIndex);
        this.getModel().setValue("suppcfitem", null, rowIndex);
        this.getModel().setValue("maincfamount", 0, rowIndex);
        this.getModel().setValue("suppcfamount", 0, rowIndex);
    }

    private void doClearSuppCF(int rowIndex) {
        this.getModel().setValue("suppcfamount", 0, rowIndex);
    }

    /**
     * One pass over the rows gathers the account ids and three cash flags. A single query then
     * finds which of those accounts are profit-and-loss accounts. Each row is assumed to carry an
     * account, because its id is read directly.
     */
    private EntryContext buildEntryContext(DynamicObject voucher, DynamicObjectCollection entryCollection) {
        EntryContext context = new EntryContext();

        Set<Long> accountIdSet = new LinkedHashSet<>();
        boolean isAllCashAccount = true;
        boolean isAllNonCashAccount = true;
        boolean isExistCashAccount = false;
        for (DynamicObject rowData : entryCollection) {
            DynamicObject account = rowData.getDynamicObject("account");
            accountIdSet.add(account.getLong("id"));
            boolean isCashAccount = this.isCashAccount(account);
            // The flags start as all-cash true, all-non-cash true and exists false. A mix of cash
            // and non-cash rows therefore ends with both "all" flags false and existCashAccount
            // true.
            isAllCashAccount = isAllCashAccount && isCashAccount;
            isAllNonCashAccount = isAllNonCashAccount && !isCashAccount;
            isExistCashAccount = isExistCashAccount || isCashAccount;
        }
        context.setExistCashAccount(isExistCashAccount);
        context.setAllCashAccount(isAllCashAccount);
        context.setAllNonCashAccount(isAllNonCashAccount);

        QFilter accountTypeFilter = new QFilter("accounttype.accounttype", "=", "4"); // 损益科目
        QFilter accountIdFilter = new QFilter("id", "in", accountIdSet);
        // Only the ids whose account type is "4" come back, and that type is marked as
        // profit-and-loss in the existing comment.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{accountTypeFilter, accountIdFilter}, null, -1);
        // The primary keys are cast unchecked to Long ids, so that contains checks in
        // isProfitLossAccount match account.getLong("id").
        context.setProfitLossAccountList(CollectionUtils.isEmpty(ids) ? Collections.emptyList() : (List<Long>) (List) ids);
        context.setExistProfitLossAccount(!context.getProfitLossAccountList().isEmpty());
        return context;
    }

    private void setFieldsVisible(EntryContext entryContext) {
        //全为现金科目或全为非现金科目时，隐藏主表项目、主表辅助账簿及主表金额
        if (entryContext.isAllCashAccount() || entryContext.isAllNonCashAccount()) {
            this.getView().setVisible(false, "maincfitem");
            this.getView().setVisible(false, "maincfassgrp");
            this.getView().setVisible(false, "maincfamount");
        }
    }

    /**
     * Applies doSetFieldsEditable to every row at bind time. At that point propertyEdit is false,
     * so the maincfitem cells are toggled as well.
     */
    private void setFieldsEditable(EntryContext entryContext) {
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entries");
        int size = entryCollection.size();
        for (int i = 0; i < size; ++i) {
            DynamicObject rowData = entryCollection.get(i);
            DynamicObject account = rowData.getDynamicObject("account");
            DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            doSetFieldsEditable(i, account, mainCF, entryContext);
        }
    }

    private void doSetFieldsEditable(int rowIndex, DynamicObject account, DynamicObject mainCF, EntryContext entryContext) {
        // The rules below mix per-row facts (the account and main item) with voucher-wide flags
        // from the context.
        Objects.requireNonNull(entryContext, "entryContext is null!");
        boolean isCashAccount = this.isCashAccount(account);
        boolean isProfitLossAccount = this.isProfitLossAccount(entryContext, account);
        boolean isDealActivity = this.isDealActivity(mainCF);
        boolean isNonDealActivity = this.isNonDealActivity(mainCF);

        //主表项目仅当科目为非现金科目且该单据存在现金科目时才能编辑
        boolean mainCFEditable = !isCashAccount && entryContext.isExistCashAccount();
        //主表辅助账簿取决于当前主表项目是否启用辅助核算
        boolean mainAssgrpEditable = mainCF != null && mainCF.getBoolean("isassist");
        //非现金科目且科目类型与主表项目类型匹配、单据存在现金科目 或 当前科目非损益科目、单据无现金科目且存在损益科目
        boolean suppCFEditable = !isCashAccount && ((!isProfitLossAccount && isDealActivity) || (isProfitLossAccount && isNonDealActivity)) && entryContext.isExistCashAccount() ||
                (!isProfitLossAccount && !entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount());

        if (!entryContext.isPropertyEdit()) {
            this.getView().setEnable(mainCFEditable, rowIndex, "maincfitem");
        }
        // The main amount stays disabled until a main item is chosen, even on rows where the item
        // itself is editable.
        this.getView().setEnable(mainCFEditable && mainCF != null, rowIndex, "maincfamount");
        this.getView().setEnable(mainAssgrpEditable, rowIndex, "maincfassgrp");

        this.getView().setEnable(suppCFEditable, rowIndex, "suppcfitem");

        //补充金额仅在单据无现金科目且存在损益科目时可编辑
        if (!entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount()) {
            this.getView().setEnable(suppCFEditable, rowIndex, "suppcfamount");
        } else{
            this.getView().setEnable(false, rowIndex, "suppcfamount");
        }
    }

    /**
     * An account counts as cash when any of the cash, bank or cash-equivalent flags is set; a null
     * account is non-cash.
     */
    private boolean isCashAccount(DynamicObject account) {
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent"));
    }

    /**
     * With no main item, this and isNonDealActivity both return false, so neither suppCFEditable
     * branch that pairs account type with activity can match.
     */
    private boolean isDealActivity(DynamicObject mainCF) {
        return mainCF != null && mainCF.getBoolean("isdealactivity");
    }

    private boolean isNonDealActivity(DynamicObject mainCF) {
        return mainCF != null && !mainCF.getBoolean("isdealactivity");
    }

    private boolean isProfitLossAccount(EntryContext entryContext, DynamicObject account) {
        if (account == null) {
            return false;
        }

        // During property edits the cached id list may not be usable, because it is transient, so
        // membership is checked with a database query for this one account. A query is made only
        // if the voucher was found to contain some profit-and-loss account.
        if (entryContext.isPropertyEdit() && entryContext.isExistProfitLossAccount()) {
            QFilter accountTypeFilter = new QFilter("accounttype.accounttype", "=", "4"); // 损益科目
            QFilter accountIdFilter = new QFilter("id", "=", account.getPkValue());
            return QueryServiceHelper.exists("bd_accountview", new QFilter[]{accountTypeFilter, accountIdFilter});
        }

        return entryContext.isExistProfitLossAccount() && entryContext.getProfitLossAccountList().contains(account.getLong("id"));
    }

    /**
     * Builds the main item's auxiliary group from the row's assgrp JSON. Only flex fields listed
     * in the main item's assistentry that also have a value in that JSON are copied. A detail
     * entry whose value type is not "3" and which has a value source is copied only if its
     * base-data value passes the leaf checks below. All other entries are copied as they stand.
     */
    private void autoSetAssgrp(ChangeData data , int index) {
        if (data.getNewValue() != null) {
            DynamicObject maincf = (DynamicObject) data.getNewValue();
            if (maincf.getBoolean("isassist")) {
                // If the row has no assgrp, nothing is copied and maincfassgrp keeps its current
                // value.
                DynamicObject assgrp = (DynamicObject) this.getModel().getValue("assgrp", index);
                if (assgrp != null) {
                    Map<String, Object> newValue = new LinkedHashMap<>();
                    String value = assgrp.getString("value");
                    JSONObject valueJson = JSONObject.parseObject(value);
                    DynamicObjectCollection col = maincf.getDynamicObjectCollection("assistentry");
                    for (DynamicObject obj : col) {
                        DynamicObject asstType = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("asstypeid").getLong("id"), "bd_asstacttype");
                        String flexField = asstType.getString("flexfield");
                        if (null != valueJson.get(flexField)) {
                            if (!asstType.getString("valuetype").equals("3") && obj.getBoolean("isdetail")) {
                                DynamicObject ass = asstType.getDynamicObject("valuesource");
                                if (ass != null) {
                                    String num = ass.getString("number");
                                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);
                                    // Organization values are checked against the org structure:
                                    // business orgs use the view tree type taken from the type's
                                    // orgfunc, and admin orgs use view tree type "01".
                                    if ((num.equals("bos_org")) || (num.equals("bos_adminorg"))) {
                                        QFilter fid = new QFilter("org", "=", Long.parseLong(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        if (num.equals("bos_org")) {
                                            // 按辅助核算类型的组织职能取组织结构视图，未设置时默认 15
                                            DynamicObject orgfunc = asstType.getDynamicObject("orgfunc");
                                            String vt = "15";
                                            if (orgfunc != null) {
                                                vt = orgfunc.getString("id");
                                            }
                                            fid = fid.and(new QFilter("view.treetype", "=", vt));
                                        } else {
                                            fid = fid.and(new QFilter("view.treetype", "=", "01"));
                                        }
                                        // 是否存在且为叶子节点
                                        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[]{fid, fisleaf})) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                        // Organization values are handled here and never reach
                                        // fillStandardTypeValue.
                                        continue;
                                    } else if ((!num.equals("bd_admindivision"))
                                            && (mainType.getFields().containsKey("parent"))
                                            && (mainType.getFields().containsKey("isleaf"))
                                            && StringUtils.isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
                                        QFilter fid = new QFilter("id", "=", Long.valueOf(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        //判断是否存在叶子节点
                                        if (QueryServiceHelper.exists(num, new QFilter[]{fid, fisleaf})) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                        continue;
                                    } else {
                                        // Base data that is not organization-type and not
                                        // tree-shaped is copied without a leaf check.
                                        fillStandardTypeValue(newValue, valueJson, flexField);
                                        continue;
                                    }
                                }
                            } else {
                                // Value type "3" or a non-detail entry skips the leaf checks and
                                // copies the value directly.
                                fillStandardTypeValue(newValue, valueJson, flexField);
                            }
                        }
                    }
                    // 构建辅助核算项组合
                    if (!newValue.isEmpty()) {
                        long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
                        this.getModel().setValue("maincfassgrp", assgrpId, index);
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Releases the voucher's "modify" lock, keyed by the voucher id, when the form closes.
        MutexHelper.release("gl_voucher", "modify", String.valueOf(this.getModel().getValue("id")));
    }

    /**
     * 填充标准类型的核算项目值，Integer 值转为 Long
     */
    private void fillStandardTypeValue(Map<String, Object> newValue, JSONObject valueJson, String flexField) {
        // Numeric values read from the JSON may arrive as Integer; those are widened to Long, and
        // other types are copied unchanged.
        if (valueJson.get(flexField) instanceof Integer) {
            newValue.put(flexField,Long.valueOf(valueJson.get(flexField).toString()));
        } else {
            newValue.put(flexField,valueJson.get(flexField));
        }

    }

    /**
     * Carries the voucher-wide flags between afterBindData and propertyChanged through the page
     * cache. The id list and propertyEdit are transient and are set on each use.
     */
    private static class EntryContext implements Serializable {

        private boolean existProfitLossAccount;
        private boolean existCashAccount;
        private boolean allCashAccount;
        private boolean allNonCashAccount;
        private transient List<Long> profitLossAccountList;
        private transient boolean propertyEdit;

        public EntryContext() {
            // Empty default constructor for reflections
        }

        public boolean isExistProfitLossAccount() {
            return existProfitLossAccount;
        }

        public void setExistProfitLossAccount(boolean existProfitLossAccount) {
            this.existProfitLossAccount = existProfitLossAccount;
        }

        public boolean isExistCashAccount() {
            return existCashAccount;
        }

        public void setExistCashAccount(boolean existCashAccount) {
            this.existCashAccount = existCashAccount;
        }

        public boolean isAllCashAccount() {
            return allCashAccount;
        }

        public void setAllCashAccount(boolean allCashAccount) {
            this.allCashAccount = allCashAccount;
        }

        public boolean isAllNonCashAccount() {
            return allNonCashAccount;
        }

        public void setAllNonCashAccount(boolean allNonCashAccount) {
            this.allNonCashAccount = allNonCashAccount;
        }

        public List<Long> getProfitLossAccountList() {
            return profitLossAccountList;
        }

        public void setProfitLossAccountList(List<Long> profitLossAccountList) {
            this.profitLossAccountList = profitLossAccountList;
        }

        public boolean isPropertyEdit() {
            return propertyEdit;
        }

        public void setPropertyEdit(boolean propertyEdit) {
            this.propertyEdit = propertyEdit;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful save returns TRUE to the parent view; other operations and failed
        // saves return nothing.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            getView().returnDataToParent(Boolean.TRUE);
        }
    }
}
