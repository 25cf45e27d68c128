/*
 * Supplies print data for a ledger report that is grouped by account, with one main entity per run
 * of consecutive rows that share the same account number and name. The main data source call reads
 * every report row, groups the rows by account, emits an id/account entity per group and stores
 * the groups in ThreadCache. Later calls for the body data source use the filter value (a group
 * id) to fetch that group's rows and render each field as display text. The "reporthead" call
 * builds a single entity from the report filter values. The main data source must be processed
 * first, on the same thread, because the body reads the cached groups without a null check.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.util.GLUtil;

public class SubLedgerRptPrint extends AbstractPrintServicePlugin {

    /**
     * Used only in the catch block, to log a failure before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(SubsiDiaryRptPrint.class);

    private static final String dataCacheKey = "SubLedgerRptPrint";
    /**
     * ThreadCache key for the map from group id to that group's report rows; the main-source
     * branch writes it and the body branch reads it.
     */
    private static final String rowDataCacheKey = "SubLedgerRptPrint_RowDatas";

    /**
     * Each key array passes through ReportPrintHelper.getExistFileds before use, and only the
     * subset it returns is registered and filled.
     */
    private static final String[] rowDataStringFieldKeys = {"voucherno", "desc", "measureunit.name",
            "currencycolumn.name", "currencyrptid.name", "basecurrency.name"};
    private static final String[] rowDataFlexFieldKeys = {"assgrp", "opassgrp"};

    /**
     * Joined with a single space into one "opaccount" value, but only when the showopaccount
     * filter is on.
     */
    private static final String[] opAccountStringJointFields = {"opaccount.number", "opaccount.name"};
    private static final String[] rowDataDateFieldKeys = {"bizdate", "bookeddate"};
    private static final String[] rowDataAmountLocalFieldKeys = {"debitlocal", "creditlocal", "endlocal"};
    private static final String[] rowDataAmountForFieldKeys = {"debitfor", "creditfor", "endfor", "debitprice", "creditprice", "endprice"};
    private static final String[] rowDataAmountRptFieldKeys = {"debitrpt", "creditrpt", "endrpt"};
    private static final String[] rowDataQtyFieldKeys = {"debitqty", "creditqty", "endqty"};
    private static final String[] rowDataDecimalFieldKeys = {"localrate"};

    /**
     * Head values come from the report's filter info, not from the report rows.
     */
    private static final String[] headFieldKeys = {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    private static final String[] headDateFieldKeys = {"datebegin", "dateend"};

    private static final String DC = "dc";
    private static final String SEQ = "fseq";
    private static final String CURRENCY_LOCAL = "basecurrency";
    private static final String CURRENCY_FOR = "currencycolumn";
    private static final String CURRENCY_RPT = "currencyrptid";

    /**
     * Resolved once per plugin instance from the requesting user's format settings, so
     * construction needs a RequestContext with a user id. fobj formats amounts, decimals and
     * quantities, and timeFormat formats every date in the head and the body.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        try {
            List<DynamicObject> dyns = new ArrayList<>();
            ReportListModel model = null;
            // With no list model for the page, the method returns without setting any data
            // entities.
            if ((model = ReportPrintHelper.getListModel(e.getPageId())) == null) {
                return;
            }

            IPageCache pageCache = model.getView().getPageCache();
            JSONObject extParam = JsonObjectAdapter.fromJson(pageCache.get("extParam")).getSource();
            // For printAll, the model's task result is swapped for the one cached under
            // pageIDForPrint and "reportlistap", so the getRowCount and getRowData calls below
            // read that result.
            if (extParam.containsKey("printAll")) {
                model.setReportTaskResult(model.getReportCache().getReportTaskResult(extParam.get("pageIDForPrint").toString(), "reportlistap"));
            }

            // extParam is removed from the page cache and saved on every call, after it has been
            // read.
            pageCache.remove("extParam");
            pageCache.saveChanges();

            int count = model.getRowCount();
            ReportQueryParam param = model.getReportQueryParam();
            String dataSourceName = e.getDataSourceName();
            FilterInfo filterInfo = param.getFilter();
            if (e.isMainDs()) {
                //主表保存序号、科目编码和科目名称
                DynamicObjectType customDT = new DynamicObjectType();
                customDT.registerProperty("id", String.class, "", false);
                customDT.registerProperty("account", String.class, "", false);
                String tempAcct = "";
                // Loads every report row, 0 to count, in a single call.
                DynamicObjectCollection ds = model.getRowData(0, count);
                Map<Integer, List<DynamicObject>> rowDatas = new HashMap<>();
                // The current group id starts at 1 and becomes the fseq of a group's first row
                // whenever a new account begins.
                int key = 1;

                for (DynamicObject dyo : ds) {
                    DynamicObject d = new DynamicObject(customDT);
                    DynamicObject tempD = dyo.getDynamicObject("accountcolumn");
                    // A row without an account object joins no group and produces no main entity.
                    if (tempD == null) {
                        continue;
                    }
                    String acctNumber = tempD.getString("number");
                    String acctName = dyo.getString("accountname");  //科目名称
                    StringBuilder sb = new StringBuilder(acctNumber).append(acctName);
                    String acct = sb.toString();
                    int rowNo = dyo.getInt("fseq");  //序号
                    // Number and name are compared case-insensitively with the previous row, so
                    // only consecutive rows form a group. For accounts A, A, B, A at fseq 1 to 4,
                    // the groups are 1:[1,2], 3:[3] and 4:[4], with three main entities.
                    if (!acct.equalsIgnoreCase(tempAcct)) {
                        tempAcct = acct;
                        key = rowNo;
                        d.set("account", acct);
                        // The id is the group key, and it returns later as the body data source's
                        // filter value.
                        d.set("id", rowNo);
                        dyns.add(d);
                    }

                    if (rowDatas.get(key) == null) {
                        List<DynamicObject> datas = new ArrayList<>();
                        datas.add(dyo);
                        rowDatas.put(key, datas);
                    } else {
                        rowDatas.get(key).add(dyo);
                    }
                }

                // Stored per thread, so the body branch only finds it when it runs on this same
                // thread after this call.
                ThreadCache.put(rowDataCacheKey, rowDatas);

                e.setDataEntities(dyns);

            } else if ("reporthead".equals(dataSourceName)) {  //表头查询条件
                DynamicObjectType customDT = new DynamicObjectType();
                String[] headFields = ReportPrintHelper.getExistFileds(e, headFieldKeys);
                String[] headDateFields = ReportPrintHelper.getExistFileds(e, headDateFieldKeys);
                // Date fields are registered as strings too, because they are stored already
                // formatted with timeFormat.
                ReportPrintHelper.registerStringProperty(customDT, headFields, headDateFields);
                ReportPrintHelper.registerStringProperty(customDT, "currency");

                DynamicObject printDyn = new DynamicObject(customDT);
                // Base-data filter values are turned into text, dates are formatted, and the
                // currency filter's id is resolved to its name under "currency".
                ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headFields);
                ReportPrintHelper.handleDateFilterInfo(filterInfo, printDyn, timeFormat, headDateFields);
                ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, "currency");
                dyns.add(printDyn);
                e.setDataEntities(dyns);
            } else {
                //表身查询条件
                Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache.get(rowDataCacheKey);
                // The filter value is the current main entity's id, which is the group key. It
                // selects the rows that were cached for that account.
                int index = Integer.parseInt(e.getFilter().getValue().toString());
                List<DynamicObject> datas = rowDatas.get(index);

                String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e, rowDataStringFieldKeys);
                String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(e, rowDataFlexFieldKeys);
                String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e, rowDataAmountForFieldKeys);
                String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e, rowDataAmountLocalFieldKeys);
                String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(e, rowDataAmountRptFieldKeys);
                String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(e, rowDataQtyFieldKeys);
                String[] rowDataDateFields = ReportPrintHelper.getExistFileds(e, rowDataDateFieldKeys);
                String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(e, rowDataDecimalFieldKeys);

                //自定义字段类型
                DynamicObjectType customDT = new DynamicObjectType();
                ReportPrintHelper.registerStringProperty(customDT, rowDataStringFields, rowDataFlexFields, rowDataAmountForFields, rowDataAmountLocalFields,
                        rowDataAmountRptFields, rowDataQtyFields, rowDataDateFields, rowDataDecimalFields);
                ReportPrintHelper.registerStringProperty(customDT, DC, SEQ, "opaccount");

                // These filter flags decide which optional column sets get filled; columns that
                // are registered but not filled are left unset.
                boolean showrpt = filterInfo.getBoolean("showrpt"); // 显示报告币金额
                // Quantities are shown when either showqty or showsumqty is set.
                boolean showqty = filterInfo.getBoolean("showqty") || filterInfo.getBoolean("showsumqty"); // 显示数量
                boolean showopaccount = filterInfo.getBoolean("showopaccount"); // 显示对方科目

                // Numbering restarts at 1 for each group, so rows with fseq 5, 6 and 7 print as 1,
                // 2 and 3.
                int tempSeq = 1;
                // Collects flex values from every row in the group; after the loop it goes to
                // handleFlexIntoToStr together with the finished rows.
                Set<String> hgValueSet = new HashSet<>(datas.size() * 2);
                for (DynamicObject rowData : datas) {
                    DynamicObject printRow = new DynamicObject(customDT);
                    printRow.set(SEQ, tempSeq++);
                    ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                    ReportPrintHelper.handleDateFields(rowData, printRow, timeFormat, rowDataDateFields);
                    ReportPrintHelper.handleFlexFields(rowData, printRow, hgValueSet, rowDataFlexFields);
                    // Local amounts use each row's basecurrency and foreign amounts use its
                    // currencycolumn; both sets are always filled.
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
                        // Report-currency amounts use the row's currencyrptid and are filled only
                        // when showrpt is on.
                        ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_RPT, Boolean.FALSE, rowDataAmountRptFields);
                    }

                    if (showqty) // 显示数量
                    {
                        // Quantities are formatted against the row's measureunit.
                        ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, "measureunit", fobj, rowDataQtyFields);
                    }

                    dyns.add(printRow);
                }

                // Runs after the loop because it needs the complete hgValueSet and every printed
                // row.
                ReportPrintHelper.handleFlexIntoToStr(dyns, hgValueSet, rowDataFlexFields);
                e.setDataEntities(dyns);
            }
        } catch (Exception exp) {
            // The failure is logged as GLUtil.printError text and then rethrown, so printing fails
            // instead of returning partial entities.
            log.error(GLUtil.printError(exp));
            throw exp;
        }
    }
}
