/*
 * Fills the two custom data sources of the balance report print template from the report now on
 * screen. The report model is found through the data source's page id; without a report view
 * nothing is added. "reporthead" gets exactly one row built from the filter: base data names, the
 * currency name and the parent org name. "reportlist" gets one print row per report row, using
 * ReportPrintHelper and the user's number format to fill text, amount, quantity and assistant
 * fields. Assistant values from all rows are gathered in a set and merged into the rows once every
 * row is added.
 */
package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 余额表打印插件
 */
public class AccountBalanceRptPrintNew extends AbstractPrintPlugin {

	private static final Log log = LogFactory.getLog(AccountBalanceRptPrintNew.class);

	/**
	 * Entity read to turn the parent org id into its name.
	 */
	private static final String BOS_ORG = "bos_org";
	// 表头:纯文本数据
	private static final String[] rowDataStringFieldKeys =
			{"fseq", "number.number", "name", "currencylocalid.name", "curfor.name",
					"currencyrptid.name", "orgid.name", "measureunit.name"};
	// 插件设置,根据查询条件调整多属性文本
	private static final String[] rowDataFlexFieldKeys = {"assgrp"};
	// 表头-金额
	private static final String[] rowDataAmountLocalFieldKeys =
			{"yearbdebitlocal", "begindebitlocal", "debitlocal", "yeardebitlocal",
					"enddebitlocal", "yearbcreditlocal", "begincreditlocal", "creditlocal",
					"yearcreditlocal", "endcreditlocal"};
	// 表头-金额
	private static final String[] rowDataAmountForFieldKeys =
			{"yearbdebitfor", "begindebitfor", "debitfor", "yeardebitfor", "enddebitfor",
					"yearbcreditfor", "begincreditfor", "creditfor", "yearcreditfor",
					"endcreditfor"};
	// 表头-金额
	private static final String[] rowDataAmountRptFieldKeys =
			{"yearbdebitrpt", "begindebitrpt", "debitrpt", "yeardebitrpt", "enddebitrpt",
					"yearbcreditrpt", "begincreditrpt", "creditrpt", "yearcreditrpt",
					"endcreditrpt"};
	// 表头-数量
	private static final String[] rowDataQtyFieldKeys =
			{"yearbdebitqty", "begindebitqty", "debitqty", "yeardebitqty", "enddebitqty",
					"yearbcreditqty", "begincreditqty", "creditqty", "yearcreditqty",
					"endcreditqty"};
	// 表头-基础数据类
	private static final String[] headBaseDataFieldKeys =
			{"orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};


	/**
	 * Filter key whose currency id is printed as a currency name in the header.
	 */
	private static final String CURRENCY_HEAD = "currency";

	/**
	 * Row field holding the currency of the local amounts, passed when those amounts are
	 * formatted; the next two constants do the same for original and report currency amounts.
	 */
	private static final String CURRENCY_LOCAL = "currencylocalid";

	private static final String CURRENCY_FOR = "curfor";

	private static final String CURRENCY_RPT = "currencyrptid";

	/**
	 * Row field holding the unit used to format quantities.
	 */
	private static final String MEASUREUNITFIELD = "measureunit";

	private static final String CURRENCYID = "currencyid";

	// 上级组织
	private static final String  PARENT_ORG = "parentorg";

	/**
	 * Taken once per plugin instance from the current request's user and used for every amount and
	 * quantity formatted here.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));


	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);

		CustomDataSource dataSource = evt.getDataSource();

		String pageId = dataSource.getPageId();
		// The page id names the report form that started the print, and its model supplies both
		// the filter and the rows.
		ReportListModel listModel = getListModel(pageId);
		if (listModel == null) {
			return;
		}

		ReportQueryParam reportQueryParam = listModel.getReportQueryParam();
		FilterInfo filter = reportQueryParam.getFilter();
		// Data sources with any other name get no rows.
		if ("reporthead".equals(dataSource.getDsName())) {
			List<String> queryField = dataSource.getQueryField();
			List<DataRowSet> printRowDataList = evt.getCustomDataRows();
			// 表头数据,注册成单行
			DynamicObjectType customDT = new DynamicObjectType();
			// Candidate keys are matched against the template's query fields; only the result is
			// registered and filled.
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
			// 基础资料类常规处理
			ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields);
			// 币别翻译
			ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD, PARENT_ORG);
			// 组装表头数据单行
			DataRowSet printDyn = new DataRowSet();
			// 基础资料类常规处理
			ReportPrintHelper.handleBaseDataFilterInfo(filter, printDyn, headBaseDataFields);
			// 币别翻译
			ReportPrintHelper.handleCurrencyNameById(filter, printDyn, CURRENCY_HEAD);
			// 控制有无上级组织
			this.getParentOrgName(filter, printDyn, PARENT_ORG);
			// The header source always gets this single row.
			printRowDataList.add(printDyn);

		} else if ("reportlist".equals(dataSource.getDsName())) {
			int rowCount = listModel.getRowCount();
			// Reads every row from index 0 up to the model's row count.
			DynamicObjectCollection ds = listModel.getRowData(0, rowCount);
			if (ds == null || ds.isEmpty()) {
				return;
			}
			// 表体数据
			DynamicObjectType customDt = new DynamicObjectType("reportlist");

			List<String> queryField = evt.getDataSource().getQueryField();
			// 表头纯文本
			String[] rowDataStringFields = ReportPrintHelper.getExistFileds(queryField, rowDataStringFieldKeys);
			// 辅助项
			String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(queryField, rowDataFlexFieldKeys);

			// 表头-原币金额
			String[] rowDataAmountForFields =
					ReportPrintHelper.getExistFileds(queryField, rowDataAmountForFieldKeys);
			// 表头-本位币金额
			String[] rowDataAmountLocalFields =
					ReportPrintHelper.getExistFileds(queryField, rowDataAmountLocalFieldKeys);
			// 表头-报告币金额
			String[] rowDataAmountRptFields =
					ReportPrintHelper.getExistFileds(queryField, rowDataAmountRptFieldKeys);
			String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(queryField, rowDataQtyFieldKeys);

			// 表头纯文本
			ReportPrintHelper.registerStringProperty(customDt, rowDataAmountLocalFields,rowDataAmountForFields,
					rowDataAmountRptFields, rowDataStringFields, rowDataFlexFields, rowDataQtyFields);
			// 显示多辅助属性, 如果所有多辅助属性列都不显示,则不显示
			boolean isShowAssgrp = filter.getBoolean("showassist");
			// When showrpt or showqty is false, the report currency amounts or quantities are
			// registered but left unfilled in each print row.
			boolean showrpt = filter.getBoolean("showrpt");
			boolean showqty = filter.getBoolean("showqty");

			// 用于记录辅助项更多值
			Set<String> hgValueSet = new HashSet<>(ds.size());
			
			List<DataRowSet> dataRows = evt.getCustomDataRows();
			for (DynamicObject rowData : ds) {
				DataRowSet printRow = new DataRowSet();
				// 表头纯文本
				ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
				// The row whose fseq equals the row count is treated as the total row. For
				// example, with 12 rows the row with fseq 12 has its name replaced by the
				// localized total label, overriding the name set just before.
				int fseq = rowData.getInt("fseq");
				if (fseq == rowCount) {
					printRow.add("name",
							new TextField(ResManager.loadKDString("合计","AccBalanceRptPrint_0", "fi-gl-formplugin",
									new Object[0])));
				}
				// 表头-本位币金额
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj,
						CURRENCY_LOCAL,Boolean.FALSE, rowDataAmountLocalFields);
				// 表头-原币金额
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj,
						CURRENCY_FOR,Boolean.FALSE,  rowDataAmountForFields);
				// 表头-报告币金额
				if(showrpt) {
					ReportPrintHelper.handleAmountFields(rowData, printRow,  fobj,
							CURRENCY_RPT, Boolean.FALSE,  rowDataAmountRptFields);
				}
				if(showqty) {
					ReportPrintHelper.handleQtyFields(rowData, printRow,  Boolean.FALSE,
							MEASUREUNITFIELD, fobj,rowDataQtyFields);
				}
				// 辅助项
				if (isShowAssgrp) {
					// hgValueSet is shared across all rows so the merge after the loop can see
					// every assistant value.
					ReportPrintHelper.handleFlexFields(rowData, printRow, hgValueSet, rowDataFlexFields);
				}
				
				dataRows.add(printRow);
			}
			
			 // 多辅助项汇总显示
			if (isShowAssgrp) {
				// Runs only after the loop, when every print row exists.
				ReportPrintHelper.handleFlexIntoToStrNew(dataRows, hgValueSet, rowDataFlexFields);
			}
		}

	}

	// 根据id获取表单模型,同时转换为报表模型
	private ReportListModel getListModel(String pageId) {
		// Looks the view up in the current session; a missing view, or one that is not a
		// ReportView, yields null and the caller adds nothing.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view != null && view instanceof ReportView) {
			ReportView reportView = (ReportView) view;
			ReportList list = reportView.getReportList();
			ReportListModel listModel = (ReportListModel) list.getReportModel();
			return listModel;
		}
		return null;
	}

	private void getParentOrgName(FilterInfo filterInfo, DataRowSet printDyn, String parentOrg) {
		// The ThreadCache key includes the parent org id, so the name is loaded once per id within
		// the thread; an org that cannot be loaded prints as an empty string.
		Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();
		String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, ()->{
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
			DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG, "name", idFilter.toArray());
			if(orgDyn != null) {
				return orgDyn.getString("name");
			}
			return "";
		});
		printDyn.add(parentOrg, new TextField(orgName));
	}
}
