/*
 * Feeds a print template for an account-grouped ledger report through two print-engine hooks.
 * afterLoadData handles the main data source: it reads every report row, cuts consecutive rows
 * into per-account groups keyed by the first row's fseq, emits one "id" row per group, and caches
 * the groups and each group's account text in ThreadCache. loadCustomData then runs for each
 * custom source. "reporthead" gets the group's account text plus the formatted filter values, and
 * "reportlist" gets that group's rows rendered as text fields, with the group chosen by the data
 * source's pk id. afterLoadData for the main source must run first, on the same thread, because
 * neither cached map is null-checked.
 */
package kd.fi.gl.report;

import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class SubLedgerRptPrintNew extends AbstractPrintPlugin {

    private static final Log log = LogFactory.getLog(SubsiDiaryRptPrint.class);

    private static final String dataCacheKey = "SubLedgerRptPrint";
    private static final String rowDataCacheKey = "SubLedgerRptPrint_RowDatas";
    /**
     * ThreadCache key for the map from group id to the account number+name text shown in that
     * group's page head.
     */
    private static final String pageHeadCacheKey = "SubLedgerRptPrint_PageHead";

    /**
     * Each key array passes through ReportPrintHelper.getExistFileds against the data source's
     * query fields, and only the returned subset is filled.
     */
    private static final String[] rowDataStringFieldKeys = {"voucherno", "desc", "measureunit.name", "currencycolumn.name", "currencyrptid.name", "basecurrency.name"};
    private static final String[] rowDataFlexFieldKeys = {"assgrp", "opassgrp"};

    private static final String[] opAccountStringJointFields = {"opaccount.number", "opaccount.name"};
    private static final String[] rowDataDateFieldKeys = {"bizdate", "bookeddate"};
    private static final String[] rowDataAmountLocalFieldKeys = {"debitlocal", "creditlocal", "endlocal"};
    private static final String[] rowDataAmountForFieldKeys = {"debitfor", "creditfor", "endfor", "debitprice", "creditprice", "endprice"};
    private static final String[] rowDataAmountRptFieldKeys = {"debitrpt", "creditrpt", "endrpt"};
    private static final String[] rowDataQtyFieldKeys = {"debitqty", "creditqty", "endqty"};
    private static final String[] rowDataDecimalFieldKeys = {"localrate"};

    private static final String[] headFieldKeys = {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    private static final String[] headDateFieldKeys = {"datebegin", "dateend"};

    private static final String DC = "dc";
    private static final String SEQ = "fseq";
    private static final String CURRENCY_LOCAL = "basecurrency";
    private static final String CURRENCY_FOR = "currencycolumn";
    private static final String CURRENCY_RPT = "currencyrptid";

    /**
     * Resolved once per instance from the requesting user's format settings. fobj drives number
     * formatting and timeFormat formats dates.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

    /**
     * After the main data source loads, replaces its rows with one "id" row per account group and
     * caches the groups for the custom-data calls. Other data sources pass through unchanged.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);

        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();

            ReportListModel listModel = this.getListModel(pageId);
            if (listModel == null) {
                return;
            }
            // For printAll, the list model is pointed at the task result cached under
            // pageIDForPrint, so the row read below covers that result. extParam is not removed
            // here.
            if (getExtParam().containsKey("printAll")) {
                listModel.setReportTaskResult(listModel.getReportCache().getReportTaskResult(getExtParam().get("pageIDForPrint").toString(), "reportlistap"));
            }

            String tempAcct = "";
            // Reads all rows in one call.
            DynamicObjectCollection ds = listModel.getRowData(0, listModel.getRowCount());
            Map<Integer, List<DynamicObject>> rowDatas = new HashMap<>(1);
            Map<Integer, String> pageHeadAccount = new HashMap<>(1);
            // The current group id starts at 1 and is replaced by a group's first fseq.
            int key = 1;

            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject dyo : ds) {
                DataRowSet printRow = new DataRowSet();
                DynamicObject tempD = dyo.getDynamicObject("accountcolumn");
                // Rows without an account object are dropped from both the groups and the output.
                if (tempD == null) {
                    continue;
                }

                String acctNumber = tempD.getString("number");
                String acctName = dyo.getString("accountname");  //科目名称
                StringBuilder sb = new StringBuilder(acctNumber).append(acctName);
                String acct = sb.toString();
                int rowNo = dyo.getInt("fseq");  //序号
                // Rows group only while the number+name text matches the previous row, ignoring
                // case; an account that recurs after another starts a new group. For A, A, B at
                // fseq 1, 2, 3, the groups are 1:[1,2] and 3:[3].
                if (!acct.equalsIgnoreCase(tempAcct)) {
                    tempAcct = acct;
                    key = rowNo;
                    // The id is written as text, and loadCustomData parses its data source's pk id
                    // back into an int to find the group.
                    printRow.add("id", new TextField(rowNo + ""));
                    // The account text is kept per group so that each group's page head can show
                    // it.
                    pageHeadAccount.put(key, acct);
                    dataRows.add(printRow);
                }

                if (rowDatas.get(key) == null) {
                    List<DynamicObject> datas = new ArrayList<>(1);
                    datas.add(dyo);
                    rowDatas.put(key, datas);
                } else {
                    rowDatas.get(key).add(dyo);
                }
            }

            // The main data source now holds only the group id rows; the detail rows stay in
            // ThreadCache for loadCustomData.
            e.setDataRowSets(dataRows);
            ThreadCache.put(rowDataCacheKey, rowDatas);
            ThreadCache.put(pageHeadCacheKey, pageHeadAccount);
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);

        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = this.getListModel(pageId);
        if (model == null) {
            return;
        }
        ReportQueryParam param = model.getReportQueryParam();
        FilterInfo filter = param.getFilter();

        // The head source gets one row per call, holding the group's account text and the filter
        // values.
        if ("reporthead".equals(dataSource.getDsName())) {
            Map<Integer, String> pageHeadAccounts = (Map<Integer, String>) ThreadCache.get(pageHeadCacheKey);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();

            DataRowSet dsRow = new DataRowSet();
            // The pk id is parsed as the group key; a key that was never cached yields a null
            // account text.
            String account = pageHeadAccounts.get(Integer.parseInt(dataSource.getPkId().toString()));
            dsRow.add("account", new TextField(account));
            List<String> field = dataSource.getQueryField();
            String[] headFields = ReportPrintHelper.getExistFileds(field, headFieldKeys);
            String[] headDateFields = ReportPrintHelper.getExistFileds(field, headDateFieldKeys);
            // Base-data filter values become text, the two date filters are formatted, and the
            // currency filter's id is resolved to a name under "currency".
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headFields);
            ReportPrintHelper.handleDateFilterInfo(filter, dsRow, timeFormat, headDateFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, "currency");

            customDataRows.add(dsRow);

        } else if ("reportlist".equals(dataSource.getDsName())) {
            // The rows come from ThreadCache as written by afterLoadData on this thread, with no
            // null check on the map or on the group.
            Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache.get(rowDataCacheKey);
            int index = Integer.parseInt(dataSource.getPkId().toString());
            List<DynamicObject> datas = rowDatas.get(index);

            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field, rowDataStringFieldKeys);
            String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(field, rowDataFlexFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
            String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(field, rowDataAmountRptFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);
            String[] rowDataDateFields = ReportPrintHelper.getExistFileds(field, rowDataDateFieldKeys);
            String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(field, rowDataDecimalFieldKeys);

            boolean showrpt = filter.getBoolean("showrpt"); // 显示报告币金额
            // Quantities print when either showqty or showsumqty is set.
            boolean showqty = filter.getBoolean("showqty") || filter.getBoolean("showsumqty"); // 显示数量
            boolean showopaccount = filter.getBoolean("showopaccount"); // 显示对方科目

            //自定义字段类型
            DynamicObjectType customDT = new DynamicObjectType();
            ReportPrintHelper.registerStringProperty(customDT, rowDataStringFields, rowDataFlexFields, rowDataAmountForFields, rowDataAmountLocalFields,
                    rowDataAmountRptFields, rowDataQtyFields, rowDataDateFields, rowDataDecimalFields);

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // Numbering restarts at 1 per group and is stored as text, so fseq 8 and 9 print as 1
            // and 2.
            int tempSeq = 1;
            // Flex values gathered from every row are passed, after the loop, to
            // handleFlexIntoToStrNew together with the printed rows.
            Set<String> hgValueSet = new HashSet<>(customDataRows.size());
            for (DynamicObject rowData : datas) {
                DataRowSet printRow = new DataRowSet();
                printRow.add(SEQ, new TextField(tempSeq++ + ""));
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                ReportPrintHelper.handleDateFields(rowData, printRow, timeFormat, rowDataDateFields);
                ReportPrintHelper.handleFlexFields(rowData, printRow, hgValueSet, rowDataFlexFields);
                // Local amounts format against each row's basecurrency and foreign amounts against
                // its currencycolumn; both are always filled.
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
                ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj, Boolean.FALSE, rowDataDecimalFields);
                ReportPrintHelper.handleDcFields(rowData, printRow, DC);

                if (showopaccount) // 显示对方科目
                {
                    ReportPrintHelper.handleStringJointField(rowData, printRow, "opaccount", " ", opAccountStringJointFields);
                }

                if (showrpt) // 显示报告币金额
                {
                    // Report-currency amounts use currencyrptid and are filled only when showrpt
                    // is on.
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_RPT, Boolean.FALSE, rowDataAmountRptFields);
                }
                if (showqty) // 显示数量
                {
                    // Quantities format against the row's measureunit and are filled only when a
                    // quantity flag is on.
                    ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, "measureunit", fobj, rowDataQtyFields);
                }

                customDataRows.add(printRow);
            }
            // Runs after the loop because it needs the full value set and every row already added
            // to customDataRows.
            ReportPrintHelper.handleFlexIntoToStrNew(customDataRows, hgValueSet, rowDataFlexFields);
        }
    }

    /**
     * Finds the page's view in the current session. It returns null when no view exists; otherwise
     * it returns the model behind the view's report list.
     */
    private ReportListModel getListModel(String pageId) {
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }
}
