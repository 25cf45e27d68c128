/*
 * Form plugin for the voucher entry page. It prepares a new, copied or loaded voucher by filling
 * in the book, period, booked date and the visibility of the currency and quantity columns. It
 * reacts to every header and grid edit, and it checks the voucher before save and submit. Edits
 * enter through propertyChanged, which sends them to amount linkage (original amount, rate, local
 * debit and credit), cash-flow panel upkeep, account replacement and the balance labels. Shared
 * state sits in the page cache as strings: per-row change markers, cash and P&L account counts, a
 * JSON map of local totals per account, cash-flow preset signatures and period ids for the period
 * picker.
 */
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherUtil;
import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;
import java.util.Locale;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.Label;
import kd.fi.gl.util.SystemParamHelper;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.field.FlexEdit;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.fi.gl.util.GLFabulousOperation;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;
import kd.fi.gl.voucher.operate.VoucherInvoiceView;
import java.util.Optional;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.notice.NoticeTimeEnum;
import kd.fi.gl.voucher.operate.VoucherImageView;
import com.google.common.collect.ImmutableList;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.stream.Stream;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 凭证编辑插件
 *
 * 凭证录入主界面插件，此处为主要入口
 *
 * Form plugin for voucher editing. Per-row markers cached under "ori_rate_<row>" and
 * "qty_price_<row>" record which field drove the last change. 2 means the original amount was
 * typed, 3 means the rate was typed, 4 means a value was back-calculated from a local amount, and
 * 5 means settled. Both 5 and -1 keep the manual-entry branches from running.
 *
 * 凭证录入
 */
