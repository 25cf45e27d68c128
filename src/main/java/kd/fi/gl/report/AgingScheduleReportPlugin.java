/*
 * Drives the filter form of an aging analysis report and post-processes the rows the report
 * returns. The aging entry holds overdue and undue day thresholds, one row per bracket, and its
 * label columns are rebuilt by code whenever a day value is edited or a row is deleted. Before a
 * query, the labels are turned into range lists and added to the filter, and verifyQuery first
 * checks the dates and that a reciprocal scheme exists. Clicking a cell opens a detail report
 * whose filter is rebuilt from the clicked row, the focused tree node and the clicked column's
 * bracket. The isPropertyChanged flag and the page cache (child org set, assist ids per org and
 * account table) are shared between the event handlers.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 账龄分析表（计算账龄）
 */
public class AgingScheduleReportPlugin extends AssistRptFilterPlugin {

    /**
     * Filter item key that setQueryType sets to 0 for a normal query and to 1 for the export-all
     * path.
     */
    private static final String QUERY_TYPE = "QUERY_TYPE";
    private static final String AGINGENTITY = "agingentity";
    /**
     * The age columns hold display labels such as "31 - 60" and are locked against editing; the
     * day columns hold each bracket's upper threshold in days.
     */
    private static final String OVERDUE_AGE = "overdueage";
    private static final String OVERDUE_DAY = "overdueday";
    private static final String UNDUE_AGE = "undueage";
    private static final String UNDUE_DAY = "undueday";
    private static final String BOOKEDDATE = "bookeddate";
    private static final String EXPIREDATE = "expiredate";

    /**
     * Boolean filter items that getRptParam copies unchanged into the detail report's filter.
     */
    private static final String SHOWBYEXPIREDATE = "showbyexpiredate";
    private static final String SHOWBYAMOUNT = "showbyamount";

    /**
     * Column keys matched by addCustomParams: the three total keys end with "total", and
     * per-bracket columns are "overdue" or "undue" followed by the entry row index.
     */
    private static final String COLKEY_BALTOTAL = "baltotal";
    private static final String COLKEY_UNDUETOTAL = "unduetotal";
    private static final String COLKEY_OVERDUETOTAL = "overduetotal";
    private static final String COLKEY_UNDUE = "undue";
    private static final String COLKEY_OVERDUE = "overdue";
    private static final String COLKEY_CUR = "currencyid";
    /**
     * Caption of the "allcurrency" combo item, loaded once when the class is initialised.
     */
    private static final LocaleString ALL_CURRENCY;
    static {
        ALL_CURRENCY = new LocaleString(ResManager.loadKDString("所有币别", "AgingScheduleReportPlugin_0", "fi-gl-formplugin"));
    }

