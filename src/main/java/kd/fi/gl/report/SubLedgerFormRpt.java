/*
 * Drives a general-ledger detail report form: it limits the voucher filter grid to set fields,
 * keeps the start and end periods matched to the chosen dates, rewrites each queried row, sizes or
 * hides columns from the currency and quantity options, and opens vouchers, other ledgers or
 * subsidiary ledgers from the rows. Row rewriting labels summary rows, sets the balance direction,
 * flips credit-direction balances and computes unit prices. Export-all and print-all set the
 * "exportexcel" filter item to true in the query parameter, and the print-close callback or a
 * thrown error puts a single false item back in the cached parameter. Multi-org export runs as a
 * background job, and onProgress polls its scheduled task to fire the download.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.print.validation.FieldScanner;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.FormJobExecutor;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.report.exportall.multiorg.info.SubLedgerMultiOrgExportJobInfo;
import kd.fi.gl.report.exportall.multiorg.joblistener.MultiOrgExportJobListener;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.VoucherUtil;

public class SubLedgerFormRpt extends AbstractReportFormPlugin implements ProgresssListener {
	private static final Log LOGGER = LogFactory.getLog(SubLedgerFormRpt.class);
	private static final String ACCOUNT = "accountcolumn";
	private static final String ACCOUNT_NAME = "accountname";
	private static final String BK_DATE = "datefield";
	private static final String BIZ_DATE = "bizdate";
	protected static final String VCH_NUM = "voucherno";
	private static final String DESC = "desc";
	private static final String UNIT = "measureunit";
	private static final String CURRNECY = "currencycolumn";
	private static final String ASSGRP = "assgrp";
	private static final String DEBIT_QTY = "debitqty";
	private static final String CREDIT_QTY = "creditqty";
	private static final String END_QTY = "endqty";
	private static final String DEBIT_PRICE = "debitprice";
	private static final String CREDIT_PRICE = "creditprice";
	private static final String END_PRICE = "endprice";
	private static final String END_RPT = "endrpt";
	private static final String DEBIT_FOR = "debitfor";
	private static final String CREDIT_FOR = "creditfor";
	private static final String END_FOR = "endfor";
	private static final String DEBIT_LOCAL = "debitlocal";
	private static final String CREDIT_LOCAL = "creditlocal";
	private static final String END_LOCAL = "endlocal";
	private static final String DC = "dc";
	/**
	 * Balance-direction value written into the dc column when a row's ending local balance is null
	 * or zero.
	 */
	private static final String ZERO = "0";
	private static final String EXPORT_EXCEL = "exportexcel";
	protected static final String REPORT_LIST_AP = "reportlistap";
	private static final String SORTCOMBO = "sortcombo";
	private static final String FIELDCOMBO = "fieldcombo";
	private static final String CUSTOMSORTENTRY = "customsortentry";
	private static final String SEARCHTYPE = "searchtype";
	/**
	 * Key passed to ThreadCache.get by getPeriodDateMap, together with a loader that queries
	 * period id to period end date.
	 */
	private static final String PERIOD_MAP_KEY = "SubLedgerFormRpt_perioddatemap";
	
	/**
	 * Localized "amount" caption; setColumnStyle puts it on every visible column whose key ends in
	 * "local" when the report is in base currency, since no foreign columns are shown beside them.
	 */
	private static LocaleString getTxtAmount() {
		return new LocaleString(ResManager.loadKDString("金额", "SubLedgerFormRpt_0", "fi-gl-formplugin"));
	}

	/**
	 * The grid is bound to the gl_voucher entity before its field keys are set, so the keys in
	 * setVoucherFilterFields name voucher fields and the condition built in beforeQuery applies to
	 * vouchers.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FilterGrid filterGrid = (FilterGrid) getControl("voucherfiltergridap");
		filterGrid.setEntityNumber("gl_voucher");
		setVoucherFilterFields(filterGrid);
	}
	/**
	 * Offers 17 voucher fields in the filter grid, matching the list's initial capacity; the
	 * related-object entries are path keys built by Voucher.join from an object name and its
	 * "number" field.
	 */
	private void setVoucherFilterFields(FilterGrid filterGrid) {
		List<String> filterFileds = new ArrayList<>(17);
		filterFileds.add("billno");
		filterFileds.add(Voucher.join(new String[] { "vouchertype", "number" }));
		filterFileds.add("edescription");
		filterFileds.add("bizdate");
		filterFileds.add("bookeddate");
		filterFileds.add("description");
		filterFileds.add("billstatus");
		filterFileds.add("ispost");
		filterFileds.add(Voucher.join(new String[] { "creator", "number" }));
		filterFileds.add(Voucher.join(new String[] { "auditor", "number" }));
		filterFileds.add(Voucher.join(new String[] { "cashier", "number" }));
		filterFileds.add(Voucher.join(new String[] { "poster", "number" }));
		filterFileds.add(Voucher.join(new String[] { "currency", "number" }));
		filterFileds.add("debitori");
		filterFileds.add("creditori");
		filterFileds.add("debitlocal");
		filterFileds.add("creditlocal");
		filterGrid.setFilterFieldKeys(filterFileds);
	}
	
	/**
	 * Only the "printFormClose" action resets the export flag; other child forms closing leave the
	 * query parameter as it is.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 打印关闭子页面后，清除打印筛选条件
		if ("printFormClose".equals(closedCallBackEvent.getActionId())) {
			ReportQueryParam queryParam = getView().getQueryParam();
			// Every existing exportexcel item is removed and any list still returned under that
			// name is emptied, so the one false item added next is the only value a later query
			// can read.
			queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> EXPORT_EXCEL.equals(filterItemInfo.getPropName()));
			Optional.ofNullable(queryParam.getFilter().getFilterItems(EXPORT_EXCEL)).ifPresent(List::clear);
			queryParam.getFilter().addFilterItem(EXPORT_EXCEL, false);
			// The corrected parameter is written back to the report cache under this page's id, so
			// the next refresh runs as a normal query rather than an all-data export.
			ReportCacheManager.getInstance().getCache().setReportQueryParam(getView().getPageId(), queryParam);
		}
	}

	/**
	 * Wires the toolbar item clicks, the hyperlinks in the report grid, the permission filter on
	 * the export-org picker and the multi-org export progress bar, whose listener is this class's
	 * onProgress.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap", "exportcuracc");
		// 主页面
		ReportList list = (ReportList) getControl(REPORT_LIST_AP);
		// Hyperlinks on four columns drill down: the voucher number opens the voucher, and the two
		// dimension columns and the opposite-account name open subsidiary or detail ledgers for
		// the clicked row.
		list.addHyperClickListener(evt -> {
			// A voucher id of 0 means the row has no voucher, so no link opens. The
			// assist-dimension link uses the row's own account, whatever tree node is focused.
			int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
			IReportListModel reportModel = list.getReportModel();
			DynamicObject rowData = reportModel.getRowData(rowIndex);
			switch (evt.getFieldName()) {
			   case VCH_NUM: {
				  Long voucherId = rowData.getLong("voucherid");
				  if (voucherId != 0) {
				    viewVoucher(voucherId, reportModel);
				  }
				  break;
			   }
			   case ASSGRP: {
				  DynamicObject assgrp = rowData.getDynamicObject("assgrp");
				  String val = assgrp.getString("value");
				  if(!StringUtils.isEmpty(val)) {
					  Map<String, Object> valueMap = SerializationUtils.fromJsonString(val, Map.class);
					  viewAsstledger(valueMap, rowData.getLong(ACCOUNT + "_id"));
				  }
				  break;
			   }
			   // The opposite-side dimension link uses the row's opposite account id, so the
			   // subsidiary ledger opens on the counterpart account rather than the row's own
			   // account.
			   case "opassgrp": {
				  Long opAccountId = rowData.getLong("opaccount_id");
				  DynamicObject opAssgrp = rowData.getDynamicObject("opassgrp");
				  String opVal = opAssgrp.getString("value");
				  if (!StringUtils.isEmpty(opVal)) {
					  Map<String, Object> valueMap = SerializationUtils.fromJsonString(opVal, Map.class);
					  viewAsstledger(valueMap, opAccountId);
				  }
				  break;
			   }
			   // Opens a fresh detail ledger for the opposite account, copying the current filters
			   // through viewSubLedger.
			   case "opacctname": {
				  Long opAccId = rowData.getLong("opaccount_id");
				  viewSubLedger(opAccId);
				  break;
			   }
			   default:
				  break;
			}
		});

		MulBasedataEdit orgs4Export = getControl("orgs4export");
		// The picker for export orgs lists only accounting orgs for this report entity on which
		// the user has export permission; choosing orgs fires propertyChanged on "orgs4export",
		// which starts the export job.
		orgs4Export.addBeforeF7SelectListener(evt -> {
			QFilter orgFilter = AccSysUtil.getAcctOrgFilter(SubLedgerSchema.INSTANCE.entity, false, PermissonType.EXPORT);
			evt.addCustomQFilter(orgFilter);
		});

		// onProgress is invoked through this listener, letting the page poll the background
		// multi-org export task.
		ProgressBar exportBar = getControl(SubLedgerSchema.INSTANCE.multiOrgsExportBar.toString());
		exportBar.addProgressListener(this);
	}

	/**
	 * Date fields are turned into period ids with getPeriodIdByDate. Changes to org, search type,
	 * book type or period type recompute both periods. A change to the export-org selection starts
	 * the multi-org export.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		IFormView view = getView();
		DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
		// All branches sit after this check, so with no period type chosen even the sort-field
		// toggle and the multi-org export are skipped.
		if (null == periodType) {
			return;
		}
		long typeid = periodType.getLong("id");
		switch (e.getProperty().getName()) {
		case "fieldcombo": // 自定义排序字段修改时
			// Choosing the direction field "dc" as a sort field disables the ascending/descending
			// combo on that same row; picking any other field re-enables it.
			if (DC.equals(e.getChangeSet()[0].getNewValue())) {
				view.setEnable(false, e.getChangeSet()[0].getRowIndex(), SORTCOMBO);
			} else {
				view.setEnable(true, e.getChangeSet()[0].getRowIndex(), SORTCOMBO);
			}
		break;
		// The new begin date is mapped to the period of the current type that contains it; 0 is
		// stored when no period covers the date.
		case "datebegin":
			// 设置日期同时设置期间字段
			Date newDate = (Date) e.getChangeSet()[0].getNewValue();
			long pid = getPeriodIdByDate(newDate, typeid);
			model.setValue("startperiod", pid);
			view.updateView("startperiod");
			break;
		case "dateend":
			newDate = (Date) e.getChangeSet()[0].getNewValue();
			long eidValue = getPeriodIdByDate(newDate, typeid);
			model.setValue("endperiod", eidValue);
			view.updateView("endperiod");
			break;
		// 业务组织、查询模式、账簿、期间类型，任一变更后，期间同步变更
		case "org":
		case "searchtype":
		case "booktype":
		case "periodtype":
			// Recomputes the periods from the current dates because the matching period ids depend
			// on the selected period type.
			replaceSetPeriod(model, typeid, view);
			break;
			// Fired after the user picks orgs in the picker opened by the "multipleorgexportall"
			// toolbar item.
			case "orgs4export":
				multipleOrgExport();
				break;
		default:
			break;
		}
	}

	/**
	 * Reads each selected org's id from the multi-basedata rows' fbasedataid_id field, then passes
	 * the list and this page's id through a Context to FormJobExecutor, which runs the export job
	 * with the multi-org listener.
	 */
	private void multipleOrgExport() {
		List<Long> orgs = ((DynamicObjectCollection) getModel().getValue("orgs4export"))
				.stream().map(orgDyo -> orgDyo.getLong("fbasedataid_id")).collect(Collectors.toList());
		Context context = new Context()
				.registerContext(SubLedgerSchema.INSTANCE.orgs4Export, orgs)
				.registerContext(JobExecuteFormSchema.INSTANCE.Param_ParentPageID, getView().getPageId());
		// The parent page id in the context links the job to this page, whose progress bar drives
		// onProgress.
		FormJobExecutor.execute(SubLedgerMultiOrgExportJobInfo.class, Collections.singletonList(MultiOrgExportJobListener.class.getTypeName()), context, getView());
	}

	/**
	 * Only for the gl_rpt_subledger entity and only in search mode 2 (by date) are both periods
	 * recomputed from the begin and end dates; in period mode the chosen periods are left as they
	 * are.
	 */
	private void replaceSetPeriod(IDataModel model, long typeid, IFormView view) {
		if ("gl_rpt_subledger".equals(getView().getEntityId())) {
			int searchType = Integer.parseInt((String) getModel().getValue("searchtype")); // 查询模式
			if (2 == searchType) { // 按日期查询
				Date dateBegin = (Date) model.getValue("datebegin");
				long pid = getPeriodIdByDate(dateBegin, typeid);
				model.setValue("startperiod", pid);
				view.updateView("startperiod");
				Date dateEnd = (Date) model.getValue("dateend");
				pid = getPeriodIdByDate(dateEnd, typeid);
				model.setValue("endperiod", pid);
				view.updateView("endperiod");
			}
		}

	}

	/**
	 * Finds periods of the given type whose begin date is on or before the date and whose end date
	 * is on or after it, sorted by id descending, so when several match the largest id wins.
	 */
	private Long getPeriodIdByDate(Date date, long typeid) {
		QFilter qtype = new QFilter("periodtype", QCP.equals, typeid);
		QFilter qbegin = new QFilter("begindate", QCP.less_equals, date);
		QFilter qend = new QFilter("enddate", QCP.large_equals, date);
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] { qtype, qbegin, qend },
				"id desc", -1);
		// Returns 0 when no period covers the date; callers store this 0 in the period fields as
		// is.
		if (ids.isEmpty()) {
			return 0L;
		} else {
			return (Long) ids.get(0);
		}
	}

	/**
	 * Export-all and print share one try block so that any failure, including the fast-mode
	 * branch, resets the export flag before the error is rethrown.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("syncexportall".equals(key) || "printbar".equals(key)) {
			try {
				if ("syncexportall".equals(key)) {
					// The system property "fi.gl.report.subledger.export.fastmode", false by
					// default, switches export-all to the modal gl_exportorg_setting form, passing
					// this form id and a Base64-serialized single-item list holding the current
					// org id.
					if (Boolean.parseBoolean(System.getProperty("fi.gl.report.subledger.export.fastmode", "false"))) {
						String formId = getView().getFormShowParameter().getFormId();
						FormShowParameter param = new FormShowParameter();
						param.getOpenStyle().setShowType(ShowType.Modal);
						param.setFormId("gl_exportorg_setting");
						param.setCustomParam("formid", formId);
						param.setCustomParam("orgParam", SerializationUtils.serializeToBase64(Collections.singletonList(getView().getModel().getValue("org_id"))));
						getView().showForm(param);
					} else {
						syncexportall();
					}
				}
				if ("printbar".equals(key)) {
					printOperationNew();
				}
			} catch (Throwable e) {
				// 打印出现异常后，清除打印筛选条件
				ReportQueryParam queryParam = getQueryParam();
				// Same reset as in closedCallBack: old exportexcel items are removed, the named
				// list emptied, one false item added and the parameter re-cached under this page
				// id. The error is then rethrown so the caller still sees the failure.
				queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> EXPORT_EXCEL.equals(filterItemInfo.getPropName()));
				queryParam.getFilter().getFilterItems(EXPORT_EXCEL).clear();
				queryParam.getFilter().addFilterItem(EXPORT_EXCEL,false);
				ReportCacheManager.getInstance().getCache().setReportQueryParam(this.getView().getPageId(), queryParam);
				throw e;
			}
		}
		// Opens the export-org picker from code; the selection then flows through propertyChanged
		// to multipleOrgExport.
		if ("multipleorgexportall".equals(key)) {
			MulBasedataEdit orgs4Export = getControl("orgs4export");
			orgs4Export.setF7Click(true);
			orgs4Export.click();
		}
		// Drilling into the subsidiary ledger first checks VIEW permission on
		// gl_rpt_subsidiaryledger for the org in the current filter, and stops with an error
		// notice when it is missing.
		if ("barsubsidiarydetail".equals(key)) {
			// 判断辅助明细权限
			DynamicObject orgObj = getQueryParam().getFilter().getDynamicObject("org");
			if (!GLUtil.hasPermission(PermissonType.VIEW.getPermId(), orgObj.getLong("id"), "gl_rpt_subsidiaryledger")) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("没有辅助明细账查询权限!", "SubLedgerFormRpt_10", "fi-gl-formplugin"));
				return;
			}
			querySubsidiarydetail();
		}
	}

	/**
	 * Opens the modal gl_reportexportall form with this entity's number, its caption and the
	 * Base64-serialized query parameter.
	 */
	private void syncexportall() {
		ReportQueryParam queryParam = getQueryParam();
		DynamicObjectCollection accountColl = (DynamicObjectCollection) queryParam.getFilter().getValue("account");
		if (accountColl != null && accountColl.isEmpty()) {
			accountColl = null;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("gl_reportexportall");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("entitynumber", getView().getEntityId());
		showParameter.getCustomParams().put("entityname",
				getView().getFormShowParameter().getFormConfig().getCaption().toString());
		// The flag is set to true on the live parameter before serializing, so the export form
		// receives a parameter that asks for all data.
		queryParam.getFilter().getFilterItem("exportexcel").setValue(true);
		showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
		getView().showForm(showParameter);
	}

	/**
	 * Copies every filter item except "showrpt" and "account" with its compare type, then sets the
	 * account to the opposite account and opens the detail ledger in a new main tab.
	 */
	private void viewSubLedger(Long opAccId) {
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_subledger");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		FilterInfo filter = new FilterInfo();
		for (FilterItemInfo item : getQueryParam().getFilter().getFilterItems()) {
			String propName = item.getPropName();
			if (!"showrpt".equals(propName) && !"account".equals(propName)) {
				filter.addFilterItem(propName, item.getValue(), item.getCompareType());
			}
		}
		filter.addFilterItem("account", opAccId);
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		getView().showForm(report);
	}

	/**
	 * Builds the subsidiary-ledger filter from the current one without "showrpt" and "account",
	 * sets the given account, then adds one equality flex filter per dimension key in flexValue.
	 */
	private void viewAsstledger(Map<String, Object> flexValue, Long accountId) {
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_subsidiaryledger");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		FilterInfo filter = new FilterInfo();
		for (FilterItemInfo item : getQueryParam().getFilter().getFilterItems()) {
			String propName = item.getPropName();
			if (!"showrpt".equals(propName) && !"account".equals(propName)) {
				filter.addFilterItem(propName, item.getValue(), item.getCompareType());
			}
			// The zero-amount switch is copied twice, under its own name and as "nozeroperiod",
			// the item the subsidiary ledger reads for the same option.
			if ("nodisplayforzeroamount".equals(propName)) {
				filter.addFilterItem("nozeroperiod", item.getValue(), item.getCompareType());
			}
		}
		filter.addFilterItem("account", accountId);
		List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
		// Maps each dimension key to a default used for null values: valueType "3" gets an empty
		// string and every other type gets 0L. Example: {f1: null} with f1 of type "3" becomes the
		// filter f1 = {""}.
		Map<String, Object> flexDefaultValues = FlexUtils.batchGetFlexProperty(flexValue.keySet().toArray(new String[0])).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> "3".equals(e.getValue().getValueType()) ? "" : 0L));
		// Each dimension value, after defaulting, goes into a one-element set compared with "=",
		// so the subsidiary ledger matches exactly that value.
		for (Map.Entry<String, Object> entry : flexValue.entrySet()) {
			Object value = entry.getValue();
			if (value==null){
				value = flexDefaultValues.get(entry.getKey());
			}
			Set<Object> val = new HashSet<>();
			val.add(value);
			flexFilter.add(new FilterItemInfo(entry.getKey(), val, "="));
		}
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		report.setQueryParam(queryParam);
		getView().showForm(report);
	}

	/**
	 * The voucher opens under the org in the form's model, together with the voucherid values
	 * gathered from the whole report model.
	 */
	protected void viewVoucher(Long id, IReportListModel reportModel) {
		long orgId = ((DynamicObject) getModel().getValue("org")).getLong("id");
		VoucherUtil.hyperVoucher(orgId, id, getView(), VoucherUtil.getVoucherIdList(reportModel, "voucherid"));
	}

	/**
	 * Runs before each query: the voucher grid's condition is folded into the report filter, and
	 * exportexcel is added as false for normal on-screen queries.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);

		// 过滤器字段值转换到queryParam中
		FilterGrid filterGrid = (FilterGrid) getControl("voucherfiltergridap");
		// The grid's current condition is read here and converted, using the view's time and user
		// services, into a gl_voucher common filter.
		FilterCondition cond = filterGrid.getFilterGridState().getFilterCondition();
		ITimeService timeService = getView().getService(ITimeService.class);
		IUserService userService = getView().getService(IUserService.class);
		FilterInfo filter = queryParam.getFilter();
		// 把凭证过滤条件加入filterinfo
		filter.addCommFilter("gl_voucher", cond, timeService, userService);
		// 汇出所有时，默认传递false
		filter.addFilterItem("exportexcel", false);
	}

	/**
	 * Only forms whose entity has the custom sort entry are checked; a field used by two sort rows
	 * blocks the query with a tip, otherwise the sort rows are attached to the filter.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		if (getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
			DynamicObjectCollection sortEntry = getModel().getEntryEntity(CUSTOMSORTENTRY);
			if (Objects.nonNull(sortEntry)) {
				Set<String> fieldSet = new HashSet<>(10);
				for (DynamicObject sortRow : sortEntry) {
					// HashSet.add returns false for a repeat, so rows sorted by price, dc, price
					// fail at the third row.
					if (!fieldSet.add(sortRow.getString(FIELDCOMBO))) {
						getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复", "SubsiDiaryTreeFormRpt_11",
								"fi-gl-formplugin"));
						return false;
					}
				}
				// Runs only after every row passed the duplicate check, so the filter never
				// carries a sort list with repeated fields.
				setOtherEntryFilter(queryParam.getFilter());
			}
		}
		return true;
	}

	/**
	 * Puts every row of the custom sort entry into a list under "customsortentry" and sets that
	 * map as the filter's other-entry data, replacing whatever map was there.
	 */
	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		if (getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
			DynamicObjectCollection sortEntry = getModel().getEntryEntity(CUSTOMSORTENTRY);
			if (Objects.nonNull(sortEntry)) {
				Map<String, List<Object>> otherEntryFilter = new HashMap<>();
				List<Object> saveEntrys = new ArrayList<>();
				for (DynamicObject sortRow : sortEntry) {
					saveEntrys.add(sortRow);
				}
				otherEntryFilter.put("customsortentry", saveEntrys);
				filterInfo.setOtherEntryFilter(otherEntryFilter);
			}
		}
	}

	/**
	 * Restores sort rows from a saved scheme; schemes without the entry, or with an empty one,
	 * leave the current rows untouched.
	 */
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		if (scheme.getDataEntityType().getProperties().get(CUSTOMSORTENTRY) == null) {
			return;
		}
		DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection("customsortentry");
		if (sortEntry != null && !sortEntry.isEmpty()) {
			IDataModel model = getModel();
			// Old rows are deleted and exactly as many new rows created as the scheme holds, then
			// filled by index between beginInit and endInit; the view is refreshed once at the
			// end.
			model.beginInit();
			model.deleteEntryData("customsortentry");
			model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
			for (int i = 0; i < sortEntry.size(); i++) {
				DynamicObject sortRow = sortEntry.get(i);
				model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i);
				model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i);
			}
			model.endInit();
			getView().updateView(CUSTOMSORTENTRY);
		}
	}

	/**
	 * Derives column visibility from the filter and the tree selection, then hides or sizes every
	 * column through getColWidth and setColumnStyle.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		collapseTreePanel();
		FilterInfo filter = event.getQueryParam().getFilter();
		String currencyId = filter.getString("currency");
		// Export mode is detected either from the filter flag or by finding an exportExcel call on
		// the current stack.
		boolean exportexcel = filter.getBoolean(EXPORT_EXCEL) || isExportExcel();
		boolean isBaseCurrency = isBasecurrency(filter);
		DynamicObject account = null;
		// The selected tree node, when it is an account object, decides whether the dimension
		// column is shown; with no such object the column stays visible.
		if (event.getSelectedObj() instanceof DynamicObject) {
			account = (DynamicObject) event.getSelectedObj();
		}
		// 是否显示币别列
		boolean showCurrencyCol = currencyId == null || currencyId.equals("allcurrency");
		// 是否显示数量价格列
		boolean showQty = filter.getBoolean("showqty") || filter.getBoolean("showsumqty");
		// Price columns need both quantities shown and the org's "p_showprice" system parameter
		// set.
		boolean showPrice = isShowPrice(showQty, filter.getLong("org"));
		Map<String, String> colWidth = getColWidth(showCurrencyCol, exportexcel, isBaseCurrency, showQty, showPrice, account, false);
		setColumnStyle(event.getColumns(), colWidth, isBaseCurrency);
	}

	/**
	 * Base-currency mode holds when the currency filter equals the book's base currency id as a
	 * string or the literal "basecurrency". Example: base currency id 7 with filter "7" gives
	 * true, and "allcurrency" gives false.
	 */
	protected boolean isBasecurrency(FilterInfo filter) {
		AccountBookInfo book = AccSysUtil.getBookFromAccSys(((Long) getOrgId()).longValue(), filter.getLong("booktype"));
		String currencyId = filter.getString("currency");
		String baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
		return currencyId != null && (currencyId.equals(baseCurrencyId) || currencyId.equals("basecurrency"));
	}

	/**
	 * Counts tree nodes whose text splits on a space into more than one part and collapses the
	 * tree panel when exactly one such node exists; with any other count the panel is set
	 * expanded.
	 */
	private void collapseTreePanel() {
		TreeModel reportTreeModel = ReportCacheManager.getInstance().getCache().getReportTreeModel(getView().getPageId());
		if (reportTreeModel != null) { //单条科目过滤时，默认隐藏树形列表栏
			List<TreeNode> collect = reportTreeModel.getNodes().stream().filter(treeNode -> treeNode.getText().split(" ").length > 1).collect(Collectors.toList());
			SplitContainer splitContainer = (SplitContainer) getView().getControl("splitcontainerap");
			splitContainer.setCollapse("treesplitpanel", collect.size() == 1);
		}
	}

	/**
	 * Walks the columns recursively through column groups; a width of "0" hides a column and any
	 * other width is applied as given.
	 */
	private void setColumnStyle(List<AbstractReportColumn> columns, Map<String, String> colWidth,
			boolean isBaseCurrency) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey();
				String width = colWidth.get(key);
				if ("0".equals(width)) {
					col.setHide(true);
				} else {
					col.setWidth(new LocaleString(width));
					if (key.endsWith("local") && isBaseCurrency) {
						col.setCaption(getTxtAmount());
					}
				}
				// In base-currency mode the "localrate" column is hidden whatever width it was
				// given.
				if (isBaseCurrency && "localrate".equals(key)) {
					col.setHide(true);
				}
			} else if (column instanceof ReportColumnGroup) {
				ReportColumnGroup colGroup = (ReportColumnGroup) column;
				setColumnStyle(colGroup.getChildren(), colWidth, isBaseCurrency);
			}
		}
	}

	/**
	 * Returns a percentage width per column key, where "0" means hide. Example: base currency, no
	 * quantities, account without dimensions gives dates 8%, voucher number and description 15%,
	 * amounts 15% and foreign columns hidden.
	 */
	protected Map<String, String> getColWidth(boolean showCurrencyCol, boolean exportExcel, boolean isBaseCurrency, boolean showQty,
			boolean showPrice, DynamicObject account, boolean isShowAccount) {
		Map<String, String> colWidth = new HashMap<>(22);
		// With no account object, or an account marked isassist, the dimension column gets 15%.
		boolean showAssGrp = account == null || account.getBoolean("isassist");// 科目无辅助核算时，隐藏核算维度列
		// min is base-currency without quantities; max is exactly its negation, so it covers
		// foreign currency or shown quantities.
		boolean min = isBaseCurrency && !showQty;
		boolean max = !isBaseCurrency || showQty;
		String forWidth = getAmountColWidth(min, max);
		colWidth.put(ACCOUNT, (exportExcel || isShowAccount) ? "8%" : "0"); // 科目列在tree列表字段中，需明细时显示，excel导出时显示
		colWidth.put(ACCOUNT_NAME, (exportExcel || isShowAccount) ? "10%" : "0");
		colWidth.put(BK_DATE, min ? "8%" : "6%");
		colWidth.put(BIZ_DATE, min ? "8%" : "6%");
		colWidth.put(VCH_NUM, min && !showAssGrp ? "15%" : "10%");
		colWidth.put(DESC, min && !showAssGrp ? "15%" : "10%");
		colWidth.put(UNIT, (showQty) ? "5%" : "0");
		colWidth.put(CURRNECY, showCurrencyCol ? "6%" : "0");
		colWidth.put(ASSGRP, (showAssGrp) ? "15%" : "0");
		colWidth.put(DEBIT_QTY, (showQty) ? "9%" : "0");
		colWidth.put(DEBIT_PRICE, (showPrice) ? "9%" : "0");
		colWidth.put(DEBIT_FOR, isBaseCurrency ? "0" : "9%");
		colWidth.put(DEBIT_LOCAL, forWidth);
		colWidth.put(CREDIT_QTY, (showQty) ? "9%" : "0");
		colWidth.put(CREDIT_PRICE, (showPrice) ? "9%" : "0");
		colWidth.put(CREDIT_FOR, isBaseCurrency ? "0" : "9%");
		colWidth.put(CREDIT_LOCAL, forWidth);
		colWidth.put(DC, "4%");
		colWidth.put(END_QTY, (showQty) ? "9%" : "0");
		colWidth.put(END_PRICE, (showPrice) ? "9%" : "0");
		colWidth.put(END_FOR, isBaseCurrency ? "0" : "9%");
		colWidth.put(END_LOCAL, forWidth);
		return colWidth;
	}

	/**
	 * Picks the width for the debit, credit and ending local amount columns: 15% in the single
	 * base-currency layout, otherwise 9% when max is set.
	 */
	private String getAmountColWidth(boolean min, boolean max) {
		if (min) {
			return "15%"; // 单本位币
		} else {
			return max ? "9%" : "12%";
		}
	}

	/**
	 * Returns true when any frame on the current thread's stack is a method named exportExcel, in
	 * whatever class; column creation inside such a call is treated as an export.
	 */
	private boolean isExportExcel() {
		boolean isExportExcel = false;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			String methodName = element.getMethodName();
			if (methodName.equals("exportExcel")) {
				isExportExcel = true; // 汇出Excel，屏蔽一系列方法
				break;
			}
		}
		return isExportExcel;
	}

	/**
	 * Rewrites each row in place, then passes the whole collection to
	 * ReportUtils.showRowDataByActDC. Row rewriting covers summary labels and dates, the account
	 * and its name, the balance direction and sign, the opposite account text and unit prices.
	 */
	@Override
	public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		Date dateEnd = filter.getDate("dateend");
		boolean isExportAll = filter.getBoolean("exportexcel"); // 是否汇出
		boolean isBaseCur = isBasecurrency(filter);
		boolean showPrice = isShowPrice(filter.getBoolean("showqty") || filter.getBoolean("showsumqty"),
				filter.getLong("org"));// 是否显示价格
		int searchType = filter.getInt("searchtype"); // 单期间 OR 指定日期
		String openingText = ResManager.loadKDString("期初余额", "SubLedgerFormRpt_1", "fi-gl-formplugin");
		String dayTotalText = ResManager.loadKDString("本日合计", "SubLedgerFormRpt_2", "fi-gl-formplugin");
		String periodTotalText = ResManager.loadKDString("本期合计", "SubLedgerFormRpt_3", "fi-gl-formplugin");
		String yearTotalText = ResManager.loadKDString("本年累计", "SubLedgerFormRpt_4", "fi-gl-formplugin");
		// The period end-date map is shared per thread through ThreadCache, so repeated calls
		// during one request do not re-query periods.
		Map<Long, Date> periodDateMap = getPeriodDateMap();
		Object orgId = getOrgId();
		String accountNameField = GLUtil.getAcctNameBySysParam(((Long) orgId));
		DynamicObjectCollection accounts = getQueryParam().getFilter().getDynamicObjectCollection("account");
		for (DynamicObject row : rowData) {
			// 期间显示成日期
			Date bookedDate = null;
			long period = row.getLong("period_id");
			// Rows whose period is not in the map keep a null booked date. In date mode, a period
			// ending after the chosen end date shows the chosen end date instead of the period
			// end.
			if (Objects.nonNull(periodDateMap.get(period))) {
				// 按日期查询时期间显示为[期初,选择日期]
				if (searchType == 2 && dateEnd.before(periodDateMap.get(period))) {
					bookedDate = dateEnd;
				} else {
					// 按期间查询时期间显示为期间
					bookedDate = periodDateMap.get(period);
				}
			}

			// 期初、本日合计、本期合计、本年累计，row.rowtype： 1、3、4、5
			String rowType = row.getString("rowtype");
			if ("1".equals(rowType)) {
				row.set(DESC, openingText);
			} else if ("3".equals(rowType)) {
				row.set(DESC, dayTotalText);
			} else if ("4".equals(rowType)) {
				row.set(DESC, periodTotalText);
				// Only period-total and year-total rows get the computed booked date; opening and
				// day-total rows keep their own dates.
				row.set("bookeddate", bookedDate);
			} else if ("5".equals(rowType)) {
				row.set(DESC, yearTotalText);
				row.set("bookeddate", bookedDate);
			}
			
			// 科目名称字段
			DynamicObject account = isExportAll ? row.getDynamicObject(ACCOUNT) : getAccountDyn(accountNameField, row, accounts);
			row.set(ACCOUNT, account);
			// Rows without an account skip the direction, sign, opposite-account and price steps
			// entirely.
			if (account == null) {
				continue;
			}
			row.set(ACCOUNT_NAME, account.getString(accountNameField));
			BigDecimal endLocal = row.getBigDecimal(END_LOCAL);
			// A nonzero ending local balance takes the account's direction; a credit account
			// ("-1") shows its balances negated. Example: ending local -500 becomes 500 with dc
			// "-1".
			if (endLocal != null && !GLUtil.isZero(endLocal)) {
				// 余额借贷方向
				String dc = account.getString(DC);
				row.set(DC, dc);
				// 科目借贷方向为贷时，余额相关字段取反
				if (dc.equals("-1")) {
					// Quantity and reporting-currency balances are negated only when their columns
					// are requested, matching the showqty/showsumqty and showrpt switches.
					row.set(END_FOR, row.getBigDecimal(END_FOR).negate());
					row.set(END_LOCAL, row.getBigDecimal(END_LOCAL).negate());
					if (filter.getBoolean("showqty") || filter.getBoolean("showsumqty")) {
						row.set(END_QTY, row.getBigDecimal(END_QTY).negate());
					}
					if (filter.getBoolean("showrpt")) {
						row.set(END_RPT, row.getBigDecimal(END_RPT).negate());
					}
				}
			} else {
				// 余额为0,借贷方设为平，单价为0
				row.set(DC, ZERO);
				row.set(END_PRICE, BigDecimal.ZERO);
			}
			// 对方科目合并显示,科目编码和名称
			if (filter.getBoolean("showopaccount")) {
				// With the opposite-account option on, its number and its name, taken from the
				// configured name field, are joined with a space into "opacctname".
				DynamicObject opAcct = row.getDynamicObject("opaccount");
				if (Objects.nonNull(opAcct)) {
					row.set("opacctname",
							opAcct.getString("number") + " " + opAcct.getString(accountNameField));
				}
			}
			// 单价
			dealPrice(isBaseCur, showPrice, row, rowType);

		}

		//初始化信息
		Long defaultOrg = Long.valueOf(getOrgId().toString());
		// The amount suffixes local, for and rpt, together with the merged-column setting, the
		// "end"/"dc" balance pair and the "endqty" quantity field, tell ReportUtils which fields
		// to rework by account direction.
		List<String> amountTypes = getAmountTypes(rowData.getDynamicObjectType().getProperties());
		ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg,
				queryParam.getFilter().getLong("accounttable"));
		param.setMergeDebitAndCreditCol(Boolean.TRUE);
		param.setAmountTypes(amountTypes);
		param.addBalAndDCField("end", "dc");
		param.setQtyField("endqty");
		ReportUtils.showRowDataByActDC(param, rowData);

	}

	/**
	 * For print preview and Excel export, a selected tree node whose id is "0" or ends in "t"
	 * cancels the operation with a tip asking for a detail node; with no tree or no selection the
	 * operation proceeds.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String key = source.getOperateKey();
		switch (key) {
		case "printpreview":
		case "exportexcel":
			TreeView reportTree = (TreeView) getView().getControl("reporttreeap");
			if (reportTree != null) {
				List<String> ids = reportTree.getTreeState().getSelectedNodeId();
				if (!ids.isEmpty()) {
					if (ids.get(0).equals("0") || ids.get(0).endsWith("t")) {
						getView().showTipNotification(
								ResManager.loadKDString("请选择左边明细节点进行操作。", "SubLedgerFormRpt_13", GLApp.instance.formpluginModule()));
						args.setCancel(true);
					}
				}
			}
			break;
		}
	}

	/**
	 * Prices are computed only when price columns are shown: the ending price from the ending
	 * local balance in base currency, otherwise from the ending foreign balance.
	 */
	private void dealPrice(boolean isBaseCur, boolean showPrice, DynamicObject row, String rowtype) {
		if (showPrice) {
			String endBal = "endlocal";
			String suffix = "local";
			// 非本位币时按原币计算单价
			if (!isBaseCur) {
				endBal = END_FOR;
				suffix = "for";
			}

			// 数量为0，单价为0
			BigDecimal qty = row.getBigDecimal(END_QTY);
			// A zero quantity gives price 0 instead of dividing. Otherwise the price is |balance /
			// quantity| at scale 10, HALF_UP; example: endfor 1000 and endqty 3 give
			// 333.3333333333.
			if (qty.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal end = row.getBigDecimal(endBal);
				row.set(END_PRICE, end.divide(qty, 10, RoundingMode.HALF_UP).abs());
			} else {
				row.set(END_PRICE, BigDecimal.ZERO);
			}
			// 本期、本日、本年的单价计算
			switch (rowtype) {
			// Day, period and year total rows (types 3, 4, 5) also get debit and credit prices,
			// built by filling "#" in "debit#" and "credit#" with qty, the amount suffix and
			// price.
			case "3":
			case "4":
			case "5":
				String s = "debit#,credit#";
				for (String field : s.split(",")) {
					String qtyS = field.replace("#", "qty");
					BigDecimal qtyB = row.getBigDecimal(qtyS);
					String localS = field.replace("#", suffix);
					String priceS = field.replace("#", "price");
					// Same zero-quantity guard as the ending price; the sign is dropped with abs,
					// so credit amounts yield positive prices.
					if (qtyB.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal priceB = row.getBigDecimal(localS).divide(qtyB, 10, RoundingMode.HALF_UP).abs();
						row.set(priceS, priceB);
					} else {
						row.set(priceS, BigDecimal.ZERO);
					}
				}
				break;
			}

		}
	}

	/**
	 * Returns the row's account unless a replacement applies. In gl_rpt_subledger, with exactly
	 * one account filtered and account level "1", the filtered account is used. Otherwise the
	 * selected tree node's id is loaded as an account with its direction and name fields.
	 */
	private DynamicObject getAccountDyn(String accountNameField, DynamicObject row, DynamicObjectCollection accounts) {
		DynamicObject account = row.getDynamicObject(ACCOUNT);
		String level = getQueryParam().getFilter().getString("accountlevel");
		// 明细分类账只过滤一个科目且科目级次为1时，取过滤条件中的科目，否则取树节点选中的科目
		if (getView().getEntityId().equals("gl_rpt_subledger") && accounts != null && accounts.size() == 1
				 && "1".equals(level)) {
			account = accounts.get(0);
		} else {
			// When the tree is missing or nothing is selected, the row's own account is kept.
			TreeView reportTree = (TreeView) getView().getControl("reporttreeap");
			if (reportTree != null) {
				List<String> ids = reportTree.getTreeState().getSelectedNodeId();
				if (!ids.isEmpty()) {
					try {
						// A node id that does not parse as a number, or fails to load, leaves the
						// row's own account in place.
						Long pk = Long.valueOf(ids.get(0));
						account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountview",
								"dc," + accountNameField);
					} catch (Exception e) {
					}
				}
			}
		}
		return account;
	}

	/**
	 * Returns the fixed amount suffixes local, for and rpt, which processRowData passes to
	 * ShowByAccountDCParam.
	 */
	private List<String> getAmountTypes(DataEntityPropertyCollection props) {
		List<String> amountTypes = new ArrayList<>();
		amountTypes.add("local");
		amountTypes.add("for");
		amountTypes.add("rpt");
		return amountTypes;
	}

	/**
	 * The parent org stored in the page cache under "_parentOrg" takes precedence over the model's
	 * org_id; a cache value comes back as a Long parsed from the string.
	 */
	private Object getOrgId() {
		String orgStr = getPageCache().get("_parentOrg");
		Object orgId;
		if (StringUtils.isEmpty(orgStr)) {
			orgId = getModel().getValue("org_id");
		} else {
			orgId = Long.parseLong(orgStr);
		}
		return orgId;
	}

	/**
	 * A missing "p_showprice" system parameter counts as off; otherwise prices are shown only when
	 * quantities are also shown.
	 */
	private boolean isShowPrice(boolean showQty, Long org) {
		Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", org);
		if (showPrice == null) {
			return false;
		}
		return showQty && showPrice;
	}

	// 缓存期间结束日期字段值
	private Map<Long, Date> getPeriodDateMap() {
		// The loader reads bd_period rows with ids between the filter's start and end period, of
		// the period type obtained by dividing the end period id by GLUtil.TYPE_PERIOD_L, mapping
		// id to end date.
		return (Map<Long, Date>) ThreadCache.get(PERIOD_MAP_KEY, () -> {
			Map<Long, Date> result = new HashMap<>();
			ReportQueryParam queryParam = getQueryParam();
			FilterInfo filter = queryParam.getFilter();
			long startperiod = filter.getLong("startperiod");
			long endperiod = filter.getLong("endperiod");
			// 通过选取期间类型过滤期间
			QFilter periodTypeF = new QFilter("periodtype", QCP.equals, endperiod / GLUtil.TYPE_PERIOD_L);
			QFilter beginFilter = new QFilter("id", QCP.large_equals, startperiod);
			QFilter endFilter = new QFilter("id", QCP.less_equals, endperiod);
			// The DataSet is opened in try-with-resources so it is closed after the rows are
			// copied into the map.
			try (DataSet rs = QueryServiceHelper.queryDataSet(getClass().getName() + ".getPeriodIds",
					"bd_period", "id,enddate", new QFilter[] { periodTypeF, beginFilter, endFilter }, null)) {
				for (Row r : rs) {
					result.put(r.getLong(0), r.getDate(1));
				}
			}
			return result;
		});
	}

	/**
	 * 汇出所有打印
	 */
	private void printOperationNew() {
		// 判断打印权限
		DynamicObject orgObj = getQueryParam().getFilter().getDynamicObject("org");

		// Print permission is checked for the current user on the filtered org in the gl app for
		// this form; any result other than 1 stops with an error notice.
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		int result = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), "DIM_ORG",
				Collections.singletonList(orgObj.getLong("id")), appId, "gl_rpt_subledger", "4730fc9e000000ac");
		if (result != 1) {
			getView().showErrorNotification(
					ResManager.loadKDString("无“明细分类账”的“打印”权限，请联系管理员。", "SubLedgerFormRpt_10", "fi-gl-formplugin"));
			return;
		}
		//设置所有打印参数
		final String formId = "gl_rpt_subledger";
		// Without a default print template nothing is queried and only a tip is shown.
		Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
		if (ObjectUtils.isEmpty(defaultTemplateId)) {
			getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "SubLedgerFormRpt_5", "fi-gl-formplugin"));
			return;
		}

		// getExportAllView sets the export flag and submits the all-data query, so the row count
		// here is for the full export, not the visible page.
		ReportView rptFormView = (ReportView) getExportAllView();//表单的控制
		ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();//列表数据
		int rowCount = listModel.getRowCount();
		// An empty result stops before the progress form opens.
		if (rowCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据.", "SubLedgerFormRpt_7", "fi-gl-formplugin"));
			return;
		}
		String pageId = rptFormView.getPageId();

		// The list model's page id and a printAll marker are stored as JSON in the export view's
		// page cache and also passed to the progress form, which drives the print job.
		JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageIDForPrint", listModel.getPageId()).registerContext("printAll", true).getSource();
		rptFormView.getPageCache().put("extParam", extParam.toJSONString());

		//打印进度条
		ShowBosPrintingProgress.showProgressFormV2(rowCount,
				formId,
				pageId,
				defaultTemplateId,
				"",
				getView(),
				extParam,
				this);
	}

	/**
	 * 汇出所有打印
	 */
	private void printOperation() {
		// 设置queryParam的导出标记，为true获取所有数据
		ReportView rptFormView = (ReportView) getExportAllView();
		ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
		String pageId = rptFormView.getPageId();
		final String formId = "gl_rpt_subledger";

		Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId("gl_rpt_subledger");
		if (ObjectUtils.isEmpty(defaultTemplateId)) {
			getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "SubLedgerFormRpt_5", "fi-gl-formplugin"));
			return;
		}

		int rowCount = listModel.getRowCount();
		if (rowCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据.", "SubLedgerFormRpt_7", "fi-gl-formplugin"));
			return;
		}
		// 1.读取模板并打印
		PrintMetadata pMeta = (PrintMetadata) MetadataDao.readMeta(defaultTemplateId.toString(), MetaCategory.Form);
		if (pMeta == null) {
			PrintWork work = new PrintWork();
			work.setPrintLang(RequestContext.get().getLang().getLangTag());
			work.setPageId(pageId);
			PrintTask printTask = new PrintTask();
			printTask.setPageId(pageId);
			printTask.setFormId("gl_rpt_subledger");
			printTask.setTplId(defaultTemplateId.toString());
			printTask.setPrintType("report");
			ArrayList<PrintTask> taskList = new ArrayList<>(1);
			taskList.add(printTask);
			work.setTaskList(taskList);
			work.setExtParam(JsonObjectAdapter.getEmpty().registerContext("pageIDForPrint", listModel.getPageId()).registerContext("printAll", true).getSource());
			work.setPageNumType(ReportPrintHelper.getPageNumType(formId));
			PrtAttach prtAttach = BosPrintServiceHelper.doPrint(work);
			String taskId = prtAttach.getTaskId();
			// 通过任务ID后去下载地址进行下载
			if (taskId != null) {
				PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
				List<PrtTaskResult.Attach> attachList = prtResult.getAttach();
				for (PrtTaskResult.Attach attach : attachList) {
					String attachId = attach.getAttachId();
					String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
					downloadUrl = String.format(downloadUrl, taskId, attachId);
					// 使用跳转插件查看pdf
					FormShowParameter para = new FormShowParameter();
					para.setFormId("bos_printpreview");
					para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					Map<String, String> reservedSpace = new HashMap<>();
					reservedSpace.put("reservedSpace", "true");
					para.getOpenStyle().setCustParam(reservedSpace);
					para.setCustomParam("src", downloadUrl);
					IFormView printview = getView().getParentView();
					printview.showForm(para);
					getView().sendFormAction(printview);
				}
			}
		} else {
			String pdfUrl = "";
			ThreadCache.put("SubLedgerRptPrint", listModel);
			if (pMeta == null) {
				getView().showTipNotification(ResManager.loadKDString("打印模板已被删除，请重新设置","SubLedgerFormRpt_6",
						"fi-gl-formplugin"));
			} else {
				ReportDataProvider provider = (ReportDataProvider) createReportDataProvider(pageId, formId, pMeta);
				provider.setQueryParam(rptFormView.getQueryParam());
				pdfUrl = PrintServiceHelper.createPdfUrl(pageId, formId, pMeta.getKey(), "", provider);
			}
			if (!StringUtils.isBlank(pdfUrl)) {
				// 判断是否在主页面中
				IFormView mainView = getView().getMainView();
				if (mainView == null) {
					getView().openUrl(pdfUrl);
				} else {
					FormShowParameter parm = buildParameter(pdfUrl);
					getView().getParentView().showForm(parm);
					getView().sendFormAction(getView().getParentView());
				}
			}
		}
		// 打印时改变所有打印标记，设置回false
		Optional.ofNullable(getQueryParam().getFilter().getFilterItem(EXPORT_EXCEL)).ifPresent(exportFilter -> {
			exportFilter.setValue(false);
		});
		rptFormView.refresh();
	}

	/**
	 * Gathers the type and class name of each enabled plugin on the template's root; only when
	 * there is at least one are a plugin proxy and a custom-field scan created, otherwise both
	 * stay null.
	 */
	public static IPrintDataProvider createReportDataProvider(String pageId, String formId, PrintMetadata printMeta) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		IPrintDataProvider provider = null;
		List<Map<String, Object>> pluginMap = new ArrayList<>();
		for (Plugin p : printMeta.getRootAp().getPlugins()) {
			if (p.isEnabled()) {
				Map<String, Object> mp = new HashMap<>(1);
				mp.put("type", p.getType());
				mp.put("className", p.getClassName());
				pluginMap.add(mp);
			}
		}
		PrintServicePluginProxy proxy = null;
		Map<String, Set<String>> customFields = null;
		if (!pluginMap.isEmpty()) {
			proxy = new PrintServicePluginProxy(pluginMap);
			FieldScanner fieldScanner = new FieldScanner(printMeta);
			customFields = fieldScanner.scanCustomFields();
		}
		// The provider is built for the page and the form's entity type together with the optional
		// custom fields and proxy.
		provider = new ReportDataProvider(pageId, entityType, customFields, proxy);
		return provider;
	}

	/**
	 * build print preview form
	 */
	private FormShowParameter buildParameter(String pdfUrl) {
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bos_printpreview");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.setCustomParam("src", pdfUrl);
		return para;
	}

	/**
	 * 汇出所有联查界面
	 */
	public IFormView getExportAllView() {
		// Changes the live query parameter: exportexcel stays true on it until something resets
		// it. The parameter is cached under a fresh Uuid16 id, the list's model is pointed at that
		// id, and the all-data query is submitted asynchronously.
		ReportQueryParam queryParam = getQueryParam();
		// 设置queryParam的导出标记为true,查询汇出数据
		queryParam.getFilter().getFilterItem("exportexcel").setValue(true);
		// 根据页面pageid获取列表数据
		ReportList list = (ReportList) getControl(REPORT_LIST_AP);
		DynamicObjectCollection accountColl = (DynamicObjectCollection) queryParam.getFilter().getValue("account");
		if (accountColl != null && accountColl.isEmpty()) {
			accountColl = null;
		}
		// The parameter is cached under the new id before the model is switched to it and the task
		// submitted, so the entry for the model's page id exists when the query runs.
		String taskId = Uuid16.create().toString();
		IReportCache reportCache = ReportCacheManager.getInstance().getCache();
		// 缓存新的queryparam
		reportCache.setReportQueryParam(taskId, queryParam);
		// 缓存新的taskId
		AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
		reportModel.setPageId(taskId);
		// 设置异步查询
		list.setAsynQuery(true);
		// 汇出时提交汇出all数据查询任务,执行getView()时,将异步将数据查询到本地缓存
		list.submitTask(queryParam, accountColl);
		// 返回汇出界面的ifromview,获取本地缓存的所有数据,执行print操作
		return list.getView();
	}

	/**
	 * Rewrites the filter summary only in date mode with a begin date set; period mode, a null
	 * search type or a missing begin date leave it unchanged.
	 */
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		if ((String) getModel().getValue(SEARCHTYPE) == null) {
			return;
		}
		int searchtype = Integer.parseInt((String) getModel().getValue(SEARCHTYPE));
		// 按期间查询时，不需要显示日期
		if (searchtype == 1) {
			return;
		}
		// Keeps the first and last "; "-separated parts and inserts the localized date range
		// between them. Example: "A; B; C" becomes "A;date-range;C", and a single part appears
		// twice.
		if (evt.getFilter().getDate("datebegin") == null) {
			return;
		}
		// 按日期查询时，展示日期字段并返回
		String dateformatStr = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
		SimpleDateFormat format = new SimpleDateFormat(dateformatStr);
		String dateStr = String.format(
				ResManager.loadKDString("日期：%1$s ~ %2$s", "SubLedgerFormRpt_9", "fi-gl-formplugin"),
				format.format(evt.getFilter().getDate("datebegin")), format.format(evt.getFilter().getDate("dateend")));
		String strFilter = evt.getFormatedFilterString();
		String[] split = strFilter.split("; ");
		StringBuilder result = new StringBuilder();
		if (split.length > 0) {
			result.append(split[0]).append(';').append(dateStr).append(';').append(split[split.length - 1]);
			evt.setFormatedFilterString(result.toString());
		}
	}

	/**
	 * 查询辅助明细账
	 */
	private void querySubsidiarydetail() {
		// Uses only the first selected row, and the same tip covers no selection, no row data and
		// a row without an account.
		ReportList control = (ReportList) getControl(REPORT_LIST_AP);
		int[] selectRows = control.getEntryState().getSelectedRows();
		String tip = ResManager.loadKDString("请选中一行联查辅助明细账。", "SubLedgerFormRpt_11", "fi-gl-formplugin");
		if (selectRows.length == 0) {
			getView().showTipNotification(tip);
			return;
		}
		IReportListModel reportModel = control.getReportModel();
		DynamicObject rowData = reportModel.getRowData(selectRows[0]);
		if (rowData == null) {
			getView().showTipNotification(tip);
			return;
		}
		DynamicObject account = rowData.getDynamicObject(ACCOUNT);
		if (account == null) {
			getView().showTipNotification(tip);
			return;
		}
		Long accountId = account.getLong("id");
		// The account version is chosen as the one whose validity covers the end period's end
		// date, matched by master id, within the accounts visible to the parent org (0 when none
		// is cached).
		DynamicObject period = (DynamicObject) getModel().getValue("endperiod");
		Date endDate = period.getDate("enddate");
		QFilter fstartDate = new QFilter("startdate", "<=", endDate);
		QFilter fendDate = new QFilter("enddate", ">=", endDate);
		QFilter fmasterId = new QFilter("masterid", "=", account.getLong("masterid"));
		Long orgID = getParentOrg();
		QFilter fids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
		DynamicObject[] acctDyo = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.asstactitem",
				new QFilter[] { fids, fstartDate, fendDate, fmasterId });
		DynamicObjectCollection acctEntry = null;
		// When no version matches, the row's own account id is loaded and its dimension entries
		// are used instead.
		if(acctDyo.length == 0){
			DynamicObject acct = BusinessDataServiceHelper.loadSingle(account.get("id"), EntityMetadataCache.getDataEntityType("bd_accountview"));
			acctEntry = acct.getDynamicObjectCollection("checkitementry");
		}else{
			acctEntry = acctDyo[0].getDynamicObjectCollection("checkitementry");
		}
		// Accounts without dimension entries cannot be drilled into, so a tip is shown and nothing
		// opens.
		if (acctEntry.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("该科目没有核算维度，不能联查。",
					"AccBalanceFormRpt_4", "fi-gl-formplugin"));
			return;
		}
		DynamicObject assgrps = rowData.getDynamicObject(ASSGRP);
		Map<String, Object> assgrpMap = new HashMap<>(8);
		if(Objects.nonNull(assgrps)){
			String assString = assgrps.getString("value");
			// The row's dimension JSON becomes a map; a parse failure is raised as a business
			// exception carrying the raw string.
			try {
				assgrpMap = JSONUtils.cast(assString, Map.class);
			} catch (IOException e) {
				throw new KDBizException(String.format(ResManager.loadKDString("核算维度解析失败:%s"
						,"AccBalanceFormRpt_5", "fi-gl-formplugin"), assString));
			}
		}
		ReportQueryParam queryParam = getQueryParam();
		DynamicObject org = queryParam.getFilter().getDynamicObject("org");
		// A filter without an org ends the drill-down silently, after the tips above have had
		// their chance.
		if (org == null) {
			return;
		}
		Map<String, Object> listmap = new HashMap<String, Object>();
		// One entry per dimension of the account, keyed by its flex field and taking the row's
		// value; missing values stay null and are replaced with defaults in viewAsstledger.
		for (DynamicObject assgrp : acctEntry) {
			DynamicObject assit = assgrp.getDynamicObject("asstactitem");
			listmap.put(assit.getString("flexfield"), assgrpMap.get(assit.getString("flexfield")));
		}
		viewAsstledger(listmap, accountId);
	}

	/**
	 * Returns 0 when "_parentOrg" is absent or blank in the page cache.
	 */
	private Long getParentOrg() {
		String parentOrg = this.getPageCache().get("_parentOrg");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(parentOrg)) {
			return 0L;
		} else {
			return Long.valueOf(parentOrg);
		}
	}

	/**
	 * Called by the export progress bar; the task id is read from the page cache under the
	 * job-form task-id key.
	 */
	@Override
	public void onProgress(ProgressEvent evt) {

		String taskID = getPageCache().get(JobExecuteFormSchema.INSTANCE.Param_TaskID.toTypeName());
		// Only when the job has been backgrounded is the URL stored for this task taken and
		// downloaded, with the action pushed to the client at once.
		if (exportJobStatus() == JobExecuteEdit.JobStatus.backgrounded) {
			Optional.ofNullable(MultipleOrgReportExportTask.UrlManager.consume(taskID)).ifPresent(url -> {
				getView().download(url);
				getView().sendFormAction(getView());
			});
		}

		// 定时任务状态
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskID);
		// A task that no longer exists or has ended marks the job ended and sets the bar to 100;
		// otherwise the progress value is left untouched.
		if (taskInfo == null || taskInfo.isTaskEnd()) {
			JobExecuteEdit.JobStatus.changeJobStatus(getPageCache(), JobExecuteEdit.JobStatus.ended);
			evt.setProgress(100);
		}
	}

	/**
	 * Reads the job status that the job-execution form keeps in this page's cache.
	 */
	private JobExecuteEdit.JobStatus exportJobStatus() {
		return JobExecuteEdit.JobStatus.jobStatus(getPageCache());
	}


	/**
	 * Only the detail-ledger entity gets an extra name part, joined with "-" from the form name,
	 * org name, book name and the localized "start to end" period text.
	 */
	@Override
	public void setExcelName(List<String> list) {
		super.setExcelName(list);
		if (SubLedgerSchema.INSTANCE.entity.equals(getView().getEntityId())) {
			String formName = MetadataServiceHelper.getDataEntityType(getView().getEntityId()).getDisplayName().getLocaleValue();
			IDataModel model = getView().getModel();
			// The org name is the text after the first full-width colon in the part of the page
			// cache's "searchCondition" before the first ";" followed by two spaces.
			String orgName = getView().getPageCache().get("searchCondition").split(";  ")[0].split("：")[1];
			String bookName = ((DynamicObject)model.getValue(SubLedgerSchema.INSTANCE.bookType.toString()))
					.getLocaleString("name").getLocaleValue();
			String startPeriodName = ((DynamicObject)model.getValue(SubLedgerSchema.INSTANCE.startPeriod.toString()))
					.getLocaleString("name").getLocaleValue();
			String endPeriodName = ((DynamicObject)model.getValue(SubLedgerSchema.INSTANCE.endPeriod.toString()))
					.getLocaleString("name").getLocaleValue();
			String periodDesc = String.format(ResManager.loadKDString("%1$s至%2$s",
					"SubLedgerFormRpt_12", GLApp.instance.formpluginModule()), startPeriodName, endPeriodName);
			list.add(String.join("-", formName, orgName,  bookName, periodDesc));
		}

	}

}