@SuppressWarnings("unchecked")
public class VoucherEdit extends AbstractBillPlugIn implements
		ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener,
		UploadListener, CellClickListener, ProgresssListener,EntryGridBindDataListener {

	/**
	 * 科目变更类型
     */
	enum AccountPropType {
		/**
		 * Kind of account swap on one row, as returned by isChangeType. UNCHANGE means the new
		 * account does not newly become cash or P&L. PLTOCASH and CASHTOPL are direct swaps
		 * between those two kinds. OTHER covers a null old or new account and any other move into
		 * cash or P&L. represetAccount uses the value to decide whether cached cash-flow presets
		 * are dropped.
		 */
		UNCHANGE,
		PLTOCASH,
		CASHTOPL,
		OTHER
	}
	
    /**
     * Built lazily from the view, model and page cache on first use. The value getter, the cache
     * manager and the user formatter are all taken from this one object, so they share the same
     * page cache as the direct getPageCache calls in this plugin.
     */
    private VoucherEditView voucherEditView;
    private VoucherEditView getVoucherEditView(){
        if(null == voucherEditView){
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }
	/**
	 * Reads model values through the shared view helper, for example org, book type, period,
	 * booked date, entries and per-row amounts.
	 */
	private VoucherEditValueGetter getValueGetter(){
        return getVoucherEditView().getValueGetter();
	}
	/**
	 * Cache manager over the same page cache. releaseCache (through clearPageCache) is how new,
	 * copied and loaded vouchers start without leftovers from a previous voucher.
	 */
	private VoucherEditCacheManager getCacheManager(){
        return getVoucherEditView().getCacheManager();
	}
    /**
     * One instance per plugin. updateAccountBalance passes it a row with its old and new debit or
     * credit amount so the running balance per account can move by the difference.
     */
    private final VoucherEditAccountBalanceManager accountBalanceManager = new VoucherEditAccountBalanceManager();
    private VoucherEditAccountBalanceManager getAccountBalanceManager(){
        return accountBalanceManager;
	}
	private UserFormatter getUserFormatter(){
        return getVoucherEditView().getUserFormatter();
    }
	/**
	 * Used in entryGridBindData to lock, on each bound batch of rows, the entries linked to
	 * reciprocal records.
	 */
	private final VoucherEditReciprocalManager reciprocalManager = new  VoucherEditReciprocalManager();
	private VoucherEditReciprocalManager getReciprocalManager(){
	    return reciprocalManager;
    }
	/**
	 * Built lazily because it needs the voucher view helper, which in turn needs the view and
	 * model. It drives the relation and notice tabs and the right split panel.
	 */
	VoucherEditRightTabManager voucherEditRightTabManager;
	private VoucherEditRightTabManager getVoucherEditRightTabManager(){
        if(voucherEditRightTabManager==null){
            voucherEditRightTabManager = new VoucherEditRightTabManager(getVoucherEditView());
        }
		return voucherEditRightTabManager;
	}
	
	/**
	 * Trims the rate-type and rate columns per row. It runs after load, copy, template import and
	 * date changes, and on each bound batch of grid rows.
	 */
	private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
	/**
	 * Ids of orgs for which the user may create vouchers. It is loaded once in afterCreateNewData
	 * and reused for later new vouchers in the same plugin instance.
	 */
	private List<Long> orgPkList = null;

	/**
	 * Set to true when a period change replaced accounts on some entries. The booked-date branch
	 * of propertyChanged then refreshes the grid, reselects row 0 and resets this to false.
	 */
	private boolean accVerUpdateView = false;

	// 缓存账簿类型信息
    private final Map<Long, Map<Long, DynamicObject>> bookMap =  new HashMap<>();
	
	/**
	 * Cache key of the copy flag. afterCopyData sets it and isCopy reads it, so initPeriod can
	 * keep a copied booked date.
	 */
	private static final String IS_COPY="iscopy";
	private static final String CHANGEFIELD="changefield";
	private static final String BALLAB="ballab";
	private static final String CURLAB="curlab";
	private static final String ENDBAL="endbal";
	private static final String CURBAL="curbal";

	/**
	 * Page-cache key of the JSON list of entry fields that stay locked on DAP rows. dapDeal writes
	 * it, and the row-bind and row-click handlers read it.
	 */
	private static final String ENTRYCACHEKEY = "entry-field-key";
	private static final String AICHANGEKEY = "ai_vchchangefield";
    private static final String ISRECIPROCAL = "isReciprocal_cache";

	private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";

	/**
	 * Header fields that can be locked for vouchers of source type "4". dapDeal adds org, booktype
	 * and vouchertype, then removes any field named by the matched field-mapping rule, so the
	 * listed fields stay editable.
	 */
	private static final String[] HEADFIELD = new String[]{
			"account",
			"attachment",
			"bizdate",
			"bookeddate",
			"description"
	};
	/**
	 * Entry fields that can be locked on rows flagged isdap, reduced by the matched rule in the
	 * same way as the header list. disableViewForCarryOver also derives its lock list from this
	 * array.
	 */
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
	
	/**
	 * Values of the per-row change markers kept under the changefield cache entry. Quantity (0)
	 * and price (1) are recorded by the quantity and price handlers. The others are described on
	 * the class. getChangeField returns -1 when a row has no marker yet.
	 */
	private static final int CHANGED_QTY = 0;
	private static final int CHANGED_PRICE = 1;
	private static final int CHANGED_ORI = 2;
	private static final int CHANGED_RATE = 3;
	private static final int CHANGED_LOCAL_CUR = 4;
	private static final int CHANGED_FINISH = 5;
	/**
	 * Cache key of the JSON map of local totals per account. Its keys look like "1001:debit" or
	 * "1001:credit", built from the account number and the side, and its values are decimal
	 * strings.
	 */
	private static final String BALKEY = "local-bal-key";

	/**
	 * Sets the skip-no-field flag on the closing event after the base handling has run.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {		
		super.beforeClosed(e);
		e.setSkipNoField(Boolean.TRUE);
	}
	
	/**
	 * Runs when attachments are deleted. A posted voucher whose period id is lower than the book's
	 * current period keeps its files: the delete is cancelled and the panel redrawn. Otherwise the
	 * attachment count drops by the number of removed urls, so 3 files with 2 removed leaves 1.
	 */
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
		// Only the first removed url is inspected. For a saved voucher (id not 0) whose url is not
		// a temp file, the new count is written straight to the voucher table so that it matches
		// the stored files without a save.
		String url = (String) ((Map) evt.getUrls()[0]).get("url");
		if (pkValue != 0L && !url.contains("tempfile")) {
			DB.execute(DBRoute.of("gl"), "update t_gl_voucher set fattachments = ? where fid = ? ", 
					new Object[] { newAtts, pkValue });
		}
	}
	
	/**
	 * Adds the number of uploaded urls to the attachment count, so 1 existing file plus 2 uploads
	 * gives 3. Unlike remove, this does not write to the table.
	 */
	@Override
	public void afterUpload(UploadEvent evt) {		
		int length = evt.getUrls().length;		
		int atts = (Integer) this.getModel().getValue("attachment");		
		getModel().setValue("attachment", atts + length);
	}
	
	/**
	 * Registers the bind listener so entryGridBindData runs for each batch of rows the grid sends
	 * to the client, including each page when the grid is split into pages.
	 */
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
		// Limits the org picker to orgs with voucher-create permission. The filter list is created
		// and attached first when the picker has none, so the add below cannot hit a null list.
		orgEdit.addBeforeF7SelectListener((evt) -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			if (filters == null) {
				filters = new ArrayList<>(1);
				param.getListFilterParameter().setQFilters(filters);
			}
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.NEW);
			filters.add(new QFilter("id", "in", pkSet));
		});
		
		BasedataEdit curEdit = getControl("currency");
		// Limits the currency picker only when the row's account is of type descurrency. It then
		// offers the account's listed currencies plus the local currency. Other account types, and
		// rows without an account, leave the list unfiltered.
		curEdit.addBeforeF7SelectListener((evt) -> {
			IDataModel m = this.getModel();
			DynamicObject accoutDyn = (DynamicObject)m.getValue("account", evt.getRow());
			if(accoutDyn == null){
				return;
			}
			List<Long> ids = new ArrayList<Long>();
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
		
		// Limits the unit picker to the unit group of the row's account. A group id of 0 sets a
		// null filter, which leaves all units selectable.
		unitEdit.addBeforeF7SelectListener((evt) -> {
			DynamicObject accoutDyn = (DynamicObject) this.getModel().getValue("account", evt.getRow());
			if (accoutDyn != null) {
				long groupId = accoutDyn.getLong("measureunitgroup_id");
				QFilter filter = null;
				if(groupId != 0){
					 filter =  new QFilter("group.id", "=", groupId);
				}
				
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
			}
		});
		
		BasedataEdit periodEdit = getControl("period");

		// The ids string comes from cachePeriodId, for example "101,102,". String.split drops the
		// trailing empty element, so only 101 and 102 become filter values. Without a cached value
		// the picker is unfiltered.
		periodEdit.addBeforeF7SelectListener((evt) -> {
			String ids = this.getPageCache().get("ids");
			if (ids != null) {
				QFilter fid = new QFilter("id", "in", Arrays.stream(ids.split(",")).map(Long::valueOf)
						.collect(Collectors.toList()));
				((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
			}
		});

		BasedataEdit bookType = getControl("booktype");
		// Offers only book types for which the org has an enabled book flagged isbizunit, by
		// collecting the bookstype of each matching gl_accountbook row.
		bookType.addBeforeF7SelectListener((evt) -> {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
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
        // Resolves the account table in force for the current org, book type and period each time
        // the picker opens. It then keeps only accounts of that table that allow manual entry,
        // which the save and submit checks enforce again.
        acctEdit.addBeforeF7SelectListener((evt) -> {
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
        // Main cash-flow items must be leaf items with isprefit false and a direction other than
        // "b".
        maincf.addBeforeF7SelectListener((evt) -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> filters = param.getListFilterParameter().getQFilters();
				QFilter filter =  new QFilter("isleaf", "=", "1")
						.and(new QFilter("isprefit", "=", false))
						.and(new QFilter("direction", "!=", "b"));
				filters.add(filter);
		});
        
        BasedataEdit suppcf = getView().getControl("suppcf");
        // Supplementary cash-flow items are filtered the same way as main items, except that
        // direction is not restricted.
        suppcf.addBeforeF7SelectListener((evt) -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				List<QFilter> filters = param.getListFilterParameter().getQFilters();
				QFilter filter =  new QFilter("isleaf", "=", "1")
						.and(new QFilter("isprefit", "=", false));
				filters.add(filter);
		});
       
	}
	
	/**
	 * Restarts the progress bar from zero. Its ticks call onProgress, which drives auto-save once
	 * the voucher has been saved at least once.
	 */
	private void setProgressBar(){
		ProgressBar bar = this.getControl("progressbarap");
		bar.setPercent(0);
		bar.start();
	}
	
	/**
	 * Prepares a new voucher. Imported vouchers are skipped because the import handlers fill them.
	 * Otherwise the cache is cleared, a permitted org is picked, and the book, period and currency
	 * columns are set in that order.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel m = getModel();
		if (((BillModel) m).isFromImport()) {
			return;
		}
		updateCheckBars((String) m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
		// Clearing first and then setting initbook lets afterBindData reset the dirty flag, so
		// these setup writes do not count as user edits.
		clearPageCache();
		getPageCache().put("initbook", "true");
		
		long orgId = (long) m.getValue("org_id");
		this.getView().setEnable(Boolean.TRUE, new String[] { "booktype" });
		fillDefaultValue(m);

		if (this.orgPkList == null) {
			this.orgPkList = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.NEW);
		}
		IFormView view = this.getView();
		// No permitted org at all: the whole voucher panel is disabled and setup stops, so nothing
		// below runs with an empty list.
		if (this.orgPkList.isEmpty()) {
			view.setEnable(Boolean.FALSE, new String[] { "vpanel" });
			view.showTipNotification(ResManager.loadKDString(
					"不存在已建立账簿的核算组织，请先建立账簿信息", "VoucherEdit_1",
					"fi-gl-formplugin"));
			return;
		} else if (!this.orgPkList.contains(orgId)) {
			m.setValue("org", this.orgPkList.get(0));
		}
		// Currency, quantity and related columns start hidden. initOriAMO inside initBook shows
		// them again when an account needs them.
		visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price",
				"quantity", "expiredate", "businessnum", "ratetype");
		DynamicObject org = (DynamicObject) m.getValue("org");
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算组织为空！",
					"VoucherEdit_2", "fi-gl-formplugin"));
		} else {
			// The book type may come from the opener's parameters. setBook falls back to the first
			// book when it is null or unknown for the org.
			Long bookTypeId = (Long) map.get("booktype");
			initBook(org, bookTypeId);
		}

		// 新增状态下隐藏关联关系页签
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"relationtab" });
		}
		
		this.getView().setVisible(Boolean.FALSE, new String[]{"viewinvoice"});
		
		// The current user becomes both creator and submitter of a new voucher.
		this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
		this.getModel().setValue("submitter", RequestContext.get().getCurrUserId());
	}

	/**
	 * 按组织缓存账簿类型对应的账簿信息
	 */
    private Map<Long, DynamicObject> getBookType(DynamicObject org) {
		// Returns the org's books keyed by book type id, loading them once and keeping them in
		// bookMap. A null org gives an empty map, which setBook treats as having no book.
		if (null == org) {
			return Collections.emptyMap();
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String formId = formShowParameter.getFormId();
        long orgId = org.getLong("id");
        Map<Long, DynamicObject> bookTypeMap = bookMap.get(orgId);
        if (bookTypeMap == null) {
            List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
            QFilter f2 = new QFilter("org", "=", orgId);
            QFilter bookType = new QFilter("bookstype", "in", bookTypeIds);
            // The adjustment form sees only book types whose accounttype is "2".
            if ("gl_voucher_ajust".equals(formId)) {
				bookType.and(new QFilter("bookstype.accounttype", "=", "2"));
			}
            DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook",
            		"id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype",
                    new QFilter[]{f2, bookType}, "bookstype.accounttype");
            // A LinkedHashMap keeps the load order, sorted by bookstype.accounttype. setBook
            // relies on this when it takes the first value as the default book.
            bookTypeMap = new LinkedHashMap<>(books.length);
            for (DynamicObject dyn : books) {
                bookTypeMap.put(dyn.getLong("bookstype_id"), dyn);
            }
            bookMap.put(orgId, bookTypeMap);
        }
        return bookTypeMap;
    }

	/**
	 * Passes the raw import rows to the import handler before they are mapped onto vouchers.
	 */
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
			throw new KDBizException(String.join("\\n", errorMsgList.toArray(new String[0])));
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
		// Lets the import handler finish the imported voucher in the model once the data is in
		// place.
		voucherImportHandler.afterImportData(e, this.getModel());
	}

	/**
	 * Fills only blank source fields, so a voucher that arrived from another system keeps its own
	 * values. Blank values get source type "0", bill type gl_voucher and a fixed source-system id.
	 */
	private void fillDefaultValue(IDataModel m) {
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
		// The period and booked date must be settled before the original amounts and column
		// visibility are worked out from the entries.
		initPeriod(false);
		initOriAMO();
		initOriAmt();
	}

	/**
	 * 单据复制后重新初始化页面状态
	 */
	@Override
	public void afterCopyData(EventObject e) {
		// Resets page state after a copy: status bars, an editable book type, cleared caches with
		// the copy flag set, the template id removed, and then the period, account versions,
		// original amounts and rate types recomputed for the copy.
		IFormView view = getView();
		IDataModel model = getModel();
		updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
		// 复制时，账簿类型默认可编辑
		view.setEnable(Boolean.TRUE, new String[] { "booktype" });
		view.setVisible(Boolean.FALSE, new String[] { "reqtab" });
		clearPageCache();
		// Setting this flag before initPeriod lets initPeriod keep the copied booked date when it
		// is still accountable.
		getCacheManager().set(IS_COPY,Boolean.TRUE.toString());
		FormShowParameter form = this.getView().getFormShowParameter();
		// 清除残留的模板id
		form.getCustomParams().remove("voucheragainst");
		visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price",
				"quantity", "businessnum", "expiredate", "ratetype");
		
	    fillDefaultValue(model);
	    
	    DynamicObject nowPeriod = (DynamicObject)model.getValue("period");
	    if(nowPeriod == null) {
	    	view.showTipNotification(ResManager.loadKDString("凭证复制,期间数据已丢失,请检查数据是否异常！", "VoucherEdit_18",
	                "fi-gl-formplugin"));
	        return ;
	    }else {
	    	// A copy starts with no attachments.
	    	model.setValue("attachment", 0);
	    	
			initPeriod(false);
			// Accounts that are not valid in the copy's period are replaced before currency
			// columns are recomputed. updateEK collects whether any row changed, so the grid is
			// redrawn only once.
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
			// Rate types are set again after clearDisableData, since currencies may have been
			// cleared.
			rateManager.updateEntryRateType(getVoucherEditView());
			this.getModel().setValue("submitter", ContextUtil.getUserId());
		}
		this.suppAjusted();
	}

	/**
	 * 批量修改分录科目后刷新相关状态
	 */
	private void afterBatchUpdateEntryAccount() {
		// Recomputes column state after several entry accounts changed at once: currency columns,
		// assist-field enabling and the quantity columns.
		initOriAMO();
		setAssgrpEnable();

		setVisiblePQM();
	}

	/**
	 * Clears copied-over values that should not survive a copy: the isdap flag, and any currency
	 * or unit that is now disabled. Returns true when any row changed, so the caller redraws the
	 * grid.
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

    /**
     * Runs for each batch of rows sent to the client. Column and lock rules are applied to just
     * those rows, and then the rows are rebound so the client gets the values written here.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 根据业务裁剪外币录入方式
        rateManager.updateEntryRateType(getVoucherEditView(), e.getRows());
        initOriAMO(e.getRows());
        // 若不存在辅助项数据，则禁用辅助项录入框
        setAssgrpEnable(e.getRows());
        // 凭证字段映射DAP处理 Begin
        dapDeal(e.getRows());
        // 凭证字段映射DAP处理 End

        //消息中心
        VoucherEditNoticeUtils.afterEntryGridBindData(getView(), getValueGetter().getStatus(), e.getRows(), getCacheManager());
        //锁住内部往来单据分录行
        getReciprocalManager().lockEntry(getView(), getValueGetter(), getCacheManager(), e.getRows());

        //期末处理凭证特殊页面处理
        String sourceType = getView().getModel().getValue("sourcetype").toString();
        // Vouchers created by period-end processing get extra row locking.
        if(VoucherSourceType.fromEndingProcess(sourceType)) {
        	afterBindEndingProcessVch(sourceType , getView(), e.getRows().stream().map(RowDataEntity :: getDataEntity).iterator());
		}

        EntryGrid entryGrid = this.getControl("entries");
        // Binding values are rebuilt after the plugin has changed the rows. Sending the original
        // data would show values from before initOriAMO and the locks.
        List<List<Object>> rows = e.getRows().stream().map(dataEntity -> {
            BindingContext bindCtx = new BindingContext(dataEntity.getDataEntity().getDataEntityType(), dataEntity.getDataEntity(), dataEntity.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        // 将行数据回传到前端界面
        e.getData().put("rows", rows);
        getModel().updateEntryCache(getModel().getEntryEntity("entries"));

        IPageCache cache = getPageCache();
        // Outside row copying, the cached cash account count is dropped and recomputed by
        // dealCFTotal, so the totals follow the rows just bound.
        if (null == cache.get("copyline")){
            getPageCache().remove("cashAcctCount");
            dealCFTotal();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        IFormView view = getView();
        view.setVisible(false, "reqtab");
        // 清理缓存
        clearPageCache();
        FormShowParameter form = getView().getFormShowParameter();
        Map<String, Object> map = form.getCustomParams();
        map.remove("voucheragainst");

        // 设置默认不显示的列
        visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity", "businessnum", "expiredate", "ratetype");
        IDataModel dataModel = getModel();
        String billstatus = dataModel.getDataEntity().getString("billstatus");
        if ("C".equals(billstatus)) {
            // 隐藏提交按钮
            view.setVisible(false, "submit");
        }
        IPageCache pageCache = getPageCache();
        // 首次加载标识，在 afterBindData 中清除
        pageCache.put("firstLoad", "");
        DynamicObject book = (DynamicObject) dataModel.getValue("book");
        if (book == null) {
            getView().showTipNotification(ResManager.loadKDString("凭证加载账簿异常，账簿丢失！", "VoucherEdit_19",
                    "fi-gl-formplugin"));
            return;
        }
        DynamicObject curperiod = (DynamicObject) dataModel.getValue("period");
        if (curperiod == null) {
            getView().showTipNotification(ResManager.loadKDString("凭证加载,期间数据已丢失,请检查数据是否异常！", "VoucherEdit_20",
                    "fi-gl-formplugin"));
            return;
        }
        // Passing true keeps the stored booked date and period and only refreshes limits and
        // caches.
        initPeriod(true);
        // 支持录入根据具体业务裁剪币别、汇率类型、本位币金额、折算汇率、数量、计量单位、单价、结算方式展示
        rateManager.updateEntryRateType(getVoucherEditView());
        //费用项目、现金流量主表设置与分录联动
        entryFieldVisiableAndEnableManage();
        initOriAMO();
        initOriAmt();
        // 若不存在辅助项数据，则禁用辅助项录入框
        setAssgrpEnable();
        // 设置内部往来锁定
        lockReciprocalEntries();

        updateCheckBars((String) dataModel.getValue("ischeck"), "C".equals(dataModel.getValue("billstatus")));
        // 凭证字段映射DAP处理 Begin
        dapDeal();
        // 凭证字段映射DAP处理 End

        selectCurrenTab();

        afterLoadDataManage();

        //是否已补充资料调整
        suppAjusted();
    }

    /**
     * After a supplementary-data adjustment the whole advanced panel is read-only.
     */
    private void suppAjusted() {
        if(VoucherUtil.isSuppAdjusted(getModel())) {
            getView().showTipNotification(ResManager.loadKDString("凭证已进行补充资料调整，不允许编辑凭证。", "VoucherEdit_72", GLApp.instance.formpluginModule()));
            getView().setEnable(Boolean.FALSE, "advconap");
        }
    }

    private void afterLoadDataManage() {
        // Source type "c" hides the right panel entirely. Saved vouchers show the notice tab, and
        // audited ones also open the right panel.
        if("c".equals(getModel().getValue("sourcetype"))) {
            //不显示关联关系与消息中心
            getVoucherEditRightTabManager().setRightSplitPanelVisiable(false);
        }else {
            //关联关系tab
            getVoucherEditRightTabManager().setRelationTabVisiable();
            //消息中心
            Object status = getModel().getValue("billstatus");
            if(!"A".equals(status)) {
                getVoucherEditRightTabManager().setNoticeTabVisiable();
                VoucherEditNoticeUtils.lockEntryByNoticeCheckStatus(getView(), (String)status, getCacheManager());
                //已审核凭证，显示右侧面板
                if("C".equals(status)) {
                    getVoucherEditRightTabManager().setRightSplitPanelVisiable();
                }
            }
        }
    }

    /**
     * 获取当前页签需要的分录页
     *
     * @param col
     * @param grid
     */
    private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {

        // Counts the rows available in memory. Without split pages all rows count. With split
        // pages, set by the JVM property, the grid or the loadData flag, it is the page size
        // capped by the row count: a page of 50 with 30 rows gives 30, with 80 rows it gives 50.
        String split = System.getProperty("billmodel.splitpage");
        boolean billSplit = (getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE") != null)
                && (boolean) getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE");

        int size = 0;
        if ((!grid.isSplitPage() && !Boolean.parseBoolean(split)) && !billSplit) {
            size = col.size();
        } else {
            size = grid.getPageRow();

            if (size > col.size()) {
                size = col.size();
            }

        }

        return size;
    }

    /**
     * DAP handling for source type "4", outside view mode and before audit. It picks the best
     * field-mapping rule, caches the entry fields to lock, disables the header fields and locks
     * the isdap rows on the loaded page.
     */
    private void dapDeal() {
        IFormView view = getView();
        IDataModel model = getModel();

        if ("4".equals(model.getValue("sourcetype"))
                && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
                && !model.getValue("billstatus").equals("C")) {

            DynamicObject[] rules = getFitRule();
            // Preference is a bill-level match, then an app-level match, then a rule without apps.
            // A null rule means nothing is locked.
            DynamicObject rule = rules[2];
            if (rule == null) {
                rule = rules[1] == null ? rules[0] : rules[1];
            }

            if (null != rule) {
                // 查询引入字段规则
                DynamicObjectCollection enryField = rule.getDynamicObjectCollection("entryentity");

                List<String> head = new ArrayList<>(Arrays.asList(HEADFIELD));
                List<String> entry = new ArrayList<>(Arrays.asList(ENTRYFIELD));

                head.add("org");
                head.add("booktype");
                head.add("vouchertype");
                // Fields named by the rule are removed from both lists, so they stay editable.
                if (!enryField.isEmpty()) {
                    for (DynamicObject e : enryField) {
                        String field = e.getString("voucherfield");
                        head.remove(field);
                        entry.remove(field);
                    }
                }

                getPageCache().put("entry-field-key", SerializationUtils.toJsonString(entry));
                view.setEnable(false, head.toArray(new String[] {}));
                if (!entry.isEmpty()) {
                    EntryGrid grid = this.getView().getControl("entries");
                    DynamicObjectCollection col = model.getDataEntity(true).getDynamicObjectCollection("entries");
                    int size = getPageSize(col, grid);
                    // Only the rows within getPageSize are handled here. Rows bound later are
                    // handled by dapDeal(rows) through the cached field list.
                    for (int i = 0; i < size; i++) {
                        DynamicObject obj = col.get(i);
                        // 置灰
                        if (obj.getBoolean("isdap")) {
                            view.setEnable(false, i, entry.toArray(new String[] {}));
                        }

                        // 解锁
                        if (null == obj.getDynamicObject("account")) {
                            view.setEnable(true, "account", "assgrp", "measureunit", "price", "quantity", "currency");
                        }
                    }
                }
            }
        }
    }

    /**
     * entrygridbinddata dap管控逻辑处理
     *
     * @param rowdata
     */
    private void dapDeal(List<RowDataEntity> rowdata) {
        // Applies the cached lock list to one bound batch. It does nothing until the full dapDeal
        // has cached a list, and rows without isdap are left as they are.
        IFormView view = getView();
        IDataModel model = getModel();
        if ("4".equals(model.getValue("sourcetype"))
                && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
                && !model.getValue("billstatus").equals("C")) {
            final String json = getPageCache().get("entry-field-key");
            if (null != json) {
                @SuppressWarnings("unchecked")
                List<String> entryField = (List<String>) SerializationUtils.fromJsonString(json, List.class);
                if (!entryField.isEmpty()) {
                    for (RowDataEntity row : rowdata) {
                        final DynamicObject obj = row.getDataEntity();
                        final int rowIndex = row.getRowIndex();
                        if (obj.getBoolean("isdap")) {
                            view.setEnable(false, rowIndex, entryField.toArray(new String[] {}));
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the enabled field-mapping rules visible to the voucher's org and sorts them into the
     * three result slots by matching source system and source bill numbers.
     */
    private DynamicObject[] getFitRule() {
        IDataModel dataModel = getModel();
        final DynamicObject sys = (DynamicObject) dataModel.getValue("sourcesys");
        final DynamicObject sysBill = (DynamicObject) dataModel.getValue("sourcebilltype");
        final DynamicObject org = (DynamicObject) dataModel.getValue("org");

        final QFilter filter = BaseDataServiceHelper.getBaseDataFilter("ai_vchchangefield", org.getLong("id"));
        final QFilter fenable = new QFilter("enable", "=", "1");
        final DynamicObject[] rules = BusinessDataServiceHelper.load("ai_vchchangefield",
                "id, org, applyapp, applybill, entryentity.voucherfield", new QFilter[] { filter, fenable });

        // [0] 未指定业务系统 [1] 按业务系统 [2] 按业务单据
        final DynamicObject[] result = new DynamicObject[3];

        for (final DynamicObject o : rules) {
            final DynamicObjectCollection apps = o.getDynamicObjectCollection("applyapp");
            final DynamicObjectCollection bills = o.getDynamicObjectCollection("applybill");
            if (!apps.isEmpty()) {
                boolean appFit = false;
                for (final DynamicObject app : apps) {
                    final String num = app.getDynamicObject("fbasedataid").getString("number");
                    if (sys.getString("number").equals(num)) {
                        appFit = true;
                        break;
                    }
                }
                if (appFit) {
                    if (bills.isEmpty()) {
                        result[1] = o;
                    } else {
                        for (final DynamicObject bill : bills) {
                            final String billnum = bill.getDynamicObject("fbasedataid").getString("number");
                            if (billnum.equals(sysBill.getString("number"))) {
                                result[2] = o;
                                // A bill-level match is the most specific, so the search stops
                                // here, even if slot 1 is still empty.
                                return result;
                            }
                        }
                    }
                }
            } else {
                result[0] = o;
            }
        }
        return result;
    }

    /**
     * Releases all cached values for this page through the shared cache manager.
     */
    private void clearPageCache() {
        getCacheManager().releaseCache();
    }

    /**
     * For submitted vouchers (status B), locks rows whose reciprocal account has a reciprocal
     * record with status other than "0". The matching entry ids go to the cache as JSON so that
     * beforeDeleteRow can refuse to delete them.
     */
    private void lockReciprocalEntries() {
        IPageCache pageCache = getPageCache();
        String status = (String) getModel().getValue("billstatus");
        if ("B".equals(status)) {
            DynamicObjectCollection entries = getModel().getDataEntity()
                    .getDynamicObjectCollection("entries");

            List<Long> ids = new ArrayList<Long>(entries.size());
            for (DynamicObject entry : entries) {
                if (entry.getDynamicObject("account").getBoolean("accheck")) {
                    ids.add(entry.getLong("id"));
                }
            }

            if (!ids.isEmpty()) {
                Set<Long> idset = new HashSet<>();
                QFilter fentryId = new QFilter("voucherentry", "in", ids);
                QFilter fstatus = new QFilter("status", "!=", "0"); // 过滤条件
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", "voucherentry",
                        new QFilter[] { fentryId, fstatus }, null)) {
                    for (Row row : ds) {
                        idset.add(row.getLong("voucherentry"));
                    }
                }

                if (!idset.isEmpty()) {
                    final String jsonIdset = SerializationUtils.toJsonString(idset);
                    pageCache.put("isReciprocal_cache", jsonIdset);
                    // The counter follows the order of the entry collection, which is also the
                    // order of the grid rows.
                    int i = 0;
                    IFormView view = getView();
                    for (DynamicObject entry : entries) {
                        if (idset.contains(entry.getLong("id"))) {
                            view.setEnable(false, i, new String[] { "account", "assgrp", "oriamount", "businessnum",
                                    "currency", "creditlocal", "debitlocal" });
                        }
                        i++;
                    }
                }
            }
        }
    }

    /**
     * In draft or saved state, disables the assist field on rows whose account has no check items,
     * so dimensions cannot be entered where the account has none. Only the loaded page is scanned.
     */
    private void setAssgrpEnable() {
        String status = (String) getModel().getValue("billstatus");
        if ("B".equals(status) || "A".equals(status)) {
            DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection("entries");
            EntryGrid grid = this.getView().getControl("entries");
            int size = getPageSize(entries, grid);
            for (int i = 0; i < size; i++) {
                DynamicObject account = entries.get(i).getDynamicObject("account");
                if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
                    getView().setEnable(false, i, new String[]{"entries", "assgrp"});
                }
            }
        }
    }

    /**
     * Same rule as setAssgrpEnable, for one bound batch, using each row's own index.
     */
    private void setAssgrpEnable(List<RowDataEntity> rowData) {
        String status = (String) getModel().getValue("billstatus");

        if ("B".equals(status) || "A".equals(status)) {
            for (RowDataEntity row : rowData) {
                DynamicObject entry = row.getDataEntity();
                int index = row.getRowIndex();
                DynamicObject account = entry.getDynamicObject("account");
                if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
                    getView().setEnable(false, index, new String[]{"entries", "assgrp"});
                }
            }
        }
    }

    /**
     * Hides the book type only when the org has exactly one book and its type is accounttype "1".
     * Any other case shows the field.
     */
    private void setBookTypeVisable(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        Map<Long, DynamicObject> map = getBookType(org);
        IFormView view = getView();
        view.setVisible(
                (map.size() != 1 || !map.values().iterator().next().getString("bookstype.accounttype").equals("1")),
                "booktype");
    }

    /**
     * The assist column is shown by default. On audited vouchers it is hidden when no row has an
     * assist group.
     */
    private void hideFlex() {
        String status = (String) getModel().getValue("billstatus");
        getView().setVisible(true, "assgrp");
        if ("C".equals(status)) {
            DynamicObjectCollection entries = getModel().getDataEntity()
                    .getDynamicObjectCollection("entries");
            boolean isShowFlex = false;
            for (DynamicObject entry : entries) {
                if (entry.get("assgrp") != null) {
                    isShowFlex = true;
                    break;
                }
            }
            if (!isShowFlex) {
                getView().setVisible(false, "assgrp");
            }
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        // 禁结转来源单据的修改
        disableViewForCarryOver();
        // 进度条
        if (model.getValue("billstatus").equals("A")) {
            setProgressBar();
        }

        // 过账按钮
        boolean ispost = (boolean) model.getValue("ispost");
        getView().setEnable(ispost, new String[] { "bar_view1" });
        // 取消首次加载标记
        IPageCache pageCache = getPageCache();
        // Clearing both markers and the dirty flag here means that setup writes during create or
        // load do not prompt a save on close.
        if (pageCache.get("firstLoad") != null || pageCache.get("initbook") != null) {
            pageCache.remove("firstLoad");
            pageCache.remove("initbook");
            model.setDataChanged(false);
        }

        // 票据上显示或隐藏账簿
        setBookTypeVisable(model);
        // 设置默认选中第一行分录
        EntryGrid eg = this.getControl("entries");
        // Running the row-click logic before selecting row 0 fills the balance labels and the
        // cash-flow panel for that row.
        entryRowClick(new RowClickEvent(eg, 0)); // 设置选中第一行时的处理逻辑
        eg.selectRows(0);
        Image image = this.getControl("againstdisableimg");
        Boolean hasreverse = (Boolean) model.getValue("hasreverse");
        String status = (String) model.getValue("billstatus");
        Map<String, Object> props = new HashMap<>(1);
        props.put("zIndex", 1);

        // A reversed voucher shows its stamp image above the form. A void voucher (status D) shows
        // another stamp. Otherwise the stamp is hidden and put back under the other controls.
        if (Boolean.TRUE.equals(hasreverse)) {
            // 已冲销
            image.setUrl("/images/pc/other/cwy_ycx_110_110.png");
            getView().updateControlMetadata("againstdisableimg", props);
        } else if ("D".equals(status)) {
            // 作废
            image.setUrl("/images/pc/other/cwy_zf_110_110.png");
            getView().updateControlMetadata("againstdisableimg", props);
        } else {
            props.put("zIndex", 0);
            this.getView().setVisible(false, "againstdisableimg");
            getView().updateControlMetadata("againstdisableimg", props);
        }

        // 若为红冲凭证，隐藏分录行操作图标
        Boolean isreveses = (Boolean) model.getValue("isreverse");
        if (Boolean.TRUE.equals(isreveses)) {
            Map<String, Object> operateIconMap = new HashMap<>(1);
            operateIconMap.put("hasOperateIcon", false);
            this.getView().updateControlMetadata("entries", operateIconMap);
        }

        // 是否启用影像查看
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("billid", "=", this.getModel().getValue("id")));
        qFilters.add(new QFilter("billtype.number", "=", "gl_voucher"));
        qFilters.add(new QFilter("uploadway", "!=", "3"));
        boolean exsitImage = QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0]));
        getView().setEnable(exsitImage, "traceimageview");

        getVoucherEditView().setEpmShowBalanceBtnVisiable();
        //合计金额
        caclSumDebitLocalAmt();

      //期末处理凭证特殊页面处理
        String sourceType = getView().getModel().getValue("sourcetype").toString();
        // Runs the period-end row locks again on the full entry list after binding.
        if(VoucherSourceType.fromEndingProcess(sourceType)) {
        	afterBindEndingProcessVch(sourceType , getView(), this.getValueGetter().getVoucherEntries().iterator());
		}
    }
    
    // 来源类型为 "1" 时，锁定损益类科目所在的分录行
    private void afterBindEndingProcessVch(String sourceType , IFormView v , Iterator<DynamicObject> entryItr ) {
    	// For source type "1", rows whose account type is among the types with accounttype "4" get
    	// all entry fields disabled. The grid index is seq minus 1, so seq 3 locks row 2.
    	QFilter typeF = new QFilter("accounttype", "=", "4");
    	Set<Object> profitLossSet = BusinessDataServiceHelper.loadFromCache("bd_accounttype", new QFilter[] { typeF }).keySet();
		if("1".equals(sourceType)) {
			while(entryItr.hasNext()) {
				DynamicObject entryDyo = entryItr.next();
				if(profitLossSet.contains(entryDyo.get("account.accounttype.id"))) {
					int seq = entryDyo.getInt("seq");
					v.setEnable(false, seq - 1, Voucher.ENTRY_PROPS.toArray(new String[0]));
				}
			}
		}
    }

    /**
     * Picks the voucher's book from the org's books. It returns false and disables the panel when
     * the org has none. A reversal keeps the book it arrived with. Otherwise the requested type is
     * used when the org has it, or else the first book.
     */
    private boolean setBook(DynamicObject org, Long bookstypeId) {
        IDataModel model = getModel();
        Map<Long, DynamicObject> bookTypeMap = getBookType(org);
        IFormView view = getView();
        if (bookTypeMap.size() == 0) {
            String name = org == null ? "" : org.getString("name");
            view.showTipNotification(String.format(ResManager.loadKDString("%s没有可用的账簿数据，请先建账簿", "VoucherEdit_21",
                    "fi-gl-formplugin"), name));
            view.setEnable(false, "vpanel");
            view.setVisible(false, "booktype");
            return false;
        }

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object reverse = map.get("voucheragainst");
        if (reverse != null) {
            return true;
        }

        if (null != bookstypeId && bookTypeMap.get(bookstypeId) != null) {
            model.setValue("book", bookTypeMap.get(bookstypeId).getPkValue());
            model.setValue("booktype", bookstypeId);
        } else {
            DynamicObject book = bookTypeMap.values().iterator().next();
            model.setValue("book", book.getPkValue());
            model.setValue("booktype", book.getLong("bookstype_id"));
        }
        return true;
    }

    /**
     * Only when a book was set are its defaults and the period applied.
     */
    private void initBook(DynamicObject org, Long bookstypeId) {
        if (!setBook(org, bookstypeId)) {
            return;
        }
        setBookRef();
        initPeriodAndCurRef();
    }

    /**
     * Copies the book defaults onto the voucher: period, local currency and an enabled default
     * voucher type. A book without a current period disables the panel instead.
     */
    private void setBookRef() {
        IDataModel model = getModel();
        DynamicObject book = (DynamicObject) model.getValue("book");
        DynamicObject curperiod = book.getDynamicObject("curperiod");
        if (curperiod == null) {
            DynamicObject bookType = (DynamicObject) model.getValue("booktype");
            getView().showTipNotification(String.format(ResManager
                    .loadKDString("%s未设置当前期间！", "VoucherEdit_22", "fi-gl-formplugin", new Object[0]), bookType.getString("name")));
            getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
            return;
        }

        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object voucherAgainst = map.get("voucheragainst");
        // For a reversal only the period is adjusted, and only upward: a voucher period below the
        // current period is raised to it.
        if (voucherAgainst != null) {
            // 要录入的凭证期间如果小于当前期间，则设置为当前期间
            long voucherPeriod = ((DynamicObject) getModel().getValue("period")).getLong("id");
            if (voucherPeriod < curperiod.getLong("id")) {
                model.setValue("period", curperiod.getLong("id"));
            }
        } else {
            model.setValue("period", curperiod.getLong("id"));
            // 本位币显示核算账簿的本位币
            Long locCurId = book.getLong("basecurrency.id");
            model.setValue("localcur", locCurId);
            // 取核算账簿的默认凭证类型，已启用时才赋值
            DynamicObject defaultVoucherType = book.getDynamicObject("defaultvouchertype");
            if (defaultVoucherType != null) {
                boolean isEnable = BusinessDataServiceHelper
                        .loadSingleFromCache(defaultVoucherType.getPkValue(),
                                defaultVoucherType.getDataEntityType().getName(), "enable")
                        .getBoolean("enable");
                if (isEnable) {
                    model.setValue("vouchertype", Long.valueOf(defaultVoucherType.getLong("id")));
                }
            }
        }
    }

    /**
     * Settles the booked date and the period. With isLoad false it chooses a date: a copied date
     * if it is still accountable, then the system date if the settings allow it, then the system
     * date if it falls in the current period, else the period's last day.
     */
    private void initPeriod(boolean isLoad) {
        DynamicObject book = getValueGetter().getBook();
        DynamicObject curPeriodDynObj = book.getDynamicObject("curperiod");
        DataEntityPropertyCollection properties = curPeriodDynObj.getDataEntityType().getProperties();
        // The cached book may hold the current period without its dates. They are then reloaded
        // from the period table.
        if (!properties.containsKey("begindate") || !properties.containsKey("enddate")) {
            curPeriodDynObj = BusinessDataServiceHelper.loadSingleFromCache(curPeriodDynObj.get("id"), "bd_period",
                    String.join(",", "begindate", "enddate"));
        }
        DynamicObject periodTypeDynObj = book.getDynamicObject("periodtype");
        long periodTypeId = periodTypeDynObj.getLong("id");
        // 当前期间的开始日期和结束日期
        Date curPeriodBegin = curPeriodDynObj.getDate("begindate");
        Date curPeriodEnd = curPeriodDynObj.getDate("enddate");
        // 凭证实体上的记账日期
        Date bookDateFromEdit = getValueGetter().getBookDate();
        // 根据规则获取表单应该显示的记账日期
        Date bookDate = null;
        if (!isLoad) {
            // 拷贝凭证并且记账日期在可以记账的日期范围内，则沿用原凭证记账日期
            if (isCopy() && checkDateAccountable(bookDateFromEdit)) {
                bookDate = bookDateFromEdit;
            }
            // 正常流程
            if (bookDate == null) {
                Date systemTime = getSystemTime();
                // 1. 当启用凭证录入配置中的使用系统日期，且日期在可记账日期范围内，使用系统日期
                boolean isUseSysTime = getVoucherArgsSetting().getBoolean("isusesystime");
                if (isUseSysTime && checkDateAccountable(systemTime)) {
                    bookDate = systemTime;
                }
                // 2. 如果系统日期在当前期间则使用系统日期
                else if (isDateInRange(systemTime, curPeriodBegin, curPeriodEnd)) {
                    bookDate = systemTime;
                }
                // 3. 否则使用当前期间的最后一天日期
                else {
                    bookDate = curPeriodEnd;
                }
            }

            // A period already on the voucher is kept when it contains the chosen date. Otherwise
            // the period is looked up from the date, and when none exists an error is shown and
            // the panel disabled.
            long periodId = 0;
            DynamicObject periodDynObjOnEdit = getValueGetter().getPeriodDynObj();
            // 如果凭证实体上已有期间值，并且该期间包含最终确定的记账日期bookDate，则使用该值，而不是当前期间
            if (null != periodDynObjOnEdit) {
                Date begin = periodDynObjOnEdit.getDate("begindate");
                Date end = periodDynObjOnEdit.getDate("enddate");
                if (isDateInRange(bookDate, begin, end)) {
                    periodId = periodDynObjOnEdit.getLong("id");
                }
            }
            if (periodId == 0) {
                // 根据记账日期确定期间字段
                // 如果记账日期落入到当前期间
                if (isDateInRange(bookDate, curPeriodBegin, curPeriodEnd)) {
                    periodId = curPeriodDynObj.getLong("id");
                    // 如果记账日期未落入到当前期间
                } else {
                    DynamicObject period = GLUtil.getPeriodByDate(bookDate, periodTypeId);
                    if (period == null) {
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料",
                                        "VoucherEdit_44", "fi-gl-formplugin", new Object[0]),
                                periodTypeDynObj.getString("name")));
                        getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
                        return;
                    }
                    periodId = period.getLong("id");
                }
            }

            // 表单赋值
            getModel().beginInit();
            getModel().setValue("bizdate", bookDate);
            getModel().setValue("bookeddate", bookDate);
            getModel().setValue("period", periodId);
            getModel().endInit();
        }

        // 记账日期的最小可选日期为期初期间的开始日期
        DynamicObject startPeriod = book.getDynamicObject("startperiod");
        if (!startPeriod.getDataEntityType().getProperties().containsKey("begindate")) {
            startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPeriod.get("id"), "bd_period", "begindate");
        }
        Date startDate = startPeriod.getDate("begindate");
        DateEdit dateControl = (DateEdit) getView().getControl("bookeddate");
        dateControl.setMinDate(startDate);
        getView().updateView("bizdate");
        getView().updateView("bookeddate");
        getView().updateView("period");

        // For a copy whose chosen date differs from the copied business or booked date, the user
        // is asked whether to refresh rates.
        if (isCopy() && bookDate != null) {
            Date bizDateFromEdit = getValueGetter().getBizDate();
            if (bookDate.compareTo(bizDateFromEdit) != 0) {
                dateChangedUpdateRate(true);
            }
            if (bookDate.compareTo(bookDateFromEdit) != 0) {
                dateChangedUpdateRate(false);
            }
        }

        // Caches the ids of all periods containing the booked date for the period picker. Picking
        // is enabled only when more than one period matches and the voucher is not in the current
        // adjustment period.
        DynamicObjectCollection periodCollection = GLUtil.getPeriodByDate(getValueGetter().getBookDate(),
                String.join(",", "id", "name"), periodTypeId);

        DynamicObject periodOnEdit = getValueGetter().getPeriodDynObj();
        cachePeriodId(periodCollection,
                curPeriodDynObj.getLong("id") == periodOnEdit.getLong("id") && periodOnEdit.getBoolean("isadjustperiod"));

        // 将当前期间ID放入页面缓存
        String curPeriodIdStr = curPeriodDynObj.getString("id");
        // dealPeriod later loads the current period from this cache entry.
        if (curPeriodIdStr.isEmpty()) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s账簿对应当前期间异常，获取为空！", "VoucherEdit_24",
                            "fi-gl-formplugin", new Object[0]), book.getString("name")));
            return;
        }
        getPageCache().put("book_curperiod", curPeriodIdStr);
    }

    /**
     * Delegates column visibility and width to the shared helper. configIndex chooses the width
     * setup used there.
     */
    private void visibleAndWidth(boolean value, int configIndex, String... keys) {
        VoucherEditVisibleHelper.setVisibleAndWidth(getView(), configIndex, value, keys);
    }

    // 设置数据之前所做的事情
    @Override
    public void beforeBindData(EventObject e) {
        // 初始化用户数据
        initUserInfo();
        // 设置凭证字/号的标题
        BasedataEdit vouType = (BasedataEdit) getView().getControl("vouchertype");
        // Before binding: loads user names and like counts, renames the voucher type caption,
        // marks the assist page as collapsed and sets the assist column visibility.
        vouType.setCaption(new LocaleString(ResManager.loadKDString("凭证字号", "VoucherEdit_25", "fi-gl-formplugin",
                new Object[0])));
        // 设置辅助核算页默认为收起状态
        getPageCache().put("isShow", "false");
        hideFlex();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        EntryGrid grid = (EntryGrid) this.getControl("entries");
        int[] rows = grid.getSelectRows();
        // Inserting, moving, deleting and filling act on one row, so they are disabled while
        // several rows are selected.
        if (rows.length > 1) {
            getView().setEnable(Boolean.valueOf(false),
                    new String[] {"entrydel", "entryin", "entryup", "entrydown", "fillentry"});
        } else {
            getView().setEnable(Boolean.valueOf(true),
                    new String[] {"entrydel", "entryin", "entryup", "entrydown", "fillentry"});
        }
        // 重复点击，直接返回，不需要进行后续行为
        String rowStr = String.valueOf(evt.getRow());
        // Clicking the same row again returns early. Callers that need a full refresh remove the
        // entryRowClick cache entry before calling.
        if (rowStr.equals(getCacheManager().get("entryRowClick"))) {
            return;
        }
        getCacheManager().set("entryRowClick", rowStr);
        Control control = (Control) evt.getSource();
        String entryname = control.getKey();
        IFormView view = this.getView();
        if ("entries".endsWith(entryname)) {
            int entryRowCount = model.getEntryRowCount("entries");
            if (evt.getRow() >= entryRowCount) {
                return;
            }

            // The panel writes header fields. Restoring the dirty flag keeps a plain click from
            // marking the voucher as modified.
            boolean old = model.getDataChanged();
            // 点击行重新计算现金流量合计
            dealCFTotal();
            dealCashFlowPanel(evt.getRow());
            // 设置回点击行之前修改状态
            if (!old) {
                model.setDataChanged(false);
            }

            String status = (String) model.getValue("billstatus");
            if ("A".equals(status) || "B".equals(status)) {
                // 填充同组下的字段
                fieldAutoFill(evt.getRow());
            }

            VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(evt, getView(),
                    (Long) model.getValue(GLField.id_("org")), status);

            // 点击行的时候设置余额
            if (evt.getRow() != -1) {
                // The side comes from the credit amount: credit 0 shows the debit total, any other
                // value shows the credit total.
                String baldc = ((BigDecimal) model.getValue("creditlocal", evt.getRow())).compareTo(BigDecimal.ZERO) == 0
                        ? "debit"
                        : "credit";

                this.setBalance(evt.getRow(), baldc);

            }
            // 清空余额标签
            this.setLabelText("ballab", "");
            this.setLabelText("endbal", "");

            // 设置现金流量项目只读 BEGIN
            // 当前行isdap为真且非查看状态时，按缓存集合entry-field-key处理
            if (evt.getRow() != -1 && (boolean) model.getValue("isdap", evt.getRow())
                    && getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                String json = this.getPageCache().get("entry-field-key");
                if (null != json) {
                    List<String> entryField = (List<String>) SerializationUtils.fromJsonString(json, List.class);
                    // 且当前行科目不为空
                    if (null != model.getValue("account", evt.getRow())) {
                        // 如果存在现金流量项目
                        if (entryField.contains("maincfitem")) {
                            // 则设置只读
                            view.setEnable(Boolean.valueOf(false), new String[] {"maincf", "maincfamt"});
                        }
                        // 如果存在现金流量辅助核算项
                        if (entryField.contains("maincfassgrp")) {
                            view.setEnable(Boolean.valueOf(false), new String[] {"mcfassgrp"});
                        }
                        // 如果存在附表现金流量项目
                        if (entryField.contains("suppcfitem")) {
                            // 则设置只读
                            view.setEnable(Boolean.valueOf(false), new String[] {"suppcf", "suppcfamt"});
                        }
                    }
                }
            }
            // 设置现金流量项目只读 END
        }
    }

    // 返回当前tab页显示的字符
    private String getCurTabText(String baldc) {
        // Label text for the running total, picked by side: "credit" gives the credit caption,
        // anything else the debit caption.
        return baldc.equals("credit")
                ? ResManager.loadKDString("当前科目贷方合计：", "VoucherEdit_26", "fi-gl-formplugin", new Object[0])
                : ResManager.loadKDString("当前科目借方合计：", "VoucherEdit_27", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * Shows the voucher's running local total for the row's account on the given side. The JSON
     * map is built from the voucher summary on first use and cached. A missing key shows zero,
     * formatted at the local currency's precision.
     */
    private void setBalance(int index, String baldc) {
        IPageCache pc = getPageCache();
        IDataModel model = getModel();
        String balcache = pc.get("local-bal-key");
        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        // 如果当前行没有科目
        if (null == acct) {
            this.setLabelText("curlab", "");
            this.setLabelText("curbal", "");
            return;
        }
        String tab = this.getCurTabText(baldc);
        this.setLabelText("curlab", tab);

        String accNum = acct.getString("number");
        DynamicObject loccur = (DynamicObject) model.getValue("localcur");
        int amtprecision = loccur.getInt("amtprecision");

        BigDecimal bal;
        if (null == balcache) {
            Map<String, String> map = (Map<String, String>) this.getVoucherEditView().getVoucherEditSummry()
                    .getAccountSum();
            pc.put("local-bal-key", SerializationUtils.toJsonString(map));
            bal = map.get(accNum + ":" + baldc) == null ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc));
            this.setLabelText("curbal", this.getUserFormatter().formatAmount(bal, "", amtprecision));
        } else {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(balcache, Map.class);
            bal = map.get(accNum + ":" + baldc) == null ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc).toString());
            this.setLabelText("curbal", this.getUserFormatter().formatAmount(bal, "", amtprecision));
        }
    }

    /**
     * A double-click on a debit or credit cell of a draft or saved voucher moves the amount from
     * the other side into the clicked cell.
     */
    public void entryRowDoubleClick(RowClickEvent e) {
        String status = (String) getModel().getValue("billstatus");
        // 仅在单据状态为A或B时双击生效
        if (status.equals("A") || status.equals("B")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
            String nameField = entryGrid.getEntryState().getFocusField();
            // 判断是否为借贷方金额字段
            switch (nameField) {
                case "debitlocal":
                    this.exchangeAmt("debitlocal", "creditlocal", e.getRow());
                    break;
                case "creditlocal":
                    this.exchangeAmt("creditlocal", "debitlocal", e.getRow());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 在分录行中，当source上的金额为空或0且target上的金额不为0时，交换两个字段的值
     *
     * @param source
     * @param target
     * @param row
     */
    private void exchangeAmt(final String source, final String target, final int row) {
        // 分录行的公告检查状态为真时不处理
        if (getVoucherEditRightTabManager().getEntryRowNoticeCheckStatus(row)) {
            // With source 0 and target 50, the swap writes 50 to source and 0 to target. A row
            // locked by a checked notice, or one where both sides are filled, is left alone.
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
        BigDecimal sourceAmt = (BigDecimal) entryGrid.getModel().getValue(source, row);
        BigDecimal targetAmt = (BigDecimal) entryGrid.getModel().getValue(target, row);
        if ((sourceAmt == null || sourceAmt.signum() == 0) && targetAmt != null && targetAmt.signum() != 0) {
            entryGrid.getModel().setValue(target, sourceAmt, row);
            entryGrid.getModel().setValue(source, targetAmt, row);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String key = e.getProperty().getName();
        if (null == key || "entrydc".equals(key)) {
            return;
        }
        // 记账日期改变
        if ("bookeddate".equals(key)) {
            dealPeriod(e);
        }
    }

    /**
     * Replaces entry accounts that are not available in the voucher's current period and table
     * with their version there. The assist group is remapped, or the account cleared when no
     * replacement exists. Returns true when any row changed.
     */
    private boolean updateAccountVersion(IDataModel model) {
        long orgId = getValueGetter().getOrgId();
        long bookTypeId = getValueGetter().getBookTypeId();
        long periodId = getValueGetter().getPeriodId();
        DynamicObject periodDyn = getValueGetter().getPeriodDynObj();
        // 获取当前期间的开启的科目表
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        int rowIndex;
        long curAccTableId;
        DynamicObjectCollection vchEntryColl = model.getEntryEntity("entries");
        // 收集凭证分录中的科目id，再找出在该期间可用的科目id
        Set<Long> accountIdSet = vchEntryColl.stream().map(x->x.getLong("account.id"))
                .collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", accountIdSet);
        Set<Long> accountAvailableIdSet = AccountUtils
                .getAccountIdSet(orgId, accountTableId, periodId, true, idFilter);
        // 分录是否有更新科目
        boolean isUpdateEntry = false;
        // 用于缓存查询过的替换科目
        Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey
                .getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT),Map.class);
        Map<String, Long> assgrpReplaceMap = (Map<String, Long>) LocalCacheHelper
                .get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE),Map.class);
        for (DynamicObject vchEntryDyn : vchEntryColl) {
            // Rows are addressed by seq minus 1. Rows with seq 0 or without an account are
            // skipped.
            rowIndex = vchEntryDyn.getInt("seq") - 1;
            if (rowIndex < 0) {
                continue;
            }
            DynamicObject curAccDyn = vchEntryDyn.getDynamicObject("account");
            if (curAccDyn == null) {
                continue;
            }
            // 判断原有科目在该会计期间的版本是否可用
            boolean isAccAvailable = accountAvailableIdSet.contains(curAccDyn.getLong("id"));
            if (!isAccAvailable) {
                curAccTableId = curAccDyn.getLong("accounttable.id");
                long accMasterId = curAccDyn.getLong("masterid");
                // 查询替换科目
                AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, accMasterId, curAccTableId,
                    accountTableId, null, periodDyn, bookTypeId, curAccDyn, 0L);
                param.getCustomAccountFilterList().add(new QFilter("ismanual", "=", Boolean.TRUE));
                // 替换科目的缓存键
                String accountKey = AccountRefUtils.getVersonKey(new Object[] {orgId, accMasterId, periodDyn.getLong(
                     "id")});
                DynamicObject accountInfo = null;
                if (accountReplaceMap != null){
                    accountInfo = accountReplaceMap.get(accountKey);
                } else {
                    accountReplaceMap = new HashMap(10);
                }
                // 科目表版本替换时的默认辅助核算
                AssGrpDefaultVal tableVersonDefaultAssgrp = null;
                if (accountInfo == null) {
                    // When the account belongs to another table, the table-aware lookup is used,
                    // and it also returns default assist values for the new table.
                    boolean isTableVersion = curAccDyn.getLong("accounttable.id") != accountTableId;
                    if (isTableVersion){
                        accountInfo = AccountRefUtils.getCurAccountContainTable(param);
                        tableVersonDefaultAssgrp = param.getAssgrpDefVal();
                    } else {
                        accountInfo = AccountRefUtils.getCurAccount(param);
                    }
                    accountReplaceMap.put(accountKey, accountInfo);
                    // No replacement: the account is cleared and the row counted as changed.
                    if (accountInfo == null) {
                        this.getModel().setValue("account", null, rowIndex);
                        isUpdateEntry = true;
                        continue;
                    }
                }
                // 辅助核算组替换
                long newAssgrpId = 0;
                long oldAssgrpId = 0;
                String oldAssgrpJsonValue = null;
                // For assist accounts, the old group id and its JSON value are mapped to a group
                // valid for the new account. A result of 0 clears the row's group.
                if (accountInfo.getBoolean("isassist")) {
                    DynamicObject assgrpDynObj = vchEntryDyn.getDynamicObject("assgrp");
                    if (assgrpDynObj != null) {
                        oldAssgrpId = assgrpDynObj.getLong("id");
                        oldAssgrpJsonValue = assgrpDynObj.getString("value");
                    }
                    newAssgrpId = AccountRefUtils.getAssgrpReplaceId(oldAssgrpId, oldAssgrpJsonValue, accountInfo,
                            orgId, accMasterId, assgrpReplaceMap, tableVersonDefaultAssgrp, periodId);
                }
                model.setValue("account", accountInfo.getLong("id"), rowIndex);
                isUpdateEntry = true;

                // 设置辅助核算组赋值
                if (newAssgrpId == 0) {
                    model.setValue("assgrp", null, rowIndex);
                } else {
                    setAccountFlexValue(rowIndex, newAssgrpId);
                }
            }
        }
        // Stores the caches of replacements and assist groups for later lookups.
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE), assgrpReplaceMap);
        return isUpdateEntry;
    }

    /**
     * When the updaterate setting is on, asks whether to refresh rates for the new date. A Yes
     * comes back through confirmCallBack under changeRateByNewDate.
     */
    private void dateChangedUpdateRate(boolean isBizDate) {
        if (updateRate()) {
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("是否根据最新日期更新汇率？", "VoucherEdit_28", "fi-gl-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("changeRateByNewDate", this));
        }
    }

	
	

	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IPageCache cache = this.getPageCache();
		// copyLine sets this marker while it writes copied values, so those writes do not start
		// linkage or presets.
		if (null != cache.get("copyline")) {
			return;
		}
		String key = e.getProperty().getName();
		if (key == null) {
			return;
		}
		if (key.equals("entrydc")) {
			return;
		}
		ChangeData[] data = e.getChangeSet();
		IDataModel m = this.getModel();

		if (key.equals("period")) {
			int rowCount = m.getEntryRowCount("entries");
			// Account replacement is attempted only for vouchers with at most 100 rows. The result
			// is kept for the booked-date branch to refresh the grid.
			if (rowCount <= 100) {
				accVerUpdateView= this.updateAccountVersion(m);
			}
		}

		if (key.equals("bookeddate")) {
			// A cleared booked date is put back to its old value.
			if (data[0].getNewValue() == null) {
				m.setValue("bookeddate", data[0].getOldValue());
				return;
			}
			// 账簿日期触发更新汇率
			if (!VoucherEditArgHelper.isBizDateCtrlRate(this.getModel())) { // 控制参数：凭证业务日期控制汇率生效
				rateManager.updateEntryRateType(this.getVoucherEditView(), (Date) data[0].getNewValue());
				if (updateRate())
					this.getView().showConfirm(
							ResManager.loadKDString("是否根据最新日期更新汇率？",
									"VoucherEdit_28", "fi-gl-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("changeRateByNewDate", this));
			}
			// After accounts were replaced, the grid is redrawn and the booked date written again
			// inside init, so the redraw cannot lose it. Row 0 is then clicked and selected.
			if (accVerUpdateView) {
				this.getView().updateView("entries");
				m.beginInit();
				m.setValue("bookeddate", data[0].getNewValue());
				m.endInit();
				this.getView().updateView("bookeddate");
				this.afterBatchUpdateEntryAccount();
				EntryGrid eg = this.getControl("entries");
				this.entryRowClick(new RowClickEvent(eg, 0));
				eg.selectRows(0);
				accVerUpdateView=false;
			}
		} 
		// When the business date controls rates, it updates rate types and may prompt for a rate
		// refresh. The shared change manager handles the business date in every case.
		if (key.equals("bizdate")) {
			Object newValue =  data[0].getNewValue();
			if(newValue!=null) {
				if (VoucherEditArgHelper.isBizDateCtrlRate(this.getModel()))  // 控制参数：凭证业务日期控制汇率生效
					rateManager.updateEntryRateType(this.getVoucherEditView(), (Date) newValue);
			}

			VoucherEditPropertyChangeManager.propertyChanged(e,this.getView(),this.getModel(),this.getPageCache());
			if (updateRate()) {
			    if (VoucherEditArgHelper.isBizDateCtrlRate(this.getModel())) // 控制参数：凭证业务日期控制汇率生效
			    	this.getView().showConfirm(
			    			ResManager.loadKDString("是否根据最新日期更新汇率？",
									"VoucherEdit_28", "fi-gl-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("changeRateByNewDate", this));
			}

		}
		// A book type cannot be cleared. Switching it looks up the org's book for the new type,
		// reapplies book defaults and the period, and then recreates all entries empty, since
		// accounts belong to a book.
		if (key.equals("booktype")) {
			DynamicObject bookType = (DynamicObject) data[0].getNewValue();
			if (null == bookType) {
				this.getView().showTipNotification(
						ResManager.loadKDString("账簿不允许清空。",
								"VoucherEdit_29", "fi-gl-formplugin", new Object[0]));
				m.setValue("booktype", data[0].getOldValue());
				return;
			}
			DynamicObject org = (DynamicObject) m.getValue("org");
			// 根据账簿类型和核算组织查找账簿
			QFilter[] filter = {new QFilter("bookstype", "=", bookType.getLong("id")),
					new QFilter("org", "=", org.getLong("id"))};

			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", filter);
			if (book != null) {
				m.setValue("book", book.getLong("id"));
			}
			//set参考信息本位币币别
			this.setBookRef();
			this.initPeriodAndCurRef();
			this.clearAcct();// 切换完账簿字段之后,清空所有分录的科目字段
		}
		int index = data[0].getRowIndex();
		int curIndex = m.getEntryCurrentRowIndex("entries");
		// Changes on rows other than 0 move the current row to the changed row, so later reads
		// without a row index refer to it.
		if (index != -1 && index != 0 && index != curIndex) {
			curIndex = index;
			m.setEntryCurrentRowIndex("entries", index);
		}
		// Header-only changes on a new voucher arrive with no current row and stop here.
		if (curIndex == -1) { // 在新增凭证时处理赋值单据类型的时候  有可能F7
			return;
		}
		
		switch (key) {
			case "debitlocal": {
				// Debit amounts feed the cash and P&L totals with factor 1, credit amounts with
				// factor -1.
				this.collectTotalAmt(data, BigDecimal.valueOf(1));
				this.changedLinkDeal("debitlocal", data);

				BigDecimal debitlocalDRLOC =data[0].getNewValue()==null?BigDecimal.ZERO: (BigDecimal)data[0].getNewValue();	
				BigDecimal debitlocalDRLOCOld =data[0].getOldValue()==null?BigDecimal.ZERO: (BigDecimal)data[0].getOldValue();	
				// Cash-flow items are preset only when the debit goes from zero to non-zero, so
				// editing an existing amount keeps the chosen item.
				if(debitlocalDRLOC.signum() !=0 &&  (debitlocalDRLOCOld.compareTo(BigDecimal.ZERO) == 0)){
				this.dealCashFlowPanel(index); // 如果修改了本位币借方,根据参数预设现金流量值
				this.presetCashFlowItem(m, index, "debitlocal"); // 如果修改了本位币借方,根据参数预设现金流量值
				}
				// The row's cash-flow amount follows the new debit, and adjustment rows recompute
				// their supplementary amount.
				this.changeMainAmt(m, index);// 如果修改了本位币借方,根据参数预设现金流量值
				this.changeAdjustMentAmt(m, index);// 如果修改了本位币借方,根据参数预设调整性分录
				// 更新借方余额、当前余额、期末余额
				this.updateAccountBalanceAfterPropeytyChange(index, "debit", data); // 更新合计借方
				// 累计本位币借方
				this.caclSumDebitLocalAmt();

				break;
			}
			case "creditlocal": {
				this.collectTotalAmt(data, BigDecimal.valueOf(-1));
				this.changedLinkDeal("creditlocal", data);
				
				BigDecimal creditlocalCRLOC =data[0].getNewValue()==null?BigDecimal.ZERO: (BigDecimal)data[0].getNewValue();
				BigDecimal creditlocalCRLOCOld =data[0].getOldValue()==null?BigDecimal.ZERO: (BigDecimal)data[0].getOldValue();
				// Same preset rule as for debit: only a credit that moves from zero to non-zero
				// triggers it.
				if(creditlocalCRLOC.signum() !=0 && creditlocalCRLOCOld.compareTo(BigDecimal.ZERO) == 0){
				this.dealCashFlowPanel(index);
				// 如果修改了本位币贷方,根据参数预设现金流量值
				this.presetCashFlowItem(m, index, "creditlocal");
				}
				this.changeMainAmt(m, index);// 如果修改了本位币贷方,根据参数预设现金流量值
				this.changeAdjustMentAmt(m, index);// 如果修改了本位币贷方,根据参数预设调整性分录
				// 更新贷方余额、当前余额、期末余额
				this.updateAccountBalanceAfterPropeytyChange(index, "credit", data);
				break;
			}
			case "oriamount": {
				this.changedLinkDeal("oriamount", data);
				break;
			}
			case "localrate":// 修改本位币汇率
				this.changedLinkDeal("localrate", data);
				break;
			
			case "currency":    //问题处理 更改了币别的时候需要根据参数来处理汇率和频率  
				// A new currency first resets the row's rate type, then gets a rate through
				// changedCurrency. Its business-number record is cleared.
				rateManager.setRateType(index, this.getVoucherEditView()); // 问题处理
				this.changedLinkDeal("currency", data);
				this.clearBizNumRecord(index);
				//如果更换科目了，走这里的逻辑
				if(this.getVoucherEditView().isAccountChanged()) {
					//更换科目的时候   
					VoucherEditPropertyChangeManager.propertyChanged(e,this.getView(),this.getModel(),this.getPageCache());
				}		
				break;
			case "account": {
				// The flag marks an account change in progress, so the currency and assist-group
				// changes made here skip their own handling. It is reset to null near the end of
				// this branch.
				this.getVoucherEditView().setAccountChanged(Boolean.TRUE); // 问题处理 更换科目时需要做标识  更好的处理币别
				IPageCache pc = this.getPageCache();
				String balcache = pc.get("local-bal-key");
				// 更换科目 需要进行借贷金额是否为0  可能影响后续的逻辑
				int rowInt = data[0].getRowIndex();
				Map<String, Object> balance;
				if (null == balcache) {
					balance = new HashMap<>();
				} else {
					balance = SerializationUtils.fromJsonString(balcache, Map.class);
				}
				m.setValue("assgrp", null, rowInt);
				// The old account's share is taken out of the cached totals first, and the new
				// account's share added back after the follow-up writes.
				subtractBalace(rowInt, balance, data);
				this.collectTotalAmt(e.getChangeSet());
					//更换科目的时候，去设置币别  之前的逻辑会有问题
				this.initCurrency(e);
				this.getVoucherEditView().autoSetAssistValue(rowInt);
				DynamicObject account = (DynamicObject) data[0].getNewValue();
				DynamicObject oldAccount = (DynamicObject) data[0].getOldValue();
				// 辅助核算启用判断
				this.setEnableAssgrpp(account, rowInt);
				this.changedAcct(data);
				this.setMeasureunit(account, rowInt);//设置计量单位
				this.setVisiblePQM();
				this.setVisableEB(account, rowInt);//设置往来业务编码
				
				// Clearing the account also drops the row's cached preset, so a later account gets
				// presets again.
				if (account == null) {
					this.clearPresetCashInfo(new int[]{rowInt});
				}

				this.dealCashFlowPanel(rowInt);// 现金流量处理逻辑
				this.represetAccount(m, index, account, this.isChangeType(oldAccount, account));// 更换科目，重新预设分录
				// 更新账簿余额
				this.addBalace(rowInt, balance, data);
				// With auto-balance on, the row gets the amount that balances the other rows.
				this.autoBalanceAfterAcctChanged(account,rowInt); // 如果更换科目,自动生成平衡这个分录
				this.getVoucherEditView().setAccountChanged(null);
				this.clearBizNumRecord(rowInt); // 问题处理 重新选择科目  涉及fi系列逻辑  
				
				break;
			}
			case "maincf": {// 现金流量值
				// While the page is loading or the panel is being filled, header cash-flow changes
				// are not copied back to the row.
				if (this.isIgnore()) {
					return;
				}
				this.updateMainCFRef(data, curIndex);
				this.saveCashFlow("maincfitem", data[0].getNewValue(), curIndex);
				this.autoSetAssgrp(data[0], curIndex);
				VoucherEditPropertyChangeManager.propertyChanged(e,this.getView(),this.getModel(),this.getPageCache());
				
				break;
			}
			case "mcfassgrp": {
				if (this.isIgnore()) {
					return;
				}
				this.saveCashFlow("maincfassgrp", data[0].getNewValue(), curIndex);
				break;
			}
			case "suppcf": {// 现金流量项目
				if (this.isIgnore()) {
					return;
				}
				// In adjustment mode the supplementary fields are computed by changeAdjustMentAmt
				// and not copied from the header.
				if (this.getPageCache().get("adjustment") != null) {
					return;
				}
				this.updateSuppCFRef(data, curIndex);
				this.saveCashFlow("suppcfitem", data[0].getNewValue(), curIndex);
				break;
			}
			case "maincfamt": {// 现金流量本位币
				if (this.isIgnore()) {
					return;
				}

				this.saveCashFlow("maincfamount", data[0].getNewValue(), curIndex);
				// 如果附表项目有值,按主表金额更新附表
				if (m.getValue("suppcf") != null) {
					updateSuppFromMain((BigDecimal) data[0].getNewValue(), curIndex);
				}
				
				break;
			}
			case "suppcfamt": {
				if (this.isIgnore()) {
					return;
				}
				if (this.getPageCache().get("adjustment") != null) {
					return;
				}
				this.saveCashFlow("suppcfamount", data[0].getNewValue(), curIndex);
				break;
			}
			case "maincfamount": {
				if (this.isIgnore()) {
					return;
				}
				// 改本币也要改本币的未分配
				this.changeCFUnused(data, "cashunused", index);
				break;
			}
			case "suppcfamount": {
				if (this.isIgnore()) {
					return;
				}
				this.changeCFUnused(data, "plunused", index);
				break;
			}
			case "price": {// 单价 数量
				// 账龄分析设置某些字段为计算过程中的值，之后不需要做后续计算
				BigDecimal quantity = (BigDecimal) m.getValue("quantity", index);
				// Quantity and price drive the original amount unless the last change came from
				// the original amount, in which case the marker is closed and the chain stops. For
				// example, price 12.5 with quantity 8 writes 100 to the original amount.
				int field = getChangeField(this.getQtyPriceKey(index));
				setChangeField(this.getQtyPriceKey(index), CHANGED_PRICE);
				if (field == CHANGED_ORI) {
					setChangeField(this.getQtyPriceKey(index), CHANGED_FINISH);
				} else if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
				} else {
					BigDecimal price = (BigDecimal) m.getValue("price", index);
					BigDecimal oriamount = quantity.multiply(price);
					m.setValue("oriamount", oriamount, index);
				}
				break;
			}
			case "quantity": {
				// 计算公式:原币金额=单价*数量
				BigDecimal price = (BigDecimal) m.getValue("price", index);
				// Same rule as for price: quantity 8 at price 12.5 writes an original amount of
				// 100, and a zero or empty price writes nothing.
				int field = getChangeField(this.getQtyPriceKey(index));
				setChangeField(this.getQtyPriceKey(index), CHANGED_QTY);
				if (field == CHANGED_ORI) {
					setChangeField(this.getQtyPriceKey(index), CHANGED_FINISH);
				} else if (price == null || price.compareTo(BigDecimal.ZERO) == 0) {
				} else {
					BigDecimal quantity = (BigDecimal) m.getValue("quantity", index);
					BigDecimal oriamount = quantity.multiply(price);
					m.setValue("oriamount", oriamount, index);
				}

				break;
			}
			case "edescription":
				IDataModel model = this.getModel();
				// 清除辅助核算录入的脏数据
				DynamicObject entryRow = model.getEntryRowEntity("entries", index);
				DynamicObject accountVal = entryRow.getDynamicObject("account");
				// A row without an account clears its modified state, so a description alone does
				// not keep stray assist edits dirty.
				if (accountVal == null) {
					entryRow.getDataEntityState().setBizChanged(false);
				}
				
				// Only new vouchers look for a template matching the description.
				if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
					return;
				}
				checkVchTem(data, index); // 如果更改摘要, 检查是否有模板
				break;
			case "assgrp": {
				// Setting the same assist group again does nothing.
				if (data[0].getOldValue() != null && data[0].getNewValue() != null) {
					long oldId = ((DynamicObject) data[0].getOldValue()).getLong("id");
					long newId = ((DynamicObject) data[0].getNewValue()).getLong("id");
					if (oldId == newId) {
						break;
					}
				}
				this.clearBizNumRecord(data[0].getRowIndex()); // 问题处理
				// During an account change the group was set by that change, and the cash-flow
				// presets are handled there.
				if(this.getVoucherEditView().isAccountChanged()) {    //问题处理 因为在汇率 币别的时候 走的是这个方式对汇率参数的处理
					break;
				}
				
				BigDecimal creditlocalACC = (BigDecimal) m.getValue("creditlocal", index);// 本位币贷方
				BigDecimal debitlocalACC = (BigDecimal) m.getValue("debitlocal", index);// 本位币借方
				// Presets need an account and a non-zero amount. The amount side picks the
				// direction: credit when credit is non-zero, else debit.
				if (m.getValue("account", index) == null
						|| (creditlocalACC.signum() == 0 && debitlocalACC.signum() == 0)) {
					break;
				}
				long orgId = (long) m.getValue("org_id");
				// With updatecfitem off, items are preset only for rows that have neither a main
				// nor a supplementary item yet.
				boolean updateCfitem = SystemParamHelper.getBooleanParam("updatecfitem", orgId, true);
				if (!updateCfitem) {
					Object maincf = m.getValue("maincfitem",data[0].getRowIndex());
					Object suppcf = m.getValue("suppcfitem",data[0].getRowIndex());
					if(maincf == null && suppcf == null) {
						String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
						this.presetCashFlowItem(m, index, amtfield);
					};
					break;
				}
				String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
				this.presetCashFlowItem(m, index, amtfield);
				
				break;			}
			case "measureunit":
				// Clearing the unit also zeroes the quantity and the price.
				if (null == data[0].getNewValue()) {
					m.setValue("quantity", 0, index);
					m.setValue("price", 0, index);
				}
				break;
			default:

				// 辅助核算过滤
				if (key.startsWith("$$")) {
					VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(), e.getChangeSet()[0].getNewValue(), key, getModel());
					if(key.startsWith("$$assgrp__")) {
						// 特殊处理 如果是个案核算核算特殊处理
						VoucherEditPropertyChangeManager.propertyChanged(e,this.getView(),this.getModel(),this.getPageCache());
					}
				}
		}
		
	}

	/**
	 * 合计借方本位币，本位币为人民币时以大写金额显示在分录摘要列底部
	 */
	private void caclSumDebitLocalAmt() {
		// Shows the total local debit in Chinese capital-amount words under the description
		// column. This happens only when the total is non-zero and the local currency number is
		// CNY. Otherwise the cell is blank.
		Map<String, String> floatButtomData = new HashMap<>(16);
		String sumDebitLocalStr = "";
		BigDecimal sumDebitLocal = this.getVoucherEditView().getVoucherEditSummry().getLocalDebitSum();
		if (sumDebitLocal.signum() != 0) {
			DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
			FormatRMB formatRMB = new FormatRMB();
			if (null != localcur && localcur.getString("number").equals("CNY")) {
				if (BigDecimal.ZERO.compareTo(sumDebitLocal) != 0) {
					sumDebitLocalStr = formatRMB.format(Locale.SIMPLIFIED_CHINESE, new Variant(sumDebitLocal), false);
				}
			}
		}
		floatButtomData.put("edescription", sumDebitLocalStr);

		this.getVoucherEditView().getVoucherEntryGrid().setFloatButtomData(floatButtomData);
	}

	/**
	 * 从缓存的科目余额中减去指定金额
	 * 
	 * @param m
	 * @param index
	 * @param dc debit或credit
	 * @param subamt 减去的金额
	 */
	private void subAcctBalance(IDataModel m, int index, String dc, BigDecimal subamt) {
		// 基本校验
		IPageCache pc = this.getPageCache();
		// Lowers the cached total of the row's account on one side. Only existing keys are
		// updated: with "1001:debit" at 500 and subamt 120 it becomes 380, and a missing key stays
		// missing.
		String balcache = pc.get("local-bal-key");
		if (StringUtils.isBlank(balcache)) {
			return;
		}
		DynamicObject acct = (DynamicObject) m.getValue("account", index);
		String accNum = acct.getString("number");
		String key = accNum + ":" + dc;
		Map<String, Object> map = SerializationUtils.fromJsonString(balcache, Map.class);
		map.computeIfPresent(key, (k, v) -> { // 存在更新
			BigDecimal amt = new BigDecimal(v.toString());
			amt = amt.subtract(subamt);
			return amt;
		});
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
	}

	/**
	 * 更改分录借方或者贷方金额
	 * 
	 * @param index
	 * @param dc
	 * @param data
	 */
	private void updateAccountBalanceAfterPropeytyChange(int index, String dc, ChangeData[] data) {
		// Uses the old and new values of the first change entry for the balance update.
		updateAccountBalance(index, dc, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue());
	}

	/**
	 * 更新账簿余额
	 * 
	 * @param index
	 * @return void
	 */
	private void updateAccountBalance(int index, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
		// Sends the change to the balance manager for the debit or the credit side. Any other side
		// string does nothing.
		switch (dc) {
			case "debit": {
				this.getAccountBalanceManager().updateAccountDebitBalance(this.getVoucherEditView(), index, oldAmount, newAmount);
				break;
			}
			case "credit": {
				this.getAccountBalanceManager().updateAccountCreditBalance(this.getVoucherEditView(), index, oldAmount, newAmount);
				break;
			}
		}
	}

	/**
	 * 重新取科目前,减当前的余额,思路:上次的余额减当前发生
	 * 
	 * @param rowInt
	 * @param map
	 * @param data
	 */
	private void subtractBalace(int rowInt, Map<String, Object> map, ChangeData[] data) {
		// Removes the row's current amount from the old account's cached total. The side is credit
		// when the credit amount is non-zero: with "1001:debit" at 500 and a row debit of 100, the
		// entry becomes 400. The caller saves the map later through addBalace.
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getOldValue();// 旧值
		// 贷方为0按借方,否则按贷方
		String dc = (((BigDecimal) model.getValue("creditlocal", rowInt))).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";
		if (null != accDyn) {
			String key = accDyn.getString("number") + ":" + dc;
			map.computeIfPresent(key, (k, v) -> {
				BigDecimal amt = new BigDecimal(v.toString());
				amt = amt.subtract((BigDecimal) model.getValue("debitlocal", rowInt))
						.subtract((BigDecimal) model.getValue("creditlocal", rowInt));
				return amt;
			});
		}
	}

	/**
	 * 重新取科目后,加上本次的余额,思路:上次的余额+本次发生
	 */
	private void addBalace(int rowInt, Map<String, Object> map, ChangeData[] data) {
		// Adds the row's amount to the new account's total and shows it, then saves the map to the
		// cache. With "6001:credit" absent and a row credit of 200, the label shows 200 and the
		// key is created. Clearing the account blanks the labels.
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getNewValue();// 取分录对应的科目
		// 贷方为0按借方,否则按贷方
		String dc = (((BigDecimal) model.getValue("creditlocal", rowInt))).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";
		DynamicObject loccur = (DynamicObject) model.getValue("localcur");
		int amtprecision = loccur.getInt("amtprecision");
		this.setLabelText("ballab", "");
		this.setLabelText("endbal", "");
		if (null == accDyn) {
			this.setLabelText("curlab", "");
			this.setLabelText("curbal", "");
		} else {// 累加本次
			String key = accDyn.getString("number") + ":" + dc;
			BigDecimal amt = BigDecimal.ZERO;
			// 设置界面标志显示等
			String tab = this.getCurTabText(dc);
			this.setLabelText("curlab", tab);
			if (map.containsKey(key)) {
				amt = new BigDecimal(map.get(key).toString());
			}
			amt = amt.add((BigDecimal) model.getValue("debitlocal", rowInt))
					.add((BigDecimal) model.getValue("creditlocal", rowInt));
			this.setLabelText("curbal", this.getUserFormatter().formatAmount(amt,"",amtprecision));
			map.put(key, amt.toString());
		}
		IPageCache pc = this.getPageCache();
		pc.put("local-bal-key", SerializationUtils.toJsonString(map)); // 存
	}

	/**
	 * 设置标签文本
	 * 
	 * @param key
	 * @param text
	 */
	private void setLabelText(String key, String text) {
		// Sets the text of a label control found by key.
		Label label = this.getControl(key);
		label.setText(text);
	}

	/**
	 * 设置辅助账录入功能是否可用
	 * 
	 * @param account
	 * @param rowInt
	 */
	private void setEnableAssgrpp(DynamicObject account, int rowInt) {
		// The assist field is editable when the account has check items. A null account leaves it
		// editable, so the next account choice can still use it.
		this.getView().setEnable(
				(null == account ? true : !account.getDynamicObjectCollection("checkitementry").isEmpty())
				, rowInt, new String[] { "entries", "assgrp" });
	}

	private void checkVchTem(ChangeData[] data, int index) {
		// Runs once per page and only for the first row's description. When an enabled manual
		// template of the same org and book type has that description, the user may import it
		// through confirmCallBack.
		if (index == 0 && this.getPageCache().get("checkTemplate") == null) {
			String desc = (String) data[0].getNewValue();
			this.getPageCache().put("checkTemplate", "true");
			if (isExistTemVch(desc)) {
				this.getView().showConfirm(
						ResManager.loadKDString("检索到相同摘要的模式凭证，是否引入？",
								"VoucherEdit_30", "fi-gl-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("importFromTemplate"));
			}
		}
	}

    /**
     * After an account change on a row, presets cash-flow items for that row and, when cash or P&L
     * accounts are involved, for the other rows without a main item. Cached presets may be dropped
     * so they are recomputed. The changed row is then clicked again.
     */
    private void represetAccount(final IDataModel model, int accountChangedRowIndex,
                                 DynamicObject account, AccountPropType accountPropType) {
        final String CREDITLOCAL = "creditlocal";
        final String DEBITLOCAL = "debitlocal";

        // Reversal vouchers keep their cash-flow data as they are.
        if (getCacheManager().get("isAgainst") != null) {
            return;
        }

        BigDecimal creditLocalAmount = (BigDecimal) model.getValue(CREDITLOCAL, accountChangedRowIndex);
        BigDecimal debitLocalAmount = (BigDecimal) model.getValue(DEBITLOCAL, accountChangedRowIndex);

        if (account != null && (creditLocalAmount.signum() != 0 || debitLocalAmount.signum() != 0)) {
            String amountField = creditLocalAmount.signum() != 0 ? CREDITLOCAL : DEBITLOCAL;
            presetCashFlowItem(model, accountChangedRowIndex, amountField);
        }

        boolean isPlAccount = GLUtil.isPLAcct(account);
        boolean isCashAccount = GLUtil.isCashAcct(account);

        if (isPlAccount || isCashAccount) {

            String plAccountCount = getCacheManager().get("plAcctCount");
            String cashAccountCount = getCacheManager().get("cashAcctCount");

            // Presets are dropped when the row becomes the single cash account, or when there are
            // no cash accounts and the change is cash to P&L or OTHER with a single P&L account.
            if (accountPropType != AccountPropType.UNCHANGE) {
                if (isCashAccount && cashAccountCount != null && cashAccountCount.equals("1")) {
                    clearPresetCashInfo();
                } else if ((cashAccountCount == null || cashAccountCount.equals("0"))
                        && (accountPropType == AccountPropType.CASHTOPL ||
                        (accountPropType == AccountPropType.OTHER && plAccountCount != null && plAccountCount.equals("1")))) {
                    clearPresetCashInfo();
                }
            }

            DynamicObjectCollection voucherEntryCollection = getModel().getEntryEntity("entries");
            for (DynamicObject voucherEntryRow : voucherEntryCollection) {
                // Each other row with an account, a non-zero amount and no main item becomes
                // current in turn so the panel fills, and then gets its presets.
                int i = voucherEntryRow.getInt("seq") - 1;
                if (i < 0) {
                    continue;
                }
                DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
                if (mainCfItem != null) {
                    continue;
                }

                long rowAccountId = voucherEntryRow.getLong("account.id");
                BigDecimal rowCreditLocalAmount = (BigDecimal) model.getValue(CREDITLOCAL, i);
                BigDecimal rowDebitLocalAmount = (BigDecimal) model.getValue(DEBITLOCAL, i);

                if (rowAccountId != 0 && rowAccountId != account.getLong("id")
                        && (rowCreditLocalAmount.signum() != 0 || rowDebitLocalAmount.signum() != 0)) {

                    getModel().setEntryCurrentRowIndex("entries", i);
                    /*将左边区改变成对应的值*/
                    this.dealCashFlowPanel(i);

                    String amountField = rowCreditLocalAmount.signum() != 0 ? CREDITLOCAL : DEBITLOCAL;
                    presetCashFlowItem(model, i, amountField);
                }
            }
        }
        // Removing the click marker forces entryRowClick to redraw the changed row instead of
        // returning early.
        getCacheManager().removeCache("entryRowClick");
        getModel().setEntryCurrentRowIndex("entries", accountChangedRowIndex);
        entryRowClick(new RowClickEvent(getControl("entries"), accountChangedRowIndex));
    }

    /**
     * In adjustment mode, both the row and the header get the supplementary amount credit minus
     * debit. A P&L row in a voucher without cash accounts gets zero instead.
     */
    private void changeAdjustMentAmt(IDataModel model, int index) {
        IPageCache cache = this.getPageCache();
        if (null != cache.get("adjustment")) {

            // The header credit and debit read here are those of the current row.
            BigDecimal amt = ((BigDecimal) model.getValue("creditlocal")).subtract((BigDecimal) model.getValue("debitlocal"));//关联调汇，调汇损益

            /*无现金类科目且为损益类科目时，现金流量金额置零*/
            String cashAcctCount = this.getPageCache().get("cashAcctCount");
            if ((cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0)
                    && GLUtil.isPLAcct((DynamicObject) model.getValue("account", index))) {
                amt = BigDecimal.ZERO;
            }

            model.setValue("suppcfamount", amt, index);//分录行
            model.setValue("suppcfamt", amt);//当前行
        }
    }

    /**
     * 参照现金流量辅助项,自动设置已取出来的科目关联的现金流量辅助项，没辅助项那么为空
     */
    private void autoSetAssgrp(ChangeData data, int index) {

        //获取参数配置——自动填充引用现金流量辅助项，如果参数的值为否，那么不执行
        if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", this.getValueGetter().getOrgId(), Boolean.TRUE)) {
            return;
        }
        // When autosetcfassgrp is on (it returns early otherwise) and the new main item takes
        // assist values, copies matching dimensions from the row's assist group into the header's
        // main assist group. Hierarchical values are copied only when they point to a leaf.
        if (data.getNewValue() != null) {
            //科目关联的现金流量项目
            DynamicObject maincf = (DynamicObject) data.getNewValue();
            if (maincf.getBoolean("isassist")) {//有辅助项
                //获取分录当前行的辅助项信息
                DynamicObject assgrp = (DynamicObject) getModel().getValue("assgrp", index);
                if (assgrp != null) {
                    //新的辅助项信息
                    Map<String, Object> newValue = new LinkedHashMap<>();
                    String value = assgrp.getString("value");
                    JSONObject valueJson = JSONObject.parseObject(value);
                    DynamicObjectCollection col = maincf.getDynamicObjectCollection("assistentry");
                    for (DynamicObject obj : col) {
                        DynamicObject asstType = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getDynamicObject("asstypeid").getLong("id")), "bd_asstacttype");
                        String flexField = asstType.getString("flexfield");//辅助项标识
                        if (null != valueJson.get(flexField)) {
                            // Items of value type "3" and non-detail dimensions are copied as they
                            // are. Integer JSON values become Long so that assist group ids are
                            // rebuilt consistently.
                            if (asstType.getString("valuetype").equals("3") || !obj.getBoolean("isdetail")) {
                                if (valueJson.get(flexField) instanceof Integer) {
                                    newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                } else {
                                    newValue.put(flexField, valueJson.get(flexField));
                                }
                            } else {
                                DynamicObject ass = asstType.getDynamicObject("valuesource");
                                if (ass != null) {
                                    String num = ass.getString("number");
                                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);

                                    // Org dimensions are copied only when the org is a leaf in the
                                    // org structure view. bos_org uses the dimension's org
                                    // function as view type, or "15" when none is set, and
                                    // bos_adminorg uses "01".
                                    if (num.equals("bos_org") || num.equals("bos_adminorg")) {
                                        QFilter fid = new QFilter("org", "=", Long.valueOf(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        if (num.equals("bos_org")) {
                                            DynamicObject orgfunc = asstType.getDynamicObject("orgfunc");
                                            String vt = "15";
                                            if (orgfunc != null) {
                                                vt = orgfunc.getString("id");
                                            }
                                            fid = fid.and(new QFilter("view.treetype", "=", vt));
                                        } else {
                                            fid = fid.and(new QFilter("view.treetype", "=", "01"));
                                        }
                                        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[]{fid, fisleaf})) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                    } else if (num.equals("bd_admindivision") || !mainType.getFields().containsKey("parent") || !mainType.getFields().containsKey("isleaf")
                                            || StringUtils.isEmpty(((IDataEntityProperty) mainType.getFields().get("isleaf")).getAlias())) {
                                        if (valueJson.get(flexField) instanceof Integer) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        } else {
                                            newValue.put(flexField, valueJson.get(flexField));
                                        }
                                    } else {
                                        QFilter fid = new QFilter("id", "=", Long.valueOf(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        if (QueryServiceHelper.exists(num, new QFilter[]{fid, fisleaf})) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!newValue.isEmpty()) {
                        //构建新建辅助项
                        long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
                        getModel().setValue("mcfassgrp", assgrpId);
                        FlexEdit flexEdit = getView().getControl("mcfassgrp");
                        flexEdit.setFlexModelValue(assgrpId, 0);
                    }
                }
            }
        }
    }

    private void changeMainAmt(IDataModel model, int index) {
        // The row's cash-flow amount follows its local amounts: credit minus debit, negated for an
        // outflow item ("o"). Credit 100 and debit 0 on an outflow gives -100. The current row
        // writes to the header field, other rows to their own field.
        if (null != model.getValue("maincfitem", index)) {
            DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
            int dc = 1;
            if ("o".equals(maincf.getString("direction")))
                dc = -1;
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal cfamt = creditlocal.subtract(debitlocal);
            if (dc == -1) {
                cfamt = cfamt.negate();
            }
            if (index == model.getEntryCurrentRowIndex("entries"))
                model.setValue("maincfamt", cfamt);
            else
                model.setValue("maincfamount", cfamt, index);
        } else if (null != model.getValue("suppcfitem", index)) {
            // Without a main item, the supplementary amount is credit minus debit, with no sign
            // rule.
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal suppamt = creditlocal.subtract(debitlocal);
            if (index == model.getEntryCurrentRowIndex("entries"))
                model.setValue("suppcfamt", suppamt);
            else
                model.setValue("suppcfamount", suppamt, index);
        }
    }

    /**
     * Lets the expire-date helper decide the expire date field for the row from its new account.
     */
    private void setVisableEB(DynamicObject acct, int row) {
        VoucherEditExpireDateHelper.handleExpireDate(row, acct, this.getModel(), this.getView());
    }

    /**
     * Returns true when an enabled manual template with this description exists for the voucher's
     * org and book type, and caches its id for the import callback. An empty description or a
     * missing book type returns false.
     */
    private boolean isExistTemVch(String desc) {
        if (StringUtils.isEmpty(desc)) {
            return false;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
        if (bookType == null) {
            return false;
        }
        long bookTypeId = bookType.getLong("id");

        //根据摘要描述查询模板
        QFilter fdesc = new QFilter("voucherentity.edescription", "=", desc);
        QFilter forgId = new QFilter("org", "=", orgId);
        QFilter fbookTypeId = new QFilter("bookstype", "=", bookTypeId);

        QFilter fapplytype = new QFilter("applytype", "=", "0");
        QFilter enable = new QFilter("enable", "=", Boolean.TRUE);

        DynamicObject template = QueryServiceHelper.queryOne("gl_templatevoucher", "id", new QFilter[]{forgId, fbookTypeId, fdesc, fapplytype, enable});
        if (null != template) {
            this.getPageCache().put("templateId", template.getString("id"));
            return true;
        }
        return false;
    }


    /**
     * Checks each row before deletion. Reconciled rows of submitted vouchers, and DAP rows when
     * allowdelentry is off, cancel the delete. Other rows take their amounts out of the totals and
     * the cached balances, and deleting the last cash or P&L account also clears the cash-flow
     * panel.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entries")) {
            int[] index = e.getRowIndexs();
            IDataModel model = this.getModel();
            boolean isAllowDel = SystemParamHelper.getBooleanParam("allowdelentry", (Long) model.getValue("org_id"), true);
            IPageCache pageCache = getPageCache();
            String jsonIdset = pageCache.get("isReciprocal_cache");
            Set<Long> ierec = new HashSet<>();
            if (jsonIdset != null) {
                // The set comes from lockReciprocalEntries and is present only for submitted
                // vouchers with reconciled rows.
                ierec = SerializationUtils.fromJsonString(jsonIdset, Set.class);
            }
            for (int i : index) {
                VoucherEditNoticeUtils.befroeDeleteRowValidatorByNotice(getView(), e, i, getCacheManager());
                String status = (String) getModel().getValue("billstatus");
                long entryId = (long) model.getValue("entries.id", i);
                //分录删除校验核销
                if ("B".equals(status) && ierec != null && ierec.contains(entryId)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行分录已核销，不允许删除", "VoucherEdit_36", "fi-gl-formplugin", new Object[0]), i + 1));
                    e.setCancel(true);
                } else if (!isAllowDel && (boolean) model.getValue("isdap", i)) {
                    getView().showErrorNotification(ResManager.loadKDString("机制凭证生成的分录行不允许删除", "VoucherEdit_31", "fi-gl-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    /*隐藏现金流量面板*/
                    if (null != model.getValue("account", i)) {
                        DynamicObject account = (DynamicObject) model.getValue("account", i);
                        int cashCount = Integer.parseInt(this.getPageCache().get("cashAcctCount"));
                        int plCount = Integer.parseInt(this.getPageCache().get("plAcctCount"));
                        // Deleting the only cash account, or the only P&L account when there is no
                        // cash account, leaves nothing to assign cash flow to, so the panel is
                        // hidden and every row's cash-flow data cleared.
                        if ((GLUtil.isCashAcct(account) && cashCount == 1) || ((!"0".equals(account.getString("pltype"))) && plCount == 1 && cashCount == 0)) {//删除唯一的现金类科目，或无现金类科目时删除唯一的损益类科目
                            hideCashFlow(true, true, i);
                            /*清除各分录的科目引用信息*/
                            int curIndex = model.getEntryCurrentRowIndex("entries");
                            for (int j = 0; j < model.getEntryRowCount("entries"); j++) {
                                if (null != model.getValue("account", j)) {
                                    model.setEntryCurrentRowIndex("entries", j);
                                    clearAcctReferInfo(model, j);
                                }
                            }
                            model.setEntryCurrentRowIndex("entries", curIndex);
                        }
                        // A change from this account to none updates the cash and P&L counts as if
                        // the account had been cleared.
                        ChangeData acct = new ChangeData(i, model.getDataEntity(), model.getValue("account", i), null);
                        collectTotalAmt(new ChangeData[]{acct});
                    }
                    // The row's non-zero amount is taken off its account's cached total, on the
                    // debit side when debit is non-zero.
                    if (model.getValue("account", i) != null
                            && (((BigDecimal) model.getValue("creditlocal", i)).compareTo(BigDecimal.ZERO) != 0
                            || ((BigDecimal) model.getValue("debitlocal", i)).compareTo(BigDecimal.ZERO) != 0)) {
                        String dc = ((BigDecimal) model.getValue("debitlocal", i)).compareTo(BigDecimal.ZERO) != 0 ? "debit" : "credit";
                        subAcctBalance(model, i, dc, ((BigDecimal) model.getValue("debitlocal", i)).add(((BigDecimal) model.getValue("creditlocal", i))));
                    }
                }
            }
            // Preset signatures of the deleted rows are dropped.
            clearPresetCashInfo(index);
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entries")) {
            EntryGrid eg = getControl("entries");
            int[] rows = eg.getSelectRows();
            if (rows.length != 0) {
                if (getModel().getValue("account", rows[0]) != null) {
                    eg.entryRowClick(rows[0]);
                }
            } else {
                this.setLabelText("curlab", "");
                this.setLabelText("curbal", "");
            }
            this.caclSumDebitLocalAmt();
        }
    }

    /**
     * Fills the default main and supplementary cash-flow items for a row from the preset rules,
     * based on account, assist group and side. It skips copied rows and hidden panels, and it
     * skips when the row's cached preset signature is unchanged.
     */
    private void presetCashFlowItem(IDataModel model, int index, String amtfield) {
        /*中断方法调用条件 如果是复制行/隐藏现金流量面板*/
        IPageCache cache = this.getPageCache();
        if (null != cache.get("copyline")) {
            return;
        }

        if (cache.get("isShowMain") == null && cache.get("isShowSupp") == null) {
            return;
        }
        DynamicObject acctObj = (DynamicObject) model.getValue("account", index);
        if (null == acctObj)
            return;
        // The preset signature is account id, assist group id and amount field. A repeat call with
        // the same three leaves items the user changed alone.
        long assgrpId = (long) model.getValue("assgrp_id", index);
        /*判断是否是第一次设置，根据当前分录行id判断，如果之前有缓存，且科目和辅助项没有发生改变不再重新赋值*/
        if (!firstPreset(String.valueOf(index), acctObj.getLong("id"), amtfield, assgrpId)) {
            return;
        }
        DynamicObject account = (DynamicObject) model.getValue("account", index);
        if (account == null) {
            return;
        }
        /* 按主表项目和附表项目批量获取预置现金流量项目 */
        List<PresetCashFlowItemParam> list = new ArrayList<>(2);
        PresetCashFlowItemParam param = new PresetCashFlowItemParam();
        param.setAcctLongnumber(account.getString("longnumber"));
        param.setAssgrp(assgrpId);
        // Debit rows look up with side "1", credit rows with "-1". Item type "1" is the main item
        // and "3" the supplementary item, and both are looked up in one batch.
        String dc = amtfield.equals("debitlocal") ? "1" : "-1";
        param.setDc(dc);
        param.setItemType("1");
        param.setAcctId(account.getLong("id"));
        list.add(param);

        PresetCashFlowItemParam param2 = new PresetCashFlowItemParam();
        param2.setAcctLongnumber(account.getString("longnumber"));
        param2.setAssgrp(assgrpId);
        param2.setDc(dc);
        param2.setItemType("3");
        param2.setAcctId(account.getLong("id"));
        list.add(param2);

        Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list, ((DynamicObject) model.getValue("org")).getLong("id"), account.getLong("accounttable_id"));

        if (itemIds.size() != 0) {
            int selIndex = model.getEntryCurrentRowIndex("entries");
            Long mainItem = itemIds.get(param);
            Long supItem = itemIds.get(param2);
            if (cache.get("isShowMain") != null) {
                if (mainItem != null && mainItem.longValue() != 0) {
                    // 两个值相同时设置
                    if (selIndex == index) {
                        model.setValue("maincf", mainItem);
                        if (cache.get("isShowSupp") != null) {
                            if (supItem != null && supItem.longValue() != 0) {
                                model.setValue("suppcf", supItem);
                            }
                        }
                    } else {
                        model.setValue("maincfitem", mainItem, index);
                        DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
                        BigDecimal cof = BigDecimal.ONE;
                        if ("o".equals(maincf.getString("direction")))
                            cof = cof.negate();
                        // Main amount is credit minus debit, negated for outflow items.
                        // Supplementary amount is debit minus credit. A debit of 300 with an
                        // inflow item gives main -300 and supplementary 300.
                        BigDecimal maincfamt = ((BigDecimal) model.getValue("creditlocal", index)).subtract((BigDecimal) model.getValue("debitlocal", index)).multiply(cof);
                        model.setValue("maincfamount", maincfamt, index);
                        if (cache.get("isShowSupp") != null) {
                            if (supItem != null && supItem.longValue() != 0) {
                                model.setValue("suppcfitem", supItem, index);
                                BigDecimal suppamt = ((BigDecimal) model.getValue("debitlocal", index)).subtract((BigDecimal) model.getValue("creditlocal", index));
                                model.setValue("suppcfamount", suppamt, index);
                            }
                        }
                    }
                }
            } else {
                if (cache.get("isShowSupp") != null) {
                    if (supItem != null && supItem.longValue() != 0) {
                        // 两个值相同时设置
                        if (selIndex == index) {
                            model.setValue("suppcf", supItem);
                        } else {
                            model.setValue("suppcfitem", supItem, index);
                            BigDecimal suppamt = ((BigDecimal) model.getValue("debitlocal", index)).subtract((BigDecimal) model.getValue("creditlocal", index));
                            model.setValue("suppcfamount", suppamt, index);
                        }
                    }
                }
            }
        }
        // The signature is saved even when no item was found, so the same lookup is not repeated.
        cachePresetInfo(String.valueOf(index), account.getLong("id"), amtfield, assgrpId);
    }

    /**
     * Dropping all signatures makes every row's next preset run again.
     */
    private void clearPresetCashInfo() {

        this.getPageCache().remove("presetmap");
    }

    /**
     * Drops the signatures of the given row indexes so those rows preset again.
     */
    private void clearPresetCashInfo(int[] index) {
        String presetMap = this.getPageCache().get("presetmap");
        if (null == presetMap)
            return;
        Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
        for (int i : index) {
            map.remove(String.valueOf(i));
        }
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    /**
     * Stores the row's signature under its index. Account 1001, group 0 and debit give
     * "1001-0-debitlocal".
     */
    private void cachePresetInfo(String index, long acctId, String amtfield, long assgrpId) {
        Map<String, String> map;
        String presetMap = this.getPageCache().get("presetmap");
        if (StringUtils.isNotBlank(presetMap)) {
            map = SerializationUtils.fromJsonString(presetMap, Map.class);
        } else {
            map = new HashMap<>();
        }
        map.put(index, acctId + "-" + assgrpId + "-" + amtfield);
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    /**
     * Returns true when no signature is cached for the row or the cached one differs, ignoring
     * case. An identical signature returns false.
     */
    private boolean firstPreset(String index, long acctId, String amtField, long assgrpId) {
        String presetMap = this.getPageCache().get("presetmap");
        if (presetMap == null)
            return true;
        Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
        if (map.get(index) == null)
            return true;
        String str = map.get(index);
        String key = acctId + "-" + assgrpId + "-" + amtField;
        if (str.equalsIgnoreCase(key)) {
            return false;
        }
        return true;
    }


    /**
     * 清空所有分录
     */
    private void clearAcct() {
        // Drops all entries and creates the same number of empty rows, or 8 rows when there were
        // none.
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity("entries");
        int size = col.isEmpty()? 8 : col.size();
        model.deleteEntryData("entries");
        model.batchCreateNewEntryRow("entries", size);
    }

    // 根据科目控制数量、计量单位、单价三个字段的显示
    private void setVisiblePQM() {
        // The quantity, unit and price columns show when any row's account tracks quantity. Source
        // type "2" always hides them.
        IDataModel m = this.getModel();
        boolean isShow = false;
        DynamicObjectCollection collection = m.getEntryEntity("entries");
        for (DynamicObject dyo : collection) {
            // 有一个科目启用了数量，则显示
            if(dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")){
                isShow = true;
                break;
            }
        }

        if(!((String)m.getValue("sourcetype")).equals("2")){
            this.getView().setVisible(isShow,new String[]{"measureunit","price","quantity"});
        }else{
            this.getView().setVisible(false,new String[]{"measureunit","price","quantity"});
        }
    }

    /**
     * Sends amount, currency and rate changes to their linkage handler. View mode and vouchers
     * whose source bill belongs to the exchange-adjustment app skip linkage, so their stored
     * amounts stay as they are.
     */
    private void changedLinkDeal(String sel, ChangeData[] data) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        DynamicObject sourceBillType = (DynamicObject) this.getModel().getValue("sourcebilltype");
        DynamicObject adjustRate = (sourceBillType == null ? null : sourceBillType.getDynamicObject("bizappid"));
        if(OperationStatus.VIEW.getValue() == operationStatus.getValue() ||
                (adjustRate != null && "gl_adjustexchangerate".equals(adjustRate.getDataEntityType().getName()))){
            return;
        }

        switch (sel) {
        case "debitlocal":
            changedDr(data);
            break;
        case "creditlocal":
            changedCr(data);
            break;
        case "oriamount":
            changedOri(data);
            break;
        case "currency":
            changedCurrency(data);
            break;
        case "localrate":
            changedRate(data);
            break;
        default:
            break;
        }
    }

    /**
     * Handles a new local debit. A non-zero debit clears the credit side and marks the row as
     * debit. Local-currency rows copy the amount into the original amount at rate 1. Foreign rows
     * follow the oriraterecalrule setting to recompute either the original amount or the rate.
     */
    private void changedDr(ChangeData[] data) {
        BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
        IDataModel model = this.getModel();
        int curIndex = data[0].getRowIndex();
        if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("creditlocal", BigDecimal.ZERO, curIndex);
            model.setValue("debitori", model.getValue("oriamount", curIndex), curIndex);
            model.setValue("creditori", BigDecimal.ZERO, curIndex);
            model.setValue("entrydc", "1", curIndex);
        }
        if (isEqLocalCur(curIndex)) {
            BigDecimal crLoc = (BigDecimal) model.getValue("creditlocal", curIndex);
            if ((drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0)
                    || (crLoc == null || crLoc.compareTo(BigDecimal.ZERO) == 0)) {
                // When the debit is non-zero or the credit is empty, the local amount also becomes
                // the original amount.
                dealEntryAmount(data, "debitori", "1");
            }
        } else {
            int field = getChangeField(getOriRateKey(curIndex));
            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");
            String sourceType = (String) this.getModel().getValue("sourcetype");
            BigDecimal rate = (BigDecimal) model.getValue("localrate", curIndex);

            BigDecimal oriAmo = (BigDecimal) model.getValue("oriamount", curIndex);

            // Recompute the original amount, not for source type "2". A row whose original amount
            // or rate was typed keeps it and only closes the marker. Otherwise the amount is
            // derived from rate and debit with marker 4, so that the following changedOri does not
            // recompute the local amount.
            if (OriRateReCalRuleEnum.RE_CAL_ORI.getValue().equals(oriRateReCalRule) && !"2".equals(sourceType)) {
                //原币或汇率有手工录入并且原币不为0
                if ((CHANGED_FINISH != field && -1 != field) && oriAmo.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
                } else if( (drLoc != null) && (drLoc.compareTo(BigDecimal.ZERO) != 0) && (rate.compareTo(BigDecimal.ZERO) != 0)) {
                    DynamicObject oriCurrency = (DynamicObject) model.getValue("currency", curIndex);
                    int amtPrecision = oriCurrency.getInt("amtprecision");
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    oriAmo = rateType.getRateCalculator().calOriAmount(rate,drLoc,amtPrecision);
                    setChangeField(getOriRateKey(curIndex), CHANGED_LOCAL_CUR);
                    model.setValue("oriamount", oriAmo, curIndex);
                }
            } else if (OriRateReCalRuleEnum.RE_CAL_RATE.getValue().equals(oriRateReCalRule)) {
                //原币或汇率有手工录入并且汇率不为0
                if ((CHANGED_FINISH != field && -1 != field) && rate.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
                } else if( (drLoc != null) && (drLoc.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                    int precison = getPrecision(curIndex);
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,drLoc,precison);
                    if (newRate.compareTo(rate) != 0) {
                        setChangeField(getOriRateKey(curIndex), CHANGED_LOCAL_CUR);
                        model.setValue("localrate", newRate, curIndex);
                    } else {
                        setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
                    }
                }
            } else {
                // Any other rule only closes the marker.
                setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
            }
        }
    }

    /**
     * Cache key for the per-row marker of original amount and rate, e.g. "ori_rate_3" for row 3.
     */
    private String getOriRateKey(int curIndex) {
        return "ori_rate_" + curIndex;
    }

    /**
     * Cache key for the per-row marker of quantity and price, e.g. "qty_price_3".
     */
    private String getQtyPriceKey(int curIndex) {
        return "qty_price_" + curIndex;
    }

    /**
     * Mirror of changedDr for the credit side. A non-zero credit clears the debit amounts and
     * marks the row with direction "-1", and the same rules derive the original amount or the rate
     * from the credit.
     */
    private void changedCr(ChangeData[] data) {
        BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
        IDataModel model = this.getModel();
        int curIndex = data[0].getRowIndex();
        if (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("debitlocal", BigDecimal.ZERO, curIndex);
            model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
            model.setValue("debitori", BigDecimal.ZERO, curIndex);
            model.setValue("entrydc", "-1", curIndex);
        }
        if (isEqLocalCur(curIndex)) {
            BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", curIndex);
            if ((crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0)
                    || (drLoc == null || drLoc.compareTo(BigDecimal.ZERO) == 0)) {
                dealEntryAmount(data, "creditori", "-1");
            }
        } else {
            int field = getChangeField(getOriRateKey(curIndex));
            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");
            String sourceType = (String) this.getModel().getValue("sourcetype");
            BigDecimal rate = (BigDecimal) model.getValue("localrate", curIndex);

            BigDecimal oriAmo = (BigDecimal) model.getValue("oriamount", curIndex);
            if (OriRateReCalRuleEnum.RE_CAL_ORI.getValue().equals(oriRateReCalRule) && !"2".equals(sourceType)) {
                if ((CHANGED_FINISH != field && -1 != field) && oriAmo.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
                } else if( (crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0) && (rate.compareTo(BigDecimal.ZERO) != 0)) {
                    DynamicObject oriCurrency = (DynamicObject) model.getValue("currency", curIndex);
                    int amtPrecision = oriCurrency.getInt("amtprecision");
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    oriAmo = rateType.getRateCalculator().calOriAmount(rate,crLoc,amtPrecision);
                    setChangeField(getOriRateKey(curIndex), CHANGED_LOCAL_CUR);
                    model.setValue("oriamount", oriAmo, curIndex);
                }
            } else if (OriRateReCalRuleEnum.RE_CAL_RATE.getValue().equals(oriRateReCalRule)) {
                if ((CHANGED_FINISH != field && -1 != field) && rate.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
                } else if( (crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                    int precison = getPrecision(curIndex);
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,crLoc,precison);
                    if (newRate.compareTo(rate) != 0) {
                        setChangeField(getOriRateKey(curIndex), CHANGED_LOCAL_CUR);
                        model.setValue("localrate", newRate, curIndex);
                    } else {
                        setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
                    }
                }
            } else {
                setChangeField(getOriRateKey(curIndex), CHANGED_FINISH);
            }
        }
    }

    /**
     * Handles a new original amount. The row is marked 2, the price or the quantity is derived per
     * qtypricerecalrule, and then either the local amount is recomputed or, when the amount itself
     * came from a local amount, only placed on the right side.
     */
    private void changedOri(ChangeData[] data) {
        IDataModel m = this.getModel();
        int rowInt = data[0].getRowIndex();

        int oriRateChangeField = getChangeField(getOriRateKey(rowInt));
        setChangeField(getOriRateKey(rowInt), CHANGED_ORI);

        BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", rowInt);
        BigDecimal oriAmo = (BigDecimal) data[0].getNewValue();
        BigDecimal rateVal = (BigDecimal) m.getValue("localrate", rowInt);
        int field = getChangeField(getQtyPriceKey(rowInt));
        DynamicObject argsSetting = getVoucherArgsSetting();
        String qtyPriceReCalRule = argsSetting.getString("qtypricerecalrule");
        BigDecimal price = (BigDecimal) m.getValue("price", rowInt);
        BigDecimal quantity = (BigDecimal) m.getValue("quantity", rowInt);

        // Recompute price: a typed price is kept. Otherwise price is original amount divided by
        // quantity at the currency's price precision, half up: 1000 over 8 at 2 places gives
        // 125.00. Marker 2 makes the price handler stop.
        if (QtyPriceReCalRuleEnum.RE_CAL_PRICE.getValue().equals(qtyPriceReCalRule)) {
            if (field != CHANGED_FINISH && field != -1 && price.compareTo(BigDecimal.ZERO) != 0) {
                setChangeField(getQtyPriceKey(rowInt), CHANGED_FINISH);
            } else if( (quantity != null) && (quantity.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                int scale = ((DynamicObject)m.getValue("currency",rowInt)).getInt("priceprecision");
                price = oriAmo.divide(quantity,scale, BigDecimal.ROUND_HALF_UP);
                setChangeField(getQtyPriceKey(rowInt), CHANGED_ORI);
                m.setValue("price",price,rowInt);
            }
        } else if(QtyPriceReCalRuleEnum.RE_CAL_QTY.getValue().equals(qtyPriceReCalRule)) {
            if (field != CHANGED_FINISH && field != -1 && quantity.compareTo(BigDecimal.ZERO) != 0) {
                setChangeField(getQtyPriceKey(rowInt), CHANGED_FINISH);
            } else if( (price != null) && (price.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                DynamicObject unit = (DynamicObject)m.getValue("measureunit",rowInt);
                String precisionAccount = unit.getString("precisionaccount");
                int precision = unit.getInt("precision");
                quantity = oriAmo.divide(price,precision, transPrecisionProcessing(precisionAccount));

                setChangeField(getQtyPriceKey(rowInt), CHANGED_ORI);
                m.setValue("quantity",quantity,rowInt);
            }
        } else {
            setChangeField(getQtyPriceKey(rowInt), CHANGED_FINISH);
        }

        // Marker 4 means the local amount produced this value, so the local side is not
        // recomputed. The amount goes to credit when local credit is non-zero and debit original
        // is zero, else to debit.
        if (oriRateChangeField == CHANGED_LOCAL_CUR)  // 如果汇率已经上次用改金额的方式算过了，此时就只修改对方方向，不反算汇率;
        {
            //		谁录入了金额谁就不清空(只能1借贷本币录入方不清空，录入方是贷方则借方清空，2借贷绑在一起的行凭证行录入方不清空)
            setChangeField(getOriRateKey(rowInt), CHANGED_FINISH);
            BigDecimal drOri = (BigDecimal) this.getModel().getValue("debitori", rowInt);

            if (crLoc.compareTo(BigDecimal.ZERO) != 0 && drOri.compareTo(BigDecimal.ZERO) == 0) { // 贷方本币不为0且借方原币为0时，原币记入贷方
                this.getModel().setValue("creditori", oriAmo, rowInt);
                this.getModel().setValue("debitori", null, rowInt);
            } else {
                this.getModel().setValue("debitori", oriAmo, rowInt);
                this.getModel().setValue("creditori", null, rowInt);
            }
        } else {
            dealLink(rowInt, crLoc, oriAmo, rateVal);
        }
    }

    /**
     * Handles a new rate. A rate back-calculated from a local amount (marker 4) closes the marker
     * and stops. A typed rate is rounded to the rate precision and the local amount recomputed
     * through dealLink.
     */
    private void changedRate(ChangeData[] data) {
        int rowInt = data[0].getRowIndex();

        // 如果本次录入获取的汇率值和金额是反一致的,则需要判断这个汇率是之前反算出来的，
        // 如果是的话，则清空原币改变与否的缓存，否则保存当前欲change的是汇率
        int field = getChangeField(getOriRateKey(rowInt));

        setChangeField(getOriRateKey(rowInt), CHANGED_RATE);

        // 汇率是由本币金额反算得出的，不再联动
        if (CHANGED_LOCAL_CUR == field) {
            setChangeField(getOriRateKey(rowInt), CHANGED_FINISH);
            return;
        }

        // 和原币改变相同的逻辑
        BigDecimal crLoc = (BigDecimal) this.getModel().getValue("creditlocal", rowInt);

        BigDecimal rateVal = (BigDecimal) data[0].getNewValue();

        int precision = getPrecision(rowInt);
        // Rounding is half up to the table precision: 6.12345 at 4 places becomes 6.1235, and
        // writing it back fires this handler again with marker 3.
        if (rateVal.compareTo(rateVal.setScale(precision, BigDecimal.ROUND_HALF_UP)) != 0) {
            rateVal = rateVal.setScale(precision, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue("localrate", rateVal, rowInt);
        }

        BigDecimal oriAmo = (BigDecimal) this.getModel().getValue("oriamount", rowInt);

        dealLink(rowInt, crLoc, oriAmo, rateVal);
    }

    /**
     * Gives a foreign-currency row a rate and shows the currency columns. With rate auto-fill on,
     * a non-zero rate from the row above is reused, otherwise the rate table value is used. A
     * local-currency row gets rate 1 and a locked rate field.
     */
    private void changedCurrency(ChangeData[] data) {
        int rowIndex = data[0].getRowIndex();
        if (!isEqLocalCur(rowIndex)) {
            visibleAndWidth(true,1,"currency", "oriamount", "localrate", "ratetype");
            this.getView().setEnable(true,rowIndex,new String[]{"localrate"});
            //从系统设置中取
            DynamicObject autoFillSetting = this.getAutoFillSetting();
            boolean isAutoFill = autoFillSetting.getBoolean("localrate");
            BigDecimal rateBig;
            if (isAutoFill && rowIndex != 0) {
                BigDecimal preRate = (BigDecimal) this.getModel().getValue("localrate", rowIndex - 1);
                if (BigDecimal.ZERO.compareTo(preRate) != 0) {
                    rateBig = preRate;
                } else {
                    rateBig = getRateTable(rowIndex);
                }
            } else {
                rateBig = getRateTable(rowIndex);
            }
            this.getModel().setValue("localrate", rateBig, rowIndex);
        } else {
            getModel().setValue("localrate",new BigDecimal("1"),rowIndex);
            this.getView().setEnable(false,rowIndex,new String[]{"localrate"});
        }
    }

    /**
     * When the previous account is replaced, the quantity data is reset. The currency field is
     * editable for accounts with currency accounting, and the rate stays locked on local-currency
     * rows. Accounts without it, or no account, lock both fields.
     */
    private void changedAcct(ChangeData[] data) {
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();//当前改变行的index
        if (data[0].getOldValue() != null) {
            IDataModel m = getModel();
            m.setValue("measureunit", null, rowInt);
            m.setValue("quantity", 0, rowInt);
            m.setValue("price", 0, rowInt);
        }
        //根据科目的币别核算控制启用币别
        if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
            this.getView().setEnable(true, rowInt, new String[]{"currency"});
            if (isEqLocalCur(rowInt)) {
                this.getView().setEnable(false, rowInt, new String[]{"localrate"});
            }
            visibleAndWidth(true,1,"oriamount","localrate", "currency", "ratetype");
        } else {
            this.getView().setEnable(false, rowInt, new String[]{"currency", "localrate"});
        }

    }

    /**
     * Maps the unit's precision option to a rounding mode: "2" rounds down, "3" rounds up, and
     * anything else rounds half up.
     */
    private int transPrecisionProcessing(String precisionAccount){
        switch (precisionAccount){
            case "2":
                return BigDecimal.ROUND_DOWN;
            case "3":
                return BigDecimal.ROUND_UP;
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }

    /**
     * Quantity accounts get the account's unit, other accounts none. Price and quantity are always
     * blanked, so old values cannot carry over.
     */
    private void setMeasureunit(DynamicObject account, int rowInt) {
        if (account != null && account.getBoolean("isqty")) { // 数量核算
            getModel().setValue("measureunit", account.get("measureunit.id"), rowInt);//自动带出计量单位
            getModel().setValue("price", null, rowInt);
            getModel().setValue("quantity", null, rowInt);
        } else {
            getModel().setValue("measureunit", null, rowInt);
            getModel().setValue("price", null, rowInt);
            getModel().setValue("quantity", null, rowInt);
        }
    }

    /**
     * A row without a currency counts as local currency. Otherwise the row's currency id must
     * equal the local currency id, and a missing local currency gives false.
     */
    public boolean isEqLocalCur(int rowInt) {

        DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) getModel().getValue("currency", rowInt);
        if (curreny == null) {// 分录未设置币别时视为本位币
            return true;
        }
        return (curLoc != null) && (curLoc.getLong("id") == curreny.getLong("id"));
    }


    /**
     * 原币、本位币、汇率联动处理
     * @param rowInt
     * @param crLoc
     * @param oriAmo
     * @param rateVal
     */
    public void dealLink(int rowInt, BigDecimal crLoc, BigDecimal oriAmo, BigDecimal rateVal) {

        // Recomputes the local amount from rate and original amount, at scale 8, with the row's
        // rate calculator. The debit side is used when local credit is zero and either original
        // credit is zero or local debit is non-zero. A zero rate changes nothing.
        if (rateVal.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        BigDecimal crOri = (BigDecimal) this.getModel().getValue("creditori", rowInt);
        BigDecimal drLoc = (BigDecimal) this.getModel().getValue("debitlocal", rowInt);


        RateType rateType = getValueGetter().getRateType(rowInt);
        IRateCalculator rateCalculator = rateType.getRateCalculator();
        // Writing the local amount fires changedDr or changedCr. Marker 2 or 3 is then still on
        // the row, so that handler only closes the marker.
        if (crLoc.compareTo(BigDecimal.ZERO) == 0 && (crOri.compareTo(BigDecimal.ZERO) == 0 || drLoc.compareTo(BigDecimal.ZERO) != 0)) {
            BigDecimal drLocOld = (BigDecimal) this.getModel().getValue("debitlocal", rowInt);
            BigDecimal drLocNew = rateCalculator.calLocAmount(rateVal,oriAmo,8);
            ChangeData drLocData = new ChangeData(rowInt, this.getModel().getDataEntity(), drLocOld, drLocNew);
            this.getModel().setValue("debitori", oriAmo, rowInt);

            this.getModel().setValue("creditori", null, rowInt);// 清空贷方金额
            valEntryAmount(new ChangeData[] { drLocData }, "debitlocal");
        } else {
            BigDecimal crLocNew = rateCalculator.calLocAmount(rateVal,oriAmo,8);
            ChangeData crLocData = new ChangeData(rowInt, this.getModel().getDataEntity(), crLoc, crLocNew);
            this.getModel().setValue("creditori", oriAmo, rowInt);
            this.getModel().setValue("debitori", null, rowInt);// 清空借方金额
            valEntryAmount(new ChangeData[] { crLocData }, "creditlocal");
        }
    }


    /**
     * Rate precision for the book's exchange table, the row currency, the local currency and the
     * booked date. Missing parts are passed as 0.
     */
    private int getPrecision(int rowIndex){
        DynamicObject bookDyn = (DynamicObject) this.getModel().getValue("book");
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency",rowIndex);
        DynamicObject curLoc = (DynamicObject)this.getModel().getValue("localcur");

        return GLUtil.getRatePrecision(exrateTableDyn == null ? 0 : exrateTableDyn.getLong("id"),oriCur == null ? 0 : oriCur.getLong("id"),curLoc == null ? 0 : curLoc.getLong("id"),(Date)this.getModel().getValue("bookeddate"));
    }

    /**
     * Looks up the rate for the row currency against the local currency in the book's exchange
     * table, on the business or the booked date depending on ratebybizdate. Without a book it
     * warns and returns 0.
     */
    public  BigDecimal getRateTable(int rowInt){
        DynamicObject bookDyn = (DynamicObject) this.getModel().getValue("book");
        if(bookDyn == null){
            getView().showTipNotification(ResManager.loadKDString("核算主体所在核算体系中的账簿不能为空！", "VoucherEdit_32", "fi-gl-formplugin"));
            return new BigDecimal("0");
        }
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency",rowInt);
        DynamicObject curLoc = (DynamicObject)this.getModel().getValue("localcur");
        boolean rateBizdate = rateBizdate();
        return GLUtil.getExchangeRate(exrateTableDyn == null ? 0 : exrateTableDyn.getLong("id"),oriCur == null ? 0 : oriCur.getLong("id"),curLoc == null ? 0 : curLoc.getLong("id"),rateBizdate ? (Date)this.getModel().getValue("bizdate") : (Date)this.getModel().getValue("bookeddate"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = ((FormOperate) args.getSource());
            formOp.getOption().setVariableValue("edit_action", Boolean.TRUE.toString());
            VoucherOpOption.setEditAction(Boolean.TRUE);
            String operateKey = formOp.getOperateKey();
            switch (operateKey) {
                case "submit":
                    formOp.getOption().setVariableValue("action_code_rule_op", Boolean.TRUE.toString());
                    if (model.getValue("book") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息", "VoucherEdit_33", "fi-gl-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // Vouchers of source type "1" or "2" skip the currency and amount consistency
                    // checks.
                    boolean noCheckOriAmount = "2".equals(model.getValue("sourcetype")) || "1".equals(model.getValue("sourcetype"));
                    boolean wfFlag = Boolean.parseBoolean((String) formOp.getOption().getVariables().get("wfAssignNextAllowPerson"));
                    // 用户已确认提交或工作流指定下一步处理人时跳过校验
                    if ("yes".equals(this.getPageCache().get("yes_submit")) || wfFlag) {
                        this.getPageCache().put("yes_submit", "no");
                    } else {
                        //本位币是否填充
                        DynamicObject localCur = (DynamicObject) model.getValue("localcur");
                        if (null == localCur) {
                            this.getView().showTipNotification(ResManager.loadKDString("该凭证没有设置本位币信息，请检查", "VoucherEdit_34", "fi-gl-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                        int amtprecision = localCur.getInt("amtprecision");
                        long localCurId = localCur.getLong("id");
                        StringBuilder warningMsg = new StringBuilder();
                        DynamicObjectCollection entries = model.getEntryEntity("entries");
                        /*待校验往来会计账簿中&往来通知账簿中&现金流量通知账簿中是否存在记录的分录ID*/
                        List<Long> changedEntryIdList = new ArrayList<>(entries.size());
                        List<Long> changedAcEntryIdList = new ArrayList<>(entries.size());
                        List<String> entryErrorMsgList = new ArrayList<>(entries.size());
                        Map<Integer, Long> seqAccountMap = new HashMap<>(entries.size());
                        for (DynamicObject entry : entries) {
                            int seq = entry.getInt("seq");
                            DynamicObject account = entry.getDynamicObject("account");
                            if (account == null) {
                                continue;
                            }
                            // A row counts as having a changed account when any changed property
                            // name starts with "account". Only such rows are checked for manual
                            // entry and availability.
                            Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
                            AtomicBoolean isAccountChanged = new AtomicBoolean(false);
                            bizChangedProperties.forEach(x -> {
                                if (x.getName().startsWith("account")) {
                                    isAccountChanged.set(true);
                                }
                            });
                            if (isAccountChanged.get()) {
                                //存在科目修改
                                seqAccountMap.put(seq, account.getLong("id"));
                                if (!account.getBoolean("ismanual")) {
                                    entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                            "VoucherEdit_59", "fi-gl-formplugin"), seq, account.getString("number")));
                                    continue;
                                }
                            }
                            // An assist group on an account without assist is treated as corrupt
                            // data and aborts with an exception.
                            if (!account.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
                                throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。", "VoucherEdit_56", "fi-gl-formplugin"), seq));
                            }
                            // Changed rows that are already saved (id above 0) are collected for
                            // the reciprocal and notice checks, and reciprocal-account rows
                            // separately.
                            if (entry.getDataEntityState().isBizChanged()) {
                                long entryId = entry.getLong("id");
                                if (entryId > 0) {
                                    changedEntryIdList.add(entryId);
                                    if (account.getBoolean("accheck")) {
                                        changedAcEntryIdList.add(entryId);
                                    }
                                }
                            }
                            if (noCheckOriAmount) {
                                continue;
                            }
                            DynamicObject currency = entry.getDynamicObject("currency");
                            if (currency == null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行分录币别为空，请录入币别", "VoucherEdit_35", "fi-gl-formplugin"), seq));
                                args.setCancel(true);
                                return;
                            }
                            BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
                            BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
                            BigDecimal oriAmount = entry.getBigDecimal("creditori").add(entry.getBigDecimal("debitori"));
                            BigDecimal localRate = entry.getBigDecimal("localrate");
                            RateType rateType = RateType.getRateType(entry.getString("ratetype"));
                            long curId = currency.getLong("id");
                            int curPrecision = currency.getInt("amtprecision");
                            if (curId != localCurId) {
                                // The rate's decimal places decide the check precision: "6.5000"
                                // strips to "6.5", which has 1 place, and "7" has no point, so 4
                                // places are used.
                                String rateStr = localRate.stripTrailingZeros().toPlainString();
                                //默认4位
                                int ratePer = !rateStr.contains(".") ? 4 : rateStr.substring(rateStr.indexOf(".") + 1).length();
                                //获取汇率算法
                                IRateCalculator rateCalculator = rateType.getRateCalculator();
                                //1）本位币金额
                                BigDecimal locAmount = rateCalculator.calLocAmount(localRate, oriAmount, amtprecision);
                                //2）原币金额
                                BigDecimal calCreOri = rateCalculator.calOriAmount(localRate, creditLoc, curPrecision);
                                BigDecimal calDeOri = rateCalculator.calOriAmount(localRate, debitLoc, curPrecision);
                                //3）汇率
                                BigDecimal calCreRate = rateCalculator.calRate(oriAmount, creditLoc, ratePer);
                                BigDecimal calDeRate = rateCalculator.calRate(oriAmount, debitLoc, ratePer);
                                // The row passes when the original amount and the rate are
                                // non-zero and any one of the six recomputations matches the
                                // stored value, which allows for rounding on either side.
                                if (oriAmount.signum() != 0 && localRate.signum() != 0 &&
                                        (locAmount.compareTo(debitLoc) == 0 || locAmount.compareTo(creditLoc) == 0 ||
                                                calCreOri.compareTo(oriAmount) == 0 || calDeOri.compareTo(oriAmount) == 0 ||
                                                calCreRate.compareTo(localRate) == 0 || calDeRate.compareTo(localRate) == 0)) {
                                    //换算正确，继续下一个分录
                                    continue;
                                } else if (Boolean.TRUE.equals(rateType.getValue())) {
                                    warningMsg.append(String.format(ResManager.loadKDString("第%d条分录借贷方发生额*汇率不等于原币。",
                                            "VoucherEdit_70", "fi-gl-formplugin"), seq));
                                } else {
                                    warningMsg.append(String.format(ResManager.loadKDString("第%d条分录原币*汇率不等于借贷方发生额。",
                                            "VoucherEdit_37", "fi-gl-formplugin"), seq));

                                }
                            }
                        }
                        // Changed reciprocal rows that already have a reciprocal record with
                        // status other than "0" block the submit.
                        if (!changedAcEntryIdList.isEmpty()) {
                            QFilter filter = new QFilter("voucherentry", "in", changedAcEntryIdList);
                            QFilter fstatus = new QFilter("status", "!=", "0");
                            boolean exist = QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{filter, fstatus});
                            if (exist) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已核销记录，请重新打开凭证修改", "VoucherEdit_38", "fi-gl-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                        }
                        // Changed rows linked to a checked reciprocal notice or a checked
                        // cash-flow notice also block the submit.
                        if (!changedEntryIdList.isEmpty()) {
                            QFBuilder qfBuilder = new QFBuilder();
                            qfBuilder.add("voucherentry", "in", changedEntryIdList);
                            qfBuilder.add("checkstatus", "=", "1");
                            boolean existsAcCheckedNotice = QueryServiceHelper.exists("gl_acnotice", qfBuilder.toArray());
                            if (existsAcCheckedNotice) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已勾稽往来通知单，请重新打开凭证修改。", "VoucherEdit_57", "fi-gl-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                            boolean existsCfCheckedNotice = QueryServiceHelper.exists("gl_cfnotice", qfBuilder.toArray());
                            if (existsCfCheckedNotice) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已勾稽现金流量通知单，请重新打开凭证修改。", "VoucherEdit_58", "fi-gl-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                        }
                        // Changed accounts must still be available for the voucher's org, account
                        // table and period.
                        if (!seqAccountMap.isEmpty()) {
                            Collection<Long> accountIds = seqAccountMap.values();
                            QFilter idFilter = new QFilter("id", "in", accountIds);
                            Set<Long> accountIdSet = AccountUtils.getAccountIdSet(getValueGetter().getOrgId(),
                                    getValueGetter().getAccountTableId(), getValueGetter().getPeriodId(), Boolean.TRUE, idFilter);
                            seqAccountMap.forEach((k, v) -> {
                                if (!accountIdSet.contains(v)) {
                                    entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64", "fi-gl-formplugin"), k));
                                }
                            });
                        }
                        if (!entryErrorMsgList.isEmpty()) {
                            this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
                            args.setCancel(true);
                            return;
                        }
                        // Warnings do not block directly: the submit is cancelled and a confirm
                        // shown. A Yes sets yes_submit and invokes submit again.
                        if (warningMsg.length() > 0) {
                            this.getView().showConfirm(warningMsg.toString(), MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("submit", this));
                            args.setCancel(true);
                        }
                    }

                    break;
                case "audit":
                case "vouchercheck":
                    // Empty rows are removed before auditing. A saved voucher with unsaved edits
                    // must be submitted first.
                    model.clearNoDataRow();
                    if (model.getValue("billstatus").equals("B") && this.getModel().getDataChanged()) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交", "VoucherEdit_39", "fi-gl-formplugin"));
                        args.setCancel(true);
                    }
                    break;
                case "save":
                    // Save checks for a missing book, changed non-manual accounts and unavailable
                    // accounts. Each failure cancels the save.
                    if (model.getValue("book") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息", "VoucherEdit_33", "fi-gl-formplugin"));
                        args.setCancel(true);
                    }
                    DynamicObjectCollection entries = model.getEntryEntity("entries");
                    List<String> entryErrorMsgList = new ArrayList<>(entries.size());
                    Map<Integer, Long> seqAccountMap = new HashMap<>(entries.size());
                    for (DynamicObject entry : entries) {
                        DynamicObject accountDynObj = entry.getDynamicObject("account");
                        if (null == accountDynObj) {
                            continue;
                        }
                        Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
                        AtomicBoolean isAccountChanged = new AtomicBoolean(false);
                        bizChangedProperties.forEach(x -> {
                            if (x.getName().startsWith("account")) {
                                isAccountChanged.set(true);
                            }
                        });
                        int seq = entry.getInt("seq");
                        if (isAccountChanged.get()) {
                            //存在科目修改
                            seqAccountMap.put(seq, accountDynObj.getLong("id"));
                            if (!accountDynObj.getBoolean("ismanual")) {
                                entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                        "VoucherEdit_59", "fi-gl-formplugin"), seq, accountDynObj.getString("number")));
                                continue;
                            }
                        }
                        if (!accountDynObj.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
                            throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。", "VoucherEdit_56", "fi-gl-formplugin"), entry.getString("seq")));
                        }
                    }
                    if (!seqAccountMap.isEmpty()) {
                        Collection<Long> accountIds = seqAccountMap.values();
                        QFilter idFilter = new QFilter("id", "in", accountIds);
                        Set<Long> accountIdSet = AccountUtils.getAccountIdSet(getValueGetter().getOrgId(),
                                getValueGetter().getAccountTableId(), getValueGetter().getPeriodId(), Boolean.TRUE, idFilter);
                        seqAccountMap.forEach((k, v) -> {
                            if (!accountIdSet.contains(v)) {
                                entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。",
                                        "VoucherEdit_64", "fi-gl-formplugin"), k));
                            }
                        });
                    }
                    if (!entryErrorMsgList.isEmpty()) {
                        this.getView().showErrorNotification(String.join(";", entryErrorMsgList.toArray(new String[0])));
                        args.setCancel(true);
                    }
                    break;
                case "copy":
                    // Vouchers from balance carry-over cannot be copied.
                    if (BalanceCarryOverUtils.isCarryOverVoucher(model.getDataEntity())) {
                        this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "fi-gl-formplugin", ""));
                        args.setCancel(true);
                    }
                    break;
                default:
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put("yes_submit", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("提交失败！", "VoucherEdit_40", "fi-gl-formplugin"));
            }
        } else if ("importFromTemplate".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String templateId = this.getPageCache().get("templateId");
                // After a template import, accounts not valid in the current period are replaced,
                // and row 0 is clicked again when any changed.
                this.addTemplate(Long.parseLong(templateId));
                this.caclSumDebitLocalAmt();
                boolean updateEK = this.updateAccountVersion(this.getModel());
                if (updateEK) {
                    this.getView().updateView("entries");
                    EntryGrid eg = this.getControl("entries");
                    this.entryRowClick(new RowClickEvent(eg, 0));
                    eg.selectRows(0);
                }
            }
        } else if ("changeRateByNewDate".equals(callBackId)) {
            // Each foreign-currency row becomes current in turn and gets the rate for the new
            // date. The old current row is then restored and clicked again.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                IDataModel model = this.getModel();
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entries");
                int rowcount = model.getEntryRowCount("entries");
                for (int i = 0; i < rowcount; i++) {
                    DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency", i);
                    DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
                    if (oriCur != null && curLoc != null && oriCur.getLong("id") != curLoc.getLong("id")) {
                        BigDecimal rate = this.getRateTable(i);
                        this.getModel().setEntryCurrentRowIndex("entries", i);
                        model.setValue("localrate", rate, i);
                    }
                }
                this.getModel().setEntryCurrentRowIndex("entries", entryCurrentRowIndex);
                this.getCacheManager().removeCache("entryRowClick");
                this.entryRowClick(new RowClickEvent(this.getControl("entries"), entryCurrentRowIndex));
            }
        }
    }

    /**
     * Shows the main and supplementary cash-flow fields that apply to the row. In a voucher with
     * cash accounts, non-cash rows get the panel and cash rows do not. Without cash accounts,
     * non-P&L rows get only the supplementary part. Row -1 and source type "1" hide all.
     */
    private void dealCashFlowPanel(int index) {
		if (index == -1) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			this.getView().setVisible(false, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		// 先获取分录科目
		IDataModel model = this.getModel();
		DynamicObject acct = (DynamicObject) this.getModel().getValue("account", index);
		Object sourceType = model.getValue("sourcetype");
		if ((null != acct) && !"1".equals(sourceType)) {
			String cashAcctCount = this.getPageCache().get("cashAcctCount");
			if (((null != cashAcctCount)) && (0 != Integer.parseInt(cashAcctCount))) {
				if (GLUtil.isCashAcct(acct)) {
					this.hideCashFlow(true, true, index);
				} else {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcfamt"});
					// A P&L row whose main item is an operating activity (isdealactivity) shows
					// only the main part. Other P&L rows show both parts, with the supplementary
					// item editable only once a main item exists.
					if (GLUtil.isPLAcct(acct)) {
						DynamicObject mainCF = (DynamicObject) this.getModel().getValue("maincfitem", index);
						if ((null != mainCF) && mainCF.getBoolean("isdealactivity")) {
							this.showCashFlow(true, false, index);
							this.hideCashFlow(false, true, index);
						} else {
							this.showCashFlow(true, true, index);
							this.getView().setEnable(Boolean.valueOf(null != mainCF), new String[]{"suppcf"});
						}
					} else {
						// Non-P&L rows follow the opposite rule: a main item that is not an
						// operating activity shows only the main part.
						DynamicObject mainCF = (DynamicObject) this.getModel().getValue("maincfitem", index);
						if ((null != mainCF) && (!mainCF.getBoolean("isdealactivity")))
						{
							this.showCashFlow(true, false, index);
							this.hideCashFlow(false, true, index);
						} else {
							this.showCashFlow(true, true, index);
							this.getView().setEnable(Boolean.valueOf(null != mainCF), new String[]{"suppcf"});
						}
					}
				}
			} else {
				String plAcctCount = this.getPageCache().get("plAcctCount");
				if (((null != plAcctCount)) && (0 != Integer.parseInt(plAcctCount))) {
					if (GLUtil.isPLAcct(acct)) {
						this.hideCashFlow(true, true, index);
					} else {
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf"});
						this.showCashFlow(false, true, index);
						this.hideCashFlow(true, false, index);
					}
				} else if (this.getPageCache().get("adjustment") != null) {
					this.hideCashFlow(true, true, index);
					this.showCashFlow(false, true, index);
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf", "suppcfamt"});
				} else {
					this.hideCashFlow(true, true, index);
				}
			}
		} else {
			this.hideCashFlow(true, true, index);
		}
		// The main assist field shows only when the header main item takes assist values.
		DynamicObject mainCF = (DynamicObject) model.getValue("maincf", index);
		Boolean isassist = checkIsassist(mainCF);
		this.getView().setVisible(isassist, new String[] { "mcfassgrp" });
	}

	/**
	 * True only when the main item exists and takes assist values. A null item gives false.
	 */
	private Boolean checkIsassist(DynamicObject mainCF) {
		return Boolean.valueOf((null != mainCF) && (mainCF.getBoolean("isassist")));
	}

	/**
	 * True while the page loads or while showCashFlow fills the header. Cash-flow change handlers
	 * then skip, so those writes are not copied back to the row.
	 */
	private boolean isIgnore() {
		return (this.getPageCache().get("firstLoad") != null) || (this.getPageCache().get("showCashFlow") != null);
	}

	/**
	 * Hides the chosen parts and clears their header fields inside init. Hiding the supplementary
	 * part also clears the row's supplementary item and amount, except while loading or in
	 * adjustment mode.
	 */
	private void hideCashFlow(boolean hideMain, boolean hideSupp, int index) {
		IDataModel model = this.getModel();
		model.beginInit();
		if (hideMain) {
			this.getPageCache().remove("isShowMain");
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			model.setValue("maincf", null);
			model.setValue("mcfassgrp", null);
			model.setValue("maincfamt", Integer.valueOf(0));
		}
		if (hideSupp) {
			this.getPageCache().remove("isShowSupp");
			this.getView().setVisible(false, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			model.setValue("suppcf", null);
			model.setValue("suppcfamt", Integer.valueOf(0));
			if ((!isIgnore()) && (this.getPageCache().get("adjustment") == null)) {
				saveCashFlow("suppcfitem", null, index);
				saveCashFlow("suppcfamount", null, index);
			}
		}
		model.endInit();
		this.getView().updateView("maincf");
		this.getView().updateView("mcfassgrp");
		this.getView().updateView("maincfamt");
		this.getView().updateView("suppcf");
		this.getView().updateView("suppcfamt");
	}

	/**
	 * Shows the chosen parts and copies the row's cash-flow values into the header. showCashFlow
	 * stays set during the writes, so the header handlers skip them. The main amount is editable
	 * only when the row has a main item.
	 */
	private void showCashFlow(boolean showMain, boolean showSupp, int index) {
		IPageCache cache = this.getPageCache();
		cache.put("showCashFlow", "true");
		if (showMain) {
			cache.put("isShowMain", "true");
		}
		if (showSupp) {
			cache.put("isShowSupp", "true");
		}
		IDataModel m = this.getModel();
		if (showMain) {
			this.getView().setVisible(true, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			Object mainCfItem = m.getValue("maincfitem", index);
			if (null == mainCfItem) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "maincfamt" });
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { "maincfamt" });
			}
			m.beginInit();
			m.setValue("maincf", mainCfItem);
			m.setValue("mcfassgrp", m.getValue("maincfassgrp"), index);
			m.setValue("maincfamt", m.getValue("maincfamount", index));
			m.endInit();
			this.getView().updateView("maincf");
			this.getView().updateView("mcfassgrp");
			this.getView().updateView("maincfamt");
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "maincfamt" });
		}
		if (showSupp) {
			// When only P&L accounts exist, the supplementary total and unassigned fields show and
			// the amount is editable.
			boolean isOnlySupp = isOnlySupp();
			if (isOnlySupp) {
				this.getView().setVisible(true, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			} else {
				this.getView().setVisible(true, new String[]{"suppcf", "suppcfamt"});
				this.getView().setVisible(false, new String[]{"pltotal", "plunused"});
			}
			if (isOnlySupp) {
				this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcfamt"});
			}
			m.beginInit();
			m.setValue("suppcf", m.getValue("suppcfitem", index));
			m.setValue("suppcfamt", m.getValue("suppcfamount", index));
			m.endInit();
			this.getView().updateView("suppcf");
			this.getView().updateView("suppcfamt");
		}
		cache.remove("showCashFlow");
	}

	/**
	 * Writes one cash-flow value to the row. Its own change handler then updates the totals.
	 */
	private void saveCashFlow(String id, Object from, int index) {
		IDataModel m = this.getModel();
		m.setValue(id, from, index);
	}

	/**
	 * Keeps the header supplementary amount in line with the main one. For P&L rows it is debit
	 * minus credit. Otherwise it is the main amount, negated for outflow items: 80 on an outflow
	 * gives -80.
	 */
	private void updateSuppFromMain(BigDecimal newValue, int index) {
		IDataModel m = this.getModel();
		DynamicObject acct = (DynamicObject) m.getValue("account", index);
		if (GLUtil.isPLAcct(acct)) {
			BigDecimal amt = ((BigDecimal) m.getValue("debitlocal", index))
					.subtract((BigDecimal) m.getValue("creditlocal", index));
			m.setValue("suppcfamt", amt);
		} else {
			DynamicObject obj = (DynamicObject) m.getValue("maincf");
			if (obj != null) {
				BigDecimal amt;
				if ("o".equals(obj.getString("direction"))) {
					amt = newValue.negate();
				} else {
					amt = newValue;
				}
				m.setValue("suppcfamt", amt);
			}
		}
	}

	/**
	 * Handles a new header main item. A cleared item clears the amount and shows only the
	 * supplementary part. A first item computes the main amount and maybe the supplementary one. A
	 * changed direction flips the amount and corrects the unassigned balance.
	 */
	private void updateMainCFRef(ChangeData[] data, int index) {
		IDataModel m = this.getModel();
		DynamicObject newV = (DynamicObject) data[0].getNewValue();
		DynamicObject oldV = (DynamicObject) data[0].getOldValue();
		if (newV == null) {
			m.setValue("maincfamt", null, index);
			this.showCashFlow(false, true, index);
			m.setValue("suppcf", null, index);
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf"});
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf", "maincfamt"});
			DynamicObject suppCF = (DynamicObject) m.getValue("suppcf");
			BigDecimal suppcfAmt = BigDecimal.ZERO;
			if (oldV == null) {
				BigDecimal cof = BigDecimal.ONE;
				if ("o".equals(newV.getString("direction"))) {
					cof = cof.negate();
				}
				BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", index);
				BigDecimal drLoc = (BigDecimal) m.getValue("debitlocal", index);
				// Credit 0 and debit 200 give -200 for an inflow and 200 for an outflow.
				BigDecimal maincfAmt = crLoc.subtract(drLoc).multiply(cof);
				DynamicObject acct = (DynamicObject) m.getValue("account", index);
				if (GLUtil.isPLAcct(acct)) {
					if (newV.getBoolean("isdealactivity")) {
						this.hideCashFlow(false, true, index);
					} else {
						if (suppCF != null) {
							suppcfAmt = drLoc.subtract(crLoc);
						}
					}
				} else if (!GLUtil.isCashAcct(acct)) {
					if (!newV.getBoolean("isdealactivity")) {
						this.hideCashFlow(false, true, index);
					} else if (suppCF != null) {
						suppcfAmt = crLoc.add(drLoc);
					}
				}
				m.setValue("maincfamt", maincfAmt);
				if (suppcfAmt.signum() != 0) {
					m.setValue("suppcfamt", suppcfAmt);
				}
			} else {
				// An outflow amount of 100 switched to inflow is negated to -100, unassigned moves
				// by 2 × -100 = -200, and the amount becomes -100.
				if (!oldV.getString("direction").equals(newV.getString("direction"))) {
					BigDecimal oldMainCFAmt = (BigDecimal) m.getValue("maincfamt");
					if ("i".equals(newV.getString("direction"))) {
						oldMainCFAmt = oldMainCFAmt.negate();
					}
					BigDecimal cashUnused = (BigDecimal) m.getValue("cashunused");
					cashUnused = cashUnused.add(BigDecimal.valueOf(2L).multiply(oldMainCFAmt));
					m.setValue("cashunused", cashUnused);

					m.setValue("maincfamt", ((BigDecimal) m.getValue("maincfamt")).negate());
				}
				DynamicObject acct = (DynamicObject) m.getValue("account", index);
				if (GLUtil.isPLAcct(acct)) {
					if (newV.getBoolean("isdealactivity")) {
						this.hideCashFlow(false, true, index);
					} else {
						this.showCashFlow(false, true, index);
					}
				} else if (!GLUtil.isCashAcct(acct)) {
					if (!newV.getBoolean("isdealactivity")) {
						this.hideCashFlow(false, true, index);
					} else {
						this.showCashFlow(false, true, index);
					}
				}
			}
		}
		Boolean isassist = checkIsassist(newV);
		this.getView().setVisible(isassist, new String[] { "mcfassgrp" });
		// A new main item always clears the header assist group.
		getModel().setValue("mcfassgrp", null);
	}

	/**
	 * True when there are no cash accounts (missing or zero count) and at least one P&L account.
	 */
	private boolean isOnlySupp() {
		String cashAcctCount = this.getPageCache().get("cashAcctCount");
		String plAcctCount = this.getPageCache().get("plAcctCount");
		return (((cashAcctCount == null)) || (0 == Integer.parseInt(cashAcctCount))) && (plAcctCount != null)
				&& (0 != Integer.parseInt(plAcctCount));
	}

	/**
	 * Sets the header supplementary amount for a new item. With only P&L accounts it is the
	 * credit, or minus the debit when the credit is zero. Otherwise it follows the main amount. A
	 * cleared item sets 0.
	 */
	private void updateSuppCFRef(ChangeData[] data, int index) {
		IDataModel m = this.getModel();
		if (data[0].getNewValue() == null) {
			m.setValue("suppcfamt", Integer.valueOf(0), index);
		} else if (data[0].getOldValue() == null) {
			if (isOnlySupp()) {
				BigDecimal resultAmt = (BigDecimal) m.getValue("creditlocal", index);
				if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
					resultAmt = ((BigDecimal) m.getValue("debitlocal", index)).negate();
				}
				this.getModel().setValue("suppcfamt", resultAmt);
			} else if (m.getValue("maincf") != null) {
				BigDecimal resultAmt = (BigDecimal) m.getValue("maincfamt");
				updateSuppFromMain(resultAmt, index);
			}
		} else if (m.getValue("maincf") != null) {
			BigDecimal resultAmt = (BigDecimal) m.getValue("maincfamt");
			updateSuppFromMain(resultAmt, index);
		}
	}

	/**
	 * Computes the cash and P&L counts and totals once, while no count is cached. Cash total is
	 * debit minus credit over cash rows. Used amounts come from non-cash rows' items, with
	 * outflows subtracted. Unassigned is total minus used.
	 */
	private void dealCFTotal() {
		String cashAcctCount = this.getPageCache().get("cashAcctCount");
		if (((cashAcctCount == null))) {
			IDataModel m = this.getModel();

			// The counts are set to "0" before scanning, so any handler reading them during the
			// scan sees a number.
			this.getPageCache().put("cashAcctCount", "0");
			this.getPageCache().put("plAcctCount", "0");

			BigDecimal cashtotalamt = BigDecimal.ZERO;
			BigDecimal pltotalamt = BigDecimal.ZERO;
			BigDecimal cashtotalused = BigDecimal.ZERO;
			BigDecimal pltotalused = BigDecimal.ZERO;

			DynamicObjectCollection entries = m.getEntryEntity("entries");
			int cashCount = 0;
			int plCount = 0;
			Map<Long, Boolean> plAcctMap = new HashMap();
			for (DynamicObject entry : entries) {
				DynamicObject acct = entry.getDynamicObject("account");
				if (acct == null) {
					continue;
				}
				if (GLUtil.isCashAcct(acct)) {
					cashCount++;
					BigDecimal drLoc = entry.getBigDecimal("debitlocal");
					BigDecimal crLoc = entry.getBigDecimal("creditlocal");
					cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
				} else {
					DynamicObject mainCF = entry.getDynamicObject("maincfitem");
					if (mainCF != null) {
						BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
						if ("o".equals(mainCF.getString("direction"))) {
							cashtotalused = cashtotalused.subtract(mainCfamt);
						} else {
							cashtotalused = cashtotalused.add(mainCfamt);
						}
					}
					BigDecimal suppCfamt = entry.getBigDecimal("suppcfamount");
					pltotalused = pltotalused.add(suppCfamt);

					boolean isPLAcct;
					// Each account's P&L test runs once and is reused for later rows with the same
					// account.
					if (plAcctMap.get(acct.getLong("id")) == null) {
						isPLAcct = GLUtil.isPLAcct(acct);
						plAcctMap.put(acct.getLong("id"), Boolean.valueOf(isPLAcct));
					} else {
						isPLAcct = plAcctMap.get(acct.getLong("id")).booleanValue();
					}
					if (isPLAcct) {
						plCount++;
						BigDecimal drLoc = entry.getBigDecimal("debitlocal");
						BigDecimal crLoc = entry.getBigDecimal("creditlocal");
						pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
					}
				}
			}
			this.getPageCache().put("cashAcctCount", String.valueOf(cashCount));
			this.getPageCache().put("plAcctCount", String.valueOf(plCount));

			m.setValue("cashtotal", cashtotalamt);
			m.setValue("cashunused", cashtotalamt.subtract(cashtotalused));

			m.setValue("pltotal", pltotalamt);
			m.setValue("plunused", pltotalamt.subtract(pltotalused));
			// With no cash or P&L rows, any row with a supplementary item switches the page to
			// adjustment mode.
			if ((cashCount == 0) && (plCount == 0)) {
				for (DynamicObject entry : entries) {
					DynamicObject suppcf = entry.getDynamicObject("suppcfitem");
					if (suppcf != null) {
						this.getPageCache().put("adjustment", "true");
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves the unassigned total by the change in a row's cash-flow amount. For an inflow, 0 to
	 * 100 takes unassigned from 500 to 400. An outflow reverses the sign. An unchanged amount does
	 * nothing.
	 */
	private void changeCFUnused(ChangeData[] data, String key, int index) {
		BigDecimal oldV = (BigDecimal) data[0].getOldValue();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (oldV == null) {
			oldV = BigDecimal.ZERO;
		}
		BigDecimal dif = newV.subtract(oldV);
		if (dif.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		IDataModel m = this.getModel();
		BigDecimal total = (BigDecimal) m.getValue(key);
		if (total == null) {
			total = BigDecimal.ZERO;
		}
		if ("cashunused".equals(key)) {
			DynamicObject mainCF = (DynamicObject) m.getValue("maincf");
			if (mainCF == null) {
				mainCF = (DynamicObject) m.getValue("maincfitem", index);
			}
			if ((mainCF != null) && ("o".equals(mainCF.getString("direction")))) {
				dif = dif.negate();
			}
		}
		total = total.subtract(dif);
		m.setValue(key, total);
	}

	private void collectTotalAmt(ChangeData[] data, BigDecimal cof) {
		// Uses the old and new values of the first change entry, row included.
		this.collectTotalAmt((BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue(), cof,
				data[0].getRowIndex());
	}

	/**
	 * Adds the change, multiplied by the side factor, to the cash or P&L totals and their
	 * unassigned parts. A cash row whose credit goes from 0 to 300 lowers both by 300. Loading,
	 * rows without an account and zero changes are skipped.
	 */
	private void collectTotalAmt(BigDecimal oldAmount, BigDecimal newAmount, BigDecimal cof, int rowIndex) {
		if (this.getPageCache().get("firstLoad") != null) {
			return;
		}
		IDataModel m = this.getModel();
		DynamicObject acct = (DynamicObject) m.getValue("account", rowIndex);
		if (acct == null) {
			return;
		}
		oldAmount = oldAmount == null ? BigDecimal.ZERO : oldAmount;
		newAmount = newAmount == null ? BigDecimal.ZERO : newAmount;

		BigDecimal dif = newAmount.subtract(oldAmount).multiply(cof);
		if (dif.signum() == 0) {
			return;
		}
		if (GLUtil.isCashAcct(acct)) {
			BigDecimal cashTotal = (BigDecimal) m.getValue("cashtotal");
			cashTotal = cashTotal.add(dif);
			m.setValue("cashtotal", cashTotal);

			BigDecimal cashUn = (BigDecimal) m.getValue("cashunused");
			cashUn = cashUn.add(dif);
			m.setValue("cashunused", cashUn);
		} else if (GLUtil.isPLAcct(acct)) {
			BigDecimal plTotal = (BigDecimal) m.getValue("pltotal");
			plTotal = plTotal.add(dif);
			m.setValue("pltotal", plTotal);

			BigDecimal plUn = (BigDecimal) m.getValue("plunused");
			plUn = plUn.add(dif);
			m.setValue("plunused", plUn);
		}
	}

	/**
	 * Updates the cached cash and P&L counts and totals when a row's account changes. When the
	 * counts are missing, or the last cash or P&L account goes away, every row's cash-flow data is
	 * cleared. Otherwise only this row's data is cleared.
	 */
	private void collectTotalAmt(ChangeData[] data) {
		IDataModel m = this.getModel();
		int index = data[0].getRowIndex();
		DynamicObject oldV = (DynamicObject) data[0].getOldValue();
		DynamicObject newV = (DynamicObject) data[0].getNewValue();
		boolean oldIsCash = GLUtil.isCashAcct(oldV);
		boolean newIdCash = GLUtil.isCashAcct(newV);
		boolean oldIsPL = GLUtil.isPLAcct(oldV);
		boolean newIsPl = GLUtil.isPLAcct(newV);
		boolean voucherSignChange = ((this.getPageCache().get("cashAcctCount") == null))
				&& (this.getPageCache().get("plAcctCount") == null);
		// A count already at 0 cannot go lower, so an error is shown and the update stops.
		if ((oldIsCash) && (!newIdCash) && (this.getPageCache().get("cashAcctCount") != null)) {
			int count = Integer.parseInt(this.getPageCache().get("cashAcctCount"));
			if (count == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常！",
						"VoucherEdit_41", "fi-gl-formplugin", new Object[0]));
				return;
			}
			count--;
			if (count == 0) {
				voucherSignChange = true;
			}
			this.acctChange(false, true, false, index);

			this.getPageCache().put("cashAcctCount", Integer.toString(count));
		} else if ((!oldIsCash) && (newIdCash) && (this.getPageCache().get("cashAcctCount") != null)) {
			int count = Integer.parseInt(this.getPageCache().get("cashAcctCount"));
			if (count == 0) {
				voucherSignChange = true;
			}
			this.acctChange(true, true, false, index);

			this.hideCashFlow(true, true, index);

			count++;
			this.getPageCache().put("cashAcctCount", Integer.toString(count));
		}
		if ((oldIsPL) && (!newIsPl) && (this.getPageCache().get("cashAcctCount") != null)) {
			int plCount = Integer.parseInt(this.getPageCache().get("plAcctCount"));
			if (plCount == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("损益科目数合计异常！",
						"VoucherEdit_42", "fi-gl-formplugin", new Object[0]));
				return;
			}
			plCount--;
			if ((isOnlySupp()) && (plCount == 0)) {
				voucherSignChange = true;
			}
			this.acctChange(false, false, true, index);

			this.getPageCache().put("plAcctCount", Integer.toString(plCount));
		} else if ((!oldIsPL) && (newIsPl) && (this.getPageCache().get("cashAcctCount") != null)) {
			int plCount = Integer.parseInt(this.getPageCache().get("plAcctCount"));
			plCount++;

			this.getPageCache().put("plAcctCount", Integer.toString(plCount));
			if (isOnlySupp()) {
				this.hideCashFlow(true, true, index);
			}
			this.acctChange(true, false, true, index);
		}

		// Reversal vouchers keep other rows' cash-flow data even when the voucher changes kind.
		if ((voucherSignChange) && (this.getPageCache().get("isAgainst") == null)) {
			int count = this.getModel().getEntryRowCount("entries");
			for (int i = 0; i < count; i++) {
				this.clearAcctReferInfo(m, i);
			}
		} else {
			this.clearAcctReferInfo(m, index);
		}
	}

	/**
	 * 清除分录行的现金流量信息
	 *
	 * @param index 分录行号
	 */
	private void clearAcctReferInfo(IDataModel model, int index) {
		// 行为空,直接返回
		if (model.getEntryRowEntity("entries", index) == null) {
			return;
		}
		// 当变化行为当前行时,清除表头
		int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entries");
		// Clears a row's cash-flow items, amounts and main assist group. When the row is current,
		// the header items are cleared first. Missing rows are skipped.
		if (entryCurrentRowIndex == index) {
			// 清除头上的cf
			model.setValue("maincf", null);
			model.setValue("suppcf", null);
		}
		// 主 核算项
		model.setValue("maincfamount", 0, index);
		model.setValue("maincfitem", null, index);
		// 主核算项 辅助核算项目
		model.setValue("mcfassgrp", null, index);
		// 辅 核算项
		model.setValue("suppcfamount", 0, index);
		model.setValue("suppcfitem", null, index);
	}

	/**
	 * Adds the row's amount to, or removes it from, the cash or P&L total and its unassigned part.
	 * Debit 100 and credit 0 adds 100, and removing it subtracts 100.
	 */
	private void acctChange(boolean isAdd, boolean isCash, boolean isPL, int rowIndex) {
		if (isCash) {
			// 现金类科目总和:
			IDataModel m = this.getModel();
			BigDecimal cashTotal = (BigDecimal) m.getValue("cashtotal");
			BigDecimal drAmt = (BigDecimal) m.getValue("debitlocal", rowIndex);
			BigDecimal crAmt = (BigDecimal) m.getValue("creditlocal", rowIndex);
			if (isAdd) {
				cashTotal = cashTotal.add(drAmt).subtract(crAmt);
			} else {
				cashTotal = cashTotal.add(crAmt).subtract(drAmt);
			}
			m.setValue("cashtotal", cashTotal);
			// 未填列分录
			BigDecimal cashUnused = (BigDecimal) m.getValue("cashunused");
			if (isAdd) {
				cashUnused = cashUnused.add(drAmt).subtract(crAmt);
			} else {
				cashUnused = cashUnused.add(crAmt).subtract(drAmt);
			}
			m.setValue("cashunused", cashUnused);
		}
		if (isPL) {
			// 损益类科目总和:
			IDataModel m = getModel();
			BigDecimal plTotal = (BigDecimal) m.getValue("pltotal");
			BigDecimal drAmt = (BigDecimal) m.getValue("debitlocal", rowIndex);
			BigDecimal crAmt = (BigDecimal) m.getValue("creditlocal", rowIndex);
			if (isAdd) {
				plTotal = plTotal.add(drAmt).subtract(crAmt);
			} else {
				plTotal = plTotal.add(crAmt).subtract(drAmt);
			}
			m.setValue("pltotal", plTotal);
			// 未填列分录
			BigDecimal plUnused = (BigDecimal) m.getValue("plunused");
			if (isAdd) {
				plUnused = plUnused.add(drAmt).subtract(crAmt);
			} else {
				plUnused = plUnused.add(crAmt).subtract(drAmt);
			}
			m.setValue("plunused", plUnused);
		}
	}

	/**
	 * 账户变化,或者币别
	 * 
	 * @param e
	 */
	private void initCurrency(PropertyChangedArgs e) {
		// Picks the row currency for a new account on draft or saved vouchers. Accounts without
		// currency accounting get local currency. With auto-fill, the row above's currency is
		// reused when allowed. Listed-currency accounts take local currency when it is listed,
		// else the first listed one.
		IDataModel m = this.getModel();
		String billStatus = (String) m.getValue("billstatus");
		if (!"A".equals(billStatus) && !"B".equals(billStatus)) {
			return;
		}
		if (e.getChangeSet().length > 0) {
			// 获取变更数据
			ChangeData changeData = e.getChangeSet()[0];
			//  获取账户信息
			DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
			if (null == accoutDyn) {
				return;
			}
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject localCur = (DynamicObject) m.getValue("localcur");
			long curId = localCur.getLong("id");
			String currencyType = accoutDyn.getString("acctcurrency");
			if ("nocurrency".equals(currencyType)) {
				m.setValue("currency", curId, index);
				return;
			}
			DynamicObject autoFillSetting = getAutoFillSetting();
			boolean isAutoFill = autoFillSetting.getBoolean("currency");
			if (isAutoFill && index != 0) {
				// Auto-fill never runs for row 0, since there is no row above.
				DynamicObject preCurrency = (DynamicObject) m.getValue("currency", index - 1);
				if (preCurrency != null && preCurrency.getPkValue() != null) {
					long preCurrencyId = Long.parseLong(preCurrency.getPkValue().toString());
					if ("descurrency".equals(currencyType)) {
						DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
						List<Long> ids = new ArrayList<>();
						for (DynamicObject dyn : coll) {
							Long acctCur = dyn.getLong("currency_id");
							ids.add(acctCur);
						}
						if (ids.contains(preCurrencyId)) {
							m.setValue("currency", preCurrencyId, index);
							return;
						}
					} else if ("allcurrency".equals(currencyType)) {
						m.setValue("currency", preCurrencyId, index);
						return;
					}
				}
			}
			// 指定币别
			if ("descurrency".equals(currencyType)) {
				DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
				if (coll.isEmpty()) {
					m.setValue("currency", curId, index);
					return;
				}
				List<Long> ids = new ArrayList<>();
				for (DynamicObject dyn : coll) {
					Long acctCur = dyn.getLong("currency_id");
					ids.add(acctCur);
				}
				if (ids.contains(curId)) {
					m.setValue("currency", curId, index);
				} else {
					m.setValue("currency", ids.get(0), index);
				}
			}else {
				m.setValue("currency", curId, index);
			}

		}
	}

	@Override
	public void loadData(LoadDataEventArgs e) {
		getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", true);
	}

	/**
	 * Sets each loaded row's original amount from its debit or credit original, then the rate and
	 * currency locks, and the business-number and expire-date locks. Debit original 0 and credit
	 * original 80 gives 80.
	 */
	private void initOriAMO() {
		IDataModel model = getModel();
		IFormView view = getView();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
		boolean flag = false;
		boolean isAc = false;
		EntryGrid grid = (EntryGrid)getView().getControl("entries");
		int size = getPageSize(entyDyns, grid);
		// 虚拟对象使用内存数据填充,否则使用DbData数据
		for (int i = 0; i < size; i++) {
			DynamicObject dyn = entyDyns.get(i);
			// 1.初始化原币金额
			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
			// 2.原币选中分录,如果此分录原币一致,汇率则不允许编辑
			DynamicObject account = dyn.getDynamicObject("account");
			if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
				flag = true;
				if (isEqLocalCur(i)) {
					view.setEnable(Boolean.valueOf(false), i, new String[] { "localrate" });
				}
			} else {
				view.setEnable(Boolean.valueOf(false), i, new String[] { "localrate", "currency" });
			}
			// 3.判断是否选中核算项是否需要填写业务号
			if (account != null) {
				if (!account.getBoolean("accheck")) {
					view.setEnable(Boolean.valueOf(false), i, new String[] { "businessnum", "expiredate" });
				} else {
					isAc = true;
				}
			}
		}
		// 是否现实原币相关,汇率相关,账户
		if (flag) {
			// Source type "2" shows the rate and currency but not the original amount column.
			if (model.getValue("sourcetype").equals("2")) {
				visibleAndWidth(true, 4, "localrate", "currency", "ratetype");
			} else {
				visibleAndWidth(true, 1, "oriamount", "localrate", "currency", "ratetype");
			}
		} else {
			visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "ratetype");
		}
		// 设置业务号,账户的visible
		if (isAc) {
			visibleAndWidth(true, 5, new String[] { "businessnum", "expiredate" });
		}
	}
	/**
	 * Per-batch version of initOriAMO. Original amounts are filled only when the original column
	 * is shown, as debit plus credit original.
	 */
	private void initOriAMO(List<RowDataEntity> rowdata) {
		IDataModel model = getModel();
		boolean flag = false;
		boolean isAc = false;
		for (RowDataEntity row : rowdata) {
			DynamicObject dyn = row.getDataEntity();
			// 2.原币选中分录,如果此分录原币一致,汇率则不允许编辑
			DynamicObject account = dyn.getDynamicObject("account");
			int rowIndex = row.getRowIndex();
			if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
				flag = true;
				if (isEqLocalCur(rowIndex)) {
					getView().setEnable(Boolean.valueOf(false), row.getRowIndex(), new String[] { "localrate" });
				}
			} else {
				getView().setEnable(Boolean.valueOf(false), rowIndex,
						new String[] { "localrate", "currency" });
			}
			// 3.判断是否选中核算项是否需要填写业务号
			if (account != null) {
				if (!account.getBoolean("accheck")) {
					getView().setEnable(Boolean.valueOf(false), rowIndex,
							new String[] { "businessnum", "expiredate" });
				} else {
					isAc = true;
				}
			}
		}
		// 是否现实原币相关,汇率相关,账户
		if (flag) {
			if (model.getValue("sourcetype").equals("2")) {
				visibleAndWidth(true, 4, "localrate", "currency", "ratetype");
			} else {
				visibleAndWidth(true, 1, "oriamount", "localrate", "currency", "ratetype");
				// Writes through the property and clears the modified bit, so the shown original
				// amount does not mark the row as changed.
				IDataEntityProperty oriAmtProp = (IDataEntityProperty) rowdata.get(0).getDataEntity().getDataEntityType().getProperties().get("oriamount");
				for (RowDataEntity row : rowdata) {
					DynamicObject entryDyn = row.getDataEntity();
					// 1.初始化原币金额
					oriAmtProp.setValue(entryDyn, entryDyn.getBigDecimal("debitori").add(
							entryDyn.getBigDecimal("creditori")));
					entryDyn.getDataEntityState().setBizChanged(oriAmtProp.getOrdinal(), false);
				}
			}

		} else {
			visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "ratetype");
		}
		// 设置业务号,账户的visible
		if (isAc) {
			visibleAndWidth(true, 5, new String[] { "businessnum", "expiredate" });
		}
	}
	/**
	 * Original amount per row: the credit original when the debit original is zero, else the debit
	 * original. It covers every row, not just one page.
	 */
	private void initOriAmt() {
		IDataModel model = getModel();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
		for (int i = 0; i < entyDyns.size(); i++) {
			DynamicObject dyn = entyDyns.get(i);
			// 初始化原币金额,借方为0时原币金额=贷方,否则原币金额=借方
			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
		}
	}

	/**
	 * 处理记帐日期
	 * 
	 * @param e
	 */
	private void dealPeriod(PropertyChangedArgs e) {
		// Maps a new booked date to a period before the change is applied. No period for the date
		// gives an error. A date whose periods are all closed and earlier than the current period
		// gives a warning but is still applied. The last matching period becomes the voucher
		// period.
		if (e.getChangeSet().length == 0) {
			return;
		}

		Object newValue = e.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			getView().showTipNotification(ResManager.loadKDString("记账日期不允许清空。", "VoucherEdit_43", "fi-gl-formplugin"));
			return;
		}

		IDataModel model = getModel();
		// 获取核算主体信息
		DynamicObject book = getValueGetter().getBook();
		// 如果核算主体为空,提示错误信息
		if (book == null) {
			getView().showErrorNotification(
					ResManager.loadKDString("该核算主体默认主账簿为空", "VoucherEdit_47", "fi-gl-formplugin"));
		} else {
			String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
			// 根据记账日期获取期间id
			DynamicObjectCollection periodsByBookedDate = GLUtil
					.getPeriodByDate((Date) e.getChangeSet()[0].getNewValue(), selectField,
							book.getLong("periodtype.id"));
			if (periodsByBookedDate == null || periodsByBookedDate.isEmpty()) {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料",
								"VoucherEdit_44", "fi-gl-formplugin"),
						book.getDynamicObject("periodtype").getString("name")));
			} else {
				IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
				// 当前会计期间,用户是否可手动改变期间下拉框默认日期
				DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(pageCache.get("book_curperiod"),
						"bd_period", "id,number,name,isadjustperiod");
				boolean isLegalPeriod = false;
				if (curPeriod != null) {
					// 获取打开的会计期间
					List<Long> openedPeriodIdList = GLUtil.getOpenPeriod(getValueGetter().getOrgId(),
							getValueGetter().getBookTypeId());
					// 当前会计期间的ID
					long curPeriodId = curPeriod.getLong("id");
					long periodId = periodsByBookedDate.get(periodsByBookedDate.size() - 1).getLong("id");
					// 循环根据前台传的记账日期的会计期间的ID来判断记账日期是不是在当前待录入的会计期间或待调整的会计期间
					for (int i = periodsByBookedDate.size() - 1; i >= 0; i--) {
						DynamicObject periodDyn = periodsByBookedDate.get(i);
						long periodIdByDate = periodDyn.getLong("id");
						if (openedPeriodIdList.contains(Long.valueOf(periodIdByDate))
								|| periodIdByDate >= curPeriodId) {
							isLegalPeriod = true;
							break;
						}
					}
					// 记账日期对应的会计期间均未打开且早于当前期间,提示当前记账日期不合法
					if (!isLegalPeriod) {
						getView().showErrorNotification(
								ResManager.loadKDString("不能新增已结账期间凭证。", "VoucherEdit_46", "fi-gl-formplugin"));
					}
					cachePeriodId(periodsByBookedDate, curPeriodId == periodId && curPeriod.getBoolean("isadjustperiod"));
					model.setValue("period", periodId);
				}
			}
		}

	}

	/**
	 * Enables the period picker only when the date maps to more than one period and the current
	 * one is not an adjustment period. The ids are stored joined with commas, e.g. "101,102,".
	 */
	private void cachePeriodId(DynamicObjectCollection curPeriod, boolean curIsAdjust) {
		getView().setEnable(Boolean.valueOf(curPeriod.size() > 1 && !curIsAdjust),
				new String[] { "period" });
		StringBuilder sb = new StringBuilder();
		// 遍历所有的会计期间,将会计期间的ID添加到字符串中
		for (DynamicObject dyn : curPeriod) {
			sb.append(dyn.getString("id"));
			sb.append(",");
		}
		getPageCache().put("ids", sb.toString());
	}

	/**
	 * 填充借贷金额
	 * 
	 * @param data
	 * @param needSave  填充列
	 * @param entryDC   借贷方向
	 */
	private void dealEntryAmount(ChangeData[] data, String needSave, String entryDC) {
		// For local-currency rows: sets the side, rate 1, the original amount on that side and the
		// combined original amount, all equal to the new local amount. Null does nothing.
		IDataModel m = getModel();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}
		int rowInt = data[0].getRowIndex();
		m.setValue("entrydc", entryDC, rowInt);
		m.setValue("localrate", new BigDecimal("1"), rowInt);
		m.setValue(needSave, newV, rowInt);
		m.setValue("oriamount", newV, rowInt);
	}

	/**
	 * 赋值
	 * @param data
	 * @param key
	 */
	private void valEntryAmount(ChangeData[] data, String key) {

		// Writes the new value into the given field of the change's row. Null does nothing.
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}
		getModel().setValue(key, newV, data[0].getRowIndex());

	}

	/**
	 * 根据复核状态和审核状态刷新按钮及字段状态
	 * 
	 * @param checkStatus
	 * @param audited
	 */
	private void updateCheckBars(String checkStatus, boolean audited) {
		// Applies status rules. Cashier-checked vouchers ("c") hide the submit and row tools and
		// lock header fields. Audit and unaudit buttons swap. Uncheck shows only for checked and
		// unposted vouchers, check only for "b", and delete only for unchecked, unaudited ones.
		boolean unCheck = "b".equals(checkStatus);
		boolean checked = "c".equals(checkStatus);

		getView().setVisible(!checked, new String[] { "bar_submit", "entryadd", "entrydel",
				"entryin", "entryup", "entrydown", "copyline", "fillentry" });
		getView().setVisible(audited, new String[] { "bar_unaudit" });
		getView().setVisible(!audited, new String[] { "bar_audit" });
		boolean post = getVoucherEditView().getValueGetter().isPost();
		getView().setVisible(checked && !post, new String[] { "bar_uncheck" });
		getView().setVisible(unCheck, new String[] { "bar_check" });
		getView().setEnable(Boolean.valueOf(!checked), new String[] { "period", "bizdate", "bookeddate",
				"attachment", "org", "booktype", "vouchertype", "maincf", "entries" });
		getView().setEnable(Boolean.valueOf(!checked && !VoucherUtil.isSuppAdjusted(getModel())
				&& getModel().getValue("maincf") != null), new String[] { "suppcf" });
		// Forces a fresh row click so the labels and panel match the new locks.
		getCacheManager().removeCache("entryRowClick");
		entryRowClick(new RowClickEvent(this.getControl("entries"), this.getModel().getEntryCurrentRowIndex("entries")));
		String ids = getPageCache().get("ids");
		// A single cached period keeps the picker locked.
		if (ids != null && ids.split(",").length == 1) {
			// 当查看为1期间时，期间下拉框不可修改
			getView().setEnable(Boolean.valueOf(false), new String[] { "period" });
		}
		getView().setVisible(!audited && !checked, new String[] { "bar_del" });
	}

	/**
	 * Hides the user's picture and area, or shows the user's name and like count, for the given
	 * user field.
	 */
	private void updateUserInfo(String key, boolean hide) {
		// 先隐藏图片和名字
		if (hide) {
			//先隐藏下面栏位 
			getView().setVisible(false, new String[] { key + "pic" });
			getView().setVisible(false, new String[] { key + "area" });
		} else {
			// 将制单人信息更新进去
			IDataModel model = getModel();
			DynamicObject user = (DynamicObject) model.getValue(key);
			if (user != null) {
				String nameKey = key + "name", countKey = key + "count", imageKey = key + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = getControl(nameKey);
				u.setText(value);
				// 填充点赞默认值
				long userId = user.getLong("id");
				int heartCount = GLFabulousOperation.getFabulousOne(userId, null, false, true);
				setDefaultHeart(user.getLong("id"), heartCount, countKey, imageKey);
				// 更新可见行
				getView().setVisible(true, new String[] { key + "pic" });
				getView().setVisible(true, new String[] { key + "area" });
			}
		}
	}

	/**
	 * Hides all user areas, then loads every set user and their like counts in one batch and shows
	 * each one found.
	 */
	private void initUserInfo() {
		getView().setVisible(false,
				Voucher.ALL_USER.stream().map(prop -> prop + "pic").toArray(String[]::new));
		getView().setVisible(false,
				Voucher.ALL_USER.stream().map(prop -> prop + "area").toArray(String[]::new));
		Map<String, Long> userProp2UserId = Voucher.ALL_USER.stream()
				.filter(userProp -> getModel().getValue(userProp) != null)
				.collect(Collectors.toMap(userProp -> userProp,
						userProp -> getModel().getDataEntity().getLong(userProp + "_id")));
		Collection<Long> userIds = userProp2UserId.values();
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(),
				"bos_user");
		Map<Long, Integer> fabulousCount = GLFabulousOperation.getFabulous(userIds, null, false, true);
		userProp2UserId.forEach((userProp, userId) -> {
			DynamicObject user = users.get(userId);
			if (user != null) {
				String nameKey = userProp + "name", countKey = userProp + "count", imageKey = userProp + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = getControl(nameKey);
				u.setText(value);
				// 填充点赞默认值
				int heartCount = fabulousCount.get(userId) == null ? 0 : fabulousCount.get(userId);
				setDefaultHeart(userId, heartCount, countKey, imageKey);
				// 更新可见行
				getView().setVisible(true, new String[] { userProp + "pic" });
				// 刷新图片控件
				getView().updateView(userProp + "pic");
				getView().setVisible(true, new String[] { userProp + "area" });
			}
		});
	}

	/**
	 * Shows the like count, or 0 for user id 0, and sets the praised image when the user is not
	 * reported as liked.
	 */
	private void setDefaultHeart(long id, int heartCount, String countKey, String heartKey) {
		// 点赞次数
		Label count = getControl(countKey);
		// 显示
		if (id != 0) {
			count.setText(heartCount + "");
		} else { // 用户为空时
			count.setText("0");
		}
		// 是否点过赞
		if (!GLFabulousOperation.isThumbUp(id, "gl_voucher")) {
			((Image) getControl(heartKey)).setUrl("/icons/pc/state/praised.png");
		}
	}

	/**
	 * Records a like for the user shown by the clicked heart when the like is allowed, then
	 * refreshes its count.
	 */
	private void dealHeart(String key) {
		// 获取当前制单人或制单人信息
		String userKey = key.replace("heart", "");
		// 更新所有信息
		DynamicObject u = (DynamicObject) getModel().getValue(userKey);
		if (u != null) {
			long id = u.getLong("id");
			// 是否可点赞
			if (GLFabulousOperation.isCanThumbUp(id, "gl_voucher")) {
				// 存储点赞信息
				GLFabulousOperation.createFabulous(id, "gl_voucher");
				// 获取点赞数量
				int heartCount = GLFabulousOperation.getFabulousOne(id, null, false, true);
				// 将所有信息更新到页面
				setDefaultHeart(id, heartCount, userKey + "count", key);
			}
		}
	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // 点亮心
        if (key.endsWith("heart")) {
            dealHeart(key);
            return;
        } else if ("dealattach".equals(key)) {// 附件显示处理
            Label dattach = this.getControl("dealattach");
            String isShow = this.getPageCache().get("dealattach");
            // A cached "false" means the panel is visible, so this click hides it. Any other value
            // shows it.
            if ("false".equals(isShow)) {
                dattach.setText(ResManager.loadKDString("管理附件", "VoucherEdit_48", "fi-gl-formplugin", new Object[0]));
                this.getView().setVisible(false, new String[] {"attachmentpanel"});
                this.getPageCache().put("dealattach", "true");
            } else {
                dattach.setText(ResManager.loadKDString("隐藏附件", "VoucherEdit_49", "fi-gl-formplugin", new Object[0]));
                this.getView().setVisible(true, new String[] {"attachmentpanel"});
                this.getPageCache().put("dealattach", "false");
            }
            return;
        } else if ("edescription".equals(key)) {
            // 公共摘要
            IDataModel m = this.getModel();
            if (m.getValue("org") == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算主体", "VoucherEdit_50", "fi-gl-formplugin", new Object[0]));
                return;
            }
            FormShowParameter parameEdit = new FormShowParameter();
            parameEdit.setCustomParam("orgid", this.getModel().getValue("org_id"));
            VoucherUtil.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit,
                new CloseCallBack(this, "voucherabstract"), this.getView());
        }

        // Opens reciprocal records for the row's account. The list is limited to the same org,
        // book type and account master, matching assist dimensions, other entries, status other
        // than "2" and any special permission filter.
        if ("businessnum".equals(key)) {
            IDataModel m = this.getModel();
            int curIndex = m.getEntryCurrentRowIndex("entries");
            DynamicObject acct = (DynamicObject)m.getValue("account", curIndex);
            if (null == acct) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
                return;
            }
            DynamicObject assgrp = (DynamicObject)m.getValue("assgrp", curIndex);
            ListShowParameter show =
                ShowFormHelper.createShowListForm("gl_voucher_biznumber", false, 2, true);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            DynamicObject org = (DynamicObject)m.getValue("org");
            // 添加过滤（同主体+同账簿类型+同科目）
            show.getListFilterParameter().getQFilters().add(new QFilter("org", "=", org.getLong("id")));
            DynamicObject booktype = (DynamicObject)m.getValue("booktype");
            show.getListFilterParameter().getQFilters().add(new QFilter("booktype", "=", booktype.getLong("id")));
            show.getListFilterParameter().getQFilters().add(new QFilter("account", "=", acct.getLong("masterid")));

            if (null != assgrp) {
                // 科目核算的辅助项
                DynamicObject account =
                    BusinessDataServiceHelper.loadSingleFromCache(acct.getLong("id"),
                        EntityMetadataCache.getDataEntityType("bd_accountview"));
                if (account == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
                    return;
                }

                DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
                List<String> lstFields = new ArrayList<>(8);

                for (DynamicObject assistRow : assistEntry) {
                    if (assistRow.getBoolean("enaccheck")) {
                        String fieldName = assistRow.getString("asstactitem.flexfield");
                        lstFields.add(fieldName);
                    }
                }

                // Only check-enabled dimensions of the account are kept, and a group id is rebuilt
                // from them for the filter.
                String flexValue = getAssitFlexValue(assgrp.getLong("id"));
                Map<String, Object> valueMap = (Map<String, Object>)SerializationUtils.fromJsonString(flexValue, Map.class);
                Map<String, Object> flexFieldToValue = new HashMap<String, Object>(8);
                // 过滤掉不是该科目的辅助项
                for (String lstField : lstFields) {
                    Object value = valueMap.get(lstField);
                    if (value != null) {
                        flexFieldToValue.put(lstField, value);
                    }
                }
                long assgrpId = FlexUtils.saveFlexData(flexFieldToValue);
                show.getListFilterParameter().getQFilters().add(new QFilter("assgrp", "=", assgrpId));
            }
            // 添加过滤（过滤掉当前分录）
            Long entryId = (Long)m.getValue("entries.id", curIndex);
            if (!entryId.equals(0L)) {
                show.getListFilterParameter().getQFilters().add(new QFilter("voucherentry", "!=", entryId));
            }
            // 排除状态为2的数据
            show.getListFilterParameter().getQFilters().add(new QFilter("status", "!=", "2"));

            // 用权限填充过滤
            ITimeService timeService = this.getView().getService(ITimeService.class);
            IUserService userService = this.getView().getService(IUserService.class);
            String ruleId = ReciprocalUtils.checkSpecialPerm(true);
            if (StringUtils.isNotEmpty(ruleId)) {
                QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
                show.getListFilterParameter().getQFilters().add(qFilter);
            }
            show.setCloseCallBack(new CloseCallBack(this, "businessnum"));
            this.getView().showForm(show);
        }
        if ("curbal".equals(key)) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("entries");
            hyperSublidger(rowIndex);
        }
        if ("endbal".equals(key)) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("entries");
            hyperSubsidiaryledger(rowIndex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "addfromtemplate": // 从模版生成
                ListShowParameter param = ShowFormHelper.createShowListForm("gl_templatevoucher", false, 0);
                ListFilterParameter listFilterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(new QFilter("enable", "=", "1"));// 启用的
                qFilters.add(new QFilter("applytype", "=", ApplyType.MANUAL.getType()));// 适用场景:手工生成
                DynamicObject org = (DynamicObject)getModel().getValue("org");
                if (null != org) {
                    qFilters.add(new QFilter("group.org", "=", org.getPkValue()));// 核算主体
                    param.setCustomParam("org", org.getPkValue().toString());
                }
                DynamicObject booktype = (DynamicObject)getModel().getValue("booktype");
                if (null != booktype) {
                    qFilters.add(new QFilter("bookstype", "=", booktype.getPkValue()));// 账簿类型
                    param.setCustomParam("booktype", booktype.getPkValue().toString());
                }
                param.setCloseCallBack(new CloseCallBack(this, "addfromtemplate"));
                this.getView().showForm(param);
                break;
            case "outputtotemplate": // 输出为模板
                if (this.getModel().getValue("book") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息",
                        "VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                dealOutTemp();
                break;
            case "entrydel":
                boolean isShow = false;
                DynamicObjectCollection collection = this.getModel().getEntryEntity("entries");
                for (DynamicObject dyo : collection) {
                    if (dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")) {
                        isShow = true;
                        break;
                    }
                }
                // 来源类型为2时不显示数量
                if (!this.getModel().getValue("sourcetype").equals("2")) {
                    this.getView().setVisible(isShow, new String[] {"measureunit", "price", "quantity"});
                } else {
                    this.getView().setVisible(false, new String[] {"measureunit", "price", "quantity"});
                }
                break;
            case "showelecreceipt":
                new VoucherElecreceiptView(this.getView())
                    .showElecReceipt((Long)this.getModel().getDataEntity().getPkValue());
                break;
            case "viewinvoice":
                new VoucherInvoiceView().showInvoice(this.getView(),
                    (Long)this.getModel().getDataEntity().getPkValue());
                break;
            case "copyline":
                EntryGrid grid = this.getControl("entries");
                int[] rows = grid.getSelectRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                int curIndex = rows[0];
                if (curIndex >= 0) {
                    // The copyline marker is set while copying, so change handlers and presets
                    // skip the copied values.
                    getPageCache().put("copyline", "true");
                    copyLine(rows, grid);
                    getPageCache().remove("copyline");
                }
                caclSumDebitLocalAmt();
                break;
            case "showbal":
                this.showBal();
                break;
            case "querysubsidiaryledger":
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entries");
                if (rowIndex == -1) {
                    return;
                }
                this.hyperSubsidiaryledger(rowIndex);
                break;
            // 打印偏好设置
            case "printsetting":
                VoucherUtil.showPrintSetting(this.getView());
                break;
            case "vouchersetting":
                showVoucherOptions();
                break;
            // 辅助核算项默认值
            case "assgrpdefval":
                VoucherUtil.showAssgrpDefVal(this.getModel(), this.getView());
                break;
            case "clearcash":
                // 清除现金使用情况
                clearCashflow();
                break;
        }
    }

    /**
     * Shows the period-end local balance of the first selected row's account, for its currency and
     * assist group, on leaf level. Credit-natured accounts (dc "-1") are negated, so their usual
     * balance shows as a positive number.
     */
    private void showBal() {
        IDataModel model = this.getModel();
        EntryGrid g = this.getControl("entries");
        int[] selrows = g.getSelectRows();
        if (selrows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
            return;
        }
        DynamicObject acct = (DynamicObject)model.getValue("account", selrows[0]);
        if (null == acct) {
            return;
        }
        BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();

        long orgId = (Long)model.getValue("org_id");
        long bookTypeId = (Long)model.getValue("booktype_id");
        long accountTableId = ((DynamicObject)model.getValue("book")).getLong("accounttable_id");
        long periodId = (Long)model.getValue("period_id");
        QueryParam param = new QueryParam();
        param.setCurrencyIds(new Long[] {(Long)model.getValue("currency_id", selrows[0])});
        param.setOnlyLeafAcctBal(true);
        QFilter acctFilter = new QFilter("number", "=", acct.getString("number"));
        param.setAccountFilter(acctFilter);
        DynamicObject assgrp = (DynamicObject)model.getValue("assgrp", selrows[0]);
        if (null != assgrp) {
            Set<Long> set = new HashSet<>();
            set.add(assgrp.getLong("id"));
            param.setAssGrpIds(set);
        }
        BigDecimal endbal = BigDecimal.ZERO;
        try (
            DataSet ds = bq.getBalance("endlocal", new Long[] {orgId}, bookTypeId, accountTableId, periodId, periodId,
                param)) {
            for (Row r : ds) {
                endbal = r.getBigDecimal("endlocal");
            }
        }
        DynamicObject loccur = (DynamicObject)model.getValue("localcur");
        int amtprecision = loccur.getInt("amtprecision");// 本位币精度
        setLabelText("ballab",
            ResManager.loadKDString("当前科目余额：", "VoucherEdit_53", "fi-gl-formplugin", new Object[0]));
        if (acct.getString("dc").equals("-1")) {
            endbal = endbal.negate();
        }
        setLabelText("endbal", getUserFormatter().formatAmount(endbal, "", amtprecision) + "\t");
    }

    /**
     * 行复制
     */
    private void copyLine(int[] copyLines, EntryGrid grid) {
        // Inserts a copy of each selected row, in order, after the last selected one, and updates
        // totals for each copy. The last copy ends up selected.
        IDataModel m = this.getModel();
        int maxLine = copyLines[copyLines.length - 1];
        for (int curIndex : copyLines) {
            m.beginInit();
            maxLine++;
            maxLine = m.insertEntryRow("entries", maxLine);
            m.setValue("edescription", m.getValue("edescription", curIndex), maxLine);
            m.setValue("account", m.getValue("account", curIndex), maxLine);
            m.setValue("assgrp", m.getValue("assgrp", curIndex), maxLine);
            m.setValue("currency", m.getValue("currency", curIndex), maxLine);
            m.setValue("localrate", m.getValue("localrate", curIndex), maxLine);
            m.setValue("measureunit", m.getValue("measureunit", curIndex), maxLine);
            m.setValue("price", m.getValue("price", curIndex), maxLine);
            m.setValue("quantity", m.getValue("quantity", curIndex), maxLine);
            m.setValue("debitlocal", m.getValue("debitlocal", curIndex), maxLine);
            m.setValue("creditlocal", m.getValue("creditlocal", curIndex), maxLine);
            m.setValue("oriamount", m.getValue("oriamount", curIndex), maxLine);
            m.setValue("creditori", m.getValue("creditori", curIndex), maxLine);
            m.setValue("debitori", m.getValue("debitori", curIndex), maxLine);
            m.setValue("maincfitem", m.getValue("maincfitem", curIndex), maxLine);
            m.setValue("maincfamount", m.getValue("maincfamount", curIndex), maxLine);
            m.setValue("maincfassgrp", m.getValue("maincfassgrp", curIndex), maxLine);
            m.setValue("suppcfitem", m.getValue("suppcfitem", curIndex), maxLine);
            m.setValue("suppcfamount", m.getValue("suppcfamount", curIndex), maxLine);

            m.setValue("entrydc", m.getValue("entrydc", curIndex), maxLine);
            m.setValue("expiredate", m.getValue("expiredate", curIndex), maxLine);
            m.setValue("ratetype", m.getValue("ratetype", curIndex), maxLine);
            m.endInit();
            afterCopyLine(maxLine);

            getView().updateView("entries", maxLine);
        }
        // 选中状态复制行
        grid.selectRows(maxLine);
    }

    /**
     * 复制行后更新账户余额、统计金额、现金信息、损益信息
     * 
     * @param newEntryRowIndex 复制行后分录的行索引
     */
    private void afterCopyLine(int newEntryRowIndex) {
        // 账户余额按照科目维度
        updateAccountBalance(newEntryRowIndex, "debit", BigDecimal.ZERO,
            getValueGetter().getDebitLocal(newEntryRowIndex));
        // Copied rows start from zero on both sides, and the debit side is updated just before
        // this call, so the balances grow by the copied amounts.
        updateAccountBalance(newEntryRowIndex, "credit", BigDecimal.ZERO,
            getValueGetter().getCreditLocal(newEntryRowIndex));
        // 统计金额=统计借方金额-统计贷方金额
        BigDecimal debitLocal = getValueGetter().getDebitLocal(newEntryRowIndex);
        BigDecimal creditLocal = getValueGetter().getCreditLocal(newEntryRowIndex);
        // The copy's debit minus credit is added to the cash or P&L total and unassigned parts,
        // and the matching count goes up by one. Cash rows stop there, while other rows then
        // subtract their copied cash-flow amounts from the unassigned balances.
        BigDecimal diffAmount = debitLocal.subtract(creditLocal);

        // 现金和损益
        DynamicObject account = getValueGetter().getAccount(newEntryRowIndex);
        if (GLUtil.isCashAcct(account)) {
            // 现金使用情况的合计=现金使用情况的合计+差额
            BigDecimal cashTotal = getValueGetter().getCashTotal();
            cashTotal = cashTotal.add(diffAmount);
            getModel().setValue("cashtotal", cashTotal);
            // 现金使用情况的待分配=现金使用情况的待分配+差额
            BigDecimal cashUnused = getValueGetter().getCashUnused();
            cashUnused = cashUnused.add(diffAmount);
            getModel().setValue("cashunused", cashUnused);

            String cashAcctCount = getCacheManager().get("cashAcctCount");
            int cashCount = StringUtils.isNotBlank(cashAcctCount) ? Integer.parseInt(cashAcctCount) : 0;
            cashCount++;
            getCacheManager().set("cashAcctCount", String.valueOf(cashCount));
            return;
        } else if (GLUtil.isPLAcct(account)) {
            // 损益情况的合计=损益情况的合计+差额
            BigDecimal plTotal = getValueGetter().getPlTotal();
            plTotal = plTotal.add(diffAmount);
            getModel().setValue("pltotal", plTotal);
            // 损益情况的待分配=损益情况的待分配+差额
            BigDecimal plUnused = getValueGetter().getPlUnused();
            plUnused = plUnused.add(diffAmount);
            getModel().setValue("plunused", plUnused);

            String plAcctCount = getCacheManager().get("plAcctCount");
            int plCount = StringUtils.isNotBlank(plAcctCount) ? Integer.parseInt(plAcctCount) : 0;
            plCount++;
            getCacheManager().set("plAcctCount", String.valueOf(plCount));
        }

        // 处理现金流量主项
        DynamicObject mainCfItem = getValueGetter().getMainCfItem(newEntryRowIndex);
        if (mainCfItem != null) {
            if ("o".equals(mainCfItem.getString("direction"))) {
                // 流出 现金使用情况的待分配=现金使用情况的待分配+现金流量金额
                getModel().setValue("cashunused",
                    getValueGetter().getCashUnused().add(getValueGetter().getMainCfAmount(newEntryRowIndex)));
            } else {
                // 流入 现金使用情况的待分配=现金使用情况的待分配-现金流量金额
                getModel().setValue("cashunused",
                    getValueGetter().getCashUnused().subtract(getValueGetter().getMainCfAmount(newEntryRowIndex)));
            }
        }

        // 处理现金流量附表项
        DynamicObject suppCfItem = getValueGetter().getSuppCfItem(newEntryRowIndex);
        if (suppCfItem != null) {
            // 损益情况的待分配=损益情况的待分配-附表项金额
            getModel().setValue("plunused",
                getValueGetter().getPlUnused().subtract(getValueGetter().getSuppCfAmount(newEntryRowIndex)));
        }
    }

    /**
     * 超链接点击过滤子账簿、子明细账
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // On audited vouchers, an account link opens the ledger and an assist-group link opens the
        // detail ledger for that row.
        String key = evt.getFieldName();
        if ("account".equals(key)) {
            String status = (String)this.getModel().getValue("billstatus");
            if ("C".equals(status)) {
                int rowIndex = evt.getRowIndex();
                hyperSublidger(rowIndex);
            }
        } else if ("assgrp".equals(key)) {
            String status = (String)this.getModel().getValue("billstatus");
            if ("C".equals(status)) {
                int rowIndex = evt.getRowIndex();
                hyperSubsidiaryledger(rowIndex);
            }
        }
    }

    /**
     * 超链接点击打开账簿
     * 
     * @param rowIndex 当前行
     */
    private void hyperSublidger(int rowIndex) {
        // Opens the ledger for the row's account and currency in the account's own table.
        IDataModel model = this.getModel();
        DynamicObject voucher = model.getDataEntity(true);
        long acctId = (long)model.getValue(Voucher.id_("account"), rowIndex);
        DynamicObject account = (DynamicObject)model.getValue("account", rowIndex);
        long accountTableId = 0L;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (long)model.getValue(Voucher.id_("currency"), rowIndex);
        VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
    }

    /**
     * 超链接点击打开子明细账
     * 
     * @param rowIndex 当前行
     */
    private void hyperSubsidiaryledger(int rowIndex) {
        // Opens the detail ledger for the row's assist group and quantity, or the plain ledger
        // when the row has no group.
        IDataModel model = this.getModel();
        DynamicObject voucher = model.getDataEntity(true);
        long acctId = (long)model.getValue(Voucher.id_("account"), rowIndex);
        DynamicObject account = (DynamicObject)model.getValue("account", rowIndex);
        long accountTableId = 0L;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (long)model.getValue(Voucher.id_("currency"), rowIndex);
        DynamicObject assgrp = (DynamicObject)model.getValue("assgrp", rowIndex);
        BigDecimal quantity = (BigDecimal)model.getValue("quantity", rowIndex);
        if (assgrp == null) {
            VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
        } else {
            VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, quantity, this.getView(), accountTableId);
        }
    }

	/**
	 * 格式化数字字段值 并传递给模版保存
	 * @param data
	 */
	private void fillData(Map<String,Object> data , List<Map<String,Object>> entrys){
		// Copies header fields and every entry's values into maps for the template export.
		// Basedata fields become ids, and empty optional values are left out. Without a book
		// nothing is copied.
		IDataModel model = getModel();
		Object book = model.getValue("book");
		if(book == null ){
			return;
		}


		data.put("book" , ((DynamicObject)book).get("id"));
		data.put("booktype" , model.getValue("booktype_id"));
		data.put("localcur" , model.getValue("localcur_id"));//币别
		data.put("attachment" , model.getValue("attachment"));
		data.put("description" , model.getValue("description"));
		data.put("org" , ((DynamicObject)model.getValue("org")).getLong("id"));
		data.put("creator" , RequestContext.get().getCurrUserId());

		if(model.getValue("vouchertype") != null){
			data.put("vouchertype" , ((DynamicObject)model.getValue("vouchertype")).get("id"));
		}

		int size = model.getEntryEntity("entries").size();
		for(int i = 0 ; i <size; ++i){
			Map<String,Object> entry = new HashMap<>(18);
			entry.put("edescription" , model.getValue("edescription" , i));

			if(model.getValue("entrydc" , i) != null){
				entry.put("entrydc" , model.getValue("entrydc" , i));
			}
			if(model.getValue("account" , i) != null){
				entry.put("account" , ((DynamicObject)model.getValue("account" , i)).get("id"));
			}

			if(model.getValue("assgrp" , i) != null){
				entry.put("assgrp" , ((DynamicObject)model.getValue("assgrp" , i)).get("id"));
			}

			if(model.getValue("maincfassgrp" , i) != null){
				entry.put("maincfassgrp" , ((DynamicObject)model.getValue("maincfassgrp" , i)).get("id"));
			}

			if(model.getValue("currency" , i) != null){
				entry.put("currency" , ((DynamicObject)model.getValue("currency" , i)).get("id"));
			}

			entry.put("quantity" , model.getValue("quantity" , i));
			entry.put("price" , model.getValue("price" , i));
			if(model.getValue("measureunit" , i) != null){
				entry.put("measureunit" , ((DynamicObject)model.getValue("measureunit" , i)).get("id"));
			}
			if(model.getValue("debitori" , i) != null){
				entry.put("debitori" , model.getValue("debitori" , i));
			}
			if(model.getValue("creditori" , i) != null){
				entry.put("creditori" , model.getValue("creditori" , i));
			}
			if(model.getValue("debitlocal" , i) != null){
				entry.put("debitlocal" , model.getValue("debitlocal" , i));
			}
			if(model.getValue("creditlocal" , i) != null){
				entry.put("creditlocal" , model.getValue("creditlocal" , i));
			}
			if(model.getValue("oriamount" , i) != null){
				entry.put("oriamount" , model.getValue("oriamount" , i));
			}
			if(model.getValue("localrate" , i) != null){
				entry.put("localrate" , model.getValue("localrate" , i));
			}

			if(model.getValue("maincfitem" , i) != null){
				entry.put("maincfitem" , ((DynamicObject)model.getValue("maincfitem" , i)).get("id"));
			}
			if(model.getValue("maincfamount" , i) != null){
				entry.put("maincfamount" , model.getValue("maincfamount" , i));
			}
			if(model.getValue("suppcfitem" , i) != null){
				entry.put("suppcfitem" , ((DynamicObject)model.getValue("suppcfitem" , i)).get("id"));
			}
			if(model.getValue("suppcfamount" , i) != null){
				entry.put("suppcfamount" , model.getValue("suppcfamount" , i));
			}
			entrys.add(entry);
		}
	}

	/**
	 * 调出模版操作
	 */
	private void dealOutTemp(){
		// Opens the export form with the header map and the entry list as custom parameters.
		FormShowParameter outPut = new FormShowParameter();
		Map<String,Object> data = new HashMap<>();
		List<Map<String,Object>> entrys = new ArrayList<>();

		this.fillData(data,entrys);
		outPut.setCustomParams(data);
		outPut.setCustomParam("voucherEntry", entrys);
		VoucherUtil.showForm("gl_outputtotemplate", ShowType.Modal, outPut,
			new CloseCallBack(this, "outputtotemplate"), this.getView());

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object result = closedCallBackEvent.getReturnData();
		if (result == null) {
			return;
		}
		switch (closedCallBackEvent.getActionId()) {
			case "addfromtemplate":
				// Imports the chosen template, then replaces accounts not valid in the current
				// period.
				ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
				addTemplate((Long) rows.get(0).getPrimaryKeyValue());

				caclSumDebitLocalAmt();
				boolean updateEK = updateAccountVersion(getModel());
				if (updateEK) {
					getView().updateView("entries");
					EntryGrid eg = getControl("entries");
					entryRowClick(new RowClickEvent(eg, 0));
					eg.selectRows(0);
				}
				break;
			// 摘要助手
			case "voucherabstract":
				if (result instanceof Long) {
					Long id = (Long) result;
					DynamicObject vabstract = BusinessDataServiceHelper
						.loadSingle(id, "gl_voucherabstract", "abstract");
					int curIndex = this.getModel().getEntryCurrentRowIndex("entries");
					this.getModel().setValue("edescription", vabstract.getString("abstract"), curIndex);
				}
				break;
			case "businessnum":
				rows = (ListSelectedRowCollection) result;
				ListSelectedRow seldata = rows.get(0);
				Object id = seldata.getPrimaryKeyValue();
				QFilter fid = new QFilter("id", "=", id);
				// 把余额表数据放入
				DynamicObject acccurrent = QueryServiceHelper
					.queryOne("gl_acccurrent", "assgrp, amountbal, account.dc, biznum, voucherentry, voucherid", new QFilter[] {fid});
				// The chosen record fills the row's assist group, the amount when both sides are
				// empty, the business number and the record id. The row keeps its own group when
				// the source entry exists and the row has none.
				Long vchentryId = acccurrent.getLong("voucherentry");

				// 查询对应凭证分录信息
				DynamicObject vchEntries = QueryServiceHelper.queryOne("gl_voucher", "entries.assgrp.id assgrp,entries.businessnum businessnum",
					new QFilter[] {new QFilter("entries.id", "=", vchentryId),
							new QFilter("id","=",acccurrent.getLong("voucherid"))});
				int curIndex = this.getModel().getEntryCurrentRowIndex("entries");
				IDataModel m = this.getModel();
				DynamicObject assgrp = (DynamicObject)m.getValue("assgrp", curIndex);
				if(vchEntries != null && null == assgrp){
					m.setValue("assgrp", vchEntries.getLong("assgrp"), curIndex);
				}else{
					m.setValue("assgrp", acccurrent.getLong("assgrp"), curIndex);
				}

				updateAcccurrentAmount(acccurrent, curIndex, m);

				m.setValue("businessnum", acccurrent.getString("biznum"), curIndex);

				m.setValue("biznumrecord",id, curIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills an empty row with the record's open balance on the correct side. For a debit-natured
	 * account (dc 1), a positive 200 goes to credit and -200 goes to debit as 200. Other accounts
	 * use the reverse.
	 */
	public void updateAcccurrentAmount(DynamicObject acccurrent, int curIndex, IDataModel m) {
		BigDecimal debitLocal = (BigDecimal)m.getValue("debitlocal", curIndex);
		BigDecimal creditLocal = (BigDecimal)m.getValue("creditlocal", curIndex);

		int accountDC = acccurrent.getInt("account.dc");
		BigDecimal amountBal = acccurrent.getBigDecimal("amountbal");
		BigDecimal debitBal = BigDecimal.ZERO;
		BigDecimal creditBal = BigDecimal.ZERO;
        if(accountDC == 1) {
            if(amountBal.compareTo(BigDecimal.ZERO) > 0) {
                // 贷方余额
                creditBal = amountBal;
            }
            if(amountBal.compareTo(BigDecimal.ZERO) < 0) {
                // 借方余额
                debitBal = amountBal.negate();
            }
        }else {
            if(amountBal.compareTo(BigDecimal.ZERO) > 0) {
                // 借方余额
                debitBal = amountBal;
            }
            if(amountBal.compareTo(BigDecimal.ZERO) < 0) {
                // 贷方余额
                creditBal = amountBal.negate();
            }
        }

        if(debitLocal.compareTo(BigDecimal.ZERO) == 0
                && creditLocal.compareTo(BigDecimal.ZERO) == 0) {
            m.setValue("debitlocal", debitBal, curIndex);
            m.setValue("creditlocal", creditBal, curIndex);
        }
	}


	/**
	 * 从模板添加凭证分录
	 * @param templatevchId
	 */
	private void addTemplate(long templatevchId) {
		// Replaces all entries with a template's rows and copies header values, then sets per-row
		// locks, column visibility and the cash-flow counts.
		getCacheManager().releaseCache();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		String sel = "id,org,book,bookstype,attachment,bizdate,vouchertype,number,description";
		sel += ",voucherentity.edescription,voucherentity.account,voucherentity.account.acctcurrency,voucherentity.account.accheck,voucherentity.account.isassist,voucherentity.currency";
		sel += ",voucherentity.measureunit,voucherentity.debitori,voucherentity.creditori,voucherentity.debitlocal,voucherentity.creditlocal,voucherentity.debitrpt,voucherentity.creditrpt";
		sel += ",voucherentity.amountfor,voucherentity.entrydc,voucherentity.assgrp,voucherentity.maincfassgrp,voucherentity.quantity,voucherentity.price";
		sel += ",voucherentity.maincfitem,voucherentity.maincfamount,voucherentity.suppcfitem,voucherentity.suppcfamount,voucherentity.localrate";
		DynamicObject v = BusinessDataServiceHelper.loadSingle(templatevchId, "gl_templatevoucher", sel);

		model.deleteEntryData("entries");
		DynamicObjectCollection entries = v.getDynamicObjectCollection("voucherentity");
		model.setValue("org", v.getDynamicObject("org").getLong("id"));
		model.setValue("attachment", v.get("attachment"));
		if (v.getDynamicObject("vouchertype") != null) {
			model.setValue("vouchertype", v.getDynamicObject("vouchertype").getLong("id"));
		}
		model.setValue("description", v.get("description"));
		model.beginInit();
		// Values in each row must match the order of these fields. The original amount takes the
		// template's amountfor.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("edescription", new Object[0]);
		vs.addField("account", new Object[0]);
		vs.addField("currency", new Object[0]);
		vs.addField("measureunit", new Object[0]);
		vs.addField("debitori", new Object[0]);
		vs.addField("creditori", new Object[0]);
		vs.addField("assgrp", new Object[0]);
		vs.addField("price", new Object[0]);
		vs.addField("quantity", new Object[0]);
		vs.addField("oriamount",new Object[0]);
	vs.addField("debitlocal", new Object[0]);
	vs.addField("creditlocal", new Object[0]);
		vs.addField("maincfitem",new Object[0]);
		vs.addField("maincfamount",new Object[0]);
		vs.addField("suppcfitem",new Object[0]);
		vs.addField("suppcfamount",new Object[0]);
		vs.addField("entrydc",new Object[0]);
		vs.addField("localrate",new Object[0]);
		vs.addField("maincfassgrp",new Object[0]);
		vs.addField("expiredate",new Object[0]);

		boolean nocurrency = true;
		boolean isAc = false;
		int i = 0;
		// Locks are set by row position, since the rows are created afterwards in the same order.
		for (DynamicObject entry : entries) {
			DynamicObject accDyn =  entry.getDynamicObject("account");
			Optional<Date> expireDate = VoucherEditExpireDateHelper.getExpireDateByVoucherSetting(accDyn, model);
			vs.addRow(new Object[] { entry.get("edescription"), entry.getLong("account.id"), entry.getLong("currency.id"),
					entry.getLong("measureunit.id"), entry.get("debitori"), entry.get("creditori"),
					entry.getLong("assgrp.id"),
					       entry.get("price"), entry.get("quantity"), entry.get("amountfor"),
					entry.get("debitlocal"), entry.get("creditlocal"),
					entry.getLong("maincfitem.id"),entry.get("maincfamount"),
					entry.getLong("suppcfitem.id"),entry.get("suppcfamount"),
					entry.get("entrydc"),entry.getBigDecimal("localrate"),entry.getLong("maincfassgrp.id"),expireDate.orElse(null)});
			if (nocurrency && !"nocurrency".equals(entry.getString("account.acctcurrency"))) {
				nocurrency = false;
			}
			if (!isAc && entry.getBoolean("account.accheck")) {
				isAc = true;
			}
			if (!entry.getBoolean("account.accheck")) {
				this.getView().setEnable(Boolean.valueOf(false), i,
						new String[] { "businessnum" });
				this.getView().setEnable(Boolean.valueOf(false), i,
					new String[] { "expiredate" });
			}
			if (!entry.getBoolean("account.isassist")) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "assgrp" });
			}
			// 若账户为无币别账户，分录行币别设为锁定
			if("nocurrency".equals(entry.getString("account.acctcurrency"))){
				this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"currency"});
			}

			i = i + 1;

		}
		model.batchCreateNewEntryRow("entries", vs);
		model.endInit();
		getView().updateView("entries");
		rateManager.updateEntryRateType(getVoucherEditView());
		if (!nocurrency) {
			visibleAndWidth(true, 1, new String[]{"oriamount", "localrate", "currency", "ratetype"});
		}else {
			visibleAndWidth(false, 2, new String[]{"oriamount", "localrate", "currency", "ratetype"});
		}
		if (isAc) {
			visibleAndWidth(true, 5, new String[]{"businessnum", "expiredate"});
		} else {
			visibleAndWidth(false, 1, new String[]{"businessnum", "expiredate"});
		}
		this.setVisiblePQM();
		// 重置现金、损益科目条数
		getPageCache().remove("cashAcctCount");
		getPageCache().remove("plAcctCount");
		this.dealCFTotal();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		IDataModel model = this.getModel();
		boolean ispost = ((Boolean)model.getValue("ispost")).booleanValue();
		getView().setEnable(Boolean.valueOf(ispost),
			new String[] {"bar_view1"});

		String name = evt.getOperateKey();
		OperationResult operationResult = evt.getOperationResult();
		if(name.equals("submit") && operationResult.isSuccess()) {
			// After a successful submit the cash and reciprocal locks are reset, and the column,
			// reciprocal, DAP and bill number rules run again for the new status.
			this.getPageCache().put("lockCash", "false");
			this.getPageCache().put("lockac", "false");
			entryFieldVisiableAndEnableManage();
			this.lockReciprocalEntries();
			this.updateCheckBars((String)this.getModel().getValue("ischeck") ,
					"C".equals(this.getModel().getValue("billstatus")));

			dapDeal();
			this.setBillnoEnable();
		} else if(name.equals("audit") && operationResult.isSuccess()) {
			this.hideFlex();
		} else if(name.equals("save")){
			if (operationResult != null && operationResult.isSuccess()){
				// 保存成功后，显示查看发票链接并隐藏电子回单链接
				getView().setVisible(true, "viewinvoice");
				getView().setVisible(false, "showelecreceipt");
			}
			// The first save turns on auto-save, which onProgress then uses.
			if(this.getPageCache().get("autosave") == null){
				this.getPageCache().put("autosave" , "true");
			}
			this.updateCheckBars((String)this.getModel().getValue("ischeck"),
					"C".equals(this.getModel().getValue("billstatus")));
			this.updateUserInfo("submitter", false);

		}
		if (operationResult != null && operationResult.isSuccess()) {
			// 通知服务业务处理
			Long orgId = (Long) model.getValue(GLField.id_("org"));
			if (NoticeTimeEnum.isTimeToSend(orgId, name)) {
				// 获取当前操作的行
				int rowIndex = Math.max(getVoucherEditView().getHeadRowIndex(),
					Math.min(model.getEntryRowCount("entries") - 1, model.getEntryCurrentRowIndex("entries")));
				VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(new RowClickEvent(getControl("entries"), rowIndex),
					this.getView(), orgId, (String) model.getValue("billstatus"));
			}
			if ("submit".equals(name)) {
				this.updateUserInfo("creator", false);
				this.updateUserInfo("cashier", false);
				this.updateUserInfo("submitter", false);
				this.afterLoadDataManage();

				ProgressBar bar = this.getControl("progressbarap");
				bar.stop();
			}

			if ("post".equals(name)) {
				this.updateUserInfo("poster", false);
				this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_uncheck"});

				this.afterLoadDataManage();
			}

			if ("antipost".equals(name)) {
				this.updateUserInfo("poster", true);
				if ("c".equals(model.getValue("ischeck"))) {
					this.getView().setVisible(Boolean.valueOf(true), new String[] {"bar_uncheck"});
				}
			}

			if ("audit".equals(name)) {
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.dapDeal();
				this.updateUserInfo("auditor", false);
				this.afterLoadDataManage();

				this.autoMoveDown();
			}

			if ("unaudit".equals(name)) {
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.updateUserInfo("auditor", true);
				getView().setVisible(Boolean.valueOf(true), new String[] {"assgrp"});

				this.lockReciprocalEntries();
				this.afterLoadDataManage();

				this.dapDeal();
			}

			if ("vouchercheck".equals(name)) {
				this.updateUserInfo("cashier", false);
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.dapDeal();
			}

			if ("voucheruncheck".equals(name)) {
				this.updateUserInfo("cashier", true);
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.dapDeal();
			}
		}

		// A failed submit of a draft resets the cashier check from "c" to "b".
		if ((operationResult != null) && (!operationResult.isSuccess()) && ("submit".equals(name)) &&
				(model.getValue("billstatus").equals("A")) && (model.getValue("ischeck").equals("c"))) {
			model.setValue("ischeck", "b");
		}
		// 凭证影像
		if ("voucherimage".equals(name)) {
			String[] urls = new VoucherImageView().showImage(getView(), this.getModel().getDataEntity().getPkValue());
			if (urls == null || urls.length == 0) {
				getView().showMessage(ResManager.loadKDString("该凭证没有对应的单据影像", "VoucherEdit_54", "fi-gl-formplugin"));
			} else {
				for (String url : urls) {
					getView().openUrl(url);
				}
			}
		} else if ("voucheragainst".equals(name)) {
			OperationResult result = evt.getOperationResult();
			if (null != result && result.isSuccess()) {
				List<Object> successPkIds = result.getSuccessPkIds();
				VoucherAgainst.openVoucher(getView(), successPkIds);
			}
		}
		if (!name.equals("close")) {
			selectCurrenTab();
		}
	}

	/**
	 * Locks the bill number when the code rule for this voucher and org does not allow changes.
	 */
	private void setBillnoEnable() {
		DynamicObject voucherDO = this.getModel().getDataEntity();
		long orgId = voucherDO.getLong("org_id");
		// 根据编码规则中的修改选项判断
		CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", voucherDO, String.valueOf(orgId));
		if (null != coderule && !coderule.getIsModifiable()) {
			this.getView().setEnable(
				Boolean.valueOf(false),
				new String[] {"billno"});
		}
	}
	
	/**
	 * 对当前页签重新执行选中处理
	 */
	private void selectCurrenTab(){
		// Runs the tab handler for the current tab again, so a relation tab that is already
		// selected loads its view.
		Tab tab = getControl("itemtabap");
		String currentTab = tab.getCurrentTab();
		TabSelectEvent tabSel = new TabSelectEvent(tab, currentTab);
		this.tabSelected(tabSel);
	}
	
	/**
	 * Auto-fill settings for this voucher, read through the argument helper.
	 */
	private DynamicObject getAutoFillSetting() {
		return VoucherEditArgHelper.getAutoFillSetting(this.getModel());
	}

	/**
	 * Voucher entry settings, read through the argument helper.
	 */
	private DynamicObject getVoucherArgsSetting() {
		return VoucherEditArgHelper.getVoucherArgsSetting(this.getModel());
	}

	// 当前行自动填充
	private void fieldAutoFill(int rowIndex) {
		// 首行没有上一行可供填充
		if (rowIndex == 0) {
			return;
		}
		// For each field enabled in the auto-fill settings, fills a blank value on the row from
		// the row above. Row 0 returns earlier, since it has no row above.
		DynamicObject autoFillSetting = getAutoFillSetting();
		List<String> configFields = FieldAutoFill.getConfigFields();// 需要配置自动填充的字段
		for (String field : configFields) {
			if (!autoFillSetting.getBoolean(field)) {
				continue;
			}
			// 按字段的类型进行自动填充
			// "摘要",收据号,
			if ("desc".equals(field) || "businessnum".equals(field)) {
				autoFillString(field,rowIndex);
			} else if ("account".equals(field) || "measureunit".equals(field) || "currency".equals(field)) {
				// 科目,币别,单位
				autoFillDynamicObject(field, rowIndex);
			} else if ("quantity".equals(field) || "price".equals(field) || "oriamount".equals(field) || "localrate".equals(field)) {
				// 数量，单价，汇率、金额、
				autoFillBigDecimal(field, rowIndex);
			} else if("expiredate".equals(field)) {
				// 到期日期
				autoFillDate(field, rowIndex);
			}
		}

	}

    /**
     * 分录新增行设置默认值后,如果当前值为空则取上一行的值
     * 
     * @param field
     * @param curIndex
     */
    private void autoFillString(String field, int curIndex) {
        // Business numbers are filled only on reciprocal accounts. Non-blank values are kept, and
        // a blank row above leaves the row as it is.
        String voucherField = FieldAutoFill.getFieldMapping(field);
        if ("businessnum".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if (!account.getBoolean("accheck")) {
                return;
            }
        }
        // 判断当前数据是否为空,非空不处理
        String str = (String)getModel().getValue(voucherField, curIndex);
        if (StringUtils.isNotBlank(str)) {
            return;
        }
        String preStr = (String)getModel().getValue(voucherField, curIndex - 1);
        if (StringUtils.isBlank(preStr)) {
            return;
        }

        getModel().setValue(voucherField, preStr, curIndex);
    }

    /**
     * 设置字段为DynamicObject的自动填充
     *
     * @param field 分录字段唯一标识
     * @param curIndex 分录当前修改/新增行
     */
    private void autoFillDynamicObject(String field, int curIndex) {
        // Units fill only for quantity accounts, and currencies only for accounts with currency
        // accounting. A currency from the row above must also be in the account's listed
        // currencies.
        String voucherField = FieldAutoFill.getFieldMapping(field);
        if (!"account".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if ("measureunit".equals(voucherField) && !account.getBoolean("isqty")) {
                return;
            }
            // 科目不核算外币
            if ("currency".equals(voucherField)) {
                String acctCurrency = account.getString("acctcurrency");
                if ("nocurrency".equals(acctCurrency)) {
                    return;
                }
            }
        }
        // 判断当前数据是否为空,非空不处理
        DynamicObject dyn = (DynamicObject)getModel().getValue(voucherField, curIndex);
        if (dyn != null) {
            return;
        }
        DynamicObject preDyn = (DynamicObject)getModel().getValue(voucherField, curIndex - 1);
        if (preDyn == null) {
            return;
        }
        // 币种：如果上一行币种不在科目指定币种中则不填充
        if ("currency".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account");
            String acctCurrency = account.getString("acctcurrency");
            if ("descurrency".equals(acctCurrency)) {
                DynamicObjectCollection currencyEntry = account.getDynamicObjectCollection("currencyentry");
                boolean include = false;
                for (DynamicObject row : currencyEntry) {
                    DynamicObject currency = row.getDynamicObject("currency");
                    if (currency.getPkValue().equals(preDyn.getPkValue())) {
                        include = true;
                    }
                }
                if (!include) {
                    return;
                }
            }
        }
        getModel().setValue(voucherField, preDyn, curIndex);
    }

    /**
     * 分录新增行设置默认值后,数值字段为0时取上一行的非0值
     * 
     * @param field
     * @param curIndex
     */
    private void autoFillBigDecimal(String field, int curIndex) {
        // Numbers fill only when the current value is zero and the row above is non-zero. Quantity
        // and price need a unit, and the rate is skipped for local currency.
        String voucherField = FieldAutoFill.getFieldMapping(field);
        DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
        // 如果科目为空不处理
        if (account == null) {
            return;
        }
        // 如果计量单位为空不处理
        if ("quantity".equals(voucherField) || "price".equals(voucherField)) {
            DynamicObject measureUnit = (DynamicObject)getModel().getValue("measureunit", curIndex);
            if (measureUnit == null) {
                return;
            }
        }
        // 汇率：币种为本位币时不处理
        if ("localrate".equals(voucherField)) {
            DynamicObject currency = (DynamicObject)getModel().getValue("currency");
            DynamicObject localCur = (DynamicObject)getModel().getValue("localcur");
            if (currency.getPkValue().equals(localCur.getPkValue())) {
                return;
            }
        }
        // 当前值非0不处理
        BigDecimal value = (BigDecimal)getModel().getValue(voucherField, curIndex);
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }

        // 前一行为空/0
        BigDecimal preValue = (BigDecimal)getModel().getValue(voucherField, curIndex - 1);
        if (preValue == null || preValue.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        getModel().setValue(voucherField, preValue, curIndex);
    }

    /**
     * 分录新增行设置默认值后,如果当前日期为空则取上一行的日期
     * 
     * @param field
     * @param curIndex
     */
    private void autoFillDate(String field, int curIndex) {
        // Expire dates fill only on reciprocal accounts, and only when the row has no date and the
        // row above has one.
        String voucherField = FieldAutoFill.getFieldMapping(field);
        if ("expiredate".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if (!account.getBoolean("accheck")) {
                return;
            }
        }
        // 判断当前数据是否为空,非空不处理
        Date date = (Date)getModel().getValue(voucherField, curIndex);
        if (date != null) {
            return;
        }
        Date preDate = (Date)getModel().getValue(voucherField, curIndex - 1);
        if (preDate == null) {
            return;
        }

        getModel().setValue(voucherField, preDate, curIndex);
    }

    /**
     * With isautobalance on, puts the difference of the other rows on this row. Other rows with
     * debit 500 and credit 300 make this row's credit 200. When debits are lower, the difference
     * goes to debit.
     */
    private void autoBalanceAfterAcctChanged(DynamicObject account, int rowIndex) {
        if (account == null) {
            return;
        }
        DynamicObject voucherArgsSetting = getVoucherArgsSetting();
        boolean isAutoBalance = voucherArgsSetting.getBoolean("isautobalance");
        if (!isAutoBalance) {
            return;
        }
        // 先确定是填借方还是贷方
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entries");
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != rowIndex) {
                DynamicObject dyn = entryEntity.get(i);
                // 统计借贷总额
                debitAmount = debitAmount.add(dyn.getBigDecimal("debitlocal"));
                creditAmount = creditAmount.add(dyn.getBigDecimal("creditlocal"));
            }
        }
        // 判断借贷总额差额填借方/贷方
        if (debitAmount.compareTo(creditAmount) >= 0) {
            // 借方填贷方
            getModel().setValue("creditlocal", debitAmount.subtract(creditAmount), rowIndex);
        } else {
            getModel().setValue("debitlocal", creditAmount.subtract(debitAmount), rowIndex);
        }
    }

    /**
     * 参数设置
     */
    private void showVoucherOptions() {
        // Opens the options form for the voucher's org and creator as a modal.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("gl_voucheroptions");
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject creator = (DynamicObject)getModel().getValue("creator");
        param.setCustomParam("orgId", org.getPkValue());
        param.setCustomParam("userId", creator.getPkValue());
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /*
     * 功能:点击Tab页签
     */
    @Override
    public void tabSelected(final TabSelectEvent e) {
        // The relation view is built only on the first selection of its tab, tracked by a cache
        // flag.
        final String key = e.getTabKey();
        final String relationTab = "relationtab";
        if (relationTab.equals(key)) {
            String relationTabCacheKey = "first_relationtab";
            if (!Boolean.TRUE.toString().equals(this.getCacheManager().get(relationTabCacheKey))) {
                this.getCacheManager().set(relationTabCacheKey, Boolean.TRUE.toString());
                this.getVoucherEditRightTabManager().showRelationView();
            }
        }
    }

    /*
     * 功能: 数量/计量单位/单价哪里需要显示，根据科目动态显示
     * 逻辑:一个凭证所有行，只要其中一行的科目勾选了数量核算，那一列就需要显示
     */
    private void entryFieldVisiableAndEnableManage() {

        // Shows quantity columns when any account tracks quantity. On audited vouchers they are
        // hidden again when no row has a unit, price or quantity. Source type "2" always hides
        // them.
        IDataModel model = this.getModel();
        final DynamicObjectCollection entry = model.getEntryEntity("entries");
        if (!model.getValue("sourcetype").equals("2")) {

            boolean isShowQty = false;
            boolean flag = true;
            String status = (model.getValue("billstatus") != null) ? (String)model.getValue("billstatus") : "";

            for (final DynamicObject dyo : entry) {
                if (dyo.get("account") != null) {
                    if (!isShowQty) {
                        isShowQty = dyo.getBoolean("account.isqty");
                    }
                }
                if (flag && status.equals("C")) {
                    if ((dyo.get("measureunit") != null) || (dyo.getBigDecimal("price").compareTo(BigDecimal.ZERO) != 0)
                        || (dyo.getBigDecimal("quantity").compareTo(BigDecimal.ZERO) != 0)) {
                        flag = false;
                    }
                }
                if (isShowQty && (!flag)) {
                    break;
                }

            }

            this.getView().setVisible(isShowQty, new String[]{"measureunit", "price", "quantity"});
            if (status.equals("C") && flag) {
                this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
        }
    }

    /**
     * 根据分录行index，从缓存中取出当前行最后一次修改的列
     * @param index
     * @return
     */
    private int getChangeField(final String index) {
        // Reads a row's marker from the JSON map under changefield. Returns -1 when the map or the
        // key is missing.
        final IPageCache cache = this.getPageCache();
        final String str = cache.get("changefield");
        if (str == null) {
            return -1;
        }
        @SuppressWarnings("unchecked")
        final Map<String, Integer> map = (Map<String, Integer>)SerializationUtils.fromJsonString(str, Map.class);
        if (map.get(index) == null) {
            return -1;
        }
        return map.get(index) == null ? -1 : map.get(index);
    }

    /**
     * 根据分录行index，向缓存中放入当前行最后一次修改的列
     * @param index
     */
    private void setChangeField(final String index, final int field) {
        // Writes a row's marker into the JSON map, creating the map on first use.
        final IPageCache cache = this.getPageCache();
        final String str = cache.get("changefield");
        if (str == null) {
            final Map<String, Integer> map = new HashMap<>();
            map.put(index, field);
            final String mapStr = SerializationUtils.toJsonString(map);
            cache.put("changefield", mapStr);
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Integer> map = (Map<String, Integer>)SerializationUtils.fromJsonString(str, Map.class);
            map.put(index, field);
            final String mapStr = SerializationUtils.toJsonString(map);
            cache.put("changefield", mapStr);
        }
    }

    @Override
    public void cellClick(final CellClickEvent evt) {
        String key = evt.getFieldKey();
        this.getView().setEnable(Boolean.valueOf("edescription".equals(key)), new String[]{"fillentry"});
    }

    @Override
    public void cellDoubleClick(final CellClickEvent evt) {}

    /**
     * 根据分录行index，清空当前行的业务流水记录
     * @param index
     */
    private void clearBizNumRecord(final int index) {
        // Sets the row's business-number record to 0 after the account, currency or assist group
        // changes.
        this.getModel().setValue("biznumrecord", Integer.valueOf(0), index);
    }

    @Override
    public void onProgress(final ProgressEvent event) {
        final IPageCache cache = this.getPageCache();
        if (cache.get("autosave") != null) {
            if (cache.get("autosaveargs") == null) {
                final DynamicObject argsSetting = this.getVoucherArgsSetting();
                boolean isAutoSave = argsSetting.getBoolean("autosave");
                cache.put("autosaveargs", String.valueOf(isAutoSave));
                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            } else {
                String args = cache.get("autosaveargs");
                boolean isAutoSave = Boolean.parseBoolean(args);
                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            }
        }
    }

    /**
     * 取得会计参数设置-币种换算的汇率来源
     * 
     * @return
     */
    private boolean rateBizdate() {
        // Whether rates follow the business date. The setting is read once and cached as a string.
        final IPageCache pageCache = this.getPageCache();
        final String rateSource = pageCache.get("rateBizdate");
        if (rateSource == null) {
            // 读取会计设置
            final DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean rateBizdate = argsSetting.getBoolean("ratebybizdate");
            pageCache.put("rateBizdate", String.valueOf(rateBizdate));
            return rateBizdate;
        }
        return Boolean.parseBoolean(rateSource);
    }

    /**
     * 取得会计参数设置-取用汇率时，若币种汇率未对填写的日期定义汇率，自动更新币种汇率为接口中的最新汇率
     * 
     * @return
     */
    private boolean updateRate() {
        // Whether date changes prompt a rate refresh. The setting is read once and cached.
        IPageCache pageCache = this.getPageCache();
        String updateRate = pageCache.get("updateRate");
        if (updateRate == null) {
            // 读取会计设置
            DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean ifUpdateRate = argsSetting.getBoolean("updaterate");

            pageCache.put("updateRate", String.valueOf(ifUpdateRate));
            return ifUpdateRate;
        }
        return Boolean.parseBoolean(updateRate);
    }

    /**
     * 取得会计参数设置-是否自动下移，是则执行下一张操作
     */
    private void autoMoveDown() {
        // 读取会计设置
        final DynamicObject argsSetting = this.getVoucherArgsSetting();
        // With isautomovedown on, a successful audit opens the next voucher.
        boolean isAutoMovedown = argsSetting.getBoolean("isautomovedown");
        if(isAutoMovedown){
            this.getView().invokeOperation("next");
        }
    }

    /**
     * 取得系统时间
     * 
     * @return
     */
    private Date getSystemTime() {
        // Today's date as the user sees it. The wall-clock time in the user's zone is parsed in
        // the system zone, then the time is cut. At 01:00 in a user zone ahead of the system zone,
        // the user's date is kept.
        Date now = new Date();
        final String format = "yyyy-MM-dd HH:mm:ss";
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        // 用户时区
        simpleDateFormat.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
        try {
            final String str = simpleDateFormat.format(now);
            // 系统时区
            simpleDateFormat.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
            now = simpleDateFormat.parse(str);
        } catch (final ParseException e) {
            // ignore
        }
        return formatDate(now);
    }

    /**
     * 校验日期是否可记账
     * 
     * @param bookDate
     */
    private boolean checkDateAccountable(final Date bookDate) {
        // Asks the account system whether the date can be booked for the org and book type.
        final IDataModel m = this.getModel();
        final Long orgId = (Long)((DynamicObject)m.getValue("org")).getPkValue();
        final DynamicObject bookType = (DynamicObject)m.getValue("booktype");
        final Long btId = (Long)bookType.getPkValue();
        return AccSysUtil.checkDateAccountable(orgId, btId, bookDate);
    }

    /**
     * 将日期的时、分、秒、毫秒清零
     * 
     * @param bookDate
     * @return
     */
    private Date formatDate(Date bookDate) {
        // Sets hours, minutes, seconds and milliseconds to zero, so 14:35 on a day becomes 00:00
        // that day.
        final Calendar c = Calendar.getInstance();
        c.setTime(bookDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        bookDate = c.getTime();
        return bookDate;
    }

    /**
     * 判断是否复制单据
     */
    private boolean isCopy() {
        // True only when afterCopyData set the copy flag.
        return Boolean.TRUE.toString().equals(this.getCacheManager().get("iscopy"));
    }

    /**
     * Both period ends are included: a date equal to the begin or the end date counts as inside.
     */
    private boolean isDateInRange(Date date, Date curPeriodBegin, Date curPeriodEnd) {
        return date.compareTo(curPeriodBegin) >= 0 && date.compareTo(curPeriodEnd) <= 0;
    }

    /**
     * Writes the group id to the model and to the flex control of the same row.
     */
    private void setAccountFlexValue(int rowIndex, Object pkValue) {
        this.getModel().setValue("assgrp", pkValue, rowIndex);
        FlexEdit flexEdit = getView().getControl("assgrp");
        flexEdit.setFlexModelValue(pkValue, rowIndex);
    }
    
    //get assvals by gl_assist
    private String getAssitFlexValue(Long grpId){
    	// Returns the stored assist values JSON of the group, or an empty string when the group is
    	// not found.
    	DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "assvals", new QFilter("id", "=", grpId).toArray());  
    	String value = "";
    	if(assist != null) {
    		value = assist.getString("assvals");
    	}
    	return value;
    }

    
    /**
     * 清空现金流量，已审核凭证不允许清空
     */
    private void clearCashflow() {
        // Clears every row's cash-flow items and amounts and resets unassigned totals to the full
        // totals. It is refused for audited vouchers and split pages, where not all rows are
        // loaded.
        IDataModel model = getModel();

        // 只有未审核状态凭证可以清空现金流
        String status = (String)model.getValue("billstatus");
        if ("C".equals(status)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("已审核的凭证不允许清空现金流量。", "VoucherEdit_68", "fi-gl-formpulgin", new Object[0]));
            return;
        }

        // 启用分页时不支持清空
        EntryGrid grid = this.getView().getControl("entries");
        final String split = System.getProperty("billmodel.splitpage");
        if (grid.isSplitPage() || Boolean.parseBoolean(split)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("启用分页后不支持清空现金流量。", "VoucherEdit_69", "fi-gl-formpulgin", new Object[0]));
            return;
        }

        model.beginInit();

        // 表单更新，分录行现金流量清空
        DynamicObjectCollection entryEntity = model.getEntryEntity("entries");
        for (DynamicObject row : entryEntity) {
            row.set("maincfitem", null);
            row.set("maincfamount", BigDecimal.ZERO);
            row.set("maincfassgrp", null);
            row.set("suppcfitem", null);
            row.set("suppcfamount", BigDecimal.ZERO);
        }

        // 表单更新表头合计
        model.setValue("maincf", null);
        model.setValue("mcfassgrp", null);
        model.setValue("maincfamt", BigDecimal.ZERO);
        model.setValue("suppcf", null);
        model.setValue("suppcfamt", BigDecimal.ZERO);
        model.setValue("cashunused", model.getValue("cashtotal"));
        model.setValue("plunused", model.getValue("pltotal"));

        model.endInit();

        this.getView().updateView("cashpanelap");
    }

    /** 科目变更类型 */
    private AccountPropType isChangeType(DynamicObject oldAccount, DynamicObject account) {
        // Classifies an account swap for represetAccount. A null side gives OTHER. P&L to cash and
        // cash to P&L are named directly. Gaining cash or P&L status otherwise gives OTHER, and
        // everything else gives UNCHANGE.
        if (oldAccount == null || account == null) {
            return AccountPropType.OTHER;
        }
        // 原科目为损益，新科目为现金类
        if (GLUtil.isPLAcct(oldAccount) && GLUtil.isCashAcct(account)) {
            return AccountPropType.PLTOCASH;
        }
        // 原科目为现金类，新科目为损益
        if (GLUtil.isCashAcct(oldAccount) && GLUtil.isPLAcct(account)) {
            return AccountPropType.CASHTOPL;
        }
        // 其他情况变化为：现金，损益
        if ((GLUtil.isCashAcct(account) && !GLUtil.isCashAcct(oldAccount))
            || (GLUtil.isPLAcct(account) && !GLUtil.isPLAcct(oldAccount))) {
            return AccountPropType.OTHER;
        }
        return AccountPropType.UNCHANGE;
    }

    /** 结转凭证---锁定表头及负数分录行的字段 */
    private void disableViewForCarryOver() {
        // Carry-over vouchers of status B lock the dates and voucher type, and lock most entry
        // fields on rows with a negative local amount. Description, expire date and business
        // number stay editable, and the row index is seq minus 1.
        IDataModel model = getModel();
        if ("B".equals(model.getValue("billstatus")) && "c".equals(model.getValue("sourcetype"))) {
            // 表头控制
            getView().setEnable(Boolean.FALSE, "bizdate", "bookeddate", "vouchertype");

            // 分录控制
            String[] disableField = Stream.of(ENTRYFIELD)
                .filter(prop -> !ImmutableList.of("edescription", "expiredate", "businessnum").contains(prop))
                .toArray(String[]::new);

            model.getEntryEntity("entries").stream()
                .filter(row -> row.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) < 0
                    || row.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) < 0)
                .map(row -> row.getInt("seq") - 1)
                .forEach(index -> getView().setEnable(Boolean.FALSE, index, disableField));
        }
    }
}
