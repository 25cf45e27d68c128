/*
 * Drives the general-ledger voucher list (gl_voucher): it narrows the filter panel's pickers by
 * the user's org permissions and by the org and book type already chosen, sets panel defaults from
 * the caller's custom parameters on the first init, and builds the final query in setFilter.
 * setFilter adds period, org and book-type conditions the panel did not supply, plus
 * caller-supplied conditions. Shared state lives in the page cache (isFirst, isSetFilter,
 * do_summry, defaultOrg, bookstype) and in three instance flags. filterContainerInit marks isFirst
 * after its first run, so caller defaults apply once. A search click or row filter writes
 * isSetFilter, after which the caller's serialized filter no longer replaces the query. Toolbar
 * items and hyperlinks open reversal, print settings, business-voucher tracing, attachment
 * management and ledger drill-downs.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.common.CustomCompareFilterCheckPlugin;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TraceBizVoucherUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

public class VoucherList extends AbstractListPlugin {
	private static final Log LOG = LogFactory.getLog(VoucherList.class);
	/**
	 * setFilter and handlFilter set these flags when the incoming filters already constrain book
	 * type, period or org; while a flag stays false, setFilter adds its own condition for that
	 * dimension. They are instance fields, so a flag set during one setFilter call is still true
	 * on later calls.
	 */
	boolean hasBookstype = false;
	boolean hasPeriod = false;
	boolean hasOrg = false;
	/**
	 * Page-cache key that is absent until the first filterContainerInit completes and then holds
	 * "false"; isCustomAndInital and the date defaults test it so caller-driven defaults are
	 * applied only once.
	 */
	private static final String IS_FIRST = "isFirst";
    /**
     * Name of an org-level system parameter read in checkCurrVoucher: when it is on, attachment
     * management is refused only for archived vouchers; when it is off, attachment management is
     * refused outright.
     */
    private static final String CHECK_PERMISSION = "addattachtovoucher";

	@Override
	public void initialize() {
		super.initialize();
        //判断是否有管理附件权限
        if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "10", "gl", "gl_voucher", "47150e89000000ac")) {
            getView().setVisible(false, "manageattach");
        }
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = getControl("billlistap");
		// Any row filter applied on the list writes isSetFilter, which makes it non-null and stops
		// setFilter from replacing the query with the caller's serialized filter.
		billList.addListRowFilterListeners((ListRowFilterEvent listRowFilterEvent) -> {
			getPageCache().put("isSetFilter", "false");
		});
	}
    /**
     * Logs the show parameter and installs VoucherListDataProvider, which then supplies the list's
     * rows instead of the default provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        LOG.info("VoucherList_ListDataProvider source_form parameter:" + formShowParameter.toString());
        args.setListDataProvider(new VoucherListDataProvider());
    }
	/**
	 * Adds picker restrictions depending on which filter field opened the F7: org pickers are
	 * limited to orgs where the user may view vouchers, and account, period and book-type pickers
	 * are narrowed by the org already chosen.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		if (field.startsWith("org.")) {
			// 数据权限
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
			args.addCustomQFilter(new QFilter("id", "in", pkSet));
		}
		IListView view = (IListView) getView();
		ControlFilters cfs = view.getControlFilters();
		Map<String, ControlFilter> map = cfs.getFilters();

		// Account and period pickers are narrowed only when the org filter holds exactly one
		// non-blank value, which is resolved to an org id by name; with several orgs, or a blank
		// value, no narrowing happens.
		if (map.containsKey("org.name")) {
			if (field.startsWith("account.") || field.startsWith("period.")) {// 会计科目、期间
				ControlFilter cf = map.get("org.name");
				String type = cf.getCompareType();
				List<Object> vals = cf.getValue();
				if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) {
					QFilter filter = null;
					if ("110".equals(type) || "111".equals(type)) {// 等于、包含
						filter = new QFilter("name", "=", vals.get(0));
					} else if ("59".equals(type)) {// like
						filter = new QFilter("name", "like", vals.get(0));
					}
					// A compare type other than the handled ones leaves filter null, so no org is
					// looked up and the account or period picker stays unnarrowed.
					DynamicObject org = null == filter ? null
							: QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { filter });
					if (null != org) {
						if (field.startsWith("account.")) {
							QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
									org.getLong("id"));
							args.addCustomQFilter(acctFilter);

							// Only the first book-type value is used to find the org's account
							// book; its account table then limits the account picker. If no book
							// matches, only the base-data filter applies.
							ControlFilter booktype = map.get("booktype.name");
							if (null != booktype) {
								List<Object> val = booktype.getValue();
								QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
								QFilter orgId = new QFilter("org", "=", org.getLong("id"));
								DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
										new QFilter[] { bf, orgId});
								if (null != acctbook) {
									QFilter faccttable = new QFilter("accounttable", "=",
											acctbook.getLong("accounttable"));
									args.addCustomQFilter(faccttable);
								}
							}
						} else if (field.startsWith("period.")) {
							ControlFilter booktype = map.get("booktype.name");
							if (null != booktype) {
								List<Object> val = booktype.getValue();
								QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
								QFilter orgId = new QFilter("org", "=", org.getLong("id"));
								// The account book's period type limits the period picker, so only
								// periods of the calendar used by that book can be picked.
								DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "periodtype",
										new QFilter[] { bf, orgId });
								if (null != acctbook) {
									QFilter fperiodtype = new QFilter("periodtype", "=",
											acctbook.getLong("periodtype"));
									args.addCustomQFilter(fperiodtype);
								}
							}
						}
					}
				}

			}
		} else if (field.startsWith("booktype")) {
			// Book-type pickers list only the types available to the orgs currently selected in
			// the custom filter.
			List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
			List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
			args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Writing isSetFilter here means the caller's serialized filter is no longer applied once
		// the user runs a search.
		getPageCache().put("isSetFilter", "false");
		FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
		List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
		// Only the first book-type entry with a limited value is reconciled, then the loop breaks.
		// Selected types not available to the chosen orgs are dropped; if none remain, the first
		// available type is used. Example: selected {1,5} with available {1,2} gives {1}; selected
		// {5} gives {1}, the first combo value. If the orgs have no book types, the values become
		// a single empty string.
		for (FilterValues filterValues : customFilterValuesList) {
			if (!filterValues.getFieldName().equalsIgnoreCase("booktype.id") || filterValues.unlimitedValue()) {
				continue;
			}
			List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
            // Trace-voucher button visibility is refreshed from the chosen orgs before the
            // empty-org check, so it runs even when the loop then breaks.
            setVisibleBtnByorg(orgIds);
			if (orgIds == null || orgIds.isEmpty()) {
				break;
			}

			List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
			if (bookTypeComboList.isEmpty()) {
				filterValues.getValues().clear();
				filterValues.getValues().add("");
				break;
			}
			Set<String> bookTypeSet = bookTypeComboList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
			filterValues.getValues().removeIf(x -> !bookTypeSet.contains(x.toString()));
			if (filterValues.getValues().isEmpty()) {
				filterValues.getValues().add(bookTypeComboList.get(0).getValue());
			}
			break;
		}

		// Column summaries stay on unless any org filter, custom or scheme, holds more than one
		// value; the result goes to the page cache and is applied in beforeBindData through
		// handleSummry.
		this.setSummry(Boolean.TRUE);
		for (FilterValues filterValues : customFilterValuesList) {
			if (filterValues.getFieldName().startsWith("org") && !filterValues.isValueSingle()) {
				this.setSummry(Boolean.FALSE);
				break;
			}
		}
		List<FilterValues> schemeFilterValuesList = filterContainerValues.getSchemeFilterValuesList();
		for (FilterValues filterValues : schemeFilterValuesList) {
			if (filterValues.getFieldName().startsWith("org") && !filterValues.isValueSingle()) {
				this.setSummry(Boolean.FALSE);
				break;
			}
		}

    }

    /**
     * 更改溯源凭证按钮显示状态
     */
    private void setVisibleBtnByorg(List<Long> orgIds) {
        // The button is shown when at least one of the orgs has the business-voucher system
        // parameter enabled, since getIsVisble returns true on the first such org.
        Boolean isVisble = getIsVisble(orgIds);
        getView().setVisible(isVisble, "tracebizvoucher");
    }

    /**
     * 获取启用业务凭证模型参数值
     */
    private boolean getIsVisble(List<Long> orgIds) {
        for (Long orgId : orgIds) {
            if (GLUtil.getEnableBizVoucherBySysParam(orgId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.handleSummry();
	}

	/**
	 * A null value is stored as "true", so summaries default to on.
	 */
	private void setSummry(Boolean value) {
		this.getPageCache().put("do_summry", value == null ? Boolean.TRUE.toString() : value.toString());
	}

	private void handleSummry() {
		String cacheValue = this.getPageCache().get("do_summry");
		// A missing or blank cache value counts as true, so columns are only cleared after
		// setSummry(false) has run.
		Boolean doSummry = StringUtils.isBlank(cacheValue) ? Boolean.TRUE : Boolean.valueOf(cacheValue);
		if (Boolean.FALSE.equals(doSummry)) {
			this.clearSummryColumn();
		}
	}

	private void clearSummryColumn() {
		// Only the currently shown decimal columns get summary type 0; other column types are left
		// unchanged.
		List<IListColumn> listColumns = this.getVoucherList().getShowListColumns();
		for (IListColumn column : listColumns) {
			if (column instanceof DecimalListColumn) {
				((DecimalListColumn) column).setSummary(0);
			}
		}
	}

	private BillList getVoucherList() {
		return this.getControl("billlistap");
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		// Runs the shared compare-filter check, then, when no common filter map is present and the
		// org name filter uses "=", records orgQFilter in the page cache.
		CustomCompareFilterCheckPlugin.filterCheck(args);
		Map<String, List<Object>> curMap = args.getCurrentCommonFilter();
		if (null == curMap) {
			QFilter orgFilter = args.getQFilter("org.name");
			if (null != orgFilter && orgFilter.getCP().equals("=")) {
				getPageCache().put("orgQFilter", "true");
			}
		}
	}

	/**
	 * Limits the org-name column filter to orgs where the user may view vouchers.
	 */
	public void filterColumnSetFilter(SetFilterEvent args) {
		if ("org.name".equals(args.getFieldName())) {
			QFilter filter = AccSysUtil.getAcctOrgFilter("gl_voucher", false, PermissonType.VIEW);
			args.getQFilters().add(filter);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// True only on the first init of a list opened from a recognised source; it forces the
		// caller's org, status and date defaults onto the panel.
		boolean customAndInital = isCustomAndInital();
		// This list may be reassigned in the org case, and the booktype case sees the new value
		// only if the book-type column comes after the org column.
		List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		Iterator<FilterColumn> filterColumns = listFilterColumns.iterator();
		while (filterColumns.hasNext()) {
			CommonFilterColumn commFilter = (CommonFilterColumn) filterColumns.next();
			String fieldName = commFilter.getFieldName();
			switch (fieldName) {
			case "org.name":
				String defaultOrg = null;
				// A caller-supplied "org" becomes the default, except "" or "0", which clear it to
				// null; without the parameter the default cached by an earlier init is reused. The
				// result is cached again for later inits.
				String orgFilterObjId = (String) paramMap.get("org");
				if (orgFilterObjId != null) {
					if (!"".equals(orgFilterObjId) && !"0".equals(orgFilterObjId)) {
						defaultOrg = orgFilterObjId;
					}
					commFilter.setDefaultValue(defaultOrg);
				} else {
					defaultOrg = getPageCache().get("defaultOrg");
					if (defaultOrg != null) {
						commFilter.setDefaultValue(defaultOrg);
					}
				}
				getPageCache().put("defaultOrg", defaultOrg);

				if (customAndInital) {
					commFilter.setDefaultValue(defaultOrg);
				}
				// On the first init, or when no org is chosen yet, org ids are taken from the
				// column's default values (parsed as longs) to set the trace button's visibility.
				if (StringUtils.isBlank(getPageCache().get(IS_FIRST)) || orgIds == null) {
					List<Object> defaultValue = commFilter.getDefaultValues();
					orgIds = defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed()
							.collect(Collectors.toList());
                    setVisibleBtnByorg(orgIds);
				}
				break;
			case "booktype.name":
				List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
				commFilter.setComboItems(comboItems);
				String cusBookType = (String) paramMap.get("booktype");
				// The default is the caller's book type when it is among the available items or is
				// an empty string; otherwise it is the first item. Example: caller "7" with items
				// {3,4} gives default "3".
				String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
				List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
				if (cusBookType != null && (values.contains(cusBookType) || "".equals(cusBookType))) {
					defBookType = cusBookType;
				}
				commFilter.setDefaultValue(defBookType);

				// With at most one book type in total, the column is removed. With exactly one,
				// its value is cached as bookstype so setFilter can add a fixed book-type
				// condition; with none, nothing is cached.
				int bookTypeCount = AccSysUtil.getAllBookTypeCount();
				if (bookTypeCount <= 1) {
					if (bookTypeCount == 1 && StringUtils.isNotBlank(defBookType)) {
						getPageCache().put("bookstype", defBookType);
					}
					filterColumns.remove();
				}
				break;

			case "billstatus":
				// Caller status is accepted as a JSON array, giving several defaults, or as a
				// non-empty string, giving one; an empty result leaves the column's defaults
				// unchanged.
				if (customAndInital) {
					List<Object> mulStatus = new ArrayList<>();
					Object statusObj = paramMap.get("status");
					if (statusObj instanceof JSONArray) {
						JSONArray j = (JSONArray) statusObj;
						Object[] array = j.toArray();
						Collections.addAll(mulStatus, array);
					} else {
						String status = (String) statusObj;
						if (kd.bos.util.StringUtils.isNotEmpty(status)) {
							mulStatus.add(status);
						}
					}
					if (!mulStatus.isEmpty()) {
						commFilter.setDefaultValues(mulStatus);
					}
				}
				break;

			case "bookeddate":
				// Date defaults apply only on first init. A JSON array from the caller is used as
				// is. Otherwise the default is cleared for recognised sources and the period-close
				// and voucher-summary parents. Recognised sources, whose caller filter replaces the
				// panel's, and the summary case also hide the filter panel.
				if (getPageCache().get(IS_FIRST) == null) {
					Object bookeddate = paramMap.get("bookeddate");
					if (bookeddate instanceof JSONArray) {
						JSONArray j = (JSONArray) bookeddate;
						Object[] array = j.toArray();
						List<Object> l = new ArrayList<Object>(array.length);
						Collections.addAll(l, array);
						commFilter.setDefaultValues(l);
					} else {
						String defaultBookDate = "";
						if (customAndInital || "gl_periodclosedetails".equals(formShowParameter.getParentFormId())) {
							commFilter.setDefaultValue(defaultBookDate);
						}

						if (customAndInital || "gl_vouchersummary".equals(formShowParameter.getParentFormId())) {
							commFilter.setDefaultValue(defaultBookDate);
							getView().setVisible(false, "filtercontainerap");
						}

					}
				}
				break;
			default:

				break;

			}

		}

		// After this, IS_FIRST is non-blank, so isCustomAndInital returns false and the date and
		// org-visibility logic treat later inits as repeats.
		if (getPageCache().get(IS_FIRST) == null) {
			getPageCache().put(IS_FIRST, "false");
		}
	}

	/**
	 * 需要定制条件标识
	 */
	private boolean isMatchCondition() {
		// True only when the "source" custom parameter equals one of the listed names; a missing
		// or unlisted source gives false and disables caller-driven defaults and filter
		// replacement.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		boolean flag = false;
		String key = (String) paramMap.get("source");
		if (key != null) {
			LOG.info("VoucherList_source=" + key);
			switch (key) {
			case "GLIndexMulOrgPlugin":// 总账首页
			case "CashFlowDesignate":
			case "RecordedCenterPlugin":
			case "AdjustExchangeRateList":
			case "TransPLProgramsList":
			case "PeriodCloseDetail":
			case "VoucherAmortScheme":
			case "AutoTransCreateVoucher":
			case "GLUtil":
				flag = true;
				break;
			default:
				break;

			}

		}
		return flag;
	}

	/**
	 * 打开凭证卡片之前，添加业务校验
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

		// ADDNEW with no primary key is a plain new voucher; ADDNEW with a key copies an existing
		// voucher, and each path has its own book check.
		BillShowParameter param = (BillShowParameter) e.getParameter();
		if (OperationStatus.ADDNEW == param.getStatus()) { // 从凭证列表新增凭证
			// 获取账簿类型
			List<Long> bookTypeList = GLUtil.getCustomFilterIds(this.getView(), "booktype.id");
			// The first selected book type, or null when none is selected, is passed to the new
			// voucher form.
			Long bookType = (bookTypeList != null && !bookTypeList.isEmpty()) ? bookTypeList.get(0) : null;
			param.setCustomParam("booktype", bookType);

			// 获取主键值
			Object pkId = param.getPkId();
			if (null == pkId) {
				// 获取组织
				List<Long> orgIdList = GLUtil.getCustomFilterIds(this.getView(), "org.id");
				// 判断过滤项组织和账簿类型是否均只有一项
				boolean isSelectSingleOrg =
					orgIdList != null && orgIdList.size() == 1 && orgIdList.get(0) != 0L;
				// A filter value of 0 counts as not selected, so the book check runs only for
				// exactly one real org and one real book type.
				boolean isSelectSingleBookType =
					bookTypeList != null && bookTypeList.size() == 1 && bookTypeList.get(0) != 0L;
				if (isSelectSingleOrg && isSelectSingleBookType) {
					// 查询账簿
					Long orgId = orgIdList.get(0);
					Long bookTypeId = bookTypeList.get(0);
					QFBuilder qfBuilder = new QFBuilder();
					qfBuilder.add("org", "=", orgId);
					qfBuilder.add("bookstype", "=", bookTypeId);
					DynamicObject accountBookDynObj = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "enable",
						qfBuilder.toArray());
					// When no account book matches the pair, the new voucher is still allowed;
					// only an existing, disabled book cancels it.
					if (accountBookDynObj != null && !accountBookDynObj.getBoolean("enable")) {
						// 账簿被禁用时，不允许新增凭证
						this.getView().showErrorNotification(ResManager.loadKDString("当前选择的组织和账簿类型的账簿已经禁用，不能新增凭证。",
							"VoucherList_6", "fi-gl-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
				}
			} else {
				String bookEnableField = String.join(".", "book", "enable");
				// Loads the book's enable flag and the source type; the copy is cancelled when the
				// book is disabled or when BalanceCarryOverUtils marks the voucher as a carry-over
				// voucher.
				DynamicObject voucherDynObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "gl_voucher",
					String.join(",", bookEnableField, "sourcetype"));
				if (voucherDynObj != null && !voucherDynObj.getBoolean(bookEnableField)) {
					// 凭证关联的账簿被禁用时，禁止复制
					this.getView().showErrorNotification(ResManager.loadKDString("当前选择凭证的账簿已经禁用，不能复制。",
						"VoucherList_7", "fi-gl-formplugin", new Object[0]));
					e.setCancel(true);
				} else if (BalanceCarryOverUtils.isCarryOverVoucher(voucherDynObj)) {
					this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。",
						"VoucherList_8", "fi-gl-formplugin", new Object[0]));
					e.setCancel(true);
				}
			}
		} else if (OperationStatus.EDIT == param.getStatus()) {// 从凭证列表查看/修改凭证
			Object id = param.getPkId();
			// A voucher with source type "4" opens read-only when its org has the business-voucher
			// parameter enabled; other vouchers keep EDIT.
			DynamicObject voucher = BusinessDataServiceHelper.loadSingle(id, "gl_voucher", "org.id,sourcetype");
			Long orgId = voucher.getLong("org.id");
			boolean isView = GLUtil.getEnableBizVoucherBySysParam(orgId);
			if (isView && "4".equals(voucher.getString("sourcetype"))) {
				param.setStatus(OperationStatus.VIEW);
			}
		}
	}

	/**
	 * True only when the source is recognised and IS_FIRST has not been written yet, that is,
	 * during the first filterContainerInit.
	 */
	private boolean isCustomAndInital() {
		if (!isMatchCondition()) {
			return false;
		}
		return !StringUtils.isNotBlank(getPageCache().get(IS_FIRST));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("tblreverse".equals(itemKey)) {
			voucherReverse();

		} else if ("printsetting".equals(itemKey)) {
			VoucherUtil.showPrintSetting(this.getView());
		} else if ("tracebizvoucher".equals(itemKey)) {// 溯源凭证
			showBizVoucherPage();
		}
        // This check is separate from the chain above, so the other items pass through it
        // harmlessly.
        if ("manageattach".equals(itemKey)) {
            BillList voucerList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = voucerList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                return;
            }
            // Primary keys are collected into a set, so several selected rows of the same voucher
            // count as one voucher for the single-voucher rule below.
            Set<Object> voucerIds = selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
            // 获取管理附件权限
            if (0 == PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), Long.valueOf(selectedRows.get(0).getMainOrgId()), "10", "gl", "gl_voucher", "1MG7VC679AW5")) {
                // The per-org permission is checked against the first selected row's org; a result
                // of 0 returns silently, with no message.
                return;
            }

            // 仅支持单张凭证
            if (voucerIds.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单张凭证附件管理。", "VoucherList_9", "fi-gl-formplugin", new Object[0]));
                return;
            }

            // 校验凭证状态及归档情况
            String checkRes = checkCurrVoucher(selectedRows);
            // checkCurrVoucher returns an empty string when management is allowed, otherwise the
            // message shown here.
            if (StringUtils.isNotBlank(checkRes)) {
                getView().showTipNotification(checkRes);
                return;
            }
            FormShowParameter manageAttachForm = new FormShowParameter();
            // The parameters are serialized into one JSON string under "params", and the
            // attachment form opens as a modal dialog.
            Map<String, Object> manageAttachParam = new HashMap<>(8);
            manageAttachParam.put("formId", "gl_voucher");
            manageAttachParam.put("voucherId", voucerIds.iterator().next());
            manageAttachParam.put("attachKey", "attachmentpanel");
            manageAttachParam.put("billStatus", selectedRows.get(0).getBillStatus());
            manageAttachParam.put("org", selectedRows.get(0).getMainOrgId());
            manageAttachParam.put("billNumber", selectedRows.get(0).getBillNo());
            manageAttachForm.setFormId("gl_manageattach");
            manageAttachForm.getOpenStyle().setShowType(ShowType.Modal);
            manageAttachForm.setCustomParam("params", SerializationUtils.toJsonString(manageAttachParam));
            getView().showForm(manageAttachForm);
        }
    }

	/**
	 * 打开溯源凭证界面
	 */
	private void showBizVoucherPage() {
		// Selected vouchers are grouped by org. If any org lacks the business-voucher parameter,
		// the whole trace is refused. Example: rows from orgs A (enabled) and B (disabled) show
		// the message, and nothing opens.
		BillList billList = this.getControl("BillListAp");
		ListSelectedRowCollection listCol = billList.getSelectedRows();
		// 校验选中数据
		if (listCol.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择需要联查的数据。",
				"VoucherList_14", "fi-gl-formplugin", new Object[0]));
			return;
		}

		Set<Long> glVoucherIds = new HashSet<>(100);
		Map<Long, Set<Long>> map = new HashMap<>();
		List<Long> orgList = new ArrayList<>();

		// 按组织分组凭证
		for (ListSelectedRow row : listCol) {
			Long orgId = (Long) row.getMainOrgId();
			Long id = (Long) row.getPrimaryKeyValue();
			Set<Long> voucherIds = map.computeIfAbsent(orgId, k -> new HashSet<>());
			voucherIds.add(id);
		}

		for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
			if (GLUtil.getEnableBizVoucherBySysParam(entry.getKey())) {
				glVoucherIds.addAll(entry.getValue());
			} else {
				orgList.add(entry.getKey());
			}
		}

		if (!orgList.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("存在未打开事件库的组织，不能联查。",
				"VoucherList_15", "fi-gl-formplugin", new Object[0]));
			return;
		}
		TraceBizVoucherUtil.showBizVoucherPage(this.getView(), glVoucherIds);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String name = afterDoOperationEventArgs.getOperateKey();
		if ("voucheragainst".equals(name) && !((IListView) getView()).getSelectedRows().isEmpty()) {
			List<ListSelectedRow> rows = ((IListView) getView()).getSelectedRows();
			OperationResult result = afterDoOperationEventArgs.getOperationResult();
			if (result.isSuccess()) {
				List<Object> successPkIds = result.getSuccessPkIds();
				VoucherAgainst.openVoucher(getView(), successPkIds);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {

			FormOperate formOp = ((FormOperate) args.getSource());
			if ("submit".equals(formOp.getOperateKey())) {
				DynamicObjectCollection entries = this.getModel().getEntryEntity("entries");
				int seq = 1;
				if (entries == null) {
					return;
				}
				for (DynamicObject entry : entries) {
					BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
					BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
					BigDecimal oriAmount = entry.getBigDecimal("oriamount");
					BigDecimal localRate = entry.getBigDecimal("localrate");
					// 检查原币与本位币金额.
					if (oriAmount.signum() != 0 && oriAmount.multiply(localRate).compareTo(debitLoc) != 0
							&& oriAmount.multiply(localRate).compareTo(creditLoc) != 0) {
						this.getView()
								.showConfirm(
										String.format(
												ResManager.loadKDString("第%s条分录单价、数量与实际发生额不一致!",
														"VoucherList_0", "fi-gl-formplugin", new Object[0]),
												seq),
										MessageBoxOptions.YesNo);
					}
					seq++;
				}
			}
		}
	}

	/**
	 * Only the first selected row is used, and it qualifies only if a voucher with that id and
	 * bill status "C" exists; otherwise a message is shown and nothing opens.
	 */
	private void voucherReverse() {
		BillList billList = (BillList) this.getControl("BillListAp");
		ListSelectedRowCollection listCol = billList.getSelectedRows();
		if (listCol.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("需选择一行!", "VoucherList_2", "fi-gl-formplugin", new Object[0]));
			return;
		}
		Long selectID = (Long) listCol.get(0).getPrimaryKeyValue();
		QFilter f1 = new QFilter("id", "=", selectID);
		QFilter f2 = new QFilter("billstatus", "=", "C");
		QFilter[] f = { f1, f2 };
		DynamicObject o = ORM.create().queryOne("gl_voucher", "id,period,book", f);
		if (o == null) {
			this.getView().showMessage(ResManager.loadKDString("记账凭证才允许冲销。", "VoucherList_3", "fi-gl-formplugin", new Object[0]));
			return;
		}
		BillShowParameter sp = new BillShowParameter();
		sp.setBillStatusValue(0);
		sp.setCaption(ResManager.loadKDString("凭证-冲销", "VoucherList_4", "fi-gl-formplugin", new Object[0]));
		sp.getCustomParams().put("id", selectID);
		// The selected id and the isreverse flag are passed as custom parameters, so the opened
		// voucher form builds the reversal itself.
		sp.getCustomParams().put("isreverse", true);
		showForm(sp);
	}

	/**
	 * Every form opened through here is gl_voucher, shown in a new main tab.
	 */
	private void showForm(FormShowParameter param) {
		param.setFormId("gl_voucher");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(param);
	}
	/**
	 * Recursively walks nested filters at any depth, setting the same flags as setFilter. Each
	 * bookeddate condition is copied, with its compare sign and value, into dateFilters.
	 */
	private void handlFilter(List<QFilter> dateFilters, List<QFilter.QFilterNest> nests) {
		if (nests == null) {
			return;
		}
		for (QFilter.QFilterNest nest  : nests) {

			String property = nest.getFilter().getProperty();
			if ("booktype.id".equals(property) || "booktype.name".equals(property)) {
				hasBookstype = true;
			} else if ("bookeddate".equals(property)) {
				QFilter filter = nest.getFilter();
				dateFilters.add(new QFilter("bookeddate", filter.getCP(), filter.getValue()));
			} else if ("period.id".equals(property) || "period".equals(property)) {
				hasPeriod = true;
			} else if ("org.name".equals(property)) {
				hasOrg = true;
			}
			List<QFilter.QFilterNest> nests2 = nest.getFilter().getNests(false);
			if (nests2 != null && !nests2.isEmpty()) {
				handlFilter(dateFilters, nests2);
			}
		}

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		List<Long> orgIds = new ArrayList<>(1);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		List<QFilter> dateFilters = new ArrayList<>();
		String sysProperty = System.getProperty("orm.crossdb.enable");
		if (!"true".equals(sysProperty)) {
			List<QFilter> distinctFilterList = VoucherQueryUtils.distinctToFilterList(qFilters.toArray(new QFilter[0]));
			dateFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(distinctFilterList,
					x -> "bookeddate".equals(x.getProperty()));
			for (QFilter f : distinctFilterList) {
				if ("booktype.id".equals(f.getProperty()) || "booktype.name".equals(f.getProperty())) {
					hasBookstype = true;
				} else if ("period.id".equals(f.getProperty()) || ("period".equals(f.getProperty()))) {
					hasPeriod = true;
				} else if ("org.name".equals(f.getProperty())) {
					hasOrg = true;
				}
			}
		} else {
			if (qFilters != null && !qFilters.isEmpty()) {
				QFilter qFilter = qFilters.get(0);
				if ("booktype.id".equals(qFilter.getProperty())) {
					hasBookstype = true;
				} else if ("bookeddate".equals(qFilter.getProperty())) {
					dateFilters.add(new QFilter("bookeddate",qFilter.getCP(), qFilter.getValue()));
				} else if ("period.id".equals(qFilter.getProperty()) || ("period".equals(qFilter.getProperty()))) {
					hasPeriod = true;
				} else if ("org.name".equals(qFilter.getProperty())) {
					hasOrg = true;
				}
				List<QFilter.QFilterNest> nests = qFilter.getNests(false);
				handlFilter(dateFilters, nests);
			}
		}

		// Without a period filter, booked-date conditions are turned into a period condition on
		// the periods that overlap those dates, through getPeriodIdSet.
		if (!hasPeriod && !dateFilters.isEmpty()) {
			qFilters.add(new QFilter("period", "in", getPeriodIdSet(dateFilters)));
		}
		// Without an org filter or main-org filter, the query is limited to the orgs where the
		// user may view vouchers, and those ids are reused for the book-type condition below.
		if (!hasOrg && e.getMainOrgQFilter() == null) {
			orgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
			qFilters.add(new QFilter("org", "in", orgIds));
		}

		// The cached single book type, written by filterContainerInit when only one exists, takes
		// priority. Otherwise the book types the user may access in the chosen or permitted orgs
		// are used.
		if (!hasBookstype) {
			if (getPageCache().get("bookstype") != null) {
				qFilters.add(new QFilter("booktype", "=", Long.valueOf(getPageCache().get("bookstype"))));
			} else {
				if (orgIds.isEmpty()) {
					orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
				}
				List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(orgIds);
				qFilters.add(new QFilter("booktype", "in", bookTypeIds));
			}
		}

		// 设置差错凭证过滤条件
		if (paramMap.containsKey("debitlocal")) {
			// Caller-passed local amounts select error vouchers: entries whose opposite-side local
			// amount differs from the passed value, excluding bill status "A".
			qFilters.add(new QFilter("entries.creditlocal", "!=", paramMap.get("debitlocal")));
			qFilters.add(new QFilter("billstatus", "!=", "A"));
		} else if (paramMap.containsKey("creditlocal")) {
			qFilters.add(new QFilter("entries.debitlocal", "!=", paramMap.get("creditlocal")));
			qFilters.add(new QFilter("billstatus", "!=", "A"));
		}

		// 设置科目过滤条件
		if (paramMap.containsKey("subjectNumber")) {
			// Prefix match on account number: subjectNumber "1002" becomes like "1002%", so
			// sub-accounts such as "100201" match too.
			qFilters.add(new QFilter("entries.account.number", "like", paramMap.get("subjectNumber") + "%"));
		}

		// 增加自定义过滤条件
		if (paramMap.containsKey("filterList")) {
			String jsonObjString = (String) paramMap.get("filterList");
			// The caller's serialized filter list is deserialized into a single QFilter and added
			// to the others.
			QFilter result = (QFilter) GLUtil.fromSerializedString(jsonObjString);
			qFilters.add(result);
		}

		// 追加开始期间过滤条件
		if (paramMap.containsKey("startperiod")) {
			QFilter starttime = new QFilter("period", ">=", paramMap.get("startperiod"));
			qFilters.add(starttime);
		}
		// 追加结束期间过滤条件
		if (paramMap.containsKey("endperiod")) {
			QFilter endtime = new QFilter("period", "<=", paramMap.get("endperiod"));
			qFilters.add(endtime);
		}

		// 追加币别过滤条件
		if (paramMap.containsKey("currency")) {
			QFilter cur = new QFilter("entries.currency", "=", paramMap.get("currency"));
			qFilters.add(cur);
		}

		LOG.info("VoucherList_preset filter =" + qFilters);

		// 自定义列表条件只设置一次,且不是从查询面板触发的查询.
		if (isMatchCondition() && getPageCache().get("isSetFilter") == null) {
			// For recognised sources, and only until a search or row filter writes isSetFilter,
			// the caller's serialized filter replaces every condition built above.
			String filterStr = (String) paramMap.get("filter");
			if (StringUtils.isNotBlank(filterStr)) {
				QFilter filter = QFilter.fromSerializedString(filterStr);
				qFilters.clear();
				LOG.info("VoucherList_reset filter on forward page=" + filter);
				qFilters.add(filter);
			}

		}
	}

	/**
	 * Each date condition is moved onto the period table: compares starting with ">" test enddate,
	 * others test begindate. Example: bookeddate >= D becomes enddate >= D, and bookeddate <= E
	 * becomes begindate <= E, so the periods kept overlap [D, E]. The -1 argument requests all
	 * matching keys.
	 */
	private Set<Long> getPeriodIdSet(List<QFilter> dateFilters) {
		List<QFilter> periodDateFilterList = VoucherQueryUtils.transFilterList(dateFilters,
				x -> new QFilter(x.getCP().startsWith(">") ? "enddate" : "begindate", x.getCP(), x.getValue()));
		return QueryServiceHelper.queryPrimaryKeys("bd_period", periodDateFilterList.toArray(new QFilter[0]), null, -1)
				.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
	}

	/**
	 * Finds the selected row whose row key equals the clicked row index and returns its voucher id
	 * and entry id; both stay 0 when no selected row matches, which callers treat as failure.
	 */
	private long[] processId(HyperLinkClickArgs args) {
		long id = 0;
		long entryId = 0;
		HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
		BillList list = (BillList) hyperEvt.getSource();
		int rowIndex = args.getRowIndex();
		ListSelectedRowCollection col = list.getSelectedRows();
		for (ListSelectedRow r : col) {
			if (r.getRowKey() == rowIndex) {
				id = (Long) r.getPrimaryKeyValue();
				entryId = (Long) r.getEntryPrimaryKeyValue();
				break;
			}
		}
		return new long[] { id, entryId };
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
		String fieldName = hyperEvt.getFieldName();

		switch (fieldName) {
		case "account_number": { // 联查科目分类账
			long[] ids = processId(args);
			if (ids[0] == 0 || ids[1] == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("联查失败，请联系管理员处理", "VoucherList_5", "fi-gl-formplugin", new Object[0]));
				return;
			}
			args.setCancel(true);
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(ids[0], "gl_voucher");
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");

            long acctId = 0L;
            long curId = 0L;
            long accountTableId = 0L;

            // The entry is matched by id; if none matches, the account, currency and table ids
            // stay 0 when passed to the ledger.
            for (DynamicObject obj : entries) {
                if (obj.getLong("id") != ids[1]) {
                    continue;
                }
                acctId = obj.getLong("account_id");
                curId = obj.getLong("currency_id");
                // 会计表ID
                DynamicObject account = obj.getDynamicObject("account");
                accountTableId = account.getLong("accounttable_id");
                break;
            }

            VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
            break;
        }
		case "assgrp": {
			long[] ids = processId(args);
			if (ids[0] == 0 || ids[1] == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("联查失败，请联系管理员处理", "VoucherList_5", "fi-gl-formplugin", new Object[0]));
				return;
			}
			args.setCancel(true);
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(ids[0], "gl_voucher");

            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            DynamicObject assgrp = null;
            BigDecimal qty = null;
            long acctId = 0L;
            long curId = 0L;
            long accountTableId = 0L;

            for (DynamicObject obj : entries) {
                if (obj.getLong("id") != ids[1]) {
                    continue;
                }
                acctId = obj.getLong("account_id");
                curId = obj.getLong("currency_id");
                assgrp = obj.getDynamicObject("assgrp");
                qty = obj.getBigDecimal("quantity");
                // 会计表ID
                DynamicObject account = obj.getDynamicObject("account");
                accountTableId = account.getLong("accounttable_id");
                break;
            }

            VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, qty, this.getView(), accountTableId);
            break;
		}

		default:
			break;
		}
	}


    /**
     * 校验当前选中的凭证是否是已审核的，是否为已归档
     */
    private String checkCurrVoucher(ListSelectedRowCollection selectedRows) {
        // Bill status must be "C", compared case-insensitively. When the org parameter is on, only
        // archived vouchers are refused; when it is off or unset, the default false applies and
        // management is refused with the posted message.
        if (!"C".equalsIgnoreCase(selectedRows.get(0).getBillStatus())) {
            return ResManager.loadKDString("仅支持审核后的凭证进行附件管理。", "VoucherList_11", "fi-gl-formplugin", new Object[0]);
        }
        if (SystemParamHelper.getBooleanParam(CHECK_PERMISSION, selectedRows.get(0).getMainOrgId(), false)) {
            String voucherId = String.valueOf(selectedRows.get(0).getPrimaryKeyValue());
            if (checkFiling(Long.parseLong(voucherId))) {
                return ResManager.loadKDString("当前凭证已归档，不允许变更附件信息。", "VoucherList_12", "fi-gl-formplugin", new Object[0]);
            }
        } else {
            return ResManager.loadKDString("当前凭证已审核过账。", "VoucherList_13", "fi-gl-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * A voucher counts as archived when the archive record table holds a row with its id as billid
     * and type "1".
     */
    private boolean checkFiling(long id) {
        //判断凭证是否已归档
        QFilter fvchId = new QFilter("billid", "=", id);
        QFilter fstatus = new QFilter("type ", "=", "1");

        //已归档
        return QueryServiceHelper.exists("aef_acelre", new QFilter[]{fvchId, fstatus});
    }

}