    /**
     * Set to false only while rollbackValue writes an old value back, so propertyChanged ignores
     * that write instead of validating it again.
     */
    private boolean isPropertyChanged = true;
    private static final String ACCOUNT_NUM = "accountnum";
    private static final String ACCOUNT_NAME = "accountname";
    protected static final String REPORT_LIST_AP = "reportlistap";
    /**
     * Used as an operation key, as a toolbar item key and as a method name that isExportExcel
     * looks for in the call stack.
     */
    private static final String BTN_EXPORT_ALL = "exportAllAccountExcel";

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // Stores every aging entry row under the entry key so the bracket setup is saved with the
        // filter scheme; loadOtherEntryFilter reads the same key back.
        super.setOtherEntryFilter(filterInfo);
        Map<String, List<Object>> otherEntryFilter = new HashMap<>();
        DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);
        List<Object> saveEntrys = new ArrayList<>();
        for (DynamicObject entry: agingEntity) {
            saveEntrys.add(entry);
        }
        otherEntryFilter.put(AGINGENTITY, saveEntrys);
        filterInfo.setOtherEntryFilter(otherEntryFilter);
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // A saved scheme with no aging rows leaves the current brackets as they are; otherwise the
        // current rows are replaced row by row with the four saved day and label values.
        super.loadOtherEntryFilter(scheme);
        DynamicObjectCollection agingEntity = scheme.getDynamicObjectCollection(AGINGENTITY);
        if (agingEntity.size() > 0) {
            IDataModel model = getModel();
            // The rows are written between beginInit and endInit, so the grid is refreshed
            // explicitly with updateView afterwards.
            model.beginInit();
            model.deleteEntryData(AGINGENTITY);
            model.batchCreateNewEntryRow(AGINGENTITY, agingEntity.size());
            int i = 0;
            for (DynamicObject entry : agingEntity) {
                model.setValue(UNDUE_AGE, entry.get(UNDUE_AGE), i);
                model.setValue(UNDUE_DAY, entry.get(UNDUE_DAY), i);
                model.setValue(OVERDUE_AGE, entry.get(OVERDUE_AGE), i);
                model.setValue(OVERDUE_DAY, entry.get(OVERDUE_DAY), i);
                i++;
            }
            model.endInit();
            getView().updateView(AGINGENTITY);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Row type "1" gets its currency name from the row's currency object, and type "2" gets
        // the subtotal label and skips the account fill. All other rows keep their currency but
        // still get an account.
        super.processRowData(gridPK, rowData, queryParam);
        // Loaded once per call from the first selected tree node rather than once per row; it is
        // null when nothing usable is selected.
        DynamicObject account = getSelectAccount();
        for (DynamicObject row : rowData) {
            String rowType = row.getString("rowtype");
            if (rowType.equals("1")) { // 数据行
                DynamicObject currency = row.getDynamicObject(COLKEY_CUR);
                row.set("currencyname", currency.getString("name"));
            } else if (rowType.equals("2")) { // 小计行
                row.set("currencyname", ResManager.loadKDString("小计", "AgingScheduleReportPlugin_1", "fi-gl-formplugin"));
                continue;
            }
            // 会计科目
            Object accountId = row.get("accountid");
            // The row's own account takes precedence, and the tree account is only a fallback for
            // rows that have none.
            if (null != accountId) {
                row.set("accountnum", accountId);
                continue;
            }
            if (account != null) {
                row.set("accountnum", account);
            }
        }
        // Runs after the loop so that the number fields of the main list show codes.
        dealAssgrpDisplay(gridPK, rowData);
    }


    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // The account number and name columns are hidden in the on-screen report and shown only
        // when an export is detected in the call stack. The name column's display property comes
        // from the organisation's setting through GLUtil.
        super.afterCreateColumn(event);
        boolean isHideAccount = !isExportExcel();//导出时显示科目
        List<AbstractReportColumn> columns = event.getColumns();
        // The organisation id is read from the filter model, so the name field follows the
        // organisation currently chosen on the form.
        Long orgId = (Long) getModel().getValue("org_id");
        String accountNameField = GLUtil.getAcctNameBySysParam(orgId);
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (ACCOUNT_NUM.equals(key) || ACCOUNT_NAME.equals(key)) {
                    col.setHide(isHideAccount);
                }
                if (ACCOUNT_NAME.equals(key)) {
                    col.setDisplayProp(accountNameField);
                }
            }
        }
    }

    private boolean isExportExcel() {
        // Walks the current thread's stack and returns true as soon as any frame's method is named
        // exportExcel or exportAllAccountExcel. Column setup reached from inside such a call
        // therefore counts as an export.
        boolean isExportExcel = false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            String methodName = element.getMethodName();
            if (methodName.equals("exportExcel") || methodName.equals(BTN_EXPORT_ALL)) {
                isExportExcel = true;
                break;
            }
        }
        return isExportExcel;
    }

    /**
     * 获取左侧树选择的科目
     * @return account
     */
    private DynamicObject getSelectAccount() {
        // Returns null when the tree control is missing or no node is selected. It also returns
        // null when the first selected id is not a number or the load fails, because the exception
        // is swallowed.
        DynamicObject account = null;
        TreeView reportTree = (TreeView) getView().getControl("reporttreeap");
        if (reportTree != null) {
            List<String> ids = reportTree.getTreeState().getSelectedNodeId();
            if (!ids.isEmpty()) {
                try {
                    Long accountId = Long.valueOf(ids.get(0));
                    account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
                } catch (Exception e) {
                }
            }
        }
        return account;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds four bracket rows. Overdue thresholds 30/60/90 give labels "1 - 30", "31 - 60" and
        // "61 - 90", and undue labels run "0 - -29", "-30 - -59" and "-60 - -89", so each undue
        // label ends at minus (day - 1). Row 3 has no threshold and an open-ended label built from
        // the "not set" resource text.
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(AGINGENTITY);
        model.batchCreateNewEntryRow(AGINGENTITY, 4);
        model.setValue(OVERDUE_DAY, 30, 0);
        model.setValue(OVERDUE_DAY, 60, 1);
        model.setValue(OVERDUE_DAY, 90, 2);
        model.setValue(OVERDUE_AGE, "1 - 30", 0);
        model.setValue(OVERDUE_AGE, "31 - 60", 1);
        model.setValue(OVERDUE_AGE, "61 - 90", 2);
        model.setValue(OVERDUE_AGE, String.format(ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_10",
                "fi-gl-formplugin"), "91 - "), 3);

        model.setValue(UNDUE_DAY, 30, 0);
        model.setValue(UNDUE_DAY, 60, 1);
        model.setValue(UNDUE_DAY, 90, 2);
        model.setValue(UNDUE_AGE, "0 - -29", 0);
        model.setValue(UNDUE_AGE, "-30 - -59", 1);
        model.setValue(UNDUE_AGE, "-60 - -89", 2);
        model.setValue(UNDUE_AGE, String.format(ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_10",
                "fi-gl-formplugin"), "-90 - "), 3);
        // Locks the label columns of the four new rows while still inside init.
        setAgingEntityEnable();
        model.endInit();
        // Runs after endInit: it sets the org panel visibility and the default dates, and then the
        // currency combo is filled.
        this.orgChangeEvent();
        this.initCurrency();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar listener, opens the detail report on a hyperlink click in the
        // list, and restricts the two F7 pickers.
        this.addItemClickListeners(new String[]{"toolbarap"});
        ReportList control = (ReportList)this.getControl("reportlistap");
        control.addHyperClickListener((evt) -> {
            this.showDetailRpt(evt);
        });
        BasedataEdit account = (BasedataEdit)this.getControl("account");
        account.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The account picker only offers leaf accounts with accheck set to "1" that pass the
            // end-initialisation filter for the child org set and book type.
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
            filters.add(new QFilter("accheck", "=", "1"));
            // The page cache key is only read in this class; when it is absent, an empty set is
            // used.
            String str = this.getPageCache().get("_childOrgSet");
            Set<Long> childOrgSet = new HashSet<>();
            if (str != null) {
                childOrgSet = (Set<Long>)GLUtil.fromSerializedString(str);
            }
            Long bookTypeId = (Long)this.getModel().getValue("booktype_id");
            filters.add(ReciprocalUtils.queryEndInitActFilter(childOrgSet, bookTypeId));
            Date bookedDate = (Date)this.getModel().getValue(BOOKEDDATE);
            Long periodType = (Long)this.getModel().getValue("periodtype_id");
            // The period containing the bookkeeping date supplies the end date for the account
            // reference filter, and that filter is only added when both the period and the filter
            // exist.
            DynamicObject period = GLUtil.getPeriodByDate(bookedDate, periodType.longValue());
            if (period != null) {
                QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(period.getDate("enddate"));
                if (acctRefFilter != null) {
                    filters.add(acctRefFilter);
                }
            }
        });

        BasedataEdit assgrp = (BasedataEdit)this.getControl("fieldname");
        assgrp.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            //根据科目过滤
            DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue("account");
            List<Object> assgrpIds = new ArrayList<>();
            if(accts != null && accts.size() > 0){
                for (DynamicObject dyo : accts) {
                    DynamicObject acct = dyo.getDynamicObject("fbasedataid");
                    DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject item : entry) {
                        boolean isAccheck = item.getBoolean("enaccheck");
                        if (isAccheck) {
                            DynamicObject asstactitem = item.getDynamicObject("asstactitem");
                            assgrpIds.add(asstactitem.getPkValue());
                        }
                    }
                }
            }else{ //根据核算组织和科目表进行过滤
                Long orgId = (Long) this.getModel().getValue("org_id");
                Long actTableId = (Long) this.getModel().getValue("accounttable_id");
                // Without accounts, ids are queried once for each combination of org and account
                // table and cached serialized in the page cache under "orgId-actTableId". For
                // example, org 100 with table 7 uses the key "100-7".
                String strAssgrpIds = this.getPageCache().get(orgId + "-" + actTableId);
                if(StringUtils.isEmpty(strAssgrpIds)) {
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("checkitementry.enaccheck", "=", "1"));
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
                    filters.add(new QFilter("accounttable", "=", actTableId));
                    try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                            "checkitementry.asstactitem assist", filters.toArray(new QFilter[0]), null)) {
                        while (dSet.hasNext()) {
                            assgrpIds.add(dSet.next().getLong("assist"));
                        }
                    }
                    this.getPageCache().put(orgId + "-" + actTableId, GLUtil.toSerializedString(assgrpIds));
                }else{
                    assgrpIds = (List<Object>)GLUtil.fromSerializedString(strAssgrpIds);
                }
            }
            // The id "in" filter is added whenever a list is present, whichever branch produced
            // it.
            if (assgrpIds != null) {
                QFilter qf = new QFilter("id","in", assgrpIds);
                param.getListFilterParameter().getQFilters().add(qf);
            }
        });

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Skips the write made by rollbackValue so the old value is not validated again.
        if (!isPropertyChanged) {
            return;
        }
        // Only the first change is read; for the day fields, the row comes from the entry's
        // current row index in updateAgingDay, not from this change data.
        ChangeData data = e.getChangeSet()[0];
        Object oldVal = data.getOldValue();
        Object newVal = data.getNewValue();
        String key = e.getProperty().getName();
        switch (key) {
            // An org change refreshes visibility and dates before picking the account table, and a
            // book type change resets dates first. Both end in setAccountTable because the table
            // depends on the bookkeeping date.
            case "org":
                this.orgChangeEvent();
                setAccountTable();
                break;
            case "booktype":
                setDefaultDate();
                setAccountTable();
                break;
            case BOOKEDDATE:
                setAccountTable();
                break;
            case "overdueday":
                updateAgingDay(OVERDUE_DAY, OVERDUE_AGE, oldVal, newVal);
                break;
            case "undueday":
                updateAgingDay(UNDUE_DAY, UNDUE_AGE, oldVal, newVal);
                break;
            case "account":
                DynamicObjectCollection accCols = (DynamicObjectCollection) newVal;
                if (accCols.size() == 0) {
                    return;
                }
                break;
            default:
        }
    }

    private void setAccountTable() {
        // Asks ReportUtils for the account tables that apply to the org, book type, period type
        // and bookkeeping date. The first one becomes the value and the picker is limited to the
        // whole list.
        long orgId = ((Long) this.getModel().getValue("org_id"));
        long bookTypeId = ((Long) this.getModel().getValue("booktype_id"));
        long periodTypeId = ((Long) this.getModel().getValue("periodtype_id"));
        Date endDate = (Date) this.getModel().getValue(BOOKEDDATE);


        List<Long> acctTableIds = ReportUtils.getVerAcctTable(orgId, bookTypeId, periodTypeId, endDate);
        // An empty list leaves both the current account table and the picker filter unchanged.
        if (!acctTableIds.isEmpty()) {
            this.getModel().setValue("accounttable", acctTableIds.get(0));
            BasedataEdit acctTblEdit = (BasedataEdit) this.getControl("accounttable");
            acctTblEdit.setQFilters(Collections.singletonList(new QFilter("id", "in", acctTableIds)));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // Checks run in this order: bookkeeping date, expiry date, then reciprocal scheme. The
        // first failure shows a tip and blocks the query, and beforeQuerySetParam only runs when
        // all checks pass.
        if (filterInfo.getDate(BOOKEDDATE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择记账日期。", "AgingScheduleReportPlugin_3", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getDate(EXPIREDATE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择截止日期。", "AgingScheduleReportPlugin_4", "fi-gl-formplugin"));
            return false;
        }

        if (!existsRcpScheme(filterInfo)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的会计科目不存在核销方案，请设置。",
                    "AgingScheduleReportPlugin_5", "fi-gl-formplugin"));
            return false;
        }
        beforeQuerySetParam(queryParam);
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // Each row adds the absolute upper bound of its labels to the range lists. With the
        // defaults, overdue gives [30, 60, 90] and undue gives [29, 59, 89]; the open-ended fourth
        // row adds nothing.
        DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);
        List<Integer> overDueRange = new ArrayList<>();
        List<Integer> unDueRange = new ArrayList<>();
        for (DynamicObject row: agingEntity) {
            String undueAge = row.getString(UNDUE_AGE);
            int undueDay =  row.getInt(UNDUE_DAY);
            fillRangeToList(undueAge, undueDay, unDueRange);
            String overdueAge = row.getString(OVERDUE_AGE);
            int overdueDay = row.getInt(OVERDUE_DAY);
            fillRangeToList(overdueAge, overdueDay, overDueRange);

        }
        filterInfo.addFilterItem("OVERDUERANGE", overDueRange);
        filterInfo.addFilterItem("UNDUERANGE", unDueRange);
        // Marks the query as normal (0), which undoes any 1 left by exportAllToExcel.
        setQueryType(queryParam, 0);
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        agingentityDelRow(e);
    }

    private void agingentityDelRow(AfterDeleteRowEventArgs e) {
        // Deletions in other entries are ignored.
        if (!AGINGENTITY.equals(e.getEntryProp().getName())) {
            return;
        }
        IDataModel model = getModel();
        // Only the first deleted index is used; after the delete, it points at the row that moved
        // into that position.
        int idx = e.getRowIndexs()[0];

        DynamicObjectCollection entity = getModel().getEntryEntity(AGINGENTITY);
        // When the first row was deleted and at least two rows remain, the new first row is
        // relabelled to start at 1 or 0. For example, deleting the 30 row of the defaults makes
        // the 60 row "1 - 60" and "0 - -59".
        if (idx == 0 && entity.size() >= 2) {
            Integer overdueAge = (Integer) model.getValue(OVERDUE_DAY, 0);
            Integer undueAge = (Integer) model.getValue(UNDUE_DAY, 0);
            if (overdueAge != null && overdueAge != 0) {
                model.setValue(OVERDUE_AGE, String.format("1 - %s", overdueAge), idx);
            }
            if (undueAge != null && undueAge != 0) {
                model.setValue(UNDUE_AGE, String.format("0 - -%s", undueAge - 1), idx);
            }
        } else if (idx == 0 && entity.size() == 1) {
            // 更换展示文本
            model.setValue(OVERDUE_AGE, String.format(ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_10",
                    "fi-gl-formplugin"), "0 - "), idx);
            model.setValue(OVERDUE_DAY, 0, idx);
            model.setValue(UNDUE_AGE, String.format(ResManager.loadKDString("%s不设置", "AgingScheduleReportPlugin_10",
                    "fi-gl-formplugin"), "0 - "), idx);
            model.setValue(UNDUE_DAY, 0, idx);
        } else if (idx > 0 && idx == entity.size() - 1) {
            Integer overdueAgeStart = (Integer) model.getValue(OVERDUE_DAY, idx - 1);
            Integer undueAgeStart = (Integer) model.getValue(UNDUE_DAY, idx - 1);
            model.setValue(OVERDUE_AGE, String.format(ResManager.loadKDString("%s - 不设置", "AgingScheduleReportPlugin_12",
                    "fi-gl-formplugin"), overdueAgeStart + 1), idx);
            model.setValue(UNDUE_AGE, String.format(ResManager.loadKDString("-%s - 不设置", "AgingScheduleReportPlugin_13",
                    "fi-gl-formplugin"), undueAgeStart), idx);
        } else if (idx > 0 && idx < entity.size()) {
            // In the middle, a row spans from the previous threshold + 1 up to its own threshold.
            // Rows where either day value is null or 0 keep their label.
            Integer overdueAgeStart = (Integer) model.getValue(OVERDUE_DAY, idx - 1);
            Integer overdueAgeEnd = (Integer) model.getValue(OVERDUE_DAY, idx);
            if (overdueAgeStart != null && overdueAgeStart != 0 && overdueAgeEnd != null && overdueAgeEnd != 0) {
                model.setValue(OVERDUE_AGE, String.format("%s - %s", overdueAgeStart + 1, overdueAgeEnd), idx);
            }
            Integer undueAgeStart = (Integer) model.getValue(UNDUE_DAY, idx - 1);
            Integer undueAgeEnd = (Integer) model.getValue(UNDUE_DAY, idx);
            if (undueAgeStart != null && undueAgeStart != 0 && undueAgeEnd != null && undueAgeEnd != 0) {
                model.setValue(UNDUE_AGE, String.format("-%s - -%s", undueAgeStart, undueAgeEnd - 1), idx);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // "newentry" locks the label columns again so the added row cannot be edited either; the
        // export-all operation goes through the same export path as the toolbar item.
        switch(e.getOperateKey()) {
            case "newentry":
                setAgingEntityEnable();
                break;
            case BTN_EXPORT_ALL:
                this.exportAllToExcel();
                break;
            default:
                // Do nothing
        }
    }

    /**
     *  工具栏点击：导出全部科目
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Handles the toolbar item with the same key as the export-all operation in
        // afterDoOperation, so either route starts exportAllToExcel.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_EXPORT_ALL:
                this.exportAllToExcel();
                break;
            default:
        }
    }

    private void showDetailRpt(HyperLinkClickEvent evt) {
        // Opens the detail report in a new main tab. Nothing opens when getRptParam finds no row
        // data or no report tree.
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("gl_rpt_agingdetail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = this.getRptParam();
        if (queryParam == null) {
            return ;
        }
        parameter.setQueryParam(queryParam);
        this.addCustomParams(parameter, evt);
        this.getView().showForm(parameter);
    }

    /**
     * 获取 “币别”、“母公司、公司、项目...”、“会计科目”的值
     */
    private ReportQueryParam getRptParam() {
        // The detail filter copies the general settings from the current query. Org, account,
        // currency and assist values are then taken from the clicked row and the focused tree
        // node.
        int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
        ReportList control = (ReportList) getControl(REPORT_LIST_AP);
        DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
        if (rowData == null) {
            return null;
        }

        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();

        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("booktype", info.getLong("booktype"));
        filter.addFilterItem("orgview", info.getLong("orgview"));
        filter.addFilterItem("startperiod", info.getLong("startperiod"));
        filter.addFilterItem("endperiod", info.getLong("endperiod"));
        filter.addFilterItem("periodtype", info.getLong("periodtype"));
        filter.addFilterItem(BOOKEDDATE, info.getDate(BOOKEDDATE));
        filter.addFilterItem(EXPIREDATE, info.getDate(EXPIREDATE));
        filter.addFilterItem("accounttable", info.getLong("accounttable"));
        filter.addFilterItem("accountlevel", info.getString("accountlevel"));

        filter.addFilterItem(SHOWBYEXPIREDATE, info.getBoolean(SHOWBYEXPIREDATE));
        filter.addFilterItem(SHOWBYAMOUNT, info.getBoolean(SHOWBYAMOUNT));

        // 核算组织
        Boolean isShowOrg = info.getBoolean("showorg");
        filter.addFilterItem("showorg", isShowOrg);

        // With the org shown as a column, the clicked row's org wins over the filter's org.
        if (isShowOrg) {
            filter.addFilterItem("org", rowData.getLong("orgname.id"));
        } else {
            filter.addFilterItem("org", info.getLong("org"));
        }

        // 当前设置的会计科目
        ReportTree reportTree = (ReportTree) this.getControl("reporttreeap");
        if (reportTree == null) {
            return null;
        }
        String curNodeId = reportTree.getTreeState().getFocusNodeId();
        // The account is the id of the focused tree node, not the account on the clicked row.
        filter.addFilterItem("account", Long.parseLong(curNodeId));

        // 当前设置的币别
        String currencyFilter = info.getString("currency");
        // "basecurrency" is passed through, while any other setting, "allcurrency" included,
        // becomes the clicked row's currency id.
        if ("basecurrency".equals(currencyFilter)) {
            filter.addFilterItem("currency", currencyFilter);
        } else {
            filter.addFilterItem("currency", rowData.getLong("currencyid.id"));
        }

        // 辅助核算项目设置
        DataEntityPropertyCollection properties = rowData.getDataEntityType().getProperties();
        Map<String,String> flexFieldAndColNameMap = new HashMap<>();
        // Only basedata properties named "assval" plus one underscore part are used, so "assval_x"
        // maps flex field x. Each becomes an "in" filter holding just the clicked row's value.
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (name.startsWith("assval") && property instanceof BasedataProp) {
                String[] split = name.split("_");
                if (split.length == 2) {
                    flexFieldAndColNameMap.put(split[1],name);
                }
            }
        }
        List<FilterItemInfo> flexItems = new ArrayList<>(flexFieldAndColNameMap.size());
        for (Map.Entry<String, String> entry : flexFieldAndColNameMap.entrySet()) {
            String colName = entry.getValue();
            String flexfield = entry.getKey();

            Set<Long> vals = new HashSet<>();
            Long val = rowData.getLong(colName+".id");
            vals.add(val);
            FilterItemInfo itemInfo = new FilterItemInfo(flexfield, vals, "in");
            flexItems.add(itemInfo);
        }
        filter.setFlexFilterItems(flexItems);

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * 新增账龄分析明细表区间参数
     */
    private void addCustomParams(ReportShowParameter parameter, HyperLinkClickEvent evt) {
        String name = evt.getFieldName();
        // rangeMap，key：是否逾期；value：区间
        Map<Boolean, List<Tuple<Integer, Integer>>> rangeMap = new HashMap<>();
        DynamicObjectCollection agingEntity = getModel().getEntryEntity(AGINGENTITY);

        // Checked before the prefixes, so "unduetotal" and "overduetotal" are treated as totals
        // and not as per-bracket columns. Any other name ending in "total" produces an empty map.
        if (name.endsWith("total")) { // 合计列：获取所有区间参数
            List<Tuple<Integer, Integer>> undueRange = new ArrayList<>();
            List<Tuple<Integer, Integer>> overdueRange = new ArrayList<>();
            for (DynamicObject row: agingEntity) {
                String undueAge = row.getString(UNDUE_AGE);
                String overdueAge = row.getString(OVERDUE_AGE);
                convertToRange(undueAge, undueRange);
                convertToRange(overdueAge, overdueRange);
            }
            switch (name)
            {
                case COLKEY_BALTOTAL:
                    rangeMap.put(true, overdueRange); // 逾期所有区间
                    rangeMap.put(false, undueRange); // 未逾期所有区间
                    break;
                case COLKEY_UNDUETOTAL:
                    rangeMap.put(false, undueRange); // 未逾期所有区间
                    break;
                case COLKEY_OVERDUETOTAL:
                    rangeMap.put(true, overdueRange); // 逾期所有区间
                    break;
                default:
                    break;
            }
        } else if (name.startsWith(COLKEY_OVERDUE)) { // 逾期
            // For "overdue2", the split gives ["", "2"], so the label of entry row 2 is sent.
            // Names that split into any other number of parts add nothing.
            String[] arr = name.split(COLKEY_OVERDUE);
            if (arr.length == 2) {
                Integer index = Integer.valueOf(arr[1]);
                String overdueAge = (String) getModel().getValue(OVERDUE_AGE, index);
                List<Tuple<Integer, Integer>> range = new ArrayList<>();
                convertToRange(overdueAge, range);
                rangeMap.put(true, range);
            }
        } else if (name.startsWith(COLKEY_UNDUE)) {
            String[] arr = name.split(COLKEY_UNDUE);
            if (arr.length == 2) {
                Integer index = Integer.valueOf(arr[1]);
                String undueAge = (String) getModel().getValue(UNDUE_AGE, index);
                List<Tuple<Integer, Integer>> range = new ArrayList<>();
                convertToRange(undueAge, range);
                rangeMap.put(false, range);
            }
        }
        parameter.setCustomParam("agingrange", rangeMap);
    }

    /**
     * Splits a label into (min, max): "31 - 60" gives (31, 60) and "-30 - -59" gives (-30, -59).
     * When the upper part equals the localised "not set" text, the max is 0, so "91 - not set"
     * gives (91, 0).
     */
    private void convertToRange(String strAge, List<Tuple<Integer, Integer>> range) {
        if (!StringUtils.isEmpty(strAge)) {
            String[] arr = strAge.split(" - ");
            // Empty labels and labels without exactly one " - " separator are ignored, while a
            // non-numeric lower part throws NumberFormatException.
            if (arr.length == 2) {
                int minDay = Integer.parseInt(arr[0]);
                String maxDay = arr[1];
                if (ResManager.loadKDString("不设置", "AgingScheduleReportPlugin_2", "fi-gl-formplugin").equals(maxDay)) {
                    range.add(new Tuple<Integer, Integer>(minDay, 0));
                } else {
                    range.add(new Tuple<Integer, Integer>(minDay, Integer.valueOf(maxDay)));
                }
            }
        }
    }

    private boolean existsRcpScheme(FilterInfo filterInfo) {
        Long orgId = filterInfo.getLong("org");
        Long actTableId = filterInfo.getLong("accounttable");
        // The currency stays 0 for "allcurrency", becomes the book's base currency for
        // "basecurrency", and is otherwise parsed from the combo value, which getCurrencyItems
        // sets to the currency id as a string.
        Long currencyId = 0L;
        String curStr = filterInfo.getString("currency");
        if ("basecurrency".equals(curStr)) {
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, filterInfo.getLong("booktype"));
            currencyId = bookInfo.getBaseCurrencyId();
        } else if (!"allcurrency".equals(curStr)){
            currencyId = Long.valueOf(curStr);
        }

        List<Long> accountids = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
        if (itemInfo != null) {
            List<DynamicObject> value = (List)itemInfo.getValue();
            // Selected accounts contribute their master ids. An account item with no value expands
            // to every leaf account with checking enabled in the model's account table, and a
            // missing account item leaves the list empty.
            if (value != null) {
                for (DynamicObject dyn: value) {
                    accountids.add(dyn.getLong("masterid"));
                }
            } else {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("accounttable", "=", (Long)this.getModel().getValue("accounttable_id")));
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                filters.add(new QFilter("accheck", "=", "1"));
                try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "masterid", filters.toArray(new QFilter[0]), null)) {
                    while (dSet.hasNext()) {
                        accountids.add(dSet.next().getLong("masterid"));
                    }
                }
            }
        }

        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, actTableId, accountids, currencyId);
        // True as soon as at least one scheme matches the org, table, accounts and currency.
        return schemes.size() > 0;
   }

    private void updateAgingDay(String fieldKey, String updateFieldKey, Object oldVal, Object newVal) {
        IDataModel model = this.getModel();
        int idx = this.getModel().getEntryCurrentRowIndex(AGINGENTITY);
        DynamicObjectCollection entity = getModel().getEntryEntity(AGINGENTITY);
        int rowCount = entity.size();
        // 不存在当前行、当前行（最后1行）超出单据体行的范围、
        if (idx < 0 || idx >= rowCount) {
            this.getView().showTipNotification(ResManager.loadKDString("输入行的范围超出单据体大小",
                    "AgingScheduleReportPlugin_6", "fi-gl-formplugin"));
            rollbackValue(fieldKey, oldVal, idx);
            return;
        }
        String tagField = fieldKey.equals(OVERDUE_DAY) ? "" : "-";
        // Negative values are rolled back. A value of 0 only clears this row's label and leaves
        // neighbouring rows untouched.
        int rangeDay = Integer.parseInt(newVal.toString());
        // 数值不允许为负数
        if (rangeDay < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("天数不能为负数，请重新设置",
                    "AgingScheduleReportPlugin_7", "fi-gl-formplugin"));
            rollbackValue(fieldKey, oldVal, idx);
            return;
        } else if (rangeDay == 0) {
            model.setValue(updateFieldKey, "", idx);
            return;
        } else if (idx >= 0) {
            Integer preRowDay = idx > 0 ? (Integer)this.getModel().getValue(fieldKey, idx - 1) : null;
            Integer nextRowDay = (Integer)this.getModel().getValue(fieldKey, idx + 1);
            // A positive value must be strictly greater than the previous row's day and strictly
            // less than the next row's day; a next row that is null or 0 is not checked.
            if (preRowDay != null && preRowDay.compareTo(rangeDay) >= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("本行设置的天数应大于上一行设置的天数。",
                        "AgingScheduleReportPlugin_8", "fi-gl-formplugin"));
                rollbackValue(fieldKey, oldVal, idx);
                return;
            } else if (nextRowDay != null && nextRowDay != 0 && nextRowDay.compareTo(rangeDay) <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("本行设置的天数应小于下一行设置的天数。",
                        "AgingScheduleReportPlugin_8", "fi-gl-formplugin"));
                rollbackValue(fieldKey, oldVal, idx);
                return;
            }
        }

        // curDays holds the previous row's day by the time the loop reaches idx. It starts at 0
        // for overdue (so row 0 is labelled "1 - 30") and at -1 for undue (so row 0 hits the "0 -
        // " case and becomes "0 - -30").
        int curDays = fieldKey.equals(OVERDUE_DAY) ? 0 : -1;
        for (int i = 0; i < rowCount; i++) {
            if (i != idx) {
                DynamicObject row = entity.get(i);
                curDays = row.getInt(fieldKey) ;
                continue;
            }

            if (curDays + 1 == 0) { // 真正的从0开始，则设置"0 - "或"-0 - "
                model.setValue(updateFieldKey, String.format("0 - " + tagField + "%s", rangeDay), idx);
            } else {
                model.setValue(updateFieldKey, String.format(tagField + "%s - " + tagField + "%s", curDays + 1, rangeDay), idx);
            }

            // Only the edited row and the row after it are relabelled, and then the loop stops.
            i++;
            int nextIdx = i;
            if (nextIdx >= rowCount) {

                // Editing the last row appends a new open-ended row. For example, setting the last
                // overdue threshold to 120 adds a row "121 - not set" and locks its labels.
                nextIdx = model.createNewEntryRow(AGINGENTITY);
                model.setValue(updateFieldKey, String.format(ResManager.loadKDString("%1$s%2$s - 不设置",
                        "AgingScheduleReportPlugin_11", "fi-gl-formplugin"),
                        tagField, rangeDay + 1), nextIdx);
                this.setAgingEntityEnable();
            } else {
                DynamicObject nextRow = entity.get(nextIdx);
                int nextDays = nextRow.getInt(fieldKey);
                // A next row that is not the last one spans up to its own threshold; the last row
                // stays open-ended. With the defaults, changing 60 to 45 gives "31 - 45" and "46 -
                // 90", and changing 90 to 80 gives "81 - not set".
                if (nextIdx <= rowCount - 2) {
                    model.setValue(updateFieldKey, String.format( tagField + "%s - " + tagField + "%s", rangeDay + 1, nextDays), nextIdx);
                } else {
                    model.setValue(updateFieldKey, String.format(ResManager.loadKDString("%1$s%2$s - 不设置",
                            "AgingScheduleReportPlugin_11", "fi-gl-formplugin"), tagField, rangeDay + 1), nextIdx);
                }
            }
            break;
        }
    }

    private void rollbackValue(String fieldKey, Object oldVal, int idx) {
        // A null old value is written back as 0, and the flag keeps propertyChanged from treating
        // that write as a user edit.
        isPropertyChanged = false;
        if(oldVal == null) {
            oldVal = 0;
        }
        this.getModel().setValue(fieldKey, oldVal, idx);
        isPropertyChanged = true;
    }

    private void setAgingEntityEnable() {
        // 设置单据体不可编辑
        int rowCount = this.getModel().getEntryRowCount(AGINGENTITY);
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{OVERDUE_AGE,UNDUE_AGE});
        }
    }

    private void setDefaultDate() {
        IDataModel model = this.getModel();
        DynamicObject period = (DynamicObject)model.getValue("startperiod");
        // The expiry date is always set to now. The bookkeeping date becomes whichever is earlier,
        // the start period's end date or now, and it stays unchanged when no start period is set.
        Date dtNow = TimeServiceHelper.now();
        model.setValue(EXPIREDATE, dtNow);
        if (period != null) {
            Date enddate = (Date)period.get("enddate");
            if (enddate.before(dtNow)) {
                model.setValue(BOOKEDDATE, enddate);
            } else {
                model.setValue(BOOKEDDATE, dtNow);
            }
        }
    }

    private void orgChangeEvent() {
        String str = this.getPageCache().get("_childOrgSet");
        Set<Long> childOrgSet = new HashSet<>();
        if (str != null) {
            childOrgSet = (Set<Long>)GLUtil.fromSerializedString(str);
        }
        Long orgId = (Long)this.getModel().getValue("org_id");
        // 当前核算组织是子核算组织不允许设置合并展示
        if (childOrgSet.contains(orgId)) {
            this.getModel().setValue("showorg", 0);
            this.getView().setVisible(Boolean.FALSE, new String[]{"rptformatpal"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rptformatpal"});
        }
        this.setDefaultDate();
    }

    @Override
    protected Set<Long> getAssistByAcc(long accId) {
        // Returns the assist item ids of the account's enabled check items in query order, with
        // duplicates removed by the LinkedHashSet.
        Set<Long> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "=", accId);
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck",new QFilter[]{accFilter});

        for(DynamicObject col : cols){
            if (col.getBoolean("enaccheck")) {//是否核算项目启用
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }

    /**
     * 添加币别至下拉框中
     */
    private void initCurrency() {
        ComboEdit currency = (ComboEdit) this.getControl("currency");
        currency.setComboItems(getCurrencyItems());
    }

    private List<ComboItem> getCurrencyItems() {
        // Every currency from bd_currency is listed with its id as the value, and the two special
        // entries, base currency and all currencies, are appended after them.
        List<ComboItem> currColl = new ArrayList<>();
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", (QFilter[]) null);

        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }
        ComboItem baseCur = new ComboItem();
        baseCur.setValue("basecurrency");
        baseCur.setCaption(getBaseCurrency());
        currColl.add(baseCur);
        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(ALL_CURRENCY);
        currColl.add(allCur);
        return currColl;
    }

    public static LocaleString getBaseCurrency() {
        return new LocaleString(ResManager.loadKDString("综合本位币", "AgingScheduleReportPlugin_9", "fi-gl-formplugin"));
    }

    private void fillRangeToList(String ageVal, Integer dayVal, List<Integer> range) {
        // Rows with day 0 or an empty label add nothing. An open-ended label fails to parse and is
        // skipped, so only the absolute value of each closed upper bound is recorded.
        if (dayVal == 0 || StringUtils.isEmpty(ageVal)) {
            return;
        }
        String[] arr = ageVal.split(" - ");
        if (arr.length == 2) {
            String maxDay = arr[1];
            try {
                int day = Integer.parseInt(maxDay);
                range.add(Math.abs(day));
            } catch (Exception e) {
                return; // 不设置的情况则不记录
            }
        }
    }

    private static final String RANGE1 = "1 - %s";
    private static final String RANGE2 = "0 - -%s";
    private static final String RANGE3 = "0 - ";
    private static final String RANGE4 = "%s - ";
    private static final String RANGE5 = "%s - %s";
    private static final String RANGE6 = "-%s - ";
    private static final String RANGE7 = "-%s - -%s";

    private void exportAllToExcel() {
        // Marks the query as export-all (1) and runs it under a new task id stored in the report
        // cache. The model's page id and the list's async flag are switched for the export and
        // restored at the end.
        ReportQueryParam queryParam = this.getQueryParam();
        this.setQueryType(queryParam, 1);
        ReportList list = (ReportList) this.getControl(REPORT_LIST_AP);
        String taskId = Uuid16.create().toString();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(taskId, queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
        reportModel.setPageId(taskId);
        boolean isAsynQuery = list.isAsynQuery();
        list.setAsynQuery(true);
        ReportTree reportTree = (ReportTree) this.getView().getControl("reporttreeap");
        // The accounts are the tree's root nodes (parent id "0"). A failed load is swallowed and
        // leaves the array empty.
        DynamicObject[] accounts = new DynamicObject[0];
        if (reportTree != null) {
            TreeModel treeModel = reportTree.getReportModel().getTreeModel();
            List<TreeNode> nodes = treeModel.getNodes();
            if (!CollectionUtils.isEmpty(nodes)) {
                List<Long> ids = new ArrayList<>();

                for (TreeNode node : nodes) {
                    if (Objects.equals("0", node.getParentid())) {
                        ids.add(Long.parseLong(node.getId()));
                    }
                }
                try {
                    accounts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
                } catch (Exception e) {
                }
            }
        }
        list.submitTask(queryParam, accounts);
        List<AbstractReportColumn> columns = list.getReportModel().getColumns();
        // Index 1 is taken as the account column and unhidden, while accountid is hidden for the
        // exported file.
        ReportColumn reportColumn = (ReportColumn) columns.get(1);// 取出“会计科目”列的配置
        reportColumn.setHide(false); // 设置列可见
        this.setHiddenColumn(columns, "accountid");// 单个科目导出后需要隐藏的列
        String url = list.exportExcel();
        // A download action is sent to the client only when the export returns a non-empty URL.
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientProxy.addAction("download", url);
        }
        reportModel.close();
        reportModel.setPageId(this.getView().getPageId());
        list.setAsynQuery(isAsynQuery);
    }

    private void setQueryType(ReportQueryParam queryParam, int type) {
        // Adds the item on first use and otherwise overwrites its value, so the filter never holds
        // two query type items.
        FilterItemInfo queryType = queryParam.getFilter().getFilterItem(QUERY_TYPE);
        if (queryType == null) {
            queryParam.getFilter().addFilterItem(QUERY_TYPE, type);
        } else {
            queryType.setValue(type);
        }
    }

    /**
     * Hides every top-level ReportColumn whose field key matches one of the given keys; columns of
     * other types are not searched.
     */
    private void setHiddenColumn(List<AbstractReportColumn> columns, String... columnKeys) {
        for (String columnKey : columnKeys) {
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn && columnKey.equals(((ReportColumn) column).getFieldKey())) {
                    ((ReportColumn) column).setHide(Boolean.TRUE);// 完全隐藏列
                }
            }
        }
    }

    private void dealAssgrpDisplay(String gridPK,DynamicObjectCollection rowData){
        // 表体数据存在 字段.number 结构时取编码显示
        if (REPORT_LIST_AP.equals(gridPK) && !CollectionUtils.isEmpty(rowData)) {
            List<String> numberObject = new ArrayList<>();
            DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
            // 获取对象包含的numberObject
            if (!CollectionUtils.isEmpty(properties)) {
                for (IDataEntityProperty property : properties) {
                    if (property.getName().endsWith(".number") &&
                            properties.stream().anyMatch(item -> item.getName().equals(property.getName().substring(0, property.getName().indexOf("."))))){
                        numberObject.add(property.getName().substring(0,property.getName().indexOf(".")));
                    }
                }
            }
            if(numberObject.size() > 0) {//取编码显示
                for (DynamicObject rowDatum : rowData) {
                    for (String field : numberObject) {
                        DynamicObject dynamicObject = rowDatum.getDynamicObject(field);
                        if (null != dynamicObject) {
                            rowDatum.set(field + ".number", dynamicObject.getString("number"));
                        }
                    }
                }
            }
        }
    }
}
