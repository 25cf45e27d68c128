/*
 * A print plugin that fills custom print data sources from the report currently open in the
 * session. The report list model is found through the data source's page id, and nothing is loaded
 * when that view is gone. The "reporthead" source gets one row built from the report's filter
 * values. Any other source gets one row per report list row. In both cases only candidate keys
 * present in the source's query fields are registered as string properties and filled. Amounts and
 * quantities are formatted with the user's format settings.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class AssistActBalanceRptPrintNew extends AbstractPrintPlugin {

    /**
     * Candidate text columns of a report row. Only those that the print template queries are
     * registered and copied.
     */
    private static final String[] rowDataStringFieldKeys = new String[]{"fseq", "asstypename", "assvalnumber",// 辅助项
            "assvalname", "periodyear", "periodnumber", "currencyid.name".toString(), "accountid", "accountnumber", // 科目编号
            "measureunit.name", // 计量单位
    };
    private static final String[] rowDataAmountForFieldKeys = new String[]{"yearbeginfor", "periodbeginfor",
            "debitfor", "creditfor", "yeardebitfor", "yearcreditfor", "endfor"};
    /**
     * Local-currency amount keys. These are always printed, formatted against the row's local
     * currency.
     */
    private static final String[] rowDataAmountLocalFieldKeys = new String[]{"yearbegindebitlocal",
            "yearbegincreditlocal", "debitbeginlocal", "creditbeginlocal", "debitlocal",
            "creditlocal", "yeardebitlocal", "yearcreditlocal", "debitendlocal", "creditendlocal"};
    private static final String[] rowDataQtyFieldKeys = new String[]{"yearbeginqty", "periodbeginqty", "debitqty",
            "creditqty", "yeardebitqty", "yearcreditqty", "endqty"};

    /**
     * Head keys whose filter values are base data and are printed through the helper.
     */
    private static final String[] headBaseDataFieldKeys = new String[]{"org".toString(), "orgview".toString(),
            "booktype", "periodtype", "startperiod", "endperiod", "accounttable".toString(),
            "currencyrpt".toString()};

    private static final String[] headMulBaseDataFieldKeys = new String[]{"measureunits".toString()};

    private static final String CURRENCY_HEAD = "currency".toString();
    private static final String CURRENCY_LOCAL = "currencylocalid".toString();
    private static final String CURRENCY_FOR = "currencyid".toString();
    private static final String MEASUREUNITFIELD = "measureunit";

    /**
     * The format is read once when the plugin instance is created, for the user of the current
     * request. All amount and quantity formatting below reuses it.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        // A null model means the report view is no longer in the session, so the data source stays
        // empty.
        ReportListModel modelList = getListModel(pageId);
        if (modelList == null) {
            return;
        }
        ReportQueryParam param = modelList.getReportQueryParam();
        FilterInfo filterInfo = param.getFilter();

        // The head data source gets a single row built only from filter values, not from report
        // rows.
        if ("reporthead".equals(dataSource.getDsName())) {// 报表头
            // 注册headBaseDataFieldKeys
            DynamicObjectType customDT = new DynamicObjectType();
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);
            ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields, headMulBaseDataFields);
            ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD);
            // 处理data
            DataRowSet printRow = new DataRowSet();
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);
            // The head currency is printed by resolving the currency filter value to a name.
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            customDataRows.add(printRow);
        } else {// 报表体
            int count = modelList.getRowCount();// 当前页的行数;
            // Fetches rows 0 to count of the list model, in list order.
            DynamicObjectCollection ds = modelList.getRowData(0, count);
            // Without report rows the body data source stays empty.
            if (ds == null || ds.isEmpty()) {
                return;
            }
            List<String> field = dataSource.getQueryField();
            // 设置customDT和customDataRows
            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            // 注册
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field, rowDataStringFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);

            ReportPrintHelper.registerStringProperty(customDt, rowDataStringFields, rowDataAmountLocalFields,
                    rowDataAmountForFields, rowDataQtyFields);
            // 处理过滤条件
            // 1. 数量
            boolean showqty = param.getFilter().getBoolean("showqty");
            // 2. 外币
            String basecurrency = param.getFilter().getString("currency");
            // Only the literal "basecurrency" suppresses foreign amounts here. A currency filter
            // that is a currency id still prints foreign amounts.
            boolean noForAmount = "basecurrency".equals(basecurrency);
            // 处理data
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();
                // 处理文本字段
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // 处理本位币金额
                ReportPrintHelper.handleAmountFields(rowData, printRow, this.fobj, CURRENCY_LOCAL, Boolean.FALSE,
                        rowDataAmountLocalFields);

                // 处理外币金额字段
                if (noForAmount) {
                    // 如果方案无外币只置空币别
                    if (field.contains(CURRENCY_FOR + ".name")) {
                        // 清空币别字段的名称
                        printRow.add(CURRENCY_FOR + ".name", new TextField(""));
                    }
                } else {
                    // 如果方案有外币则处理外币金额
                    ReportPrintHelper.handleAmountFields(rowData, printRow, this.fobj, CURRENCY_FOR, Boolean.FALSE,
                            rowDataAmountForFields);

                }

                // 如果数量不显示则跳过
                if (showqty) {
                    // Quantities and the measure unit are added only when the showqty filter is
                    // set. Otherwise those fields are left out of the print row.
                    ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD, this.fobj,
                            rowDataQtyFields);
                }

                // One print row per report row, in the same order.
                customDataRows.add(printRow);
            }
        }
    }

    private ReportListModel getListModel(String pageId) {
        // The view for the page id is cast to ReportView. A missing view yields null, which the
        // caller treats as no data.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }

}
