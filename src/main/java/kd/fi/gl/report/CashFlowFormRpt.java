/*
 * A form plugin for a cash flow report that manages the filter panel, post-processes the result
 * rows and opens drill-down views from amount cells. The flag isquerybyperiod is set by label
 * clicks and read by every other step: it decides which filter fields are visible, how the filter
 * summary is written, which fields verifyQuery requires and which dates a drill-down passes on.
 * Before display, processRowData indents each row, numbers the top-level rows and blanks names and
 * organisations that repeat the row above. packageData and the hyperlink listener both use
 * isShowAccBal and isShowCFItem to decide whether a cell is a link. A link opens the account
 * balance report, the daily report or the cash flow detail list.
 */
package kd.fi.gl.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

public class CashFlowFormRpt extends AssistRptFilterPlugin {
    /**
     * 数字 中文标识
     */
    private String[] chineseOrdinals = new String[]{
            ResManager.loadKDString("一、", "CashFlowFormRpt_0", "fi-gl-formplugin"),
            ResManager.loadKDString("二、", "CashFlowFormRpt_1", "fi-gl-formplugin"),
            ResManager.loadKDString("三、", "CashFlowFormRpt_2", "fi-gl-formplugin"),
            ResManager.loadKDString("四、", "CashFlowFormRpt_3", "fi-gl-formplugin"),
            ResManager.loadKDString("五、", "CashFlowFormRpt_4", "fi-gl-formplugin"),
            ResManager.loadKDString("六、", "CashFlowFormRpt_5", "fi-gl-formplugin"),
            ResManager.loadKDString("七、", "CashFlowFormRpt_6", "fi-gl-formplugin"),
            ResManager.loadKDString("八、", "CashFlowFormRpt_7", "fi-gl-formplugin"),
            ResManager.loadKDString("九、", "CashFlowFormRpt_8", "fi-gl-formplugin"),
            ResManager.loadKDString("十、", "CashFlowFormRpt_9", "fi-gl-formplugin"),
            ResManager.loadKDString("十一、", "CashFlowFormRpt_10", "fi-gl-formplugin"),
            ResManager.loadKDString("十二、", "CashFlowFormRpt_11", "fi-gl-formplugin"),
            ResManager.loadKDString("十三、", "CashFlowFormRpt_12", "fi-gl-formplugin"),
            ResManager.loadKDString("十四、", "CashFlowFormRpt_13", "fi-gl-formplugin"),
            ResManager.loadKDString("十五、", "CashFlowFormRpt_14", "fi-gl-formplugin"),
            ResManager.loadKDString("十六、", "CashFlowFormRpt_15", "fi-gl-formplugin"),
            ResManager.loadKDString("十七、", "CashFlowFormRpt_16", "fi-gl-formplugin"),
            ResManager.loadKDString("十八、", "CashFlowFormRpt_17", "fi-gl-formplugin"),
            ResManager.loadKDString("十九、", "CashFlowFormRpt_18", "fi-gl-formplugin"),
            ResManager.loadKDString("二十、", "CashFlowFormRpt_19", "fi-gl-formplugin"),
            ResManager.loadKDString("二十一、", "CashFlowFormRpt_20", "fi-gl-formplugin"),
            ResManager.loadKDString("二十二、", "CashFlowFormRpt_21", "fi-gl-formplugin"),
            ResManager.loadKDString("二十三、", "CashFlowFormRpt_22", "fi-gl-formplugin"),
            ResManager.loadKDString("二十四、", "CashFlowFormRpt_23", "fi-gl-formplugin"),
            ResManager.loadKDString("二十五、", "CashFlowFormRpt_24", "fi-gl-formplugin"),
            ResManager.loadKDString("二十六、", "CashFlowFormRpt_25", "fi-gl-formplugin"),
            ResManager.loadKDString("二十七、", "CashFlowFormRpt_26", "fi-gl-formplugin"),
            ResManager.loadKDString("二十八、", "CashFlowFormRpt_27", "fi-gl-formplugin"),
            ResManager.loadKDString("二十九、", "CashFlowFormRpt_28", "fi-gl-formplugin"),
            ResManager.loadKDString("三十、", "CashFlowFormRpt_29", "fi-gl-formplugin"),
            ResManager.loadKDString("三十一、", "CashFlowFormRpt_30", "fi-gl-formplugin"),
            ResManager.loadKDString("三十二、", "CashFlowFormRpt_31", "fi-gl-formplugin"),
            ResManager.loadKDString("三十三、", "CashFlowFormRpt_32", "fi-gl-formplugin"),
            ResManager.loadKDString("三十四、", "CashFlowFormRpt_33", "fi-gl-formplugin"),
            ResManager.loadKDString("三十五、", "CashFlowFormRpt_34", "fi-gl-formplugin"),
            ResManager.loadKDString("三十六、", "CashFlowFormRpt_35", "fi-gl-formplugin"),
            ResManager.loadKDString("三十七、", "CashFlowFormRpt_36", "fi-gl-formplugin"),
            ResManager.loadKDString("三十八、", "CashFlowFormRpt_37", "fi-gl-formplugin"),
            ResManager.loadKDString("三十九、", "CashFlowFormRpt_38", "fi-gl-formplugin")};

