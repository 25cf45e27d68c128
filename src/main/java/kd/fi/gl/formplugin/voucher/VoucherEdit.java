package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportHandler;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 凭证编辑插件
 */
public class VoucherEdit extends AbstractBillPlugIn implements
		ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener,
		UploadListener, CellClickListener, ProgresssListener,EntryGridBindDataListener {

	/**
	 * 科目变更类型
     */
	enum AccountPropType {
		UNCHANGE,
		PLTOCASH,
		CASHTOPL,
		OTHER
	}
	
    private VoucherEditView voucherEditView;
    /**
     * Built lazily and shared, so the value getter, cache manager and formatter all work on the
     * same view, model and page cache.
     */
    private VoucherEditView getVoucherEditView(){
        if(null == voucherEditView){
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }
	private VoucherEditValueGetter getValueGetter(){
        return getVoucherEditView().getValueGetter();
	}
	private VoucherEditCacheManager getCacheManager(){
        return getVoucherEditView().getCacheManager();
	}
    private final VoucherEditAccountBalanceManager accountBalanceManager = new VoucherEditAccountBalanceManager();
    private VoucherEditAccountBalanceManager getAccountBalanceManager(){
        return accountBalanceManager;
	}
	private UserFormatter getUserFormatter(){
        return getVoucherEditView().getUserFormatter();
    }
	private final VoucherEditReciprocalManager reciprocalManager = new  VoucherEditReciprocalManager();
	private VoucherEditReciprocalManager getReciprocalManager(){
	    return reciprocalManager;
    }
	VoucherEditRightTabManager voucherEditRightTabManager;
	private VoucherEditRightTabManager getVoucherEditRightTabManager(){
        if(voucherEditRightTabManager==null){
            voucherEditRightTabManager = new VoucherEditRightTabManager(getVoucherEditView());
        }
		return voucherEditRightTabManager;
	}
	
	private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
	private List<Long> orgPkList = null;

	private boolean accVerUpdateView = false;

	// 缓存账簿类型信息
    private final Map<Long, Map<Long, DynamicObject>> bookMap =  new HashMap<>();
	
	private static final String IS_COPY="iscopy";
	private static final String CHANGEFIELD="changefield";
	private static final String BALLAB="ballab";
	private static final String CURLAB="curlab";
	private static final String ENDBAL="endbal";
	private static final String CURBAL="curbal";

	private static final String ENTRYCACHEKEY = "entry-field-key";
	private static final String AICHANGEKEY = "ai_vchchangefield";
    private static final String ISRECIPROCAL = "isReciprocal_cache";

	private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";

	private static final String[] HEADFIELD = new String[]{
			"account",
			"attachment",
			"bizdate",
			"bookeddate",
			"description"
	};
	private static final String[] ENTRYFIELD = new String[]{
			"edescription",
			"account",
			"assgrp",
			"expiredate",
			"maincfitem",
			"maincfassgrp",
			"suppcfitem",
			"quantity",
			"measureunit",
			"price",
			"currency",
			"localrate",
			"oriamount",
			"debitori",
			"creditori",
			"debitlocal",
			"creditlocal"
	};
	
	private static final int CHANGED_QTY = 0;
	private static final int CHANGED_PRICE = 1;
	private static final int CHANGED_ORI = 2;
	private static final int CHANGED_RATE = 3;
	private static final int CHANGED_LOCAL_CUR = 4;
	private static final int CHANGED_FINISH = 5;
	private static final String BALKEY = "local-bal-key";

	@Override
	public void beforeClosed(BeforeClosedEvent e) {		
		super.beforeClosed(e);
		e.setSkipNoField(Boolean.TRUE);
	}
	
	@Override
	public void remove(UploadEvent evt) {
		IDataModel model = this.getModel();
		boolean isPost = (Boolean) model.getValue("ispost");
		long orgId = (Long) ((DynamicObject) model.getValue("org")).get("id");
		long bookTypeId = (Long) ((DynamicObject) model.getValue("booktype")).get("id");
		AccountBookInfo curperiod = AccSysUtil.getBookFromAccSys(orgId,
				bookTypeId);
		long curPer = curperiod.getCurPeriodId();
		DynamicObject period = (DynamicObject) (model.getValue("period"));
		long per = period.getLong("id");
		// Attachments of a posted voucher cannot be removed once its period is before the book's
		// current period. The view is refreshed so the panel shows the files again after the
		// cancel.
		if( isPost && per < curPer ){
			evt.setCancel(true);
			this.getView().updateView("attachmentpanel");
			getView().showTipNotification(ResManager.loadKDString(
					"该凭证已结账，不允许删除附件！", "VoucherEdit_0",
					"fi-gl-formplugin"));
			return;
		}
		// 按删除个数更新附件数
		int length = evt.getUrls().length;
		
		int atts = (Integer) model.getValue("attachment");
		int newAtts = atts - length;
		model.setValue("attachment", newAtts);
		long pkValue = (Long) model.getValue("id");
		String url = (String) ((Map) evt.getUrls()[0]).get("url");
		// The stored count is written straight away so it stays right even if the form is never
		// saved. This is skipped for an unsaved voucher (id 0) and when the first removed url is a
		// temp file. Only the first url is checked, so a batch is judged by its first file.
		if (pkValue != 0L && !url.contains("tempfile")) {
			DB.execute(DBRoute.of("gl"), "update t_gl_voucher set fattachments = ? where fid = ? ", 
					new Object[] { newAtts, pkValue });
		}
	}
	
	@Override
	public void afterUpload(UploadEvent evt) {		
		// Unlike remove, an upload only changes the model; the stored count follows when the
		// voucher is saved.
		int length = evt.getUrls().length;		
		int atts = (Integer) this.getModel().getValue("attachment");		
		getModel().setValue("attachment", atts + length);
	}
	
	@Override
	public void initialize() {	
		super.initialize();		
		EntryGrid entryGrid = this.getControl("entries");
		entryGrid.addDataBindListener(this);		
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar bar = this.getControl("progressbarap");
		bar.addProgressListener(this);

		addItemClickListeners("tbsave", "linkedquery", "entriestoolbar");
		EntryGrid entryGrid = getView().getControl("entries");
		entryGrid.addRowClickListener(this);
		entryGrid.addCellClickListener(this);
		entryGrid.addHyperClickListener(this);
		
		addClickListeners("creatorheart", "edescription", "auditorheart", "cashierheart", "posterheart",
				"attachmentpanel","businessnum", "dealattach","debitlocal","creditlocal","endbal","curbal");
		
		AttachmentPanel panel = this.getControl("attachmentpanel");
		panel.addUploadListener(this);
		
		Tab tab = getView().getControl("itemtabap");
		tab.addTabSelectListener(this);
		IDataModel model = this.getModel();
		
		BasedataEdit orgEdit = getView().getControl("org");
		orgEdit.addBeforeF7SelectListener((evt) -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			// The filter list may be null here, so a new list is attached to the parameter before
			// the org filter is added to it.
			if (filters == null) {
				filters = new ArrayList<>(1);
				param.getListFilterParameter().setQFilters(filters);
			}
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.NEW);
			filters.add(new QFilter("id", "in", pkSet));
		});
		
		BasedataEdit curEdit = getControl("currency");
		curEdit.addBeforeF7SelectListener((evt) -> {
			IDataModel m = this.getModel();
			DynamicObject accoutDyn = (DynamicObject)m.getValue("account", evt.getRow());
			if(accoutDyn == null){
				return;
			}
			List<Long> ids = new ArrayList<Long>();
			// Only accounts whose currency setting is "descurrency" restrict the picker, to the
			// account's currency entries plus the local currency. Other accounts leave the list
			// open.
			if("descurrency".equals(accoutDyn.get("acctcurrency"))){
				long locCur = ((DynamicObject)m.getValue("localcur")).getLong("id");
				DynamicObjectCollection coll = (DynamicObjectCollection)accoutDyn.get("currencyentry");
				for(DynamicObject dyn : coll){
					Long acctCur = dyn.getLong("currency_id");
					ids.add(acctCur);
				}
				ids.add(locCur);
				QFilter filter = new QFilter("id", "in", ids);
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
			}
			
		});
		
		BasedataEdit unitEdit = getControl("measureunit");
		
		unitEdit.addBeforeF7SelectListener((evt) -> {
			DynamicObject accoutDyn = (DynamicObject) this.getModel().getValue("account", evt.getRow());
			if (accoutDyn != null) {
				long groupId = accoutDyn.getLong("measureunitgroup_id");
				QFilter filter = null;
				// A group id of 0 sets a null filter, which clears any unit restriction instead of
				// filtering on group 0.
				if(groupId != 0){
					 filter =  new QFilter("group.id", "=", groupId);
				}
				
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
			}
		});
		
		BasedataEdit periodEdit = getControl("period");

		periodEdit.addBeforeF7SelectListener((evt) -> {
			// "ids" holds comma separated period ids; when it is absent, every period can be
			// picked.
			String ids = this.getPageCache().get("ids");
			if (ids != null) {
				QFilter fid = new QFilter("id", "in", Arrays.stream(ids.split(",")).map(Long::valueOf)
						.collect(Collectors.toList()));
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
			}
		});

		BasedataEdit bookType = getControl("booktype");
		bookType.addBeforeF7SelectListener((evt) -> {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				// Only book types of enabled business-unit books of the chosen org are offered.
				// Nothing is filtered while the org is empty.
				QFilter f2 = new QFilter("org", "=", org.get("id")).and(new QFilter("enable", "=", "1"))
						.and(new QFilter("isbizunit", "=", "1"));
				DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype",
						new QFilter[] { f2 });
				List<Long> list = new ArrayList<>();
				for (DynamicObject book : books) {
					list.add(book.getLong("bookstype"));
				}
				QFilter fid = new QFilter("id", "in", list);
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
			}
		});
		
		BasedataEdit acctEdit =  getView().getControl("account");
        acctEdit.addBeforeF7SelectListener((evt) -> {
				// Unlike the org picker, this adds to the filter list without a null check. The
				// accounts come from the current period's account table, and only those marked
				// manual are listed.
				long acctTableId  =  AccSysUtil.getCurPeriodAccountTableId(
						(Long)model.getValue("org_id"),
						(Long)model.getValue("booktype_id"),
						(Long)model.getValue("period_id")
						);
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> filters = param.getListFilterParameter().getQFilters();
				filters.add(new QFilter("accounttable", "=", acctTableId));	
				filters.add(new QFilter("ismanual", "=", true));	
		});
        
        BasedataEdit maincf = getView().getControl("maincf");
        maincf.addBeforeF7SelectListener((evt) -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> filters = param.getListFilterParameter().getQFilters();
				// The main cash flow item must be a leaf, not prefit, with a direction other than
				// "b". The supplementary item below uses the same rules without the direction
				// check.
				QFilter filter =  new QFilter("isleaf", "=", "1")
						.and(new QFilter("isprefit", "=", false))
						.and(new QFilter("direction", "!=", "b"));
				filters.add(filter);
		});
        
        BasedataEdit suppcf = getView().getControl("suppcf");
        suppcf.addBeforeF7SelectListener((evt) -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> filters = param.getListFilterParameter().getQFilters();
				QFilter filter =  new QFilter("isleaf", "=", "1")
						.and(new QFilter("isprefit", "=", false));
				filters.add(filter);
		});
       
	}
	
	private void setProgressBar(){
		ProgressBar bar = this.getControl("progressbarap");
		bar.setPercent(0);
		bar.start();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel m = getModel();
		// Imported rows are set up by the import handler, so none of the new-voucher defaults
		// below run for them.
		if (((BillModel) m).isFromImport()) {
			return;
		}
		updateCheckBars((String) m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
		clearPageCache();
		getPageCache().put("initbook", "true");
		
		long orgId = (long) m.getValue("org_id");
		this.getView().setEnable(Boolean.TRUE, new String[] { "booktype" });
		fillDefaultValue(m);

		// The permitted org list is loaded once per plugin instance and reused on later new-data
		// events.
		if (this.orgPkList == null) {
			this.orgPkList = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.NEW);
		}
		IFormView view = this.getView();
		// With no org holding a book, the voucher panel is disabled and book setup is skipped.
		if (this.orgPkList.isEmpty()) {
			view.setEnable(Boolean.FALSE, new String[] { "vpanel" });
			view.showTipNotification(ResManager.loadKDString(
					"不存在已建立账簿的核算组织，请先建立账簿信息", "VoucherEdit_1",
					"fi-gl-formplugin"));
			return;
		} else if (!this.orgPkList.contains(orgId)) {
			// An org the user may not create vouchers for is replaced by the first permitted one.
			m.setValue("org", this.orgPkList.get(0));
		}
		visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price",
				"quantity", "expiredate", "businessnum", "ratetype");
		DynamicObject org = (DynamicObject) m.getValue("org");
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算组织为空！",
					"VoucherEdit_2", "fi-gl-formplugin"));
		} else {
			Long bookTypeId = (Long) map.get("booktype");
			initBook(org, bookTypeId);
		}

		// 新增状态下隐藏关联关系页签
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"relationtab" });
		}
		
		this.getView().setVisible(Boolean.FALSE, new String[]{"viewinvoice"});
		
		this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
		this.getModel().setValue("submitter", RequestContext.get().getCurrUserId());
	}

	/**
	 * 按组织缓存账簿类型对应的账簿信息
	 */
    private Map<Long, DynamicObject> getBookType(DynamicObject org) {
		if (null == org) {
			return Collections.emptyMap();
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String formId = formShowParameter.getFormId();
        long orgId = org.getLong("id");
        // Books are cached per org for the life of this plugin, so a book created later is not
        // seen until the form is reopened.
        Map<Long, DynamicObject> bookTypeMap = bookMap.get(orgId);
        if (bookTypeMap == null) {
            List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
            QFilter f2 = new QFilter("org", "=", orgId);
            QFilter bookType = new QFilter("bookstype", "in", bookTypeIds);
            // The adjusting voucher form only lists books whose book type has account type "2".
            if ("gl_voucher_ajust".equals(formId)) {
				bookType.and(new QFilter("bookstype.accounttype", "=", "2"));
			}
            DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook",
            		"id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype",
                    new QFilter[]{f2, bookType}, "bookstype.accounttype");
            // A LinkedHashMap keeps the query's order by book type account type. Keys are book
            // type ids, so a later book of the same type replaces an earlier one.
            bookTypeMap = new LinkedHashMap<>(books.length);
            for (DynamicObject dyn : books) {
                bookTypeMap.put(dyn.getLong("bookstype_id"), dyn);
            }
            bookMap.put(orgId, bookTypeMap);
        }
        return bookTypeMap;
    }

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
		voucherImportHandler.initImportData(e.getSourceDataList());
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		//业务系统不检查头分录个数
		e.setCheckImportable(Boolean.FALSE);
		VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
		List<String> errorMsgList = voucherImportHandler.beforeImportData(e);
		if (!errorMsgList.isEmpty()) {
			// Errors are joined with the two characters backslash and n, not a real line break,
			// and the whole batch fails.
			throw new KDBizException(String.join("\\n", errorMsgList.toArray(new String[0])));
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
		voucherImportHandler.afterImportData(e, this.getModel());
	}

	private void fillDefaultValue(IDataModel m) {
		// Only blank fields are filled, so source values already set on a copied or created
		// voucher are kept.
		if (StringUtils.isBlank(m.getValue("sourcetype"))) {
			m.setValue("sourcetype", "0");
		}
		if (StringUtils.isBlank(m.getValue("sourcebilltype"))) {
			m.setValue("sourcebilltype", "gl_voucher");
		}
		if (StringUtils.isBlank(m.getValue("sourcesys"))) {
			m.setValue("sourcesys", "83bfebc8000017ac");
		}
	}

	/**
	 * 初始化期间及原币金额相关信息
	 */
	private void initPeriodAndCurRef() {
		initPeriod(false);
		initOriAMO();
		initOriAmt();
	}

	/**
	 * 单据复制后重新初始化页面状态
	 */
	@Override
	public void afterCopyData(EventObject e) {
		IFormView view = getView();
		IDataModel model = getModel();
		updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
		// 复制时，账簿类型默认可编辑
		view.setEnable(Boolean.TRUE, new String[] { "booktype" });
		view.setVisible(Boolean.FALSE, new String[] { "reqtab" });
		clearPageCache();
		// The copy flag is set after the cache is cleared; setting it earlier would wipe it.
		getCacheManager().set(IS_COPY,Boolean.TRUE.toString());
		FormShowParameter form = (FormShowParameter) this.getView().getFormShowParameter();
		// 清除残留的模板id
		form.getCustomParams().remove("voucheragainst");
		visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price",
				"quantity", "businessnum", "expiredate", "ratetype");
		
	    fillDefaultValue(model);
	    
	    DynamicObject nowPeriod = (DynamicObject)model.getValue("period");
	    // Without a period nothing can be rebuilt, so the method stops here and suppAjusted is
	    // skipped as well.
	    if(nowPeriod == null) {
	    	view.showTipNotification(ResManager.loadKDString("凭证复制,期间数据已丢失,请检查数据是否异常！", "VoucherEdit_18",
	                "fi-gl-formplugin"));
	        return ;
	    }else {
	    	// Attachments are not carried over to the copy, so its count starts at 0.
	    	model.setValue("attachment", 0);
	    	
			initPeriod(false);
			boolean updateEK = updateAccountVersion(getModel());
			
			initOriAMO();
			initOriAmt();
			setAssgrpEnable();
			setVisiblePQM();
			
			//清除已禁用的币别、计量单位等数据
			updateEK |= clearDisableData();
			if(updateEK){
				view.updateView("entries");
			}
			rateManager.updateEntryRateType(getVoucherEditView());
			// The copy is submitted by the current user. The creator copied from the source is not
			// changed here.
			this.getModel().setValue("submitter", ContextUtil.getUserId());
		}
		this.suppAjusted();
	}

	/**
	 * 批量修改分录科目后刷新相关状态
	 */
	private void afterBatchUpdateEntryAccount() {
		initOriAMO();
		setAssgrpEnable();

		setVisiblePQM();
	}

	/**
	 * Works on the in-memory entries and returns true if any entry changed, so the caller knows to
	 * refresh the grid. It also clears each entry's isdap flag.
	 */
	private boolean clearDisableData(){
		boolean result = false;
		DynamicObjectCollection voucherEntries = getValueGetter().getVoucherEntries();
		for (DynamicObject voucherEntry : voucherEntries) {

			if(voucherEntry.getBoolean("isdap")){
				voucherEntry.set("isdap", Boolean.FALSE);
				result = true;
			}
			
			//币别已禁用时清空
			DynamicObject currencyDynObj=voucherEntry.getDynamicObject("currency");
			if(currencyDynObj != null && !currencyDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)){
				voucherEntry.set("currency", null);
				result = true;
			}

			// 计量单位已禁用时清空
			DynamicObject unitDynObj = voucherEntry.getDynamicObject("measureunit");
			if(unitDynObj != null && !unitDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
				voucherEntry.set("measureunit", null);
				result = true;
			}
		}
		return result;
	}
}
