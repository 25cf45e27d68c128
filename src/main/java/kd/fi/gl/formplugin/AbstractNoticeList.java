/*
 * Drives a list of notice bills, with subclasses naming the check report form and the check log
 * entity. filterContainerInit fills the organization and booked-date filter defaults. setFilter
 * rewrites the query and records the booked-date bounds in the page cache. afterDoOperation later
 * reads those bounds to open the check report for one notice. The hyperlink handler opens the
 * linked voucher or the peer vouchers, and beforeDoOperation blocks voucher generation for sender
 * or already checked notices. The page cache is the only state shared across these events: start
 * date, end date and the main book type id.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;

public abstract class AbstractNoticeList extends AbstractListPlugin {
	/**
	 * Field on bd_accountbookstype that getMainBookTypeId matches against the main book value.
	 */
	private static final String ACCOUNT_TYPE = "accounttype";
	/**
	 * Page cache key holding the main book type id as a string, so the database lookup runs at
	 * most once per page after a successful hit.
	 */
	private static final String CACHE_KEY_MAIN_BOOK_TYPE_ID = "CacheKey_MainBookTypeId";


	/**
	 * 1.无查询条件时，初始化核算组织的可选项和默认值
	 * 2.如果按id过滤（从主表跳转过来），则根据id查询通知单，并初始化核算组织和单据日期的默认值
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		ListShowParameter list = (ListShowParameter)this.getView().getFormShowParameter();
		List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
		String billFormId = ((IListView)this.getView()).getBillFormId();
		// With no preset list filters, only the org.number column is prepared: its options are the
		// accounting orgs the user may view, and the method returns before the id-jump branch.
		if(qFilters==null || qFilters.isEmpty()) {//无查询条件
			for(FilterColumn column:commonFilterColumns) {
				String fieldName = column.getFieldName();
				if("org.number".equals(fieldName)) {
					CommonFilterColumn commFilter = (CommonFilterColumn)column;
					List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem(billFormId,false,PermissonType.VIEW);
					commFilter.setComboItems(comboItems);
					Long defaultid = (Long) RequestContext.get().getOrgId();
					// The default is the request's current org if it is viewable, else the first
					// option, else nothing; e.g. current org 300 with viewable orgs 100 and 200
					// defaults to "100".
					if(AccSysUtil.getAcctOrgPkList(billFormId,false,PermissonType.VIEW).contains(defaultid)){
						commFilter.setDefaultValue(defaultid+"");
					} else if(!comboItems.isEmpty()) {
						commFilter.setDefaultValue(comboItems.get(0).getValue());
					}
				}
			}
			return;
		}
		boolean hasIdFilter = false;
		// Any filter on the property id marks the list as opened from another form for specific
		// notices.
		for(QFilter qFilter:qFilters) {
			if("id".equals(qFilter.getProperty())) {
				hasIdFilter = true;
				break;
			}
		}
		if(hasIdFilter) {//来自主表的跳转
			//根据条件查询
			DynamicObject noticeDyn = QueryServiceHelper.queryOne(billFormId, String.join(",", "org","bookeddate"), qFilters.toArray(new QFilter[0]));
			if(noticeDyn != null) {
				for(FilterColumn column:commonFilterColumns) {
					String fieldName = column.getFieldName();
					if("org.number".equals(fieldName)) {
						column.setDefaultValue(noticeDyn.getString("org"));
					} else if("bookeddate".equals(fieldName)) {
						// Both range bounds get the same date, so the booked-date default covers
						// that single day; a null date sets an empty list.
						List<Object> book = new ArrayList<Object>(2);
						Date date = noticeDyn.getDate("bookeddate");
						if(null!=date) {
							book.add(date.toString());
							book.add(date.toString());
						}
						column.setDefaultValues(book);
					}
				}
			}
		}
	}
	
	/**
	 * For any org.* field, the F7 picker's existing filters are dropped and replaced by an id
	 * filter on the viewable accounting orgs only.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		if(field.startsWith("org.")) {//核算组织
			String entityId = ((IListView)this.getView()).getBillFormId();//实体id
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList(entityId, Boolean.FALSE, PermissonType.VIEW);//设置范围内的核算组织
			args.getQfilters().clear();
			args.addCustomQFilter(new QFilter("id", "in", pkSet));
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default navigation is cancelled because this handler opens voucher forms itself.
		args.setCancel(true);//取消跳转事件
		HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
		BillList billList = (BillList)evt.getSource();
		String billFormId = billList.getBillFormId();
		Object selectId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		String selectFields = String.join(",", "voucher","voucherentry","org");
		// The notice is re-read by the selected key; if it no longer exists, the list is refreshed
		// and nothing opens.
		DynamicObject selectNotice = QueryServiceHelper.queryOne(billFormId, selectFields, new QFilter("id", "=", selectId).toArray());
		if (Objects.isNull(selectNotice)) {
			IListView view = (IListView) this.getView();
			view.refresh();
			return;
		}
		
		String fieldName = evt.getFieldName();
		long orgId = selectNotice.getLong("org");
		if(Objects.equals("voucherbillno", fieldName)) {//凭证编号
			//根据凭证字段查询凭证id
			List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("gl_voucher",new QFilter("id", "=", selectNotice.get("voucher")).toArray(), null,1);
			if(!voucherIds.isEmpty()) {
				Object pk = voucherIds.get(0);
				this.showVoucherForm(pk, orgId);//查看一张已存在的凭证
			}
		} else if(Objects.equals("peervoucherno", fieldName)) {//对方凭证
			// Peer vouchers come from the subclass's check log entity via this notice's voucher
			// entry; showVoucherList handles zero, one or many ids.
			List<Long> voucherIds = NoticeUtils.getTheOtherCheckVoucherIds(
					selectNotice.getLong("voucherentry"), this.getCheckLogEntity());
			this.showVoucherList(voucherIds, orgId);
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent event) {
		List<QFilter> qFilters = event.getQFilters();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// When the form carries a custom id parameter, every user filter is discarded and the list
		// shows only that notice.
		if(formShowParameter!=null && formShowParameter.getCustomParam("id")!=null) {//重新设置过滤条件，只按id过滤
			Object id = formShowParameter.getCustomParam("id");
	        qFilters.clear();
	        qFilters.add(new QFilter("id", "=", id));
		} else {
			// The main org filter is the fallback; any org.* filter in the list replaces it, with
			// the last match winning.
			QFilter orgFilter = event.getMainOrgQFilter();
			QFilter voucherIdFilter = null;
			Iterator<QFilter> iterator = qFilters.iterator();
			while(iterator.hasNext()) {
				QFilter qFilter = iterator.next();
				String filterName = qFilter.getProperty();
				if(filterName.startsWith("org.")) {//核算组织
					orgFilter = qFilter;
					continue;
				}
				if("voucherbillno".equals(filterName)) {//凭证编号
					voucherIdFilter = qFilter;
					// Removed here and rebuilt later as a voucher id filter, which happens only
					// when an org filter exists.
					iterator.remove();//后续单独设置这个字段
					continue;
				}
				// The top-level operator decides the bound: ">=" sets the start date and any other
				// operator the end date. The first nested filter, if present, is handled the same
				// way, so ">= d1" nested with "<= d2" stores d1 as start and d2 as end. Without a
				// booked-date filter, earlier cached dates stay.
				if("bookeddate".equals(filterName)) {//单据日期
					Date date = (Date)qFilter.getValue();
					if(">=".equals(qFilter.getCP())) {
						this.setStartDate(date);
					} else {
						this.setEndDate(date);
					}
					List<QFilter.QFilterNest> nests = qFilter.getNests(false);
					if(!nests.isEmpty()) {
						QFilter qFilterNest = nests.get(0).getFilter();
						Date dateNest = (Date)qFilterNest.getValue();
						if(">=".equals(qFilterNest.getCP())) {
							this.setStartDate(dateNest);
						} else {
							this.setEndDate(dateNest);
						}
					}
				}
			}
			if(orgFilter!=null) {
				String property = orgFilter.getProperty();
				// The org property is mapped onto bos_org: "org" becomes "id", and "org.number"
				// becomes "number", keeping the original operator and value.
				if("org".equals(property)) {
					property = "id";
				} else if(property.startsWith("org.")) {
					property = property.substring(property.indexOf(".")+1);
				}
				List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org",
						new QFilter(property, orgFilter.getCP(), orgFilter.getValue()).toArray(), null,1);
				// Only the first matching org decides button visibility.
				if(!orgIds.isEmpty()) {
					Object pk = orgIds.get(0);
					this.setVisibleByOrg(Long.valueOf(pk.toString()));//控制按钮是否可见
				}
				// Voucher numbers are matched only among vouchers of the main book type, and the
				// resulting ids become a "voucher in" filter on the notices.
				if(voucherIdFilter!=null) {
					//单独设置凭证条件
					QFilter mainAccountFilter = new QFilter("booktype", "=", this.getMainBookTypeId());//主账簿ID
					QFilter billNoFilter = new QFilter("billno",voucherIdFilter.getCP(), voucherIdFilter.getValue());
					List<Object> voucherIds = VoucherQueryUtils.queryPrimaryKeys(new QFilter[] {mainAccountFilter,billNoFilter}, null, -1);
					qFilters.add(new QFilter("voucher", "in", voucherIds));
				}
			}
		}
	}
	
	/**
	 * 不在缓存中的话，就从数据库查询
	 * @return
	 */
	private long getMainBookTypeId() {
		// On a cache miss, the lookup loads the account book type whose account type is the main
		// book. When none is found, 0 is returned and not cached, so later calls query again.
		IPageCache cache = this.getPageCache();
		String cacheMainBookTypeId = cache.get(CACHE_KEY_MAIN_BOOK_TYPE_ID);
		if(StringUtils.isBlank(cacheMainBookTypeId)) {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(ACCOUNT_TYPE, "=", AccountBooksType.MAIN_BOOK.getValue());
			//主账簿id获取
			DynamicObject mainBookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
					"id",qfBuilder.toArray());//主账簿id
			if(null!=mainBookType) {
				long mainBookTypeId = mainBookType.getLong("id");
				cache.put(CACHE_KEY_MAIN_BOOK_TYPE_ID, String.valueOf(mainBookTypeId));
				return mainBookTypeId;
			}
			return 0;
		} else {
			return Long.parseLong(cacheMainBookTypeId);
		}
	}
	
	/**
	 * 按组织参数控制按钮是否可见
	 * @param orgId
	 */
	private void setVisibleByOrg(Long orgId) {
		String entityId = ((IListView)this.getView()).getBillFormId();
		// This applies only to gl_acnotice. Parameter value "0" hides the voucher buttons, "1"
		// hides the check buttons, and any other value shows both.
		if(entityId.equals("gl_acnotice")) {
			Object result = SystemParamHelper.getObjectParam("showgenvoucher",orgId);
			boolean checkVisiable=true,voucherVisiable=true;
			if("0".equals(result)) {
				voucherVisiable = false;
			} else if("1".equals(result)) {
				checkVisiable = false;
			}
			this.getView().setVisible(voucherVisiable, 
					new String[] {"createvoucher","previewvoucher","deletevch","tracevoucher"});//生成凭证、预览凭证、删除凭证、追溯凭证
			this.getView().setVisible(checkVisiable, new String[] {"baritemap1","baritemap3"});//业务勾兑、业务反勾兑
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		
		String key = evt.getOperateKey();
		IListView listview = (IListView)this.getView();
		String entityName = listview.getBillFormId();
		
		switch (key) {
			case "cancelcheck"://业务反勾兑
			case "checkoutop"://业务勾兑
			case "cancelcheckout"://取消勾兑
				// The count shown is the number of successfully processed primary keys, and the
				// list is refreshed afterwards to show new statuses.
				this.getView().showSuccessNotification(String.format(
						ResManager.loadKDString("操作成功%d条通知单。",
						"AbstractNoticeList_5", "fi-gl-formplugin"),evt.getOperationResult().getSuccessPkIds().size()));
				listview.refresh();
				break;
			// This opens the check report in a new main tab for the first successful notice. The
			// report is filtered by the notice's org, peer org and currency, status and check type
			// "0", and the booked-date bounds cached by setFilter, which may be null.
			case "checkstatusf7":
				if (evt.getOperationResult().isSuccess()) {
					List<Object> noticeids = evt.getOperationResult().getSuccessPkIds();
					if(!noticeids.isEmpty()) {
						Object pkValue = noticeids.get(0);//取第一条
						String selectFields = "org,peerorg,currency";
						DynamicObject noticeDyn = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter("id", "=", pkValue).toArray());
						if(noticeDyn != null) {
							ReportShowParameter report = new ReportShowParameter();
							report.setFormId(this.getNoticeCheckFormId());//业务勾兑表单
							report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							FilterInfo filter = new FilterInfo();
							filter.addFilterItem("org", noticeDyn.getLong("org"));
							filter.addFilterItem("oporg", noticeDyn.getLong("peerorg"));
							filter.addFilterItem("currencyfield", noticeDyn.getLong("currency"));
							filter.addFilterItem("status", "0");//未勾兑
							filter.addFilterItem("checktype", "0");//显示类型
							filter.addFilterItem("startdate", getStartDate());//开始日期
							filter.addFilterItem("enddate", getEndDate());//结束日期
							listview.getControlFilters();
							ReportQueryParam queryParam = new ReportQueryParam();
							queryParam.setFilter(filter);
							report.setQueryParam(queryParam);
							listview.showForm(report);
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 获取业务勾兑表单id
	 * @return
	 */
	protected abstract String getNoticeCheckFormId();
	
	/**
	 * 获取勾兑轨迹实体
	 * @return
	 */
	protected abstract String getCheckLogEntity();
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// Voucher generation and preview go through checkInfo, while checkstatusf7 is cancelled
		// when more than one row is selected, because afterDoOperation opens the report for one
		// notice only.
		switch (operateKey) {
		case "generatevoucher"://生成凭证
		case "previewvoucher"://预览凭证
			this.checkInfo(args); 
			break;
		case "checkstatusf7":
			if(args.getListSelectedData().size()>1) {
				this.getView().showTipNotification(ResManager.
						loadKDString("勾稽只能选择一条。", "AbstractNoticeList_0", "fi-gl-formplugin"));
				args.setCancel(true);
				return;
			}
			break;
		default: break;
		}
		
	}
	private void checkInfo(BeforeDoOperationEventArgs args) {
		String entityId = ((IListView)this.getView()).getBillFormId();
		Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
		
		QFilter idQF = new QFilter("id", "in", primaryKeyValues);
		// A single exists query over all selected ids is run: if any one is a sender notice
		// (noticetype 1) or already checked (checkstatus 1), the whole operation is cancelled.
		QFilter sendQF = new QFilter("noticetype", "=", "1").or(new QFilter("checkstatus", "=", "1"));//发送方或者已勾兑
		boolean isBillTurn = QueryServiceHelper.exists(entityId, new QFilter[] {idQF,sendQF});
		if (isBillTurn) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.
					loadKDString("选择数据中存在发送方或者已勾兑的通知单，请重新选择！", "AbstractNoticeList_1", 
							"fi-gl-formplugin"));
		}
	}
	
	
	/**
	 * 设置查询条件中的开始日期
	 * @param date
	 */
	private void setStartDate(Date date) {
		setDate(date,"startDate");
	}
	/**
	 * 设置查询条件中的结束日期
	 * @param date
	 */
	private void setEndDate(Date date) {
		setDate(date,"endDate");
	}
	/**
	 * A null date removes the key so getDate returns null; otherwise the date is stored as JSON
	 * for getDate to read back.
	 */
	private void setDate(Date date,String key) {
		if(Objects.isNull(date)) {
			this.getPageCache().remove(key);
		} else {
			this.getPageCache().put(key, SerializationUtils.toJsonString(date));
		}
	}

	/**
	 * 获取开始日期
	 * @return
	 */
	private Date getStartDate() {
		return getDate("startDate");
	}
	/**
	 * 获取结束日期
	 * @return
	 */
	private Date getEndDate() {
		return getDate("endDate");
	}
	private Date getDate(String key) {
		String startDateVal = this.getPageCache().get(key);
		// A missing or blank cache entry yields null.
		if(StringUtils.isNotBlank(startDateVal)) {//有日期的数据
			return (Date)SerializationUtils.fromJsonString(startDateVal, Date.class);
		}
		return null;
	}
	
	/**
	 * 通过id查看凭证
	 * @param pk
	 * @param orgId 组织id
	 */
	private void showVoucherForm(Object pk,long orgId) {
		// The key is parsed from its string form, so it must be numeric.
		VoucherUtil.hyperVoucher(orgId, Long.parseLong(pk.toString()), this.getView());
	}
	
	/**
	 * 查看已存在的凭证列表
	 * @param voucherIds
	 */
	private void showVoucherList(List<Long> voucherIds,long orgId) {
		// With no ids nothing opens, one id opens that voucher, and more ids open a voucher list
		// in a new main tab limited to those keys.
		if(voucherIds.isEmpty()) {
			return;
		}
		if(voucherIds.size() == 1) {
			this.showVoucherForm(voucherIds.get(0),orgId);
		} else {
			ListShowParameter list = new ListShowParameter();
			list.setBillFormId("gl_voucher");
			list.setFormId("bos_list");
			list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			list.getOpenStyle().setTargetKey("tabap");
			for(Object pk:voucherIds) {
				list.addLinkQueryPkId(pk);
			}
			this.getView().showForm(list);
		}
	}
	
}