    /**
     * Used only by processRowData to trace its start, the row count and its end.
     */
    private static final Log logger = LogFactory.getLog(CashFlowFormRpt.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The grid key must match the report list control on the form, or the cast and the
        // listener registration fail.
        ReportList control = (ReportList) this.getControl("reportlistap");
        // Both flags are read once, when listeners are registered, and the lambda keeps these
        // values rather than reading the filter again on each click.
        FilterInfo filter = this.getQueryParam().getFilter();
        boolean isQueryByPeriod = filter.getBoolean("isquerybyperiod");
        boolean isShowAssist = filter.getBoolean("showassist");
        control.addHyperClickListener(e -> {
            // The row is found through the model's current row of the grid entry, because the
            // hyperlink event only supplies the clicked field name.
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = e.getFieldName();
            String number = rowData.getString("number");
            String cfItemName = rowData.getString("name");
            long orgId = rowData.getLong("orgid_id");
            // With assist groups hidden, assgrp is forced to 0, so isShowCFItem then depends only
            // on the row's organisation.
            long assgrp = isShowAssist ? rowData.getLong("assgrp_id") : 0;
            boolean isleaf = rowData.getBoolean("isleaf");
            // The checks run in priority order: a row flagged isprefit with a name goes to a
            // balance report first. Next, a number containing "{" also goes to a balance report.
            // Only leaf items that pass isShowCFItem open the detail list. In each balance case,
            // period mode picks the account balance report and date mode picks the daily report.
            if (cfItemName != null && rowData.getBoolean("isprefit")) {
                if (isQueryByPeriod) {
                    showAccountBalance(cfItemName);
                } else {
                    showDailyAccountBalance(cfItemName);
                }
            } else if (isShowAccBal(number)) {
                if (isQueryByPeriod) {
                    showAccountBalance(cfItemName);
                } else {
                    showDailyAccountBalance(cfItemName);
                }
            } else if (isShowCFItem(number, orgId, assgrp, isleaf)) {
                // The clicked field name (amount or yearamount) tells showCFItem whether the
                // period or the year-to-date range is wanted.
                showCFItem(number, name, orgId, assgrp);
            }
        });
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{"labelperiod", "labeldate"});
    }

    /**
     * Adds the time range to the summary string the framework built. In period mode, only the
     * start period's name is appended, and only when one is chosen. In date mode, the label and
     * the " ~ " separator are always appended, and each date is added only when set, so an empty
     * range shows just the label and separator.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        boolean isQueryByPeriod = evt.getFilter().getBoolean("isquerybyperiod");
        if (isQueryByPeriod) {
            StringBuilder sb = new StringBuilder(evt.getFormatedFilterString());
            DynamicObject startperiod = evt.getFilter().getDynamicObject("startperiod");
            if (startperiod != null) {
                String name = startperiod.getString("name");
                sb.append(ResManager.loadKDString(";  期间：", "CashFlowFormRpt_39", "fi-gl-formplugin")).append(name);
                evt.setFormatedFilterString(sb.toString());
            }
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            StringBuilder sb = new StringBuilder(evt.getFormatedFilterString());
            sb.append(ResManager.loadKDString(";  日期：", "CashFlowFormRpt_40", "fi-gl-formplugin"));
            Date date = (Date) evt.getFilter().getFilterItem("datebegin").getValue();
            if (date != null) {
                sb.append(format.format(date));
            }
            sb.append(" ~ ");
            date = (Date) evt.getFilter().getFilterItem("dateend").getValue();
            if (date != null) {
                sb.append(format.format(date));
            }
            evt.setFormatedFilterString(sb.toString());
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only the amount and yearamount columns are hyperlinks. A cell in those columns whose row
        // fails both drill-down predicates gets a "<nolink>" prefix, so it is rendered as plain
        // text.
        ReportColumn column = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = column.getFieldKey();
        if("amount".equals(fieldKey) || "yearamount".equals(fieldKey)) {
            DynamicObject rowData = packageDataEvent.getRowData();
            String number = rowData.getString("number");
            long orgId = rowData.getLong("orgid_id");
            FilterInfo filter = this.getQueryParam().getFilter();
            // The showassist flag is read from the current query filter here, as the click
            // listener does, so link rendering and click handling see the same assgrp.
            long assgrp = filter.getBoolean("showassist") ? rowData.getLong("assgrp_id") : 0;
            boolean isleaf = rowData.getBoolean("isleaf");
            // 判断当前单元格是否显示超链接
            if (!isShowAccBal(number) && !isShowCFItem(number, orgId, assgrp, isleaf)) {
                Object formatValue = packageDataEvent.getFormatValue();
                if (formatValue != null) {
                    // When the formatted value is an array, only its first element is kept behind
                    // the prefix.
                    if (formatValue instanceof Object[]) {
                        Object[] arr = (Object[]) formatValue;
                        packageDataEvent.setFormatValue("<nolink>" + arr[0]);
                    } else {
                        packageDataEvent.setFormatValue("<nolink>" + formatValue);
                    }
                }
            }
        }
    }

    /**
     * A row number containing "{" marks a row that drills into an account balance report. A null
     * number never does.
     */
    private boolean isShowAccBal(String number) {
        return number != null && number.contains("{");
    }

    private boolean isShowCFItem(String number, long orgId, long assgrp, boolean isleaf) {
        // Only leaf rows with a number are eligible, and numbers containing the enumeration comma
        // are excluded. If the filter's org type is not ENTITY, the row also needs a non-zero
        // organisation or assist group. For example, a leaf row with orgId 0 and assgrp 0 under a
        // non-entity org type gives false.
        if (isleaf && (number != null) && (!number.contains("、"))) {
            if (!getModel().getValue("orgtype").equals(OrgType.ENTITY.getValue())) {
                return orgId != 0 || assgrp != 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the cash flow detail list in a new main tab. It passes bookeddate as a list of
     * yyyy-MM-dd strings, normally the range start then the range end, plus org, assgrp, the item
     * number and the book type.
     */
    private void showCFItem(String cfItemNumber, String name, Long orgId, Long assgrp) {
        // 现金流量表明细
        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();
        boolean isQueryByPeriod = info.getBoolean("isquerybyperiod");
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("gl_cashflowlist");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<String> dateList = new ArrayList<>();
        DynamicObject period = info.getDynamicObject("startperiod");
        // For the current-period column, the range starts at the start period's begin date in
        // period mode, or at datebegin in date mode.
        if ("amount".equals(name)) {
            // 本期
            Date begindate;
            if (isQueryByPeriod) {
                begindate = period.getDate("begindate");
            } else {
                begindate = info.getDate("datebegin");
            }
            dateList.add(format.format(begindate));
        } else {
            // 本年累计，只查追本年的
            List<QFilter> qFilters = new ArrayList<>();
            // For the year-to-date column, it queries all periods of the same period type and
            // year, sorted by begin date, and the earliest begin date becomes the range start.
            QFilter filter = new QFilter("periodtype", "=", info.getDynamicObject("periodtype").getLong("id"));
            qFilters.add(filter);
            if (isQueryByPeriod) {
                filter = new QFilter("periodyear", "=", period.get("periodyear"));
            } else {
                // In date mode, the year comes from the period that contains dateend.
                DynamicObject periodByDate = GLUtil.getPeriodByDate(info.getDate("dateend"), info.getLong("periodtype"));
                if (periodByDate != null) {
                    filter = new QFilter("periodyear", "=", periodByDate.get("periodyear"));
                }
            }
            qFilters.add(filter);
            DynamicObjectCollection dync = QueryServiceHelper.query("bd_period", "begindate, enddate",
                    qFilters.toArray(new QFilter[0]), "begindate");
            // If no period is found, no start date is added and bookeddate holds only the end
            // date.
            if (dync != null && dync.size() > 0) {
                Date begindate = dync.get(0).getDate("begindate");
                dateList.add(format.format(begindate));
            }
        }
        Date enddate;
        // 期末
        if (isQueryByPeriod) {
            enddate = period.getDate("enddate");
        } else {
            enddate = info.getDate("dateend");
        }
        dateList.add(format.format(enddate));
        // 主组织
        if (orgId == null || orgId == 0) {
            para.setCustomParam("org", info.getDynamicObject("org").get("id"));
        } else {
            para.setCustomParam("org", orgId);
        }
        // assgrp is passed only when non-zero, so rows without an assist group open an
        // unrestricted list.
        if (assgrp != 0) {
            para.setCustomParam("assgrp", assgrp);
        }
        para.setCustomParam("bookeddate", dateList);
        para.setCustomParam("cfitemnumber", cfItemNumber);
        // The book type id is passed as a string.
        para.setCustomParam("booktype", info.getDynamicObject("booktype").getLong("id") + "");
        this.getView().showForm(para);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only clicks on labels are handled here. The two label keys switch the filter panel
        // between period mode and date mode.
        if (source instanceof Label) {
            Label label = (Label) source;
            String key = label.getKey();
            switch (key) {
                case "labelperiod":
                    showPeriod();
                    break;
                case "labeldate":
                    showDate();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // The close toolbar item closes the report view. Other items are left to the
            // superclass.
            case "close":
                getView().close();
                break;
            default:
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // 初始化设置查询期间=true
        showPeriod();
    }

    private void showDate() {
        IReportView view = this.getView();
        // Hides the period picker, shows the date range and clears the flag that verifyQuery,
        // formatDisplayFilterField and the drill-downs read.
        view.setVisible(false, "startperiod");
        view.setVisible(true, "daterange");
        this.getModel().setValue("isquerybyperiod", false);
    }

    private void showPeriod() {
        IReportView view = this.getView();
        // The mirror image of showDate: it shows the period picker, hides the date range and sets
        // the flag to true.
        view.setVisible(true, "startperiod");
        view.setVisible(false, "daterange");
        this.getModel().setValue("isquerybyperiod", true);
    }

    private void showDailyAccountBalance(String cfItemName) {
        // 显示日记账报表
        ReportShowParameter parameter = new ReportShowParameter();
        // Opens the daily report. getABQueryParam is called with true, so that report gets a
        // single org and the datebegin/dateend range.
        parameter.setFormId("gl_rpt_daily");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = getABQueryParam(cfItemName, true);
        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    private void showAccountBalance(String cfItemName) {
        // 显示科目余额表
        ReportShowParameter parameter = new ReportShowParameter();
        // Opens the account balance report. getABQueryParam is called with false, so that report
        // gets the org under the orgs key and no date range.
        parameter.setFormId("gl_rpt_accountbalance");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = getABQueryParam(cfItemName, false);
        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    /**
     * Builds a fresh filter for a balance report, limited to accounts chosen by keywords in the
     * item name. The caller's period, org view, book type and period type are copied over, and the
     * account level is set to the account table's maxlevel.
     */
    private ReportQueryParam getABQueryParam(String cfItemName, Boolean flag) {
        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();
        QFilter isCash = new QFilter("iscash", "=", true).or(new QFilter("isbank", "=", true));
        QFilter isCashEQ = new QFilter("iscashequivalent", "=", true);
        List<QFilter> qFilters = new ArrayList<>();
        // The cash-equivalent keyword is tested before plain cash, because names that mention cash
        // equivalents also contain the cash keyword. For example, a name containing 现金及现金等价物
        // selects cash, bank and equivalent accounts. A name containing 现金等价物 but not that phrase
        // selects only equivalent accounts. A name with only 现金 selects cash or bank accounts.
        if (cfItemName.contains(ResManager.loadKDString("现金等价物", "CashFlowFormRpt_41", "fi-gl-formplugin"))) {
            if (cfItemName.contains(ResManager.loadKDString("现金及现金等价物", "CashFlowFormRpt_42", "fi-gl-formplugin"))) {
                qFilters.add(isCash.or(isCashEQ));
            } else {
                qFilters.add(isCashEQ);
            }
        } else if (cfItemName.contains(ResManager.loadKDString("现金", "CashFlowFormRpt_43", "fi-gl-formplugin"))) {
            qFilters.add(isCash);
        } else if (cfItemName.contains(ResManager.loadKDString("净利润", "CashFlowFormRpt_44", "fi-gl-formplugin"))) {
            // A net profit name selects accounts whose pltype is not '0'. A name matching no
            // keyword adds no attribute filter, so every account of the table visible to the org
            // is loaded.
            qFilters.add(new QFilter("pltype", "!=", '0'));
        }
        long accountTableId = info.getLong("accounttable");
        long orgId = info.getLong("org");
        long bookTypeId = info.getLong("booktype");
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        // Limits the accounts to those the filter's organisation may use as base data.
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        DynamicObject[] account = BusinessDataServiceHelper.load("bd_accountview", "id,name,number",
                qFilters.toArray(new QFilter[0]));
        // Only primary keys are passed on, as the account filter item of the target report.
        List<Object> arrList = new ArrayList<>(account.length);
        for (DynamicObject anAccount : account) {
            arrList.add(anAccount.getPkValue());
        }
        // Using the table's maxlevel makes the target report show accounts down to the deepest
        // level.
        int accountLevel = BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable")
                .getInt("maxlevel");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgview", info.getLong("orgview"));
        filter.addFilterItem("booktype", bookTypeId);
        filter.addFilterItem("periodtype", info.getLong("periodtype"));
        filter.addFilterItem("startperiod", info.getLong("startperiod"));
        filter.addFilterItem("endperiod", info.getLong("endperiod"));
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("accountlevel", accountLevel);
        filter.addFilterItem("account", arrList);
        filter.addFilterItem("issubstractpl", true);
        if (flag) {
            filter.addFilterItem("org", orgId);
            filter.addFilterItem("datebegin", info.getDate("datebegin"));
            filter.addFilterItem("dateend", info.getDate("dateend"));
        } else {
            filter.addFilterItem("orgs", orgId);
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new form, it fills the item level choices for the default org and copies the
        // default start period's dates into the date range.
        setItemLevel(this.getModel().getValue("org_id"));
        DynamicObject period = (DynamicObject) this.getModel().getValue("startperiod");
        setDate(period);
    }

    private void setItemLevel(Object orgId) {
        // Builds the combo items from the org's deepest cash flow item level, then preselects the
        // entry at index max - 1. This is the last entry when the list holds exactly max items. A
        // null or empty list leaves the combo unchanged.
        int max = GLUtil.getCFItemMaxLevel(orgId);
        List<ComboItem> com = ReportFormUtil.createItemList(max);
        if (com != null && !com.isEmpty()) {
            ComboEdit levelEdit = this.getControl("itemlevel");
            levelEdit.setComboItems(com);
            this.getModel().setValue("itemlevel", com.get(max - 1).getValue());
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        // Checks run in a fixed order: a missing parameter or filter, a missing item level, and a
        // VIRTUAL_M org type each reject the query. Then each mode requires its own range fields.
        // beforeQuerySetParam runs only after every check has passed.
        if (queryParam == null || queryParam.getFilter() == null) {
            return false;
        } else {
            FilterInfo filterInfo = queryParam.getFilter();
            String itemlevel = filterInfo.getString("itemlevel");
            if (itemlevel == null) {
                view.showTipNotification(ResManager.loadKDString("请输入项目级次", "CashFlowFormRpt_45", "fi-gl-formplugin"));
                return false;
            } else if (OrgType.VIRTUAL_M.getValue().equals(filterInfo.getString("orgtype"))) {
                view.showTipNotification(ResManager.loadKDString("该虚体下的核算组织本位币不同，不允许查询", "CashFlowFormRpt_46", "fi-gl-formplugin"));
                return false;
            } else {
                boolean isQueryByPeriod = queryParam.getFilter().getBoolean("isquerybyperiod");
                if (isQueryByPeriod) {
                    DynamicObject period = filterInfo.getDynamicObject("startperiod");
                    if (period == null) {
                        view.showTipNotification(ResManager.loadKDString("请先选择期间", "CashFlowFormRpt_47", "fi-gl-formplugin"));
                        return false;
                    }
                } else {
                    if (filterInfo.getDate("datebegin") == null || filterInfo.getDate("dateend") == null) {
                        view.showTipNotification(ResManager.loadKDString("请先选择日期", "CashFlowFormRpt_48", "fi-gl-formplugin"));
                        return false;
                    }
                }
                beforeQuerySetParam(queryParam);
                return true;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is examined. A change to null returns at once, so
        // clearing a field never triggers syncing.
        Object value = e.getChangeSet()[0].getNewValue();
        if (value == null) {
            return;
        }
        IDataModel model = this.getModel();
        if ("startperiod".equals(propertyName)) {
            DynamicObject period = (DynamicObject) value;
            // Picking a start period also sets the end period and overwrites the date range with
            // the period's dates.
            model.setValue("endperiod", value);
            setDate(period);
        } else if ("org".equals(propertyName)) {
            DynamicObject org = ((DynamicObject) value);
            setItemLevel(org.getPkValue());
        } else if ("datebegin".equals(propertyName)) {
            Date dateBegin = ((Date) value);
            Date dateEnd = (Date) getModel().getValue("dateend");
            // Keeps datebegin no later than dateend by moving the other field. For example, moving
            // datebegin past dateend sets dateend equal to it. Any follow-up change on the other
            // field then finds the two equal and changes nothing.
            if (dateEnd == null || dateEnd.before(dateBegin)) {
                getModel().setValue("dateend", dateBegin);
            }
        } else if ("dateend".equals(propertyName)) {
            Date dateEnd = ((Date) value);
            Date dateBegin = (Date) getModel().getValue("datebegin");
            if (dateBegin == null || dateBegin.after(dateEnd)) {
                getModel().setValue("datebegin", dateEnd);
            }
        }
    }

    private void setDate(DynamicObject period) {
        // A null period leaves the date range untouched. Otherwise its begin and end dates replace
        // datebegin and dateend.
        if (period == null) {
            return;
        }
        Date begindate = (Date) period.get("begindate");
        Date enddate = (Date) period.get("enddate");
        this.getModel().setValue("datebegin", begindate);
        this.getModel().setValue("dateend", enddate);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Rewrites rows in place, in grid order. For each row it indents the name, adds ordinals
        // to level-1 names and copies fseq into rownumber. It then blanks values that repeat the
        // previous row.
        logger.info("processRowData----start--rowData:" + rowData.size() + "gridPK:" + gridPK);
        FilterInfo filter = queryParam.getFilter();
        Map<String, String> accMap = new HashMap<>();
        // accMap keeps the previous row's value for each compared key. Entries start as "", so the
        // first row is never blanked unless its value prints as "".
        accMap.put("number", "");
        // 如果是合计组织则选择合并组织列
        if (existOrg(filter)) {
            // The organisation is compared only when showorg is set. A row whose orgid_id matches
            // the previous row has its orgid field set to null, so each organisation appears only
            // on its first row.
            accMap.put("orgid_id", "");
        }
        int count = 0;
        String newValue;
        for (DynamicObject obj : rowData) {
            setStyle(obj);
            count = setPrefixNumber(count, obj);
            obj.set("rownumber", obj.getInt("fseq"));
            for (Map.Entry<String, String> entry : accMap.entrySet()) {
                String key = entry.getKey();
                if ("orgid_id".equals(key)) {
                    newValue = String.valueOf(obj.get(key));
                    if (entry.getValue().equals(newValue)) {
                        if (key.endsWith("_id")) {
                            obj.set(key.replace("_id", ""), null);
                        } else {
                            obj.set(key, "");
                        }
                    }
                } else {
                    // Rows without a cash flow item skip the number check and do not update
                    // accMap. The next item row is therefore compared with the last row that had
                    // an item.
                    if (obj.get("cfitemid") == null) continue;
                    newValue = String.valueOf(((DynamicObject) obj.get("cfitemid")).get(key));
                    // 判断是否为合计小计己项目，是不合并
                    String newName = String.valueOf(obj.get("name"));
                    // When the item number repeats, the name is blanked, except for names ending
                    // in 净额 or 小计. This keeps net and subtotal rows labelled.
                    if (entry.getValue().equals(newValue)) {
                        if (key.endsWith("_id")) {
                            obj.set(key.replace("_id", ""), null);
                        } else {
                            if (!(newName == null) && !newName.endsWith(ResManager.loadKDString("净额", "CashFlowFormRpt_49", "fi-gl-report"))
                                    && !newName.endsWith(ResManager.loadKDString("小计", "CashFlowFormRpt_50", "fi-gl-report"))) {
                                obj.set("name", "");
                            }
                        }
                    }
                }
                accMap.put(key, newValue);
            }
        }
        logger.info("processRowData----end");
    }

    private int setPrefixNumber(int count, DynamicObject obj) {
        // Only level-1 rows get an ordinal, and count advances only for them. The first level-1
        // row gets index 0, the second index 1, and so on.
        String oldName = obj.getString("name");
        if (obj.getInt("level") == 1) {
            String newPrefix = getNumber(count++);
            int length = newPrefix.length();
            // The prefix minus its trailing comma is searched for in the name. For example, count
            // 2 gives "三、", and the name is skipped if it already contains "三", so repeated
            // processing does not prefix it twice.
            if (!oldName.contains(newPrefix.substring(0, length - 1))) {
                obj.set("name", newPrefix + oldName);
            }
        }
        return count;
    }

    /**
     * 是否穿透
     */
    private static boolean existOrg(FilterInfo filter) {
        // processRowData reads this flag to decide whether the organisation column joins the
        // repeat check.
        return filter.getBoolean("showorg");
    }

    private void setStyle(DynamicObject obj) {
        // Indents by level minus one tabs. Level 3 gets two tabs, and level 1 or lower gets none,
        // so the ordinal added later sits directly before the name.
        int level = obj.getInt("level");
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < level; i++) {
            sb.append("\t");
        }
        sb.append(obj.getString("name"));
        obj.set("name", sb.toString());
    }

    /**
     * 获取对应的中文序号
     */
    private String getNumber(int i) {
        // The index wraps modulo the array length. For example, i = 39 returns the first label.
        return chineseOrdinals[i % chineseOrdinals.length];
    }

}
