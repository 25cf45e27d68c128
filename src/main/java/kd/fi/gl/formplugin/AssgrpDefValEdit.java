/*
 * Edits an entry grid that pairs an accounting account with one of its check dimensions, a
 * currency and a default dimension value, and turns imported rows that carry numbers into rows
 * that carry ids. On the form side, registerListener narrows the F7 pickers and propertyChanged
 * reacts to account, dimension, value and currency edits. setValProp points the basedataval field
 * at whichever entity the row's dimension draws its values from, and getEntityType applies the
 * same change to a cloned entity type. The basepk field keeps the chosen value's id, and
 * afterBindData copies it back into basedataval. On import, initImportData gathers numbers from
 * every source row, resolves them through queries in a fixed order and writes the ids back into
 * the same maps.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 会计科目核算维度 基础资料值
 */
public class AssgrpDefValEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Key of the entry grid; every row-level read and write in this class goes through it, with
     * row indexes that are 0-based while the entries' seq field is 1-based.
     */
    private static final String Key_Entry = "entryentity";
    private static final String Key_Account = "account";
    private static final String Key_Assgrp = "assgrptype";
    private static final String Key_BaseVal = "basedataval";
    /**
     * Key_TxtVal holds the same key as Key_BaseVal, so writes through either name reach the same
     * basedataval field.
     */
    private static final String Key_TxtVal = "basedataval";
    /**
     * basepk holds the id of the chosen dimension value: propertyChanged and setAssgrpId write it,
     * and updateBasedataVal reads it back into basedataval.
     */
    private static final String Key_BasePk = "basepk";
    private static final String Key_Currency = "currency";
    /**
     * Entity id used for dimension values whose valuetype is "2"; its records are told apart by
     * their group field, which dealAssistValToId filters on.
     */
    private static final String ASSIST_DETAIL = "bos_assistantdata_detail";
    private static final Log logger = LogFactory.getLog(AssgrpDefValEdit.class);

    @Override
    public void registerListener(EventObject e) {
        IDataModel model = this.getModel();
        // The row index and the account table id are read once here and captured by the listeners
        // below, so the filters use the row and table that were current at registration, not at
        // the moment a picker opens.
        int row = model.getEntryCurrentRowIndex(Key_Entry);
        long orgid = (Long) model.getValue("org_id");
        // 核算项目会计科目
        BasedataEdit accountEdit = (BasedataEdit) this.getControl(Key_Account);
        Long accounttableid = (Long) model.getValue("accounttable_id");
        accountEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("accounttable", "=", accounttableid));
            // Only accounts of the form's account table with isassist set are offered.
            qFilters.add(new QFilter("isassist", "=", Boolean.TRUE));
        });
        // After an account is picked, rows that hold no data are dropped from the grid.
        accountEdit.addAfterF7SelectListener(paramAfterF7SelectEvent -> clearNoDataRow());
        // 科目核算维度
        BasedataEdit assgrpEdit = (BasedataEdit) this.getControl(Key_Assgrp);
        // Allowed dimension ids: with an account on the current row, the ids of its non-null
        // checkitementry dimensions; otherwise every id GLUtil.getAssistPKByOrg returns for the
        // org. For example, an account whose check items are dimensions 11 and 12 limits the
        // picker to id in (11, 12).
        List<Object> assgrppks = new ArrayList<Object>();
        DynamicObject account = (DynamicObject) model.getValue(Key_Account, row);
        if (account != null) {
            // 控制基础资料添值范围
            DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
            for (DynamicObject dyn : col) {
                DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
                if (assgrp != null)
                    assgrppks.add(assgrp.getPkValue());
            }
        } else {
            List<Object> assistPKByOrg = GLUtil.getAssistPKByOrg(orgid);
            assgrppks.addAll(assistPKByOrg);
        }

        assgrpEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", assgrppks));
        });
        // 基础资料值
        BasedataEdit basedatavalEdit = (BasedataEdit) this.getControl(Key_BaseVal);
        DynamicObject assgrpType = (DynamicObject) model.getValue(Key_Assgrp, row);
        // The value field is retargeted and given FlexBasedataBeforeF7SelectListener only when the
        // current row already has a dimension.
        if (assgrpType != null) {
            // 基础资料值-按核算类型带入值
            setValProp(row, this.getModel().getDataEntityType());
            basedatavalEdit.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
        }
    }

    private void clearNoDataRow() {
        IDataModel model = this.getModel();
        model.clearNoDataRow();
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 为主账簿和核算体系的默认值
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The caller may pass org and accounttable as custom params; their text form is parsed to
        // Long, so a non-numeric value throws NumberFormatException.
        if (customParams != null && !customParams.isEmpty()) {
            Object org = customParams.get("org");
            if (org != null)
                model.setValue("org", Long.valueOf(org.toString()));

            Object accounttable = customParams.get("accounttable");
            if (accounttable != null)
                model.setValue("accounttable", Long.valueOf(accounttable.toString()));
        }
        // 判断基础资料值是不是需要设置
        updateBasedataVal();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 取消数据是否有改变校验
        e.setCheckDataChange(false);
    }

    /**
     * 判断基础资料值是不是需要设置
     */
    private void updateBasedataVal() {
        IDataModel model = this.getModel();
        // Each row whose basepk is set first has basedataval retargeted to its dimension's entity
        // and only then receives the id, so the id is written to a field that already references
        // the right entity; setValProp here changes the model's own entity type.
        int entriesSize = model.getEntryRowCount(Key_Entry);
        for (int index = 0; index < entriesSize; index++) {
            DynamicObject row = model.getEntryRowEntity(Key_Entry, index);
            Object pk = row.get(Key_BasePk);
            if (isIdNotNull(pk)) {
                setValProp(index, this.getModel().getDataEntityType());
                model.setValue(Key_TxtVal, pk, index);
                // Both writes land on basedataval, once as the value and once through its _id
                // suffix.
                model.setValue(Key_BaseVal + "_id", pk, index);
            }
        }
    }

    /**
     * A pk counts as set when its text is neither blank nor "0"; for example 0L gives "0" and is
     * treated as unset.
     */
    private boolean isIdNotNull(Object pk) {
        String pkStr = pk.toString();
        return StringUtils.isNotBlank(pk) && !"0".equalsIgnoreCase(pkStr);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index drives every branch.
        ChangeData changeSet = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        int rowIndex = changeSet.getRowIndex();
        DynamicObjectCollection entryEntity = model.getEntryEntity(Key_Entry);
        DynamicObject currencyDyo;
        Long currencyID;
        DynamicObject assgrp;
        switch (name) {
        case Key_Account:
            DynamicObject account = (DynamicObject) changeSet.getNewValue();
            autoSetAssgrp(account, model, rowIndex);
            break;
        // A dimension change reads the row's currency first (0 when empty), clears the old value
        // fields, then runs the duplicate check against the new dimension.
        case Key_Assgrp:
            currencyDyo = entryEntity.get(rowIndex).getDynamicObject(Key_Currency);
            currencyID = currencyDyo != null ? (Long) currencyDyo.getPkValue() : 0L;
            assgrp = (DynamicObject) changeSet.getNewValue();
            clearValue(rowIndex);
            existAccountAndAssgrp(currencyID, assgrp, model, rowIndex);
            break;
        case Key_BaseVal:
            DynamicObject newObj = (DynamicObject) changeSet.getNewValue();
            setBasePk(newObj, model, rowIndex);
            break;
        // A currency change reruns the duplicate check with the row's current dimension and the
        // new currency; a row without a dimension just has its value fields cleared.
        case Key_Currency:
            DynamicObject newCurrencyDyo = (DynamicObject) changeSet.getNewValue();
            Long newCurrencyID = newCurrencyDyo != null ? (Long) newCurrencyDyo.getPkValue() : 0L;
            DynamicObject assgrpDyo = entryEntity.get(rowIndex).getDynamicObject(Key_Assgrp);
            existAccountAndAssgrp(newCurrencyID, assgrpDyo, model, rowIndex);
            break;
        default:
            break;
        }

    }

    /**
     * 设置basepk字段
     */
    private void setBasePk(DynamicObject newObj, IDataModel model, int rowIndex) {
        if (newObj != null)
            model.setValue(Key_BasePk, newObj.getPkValue(), rowIndex);
        else
            model.setValue(Key_BasePk, null, rowIndex);
    }

    /**
     * 清除值
     */
    private void clearValue(int rowIndex) {
        // Clears the value object and basepk and refreshes only that cell; the Key_TxtVal write
        // clears basedataval again.
        this.getModel().setValue(Key_BaseVal, null, rowIndex);
        this.getModel().setValue(Key_BasePk, null, rowIndex);
        this.getModel().setValue(Key_TxtVal, null, rowIndex);
        this.getView().updateView(Key_BaseVal, rowIndex);
    }

    /**
     * 科目变化时自动设置核算维度
     */
    private void autoSetAssgrp(DynamicObject account, IDataModel model, int row) {
        // A cleared account or a negative row index leaves the grid unchanged.
        if (account == null || row < 0)
            return;
        Long newid = account.getLong("id");

        DynamicObjectCollection entryEntity = model.getEntryEntity(Key_Entry);
        // Rows are matched by seq, so row index 2 skips the entry with seq 3. If any other row
        // already holds this account, the current row's dimension is cleared and no rows are
        // added.
        for (DynamicObject entry : entryEntity) {
            // 忽略当前行
            if (entry.getInt("seq") == (row + 1))
                continue;

            Long accountid = entry.getLong("account_id");
            if (accountid.equals(newid)) {
                model.setValue(Key_Assgrp, null, row);
                return;
            }
        }

        // 设置值
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        // The current row and the new rows are written between beginInit and endInit, and the
        // whole grid is refreshed once afterward.
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[] { Key_Account, Key_Assgrp });

        // Example: check items A, null, B, C give the current row dimension A with its value
        // fields cleared, and batch-create two rows (account, B) and (account, C). An account with
        // no non-null check item leaves the current row as it is and adds no rows.
        boolean first = true;
        DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject dyn : col) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            if (assgrp == null)
                continue;
            if (first) {
                model.setValue(Key_Assgrp, assgrp.getLong("id"), row);
                // 清理基础资料值
                model.setValue(Key_BaseVal, null, row);
                model.setValue(Key_BasePk, null, row);
                model.setValue(Key_TxtVal, null, row);
                first = false;
            } else {
                vs.addRow(new Object[] { newid, assgrp.getLong("id") });
            }
        }
        dataModel.batchCreateNewEntryRow(Key_Entry, vs);
        dataModel.endInit();
        getView().updateView(Key_Entry);
        // 判断基础资料值是不是需要设置
        updateBasedataVal();
    }

    /**
     * 判断会计科目，核算维度，币别是否已经存在
     */
    private void existAccountAndAssgrp(Long newCurrencyID, DynamicObject assgrp, IDataModel model, int row) {
        Long assgrpid;
        // assgrpid is assigned inside the condition, so it is only set for a non-null dimension; a
        // missing dimension or an id of 0 or less clears the value fields and skips the check.
        if (assgrp == null || (assgrpid = assgrp.getLong("id")) <= 0) {
            clearValue(row);
            return;
        }
        Long accountid = (Long) model.getValue(Key_Account + "_id", row);
        DynamicObjectCollection entryEntity = model.getEntryEntity(Key_Entry);
        // A duplicate is another row with the same account id, dimension id and currency id, where
        // an empty currency on the edited row counts as 0. The first match shows the tip, clears
        // the dimension and value of the edited row and stops the loop.
        for (DynamicObject entry : entryEntity) {
            // 忽略当前行
            if (entry.getInt("seq") == (row + 1))
                continue;
            Long rowaccountid = entry.getLong(Key_Account + "_id");
            Long rowassgrpid = entry.getLong(Key_Assgrp + "_id");
            Long currencyID = entry.getLong(Key_Currency + "_id");
            if (accountid.equals(rowaccountid) && assgrpid.equals(rowassgrpid) && currencyID.equals(newCurrencyID)) {
                this.getView().showTipNotification(ResManager.loadKDString("科目、币别与核算维度的组合已经存在",
                        "AssgrpDefValEdit_0", "fi-gl-formplugin"));
                model.setValue(Key_Assgrp, null, row);
                model.setValue(Key_BaseVal, null, row);
                break;
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // setValProp works on the clone, and the clone is what setNewEntityType hands back; a
        // clone failure is logged and rethrown as a KDBizException with a system error code.
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException exp) {
            logger.error(exp.getMessage(), exp);
            throw new KDBizException(exp, BosErrorCode.systemError);
        }
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex(Key_Entry);
        setValProp(row, newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 按核算维度的值类型设置基础资料值字段引用的实体
     */
    private void setValProp(int row, MainEntityType newMainType) {
        IDataModel model = this.getModel();
        // The row's dimension decides the referenced entity: valuetype "1" uses the id of its
        // valuesource object, "2" uses ASSIST_DETAIL, with assistanttype only checked for
        // presence. Any other valuetype, or a null source, leaves the property as it was. Base
        // entity id and complex type are replaced together so they agree; for example, a valuetype
        // "2" dimension with an assistanttype makes basedataval reference
        // bos_assistantdata_detail.
        DynamicObject assisType = (DynamicObject) model.getValue(Key_Assgrp, row);
        if (assisType == null)
            return;
        EntryProp entry = (EntryProp) newMainType.getProperty(Key_Entry);
        BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(Key_BaseVal);
        DynamicObject valueSource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {
            // 基础要素 取值 valuesource 引用实体
            valueSource = assisType.getDynamicObject("valuesource");
            entityId = valueSource.getString("id");
        } else if ("2".equals(valuetype)) {
            // 辅助账 取值 辅助账 assistanttype 核算项目组
            valueSource = assisType.getDynamicObject("assistanttype");
            entityId = ASSIST_DETAIL;
        }
        if (valueSource != null) {
            prop.setBaseEntityId(entityId);
            prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
        }

    }

    /**
     * 导入时把组织、科目表、科目和核算项目值的编码转换为id
     */
    @Override
    public void initImportData(InitImportDataEventArgs importArgs) {
        // Stages run in order: collect numbers from all rows, resolve org and account table
        // numbers, resolve dimension numbers to entities and groups, then resolve value numbers
        // per entity. Account ids and the write-back run only when at least one value number
        // resolved, so otherwise the source rows keep their numbers and receive no ids at all.
        List<Map<String, Object>> importDataMapList = importArgs.getSourceDataList();
        Set<String> orgNumberSet = new HashSet<>(16);
        Set<String> accTableNumberSet = new HashSet<>(16);
        Set<String> assistNumberSet = new HashSet<>(16);
        Set<String> assistValSet = new HashSet<>(16);
        Set<String> accNumberSet = new HashSet<>(16);
        Map<String, Set<String>> numberTableToOrgMap = new HashMap<>(16);
        // 初始化所有数据到集合
        initData(importDataMapList, orgNumberSet, accTableNumberSet, assistNumberSet, assistValSet, accNumberSet,
                numberTableToOrgMap);
        // 核算组织number和id
        Map<String, Long> orgNumberToIdMap = dealNumberToIdMap("bos_org", orgNumberSet);
        // 科目表number和id
        Map<String, Long> accTableNumberToIdMap = dealNumberToIdMap("bd_accounttable", accTableNumberSet);
        // 核算项目value和id
        Map<String, Long> numberAndSourceToIdMap = new HashMap<>(16);
        // 核算项目Group
        Map<String, Long> numberToDetailGroupMap = new HashMap<>();
        // 所有核算项目
        Map<String, String> numberToEntityMap = dealAssist(numberToDetailGroupMap, assistNumberSet);
        // Value lookup needs the dimension-to-entity map; an empty map leaves
        // numberAndSourceToIdMap empty.
        if (!numberToEntityMap.isEmpty()) {
            numberAndSourceToIdMap = dealAssistValToId(numberToDetailGroupMap, numberToEntityMap, assistValSet);
        }
        if (!numberAndSourceToIdMap.isEmpty()) {
            Map<String, Long> orgTableNumToIdMap = dealAccountNumberToId(orgNumberToIdMap, accTableNumberToIdMap,
                    accNumberSet, numberTableToOrgMap);
            packageImportData(importDataMapList, numberToEntityMap, orgNumberToIdMap, accTableNumberToIdMap,
                    numberAndSourceToIdMap, orgTableNumToIdMap);
        }

    }

    /**
     * Rows with an empty or unknown org are skipped. Every account table number must resolve to an
     * id, since that map lookup is unboxed to long.
     */
    private void packageImportData(List<Map<String, Object>> importDataMapList, Map<String, String> numberToEntityMap,
            Map<String, Long> orgNumberToIdMap, Map<String, Long> accTableNumberToIdMap,
            Map<String, Long> numberAndSourceToIdMap, Map<String, Long> orgTableNumToIdMap) {
        for (Map<String, Object> data : importDataMapList) {
            Map<String, Object> orgnization = (Map<String, Object>) data.get("org");
            if (orgnization.isEmpty()) {
                continue;
            }
            String orgNumber = String.valueOf(orgnization.get("number"));
            Long orgId = orgNumberToIdMap.get(orgNumber);
            if (orgId == null) {
                continue;
            }
            // The id is written into the row's own org map, so the map object inside
            // importDataMapList is changed in place, as are the account and entry maps below.
            orgnization.put("id", orgId);
            String accountTableNumber = (String) ((Map<String, Object>) data.get("accounttable")).get("number");
            long accountTableId = accTableNumberToIdMap.get(accountTableNumber);
            List<Map<String, Object>> entity = (List<Map<String, Object>>) data.get("entryentity");
            // For each entry, the account id is written when its key resolved, then setAssgrpId
            // handles the dimension value.
            for (Map<String, Object> entry : entity) {
                Map<String, Object> account = (Map<String, Object>) entry.get("account");
                if (!CollectionUtils.isEmpty(account)) {
                    String accNumber = (String) account.get("number");
                    // The key is org id, table id and account number. For example, 100, 200 and
                    // "1001" give "100*200*1001". An account that did not resolve yields null and
                    // is left as it is.
                    Long accountId = orgTableNumToIdMap
                            .get(buildKey(new Object[] { orgId, accountTableId, accNumber }));
                    if (accountId != null && accountId != 0) {
                        account.put("id", accountId);
                    }
                }
                setAssgrpId(numberToEntityMap, numberAndSourceToIdMap, entry);
            }
        }
    }

    private Map<String, Long> dealAccountNumberToId(Map<String, Long> orgNumberToIdMap,
            Map<String, Long> accTableNumberToIdMap, Set<String> accNumberSet,
            Map<String, Set<String>> numberTableToOrgMap) {
        // orgIds and accTableIds hold every resolved org and table, so the queries may return
        // combinations no import row asked for; only keys built from a row's own org and table are
        // read later.
        Collection<Long> orgIds = orgNumberToIdMap.values();
        Collection<Long> accTableIds = accTableNumberToIdMap.values();
        // 组织id+科目表id+科目number--》科目ID
        Map<String, Long> orgTableNumToIdMap = new HashMap<>(16);
        if (!accNumberSet.isEmpty()) {
            // Shared accounts fill the map first; the usage-table rows are then put into the same
            // map, so a key produced by both queries ends with the usage-table id.
            dealShareAccount(orgNumberToIdMap, accNumberSet, numberTableToOrgMap, accTableIds, orgTableNumToIdMap);

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                    "select a.fid, a.fnumber,a.faccounttableid,b.fuseorgid from t_bd_account a inner join ");
            sqlBuilder.append(" t_bd_account_u b on a.fid = b.fdataid where ");
            // Both queries read only account rows whose fenddate equals
            // AccountVersionUtil.getEndDate().
            sqlBuilder.append(" a.fenddate = ?", new Object[] { AccountVersionUtil.getEndDate() });
            sqlBuilder.appendIn(" and a.fnumber ", new ArrayList<>(accNumberSet));
            sqlBuilder.appendIn(" and b.fuseorgid ", new ArrayList<>(orgIds));
            sqlBuilder.appendIn(" and a.faccounttableid ", new ArrayList<>(accTableIds));
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                for (Row row : dataSet) {
                    // Keys follow the org*table*number layout that packageImportData looks up.
                    String orgTableNum = buildKey(
                            new Object[] { row.getLong("fuseorgid"), row.getLong("faccounttableid"), row.getString("fnumber") });
                    orgTableNumToIdMap.put(orgTableNum, row.getLong("fid"));
                }
            }
        }
        return orgTableNumToIdMap;
    }

    /**
     * Maps accounts whose fctrlstrategy is in AccountVersionUtil.CTRL_SHARE_STRATEGY to every
     * importing org that asked for them, without the usage table. Results are matched to import
     * requests by account number plus table number, through the key built in initData. Example:
     * rows for orgs "A" and "B" both asking account "1001" in table "T1" give "1001*T1" → {A, B};
     * a shared account 1001 in T1 with id 900 then yields one key for A's id and one for B's, each
     * mapping to 900.
     */
    private void dealShareAccount(Map<String, Long> orgNumberToIdMap, Set<String> accNumberSet,
            Map<String, Set<String>> numberTableToOrgMap, Collection<Long> accTableIds,
            Map<String, Long> orgTableNumToIdMap) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(
                "select a.fid,a.fnumber as accNumber,a.faccounttableid,a.fctrlstrategy,b.fnumber as tableNumber ");
        sql.append(" from t_bd_account a inner join t_bd_accounttable b ");
        sql.append(" on a.faccounttableid = b.fid where ");
        sql.appendIn(" a.fnumber ", new ArrayList<>(accNumberSet));
        sql.appendIn(" and a.faccounttableid ", new ArrayList<>(accTableIds));
        sql.append(" and a.fenddate = ? ", new Object[] { AccountVersionUtil.getEndDate() });
        try (DataSet resDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql)) {
            for (Row row : resDataSet) {
                String accNumber = row.getString("accNumber");
                String tableNumber = row.getString("tableNumber");
                String accNumberTable = buildKey(new Object[] { accNumber, tableNumber });
                if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(row.getString("fctrlstrategy"))
                        && numberTableToOrgMap.containsKey(accNumberTable)) {
                    Set<String> orgNumberSet = numberTableToOrgMap.get(accNumberTable);
                    for (String orgNumber : orgNumberSet) {
                        orgTableNumToIdMap.put(
                                buildKey(new Object[] { orgNumberToIdMap.get(orgNumber), row.getLong("faccounttableid"), accNumber }),
                                row.getLong("fid"));
                    }
                }
            }
        }
    }

    /**
     * The value number comes from assgrpnumber, or else from basedataval.number. Its id is written
     * to basepk, and basedataval is then removed from the entry. Dimensions that map to no entity,
     * such as valuetype "3", leave the entry untouched. A value that did not resolve also leaves
     * the entry untouched.
     */
    private void setAssgrpId(Map<String, String> numberToEntityMap, Map<String, Long> numberAndSourceToIdMap,
            Map<String, Object> entry) {
        Map<String, Object> assgrpType = (Map<String, Object>) entry.get("assgrptype");
        String assgrpNumber = (String) assgrpType.get("number");
        String valueSource = numberToEntityMap.get(assgrpNumber);
        if (StringUtils.isNotBlank(valueSource)) {
            String number = (String) entry.get("assgrpnumber");
            if (StringUtils.isBlank(number) && entry.containsKey("basedataval")) {
                Map<String, Object> basedataval = (Map<String, Object>) entry.get("basedataval");
                if (!basedataval.isEmpty()) {
                    number = basedataval.get("number").toString();
                }
            }
            // The key joins the value number and the entity id, for example "V01" and
            // bos_assistantdata_detail give "V01*bos_assistantdata_detail", matching the plain
            // concatenation used in dealAssistValToId.
            Long assistValId = numberAndSourceToIdMap.get(buildKey(new Object[] { number, valueSource }));
            if (assistValId == null) {
                return;
            }
            entry.put("basepk", assistValId);
            Object baseVal = entry.get("basedataval");
            // remove(key, value) drops basedataval because it still maps to the object just read,
            // so the entry ends with basepk set and no basedataval.
            entry.remove("basedataval", baseVal);
        }
    }

    private static String buildKey(Object[] field) {
        // Joins the parts with "*", for example {"1001", "T1"} gives "1001*T1"; commons-lang join
        // writes a null part as empty text.
        return org.apache.commons.lang3.StringUtils.join(field, "*");
    }

    private Map<String, Long> dealAssistValToId(Map<String, Long> numberToDetailGroupMap,
            Map<String, String> numberToEntityMap, Set<String> assistValSet) {
        Map<String, Long> numberAndSourceToIdMap = new HashMap<>(16);
        // One query per dimension with a non-blank entity, each searching the value numbers
        // collected from every row, not only those of that dimension. For ASSIST_DETAIL the query
        // is also narrowed to the dimension's group from numberToDetailGroupMap.
        for (Map.Entry<String, String> entry : numberToEntityMap.entrySet()) {
            String valueSource = entry.getValue();
            String assistNumber = entry.getKey();
            if (StringUtils.isBlank(valueSource)) {
                continue;
            }
            QFilter qFilter = new QFilter("number", "in", assistValSet);
            if (valueSource.equalsIgnoreCase(ASSIST_DETAIL)) {
                qFilter.and(new QFilter("group", "=", numberToDetailGroupMap.get(assistNumber)));
            }
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), valueSource, "number,id",
                    new QFilter[] { qFilter }, null)) {
                for (Row row : dataSet) {
                    // Dimensions sharing an entity write into the same number*entity keys, so a
                    // later query replaces an earlier one's id for the same number.
                    numberAndSourceToIdMap.put(row.getString("number") + "*" + valueSource, row.getLong("id"));
                }
            }
        }
        return numberAndSourceToIdMap;
    }

    private Map<String, String> dealAssist(Map<String, Long> numberToDetailGroupMap, Set<String> assistNumberSet) {
        Map<String, String> numberToEntityMap = new HashMap<>(16);
        QFilter numberFilter = new QFilter("number", "in", assistNumberSet);
        try (DataSet asstactSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
                "number,valuetype,assistanttype,valuesource", new QFilter[] { numberFilter }, null)) {
            // Only dimensions named in the import are read. Valuetype "1" maps to the valuesource
            // text, "2" maps to ASSIST_DETAIL and records assistanttype as the group when it is
            // non-zero, and "3" or any other type maps to null. The number is stored in every
            // case, so a dimension with a null entity still makes the map non-empty.
            for (Row row : asstactSet) {
                long assistGroupId = 0;
                String valType = row.getString("valuetype");
                String entityId = null;
                switch (valType) {
                case "1":
                    entityId = row.getString("valuesource");
                    break;
                case "2":
                    entityId = ASSIST_DETAIL;
                    assistGroupId = row.getLong("assistanttype");
                    break;
                case "3":
                    entityId = null;
                    break;
                default:
                    break;
                }
                String number = (row.getString("number"));
                if (assistGroupId != 0)
                    numberToDetailGroupMap.put(number, assistGroupId);
                numberToEntityMap.put(number, entityId);
            }
        }
        return numberToEntityMap;
    }

    private void initData(List<Map<String, Object>> importDataMapList, Set<String> orgNumberSet,
            Set<String> accTableNumberSet, Set<String> assistNumberSet, Set<String> assistValSet,
            Set<String> accNumberSet, Map<String, Set<String>> numberTableToOrgMap) {
        // One pass over the source rows fills every set; the org number goes through
        // String.valueOf, so a missing number becomes the text "null".
        for (Map<String, Object> importDataMap : importDataMapList) {
            Map<String, Object> orgnization = (Map<String, Object>) importDataMap.get("org");
            String orgNumber = String.valueOf(orgnization.get("number"));
            orgNumberSet.add(orgNumber);
            String accTableNumber = (String) ((Map<String, Object>) importDataMap.get("accounttable")).get("number");
            accTableNumberSet.add(accTableNumber);
            List<Map<String, Object>> entity = (List<Map<String, Object>>) importDataMap.get("entryentity");
            entity.stream().forEach((entry) -> {
                Map<String, Object> assgrpType = (Map<String, Object>) entry.get("assgrptype");
                String assgrpNumber = (String) assgrpType.get("number");
                assistNumberSet.add(assgrpNumber);
                Map<String, Object> account = (Map<String, Object>) entry.get("account");
                if (!CollectionUtils.isEmpty(account)) {
                    String accNumber = (String) account.get("number");
                    accNumberSet.add(accNumber);
                    // Records which orgs request each account number within each table; for
                    // example org "A" importing account "1001" of table "T1" adds "A" under
                    // "1001*T1", which dealShareAccount reads.
                    numberTableToOrgMap
                            .computeIfAbsent(buildKey(new Object[] { accNumber, accTableNumber }), (k) -> new HashSet<>())
                            .add(orgNumber);
                }
                // Same rule as setAssgrpId: assgrpnumber, or else basedataval.number when
                // basedataval is present and non-empty, so the collected numbers match the later
                // lookups.
                String assgrValNumber = (String) entry.get("assgrpnumber");
                if (StringUtils.isBlank(assgrValNumber) && entry.containsKey("basedataval")) {
                    Map<String, Object> basedataval = (Map<String, Object>) entry.get("basedataval");
                    if (!basedataval.isEmpty()) {
                        assgrValNumber = basedataval.get("number").toString();
                    }
                }
                assistValSet.add(assgrValNumber);
            });
        }
    }

    /**
     * Maps number to id for any entity. When a number repeats, the
     * last row read wins.
     */
    private Map<String, Long> dealNumberToIdMap(String entityName, Set<String> numberSet) {
        Map<String, Long> numberToIdMap = new HashMap<>(16);
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("number", "in", numberSet));
        // 查询
        DynamicObjectCollection resultCollection = QueryServiceHelper.query(entityName, "id,number",
                qFilterList.toArray(new QFilter[0]));
        // Numbers with no matching record are simply absent from the map, which callers treat as
        // unresolved.
        if (!resultCollection.isEmpty()) {
            resultCollection.stream().forEach((row) -> {
                numberToIdMap.put(row.getString("number"), row.getLong("id"));
            });
        }
        return numberToIdMap;
    }
}
