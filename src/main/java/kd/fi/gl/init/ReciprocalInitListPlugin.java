/*
 * Drives the list of reciprocal-account opening balances (entity gl_initacccurrent): it picks an
 * org, book type and account table, narrows the rows to one account, and runs import, delete,
 * export and end or reverse initialization. filterContainerInit chooses the default filter values,
 * caches them in the page cache and calls initData, which stores the serialized book under "book"
 * and fills the header fields. setFilter then turns the header account, dimension group and
 * currency into list filters and refreshes the toolbar and the difference panel. Most handlers
 * read the "org", "booktype", "accounttable" and "book" cache entries, so they depend on
 * filterContainerInit having run first; getAccountBookCache gives null until a book has been
 * cached.
 */
package kd.fi.gl.init;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.util.AssgrpDetailF7Handler;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * @description:往来科目初始化业务单据列表插件
 */
public class ReciprocalInitListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
	/**
	 * Page-cache key and custom-param name that carries whether the end-init form was opened to
	 * end (true) or reverse (false) initialization; it is stored as a string, so closedCallBack
	 * compares it with "true".
	 */
	private static final String NEED_END_INIT = "needEndInit";
	/**
	 * Operation and toolbar item keys compared with event keys; ENDINIT also serves as the
	 * close-callback id, and DIFFDISPLAY is the container key that hosts the balance difference
	 * form.
	 */
	private static final String ANTIENDINIT = "antiendinit";
	private static final String ENDINIT = "endinit";
	private static final String DIFFDISPLAY = "diffdisplay";
	private static final String IMPORTBAL = "importbal";
	private static final String IMPORTBALALL = "importbalall";
	/**
	 * Export-all writes its own key into the page cache; setFilter then drops the custom filters
	 * so that the following exportlist operation covers every row.
	 */
	private static final String EXPORTDATAALL = "exportdataall";
	private static final String DELETEALL = "deleteall";
	private static final String EXPORTLIST = "exportlist";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes F7 lookups of these three basedata fields to this plugin's beforeF7Select, which
		// adds filters per field.
		addBeforeF7Select("account", "endinitperiod", "currency");
		// Only EXPORTDATAALL and DELETEALL have branches in itemClick; importing balances is
		// handled when its operation reaches beforeDoOperation.
		addItemClickListeners(IMPORTBAL, EXPORTDATAALL, DELETEALL);
		FlexEdit flex = this.getControl("assgrp");
		// The dimension-group flex field gets its own listener, which hands the event to
		// AssgrpDetailF7Handler bound to the current list model.
		flex.registerBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				AssgrpDetailF7Handler handler = new AssgrpDetailF7Handler(ReciprocalInitListPlugin.this.getModel());
				handler.handleAssgrpDetail(e);
			}
		});
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Checks the book type submitted by a search against the book types of the submitted org,
		// and substitutes the first valid one when it does not belong to that org.
		Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
		List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
		// With no custom filter values there is nothing to validate, and the search runs
		// unchanged.
		if (customFils == null || customFils.size() == 0) {
			return;
		}
		// isClear stays true unless the submitted book type matches one of the org's combo values.
		// For example, combos "10" and "20" with a submitted "30" leave it true, and the value is
		// replaced by "10".
		boolean isClear = true;
		Long orgIds = GLUtil.getCustomFilterId(this.getView(), "org.id");
		// Without a chosen org there is no book-type list to check against.
		if (null == orgIds) {
			return;
		}
		List<ComboItem> comboItems = AccSysUtil.getBookTypeComboByOrg(orgIds);

		Long bookTypeId = 0L;
		Long accountTableId = 0L;
		for (Map<String, List<Object>> map : customFils) {
			String fieldName = (String) map.get("FieldName").get(0);
			List<Object> val = map.get("Value");
			if (!"booktype.id".equals(fieldName)) {
				continue;
			}
			// An empty book-type value ends the check without substituting anything.
			if (val.get(0).equals("")) {
				break;
			}
			for (ComboItem ci : comboItems) {
				if (ci.getValue().equals(val.get(0).toString())) {
					isClear = false;
					break;
				}
			}
			if (isClear) {
				// The value list is changed in place so that the running search uses the
				// substituted book type; if the org has no book types, the value becomes an empty
				// string.
				val.clear();
				if (comboItems.size() > 0) {
					String value = comboItems.get(0).getValue();
					val.add(value);
					setPageCache("booktype", value);
					bookTypeId = Long.parseLong(value);
				} else {
					val.add("");
				}
			}
		}
		if (!bookTypeId.equals(0L) && !accountTableId.equals(0L)) {
			initData(orgIds, bookTypeId, accountTableId);
		}
	}
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		// Sets the export flag to this key before invoking exportlist, so setFilter, called while
		// the export loads rows, clears the custom filters.
		case EXPORTDATAALL:
			if (EXPORTDATAALL.equals(key)) {
				keyExportDataAllCache(true, EXPORTDATAALL);
				this.getView().invokeOperation(EXPORTLIST);
			}
			break;
		case DELETEALL:
			// Deletion is deferred: confirmCallBack runs deleteAllReciInit only when the user
			// confirms this dialog with callback id DELETEALL.
			this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("确认删除", "ReciprocalInitListPlugin_0", "fi-gl-formplugin"), "ReciprocalInitListPlugin_21", "fi-gl-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEALL, this));
			break;
		}
		
		// Any other item clears the export flag, so later refreshes filter normally again.
		if (!EXPORTDATAALL.equals(key)) {
			keyExportDataAllCache(true, null);
		}
	}
	
	private void deleteAllReciInit() {
		// Loads every opening-balance row of the model's org and book type whose account has not
		// ended initialization, deletes them in one operation, shows a failed result, and
		// refreshes the list in every case.
		DynamicObject[] loadData = this.getInitAllAccount();
		OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_initacccurrent", loadData, OperateOption.create());
		if(!result.isSuccess()) {
			this.getView().showOperationResult(result);
		}
		this.getView().invokeOperation("refresh");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate source = (AbstractOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// Any operation except exportlist clears the export flag; exportlist keeps it so the
		// export started from EXPORTDATAALL sees unfiltered rows.
		if (!EXPORTLIST.equals(operateKey)) {
			keyExportDataAllCache(true, null);
		}
		switch (operateKey) {
		case "modify":
			ListSelectedRowCollection data = args.getListSelectedData();
			int size = data.size();
			// Modify needs exactly one selected row; the thrown KDBizException stops the operation
			// and shows the message.
			if (size != 1) {
				throw new KDBizException(ResManager.loadKDString("请选择单条数据", "ReciprocalInitListPlugin_1", "fi-gl-formplugin"));
			}
			break;
		case ENDINIT:
			this.showEndInitForm(true);
			break;
		case ANTIENDINIT:
			this.showEndInitForm(false);
			break;
		case IMPORTBAL:
			// Import deletes the matching rows before writing balances, so the user is asked to
			// confirm only when such rows already exist; otherwise the import runs at once.
			if(this.checkHasInitData(operateKey)) {
				this.showConfirm(operateKey);
			}else {
				this.importBalance();
			}
			break;
		case IMPORTBALALL:
			if(this.checkHasInitData(operateKey)) {
				this.showConfirm(operateKey);
			}else {
				this.importBalanceAll();
			}
			break;
		default:
			break;
		}
	}
	
	private void showConfirm(String operateKey) {
		// The callback id is the operation key, so confirmCallBack can route the answer to the
		// single-account or the all-accounts import.
		this.getView().showConfirm(ResManager.loadKDString("引入核算维度余额将删除科目下原有往来初始化数据，是否继续？", "ReciprocalInitListPlugin_2", "fi-gl-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
	}
	
	private boolean checkHasInitData(String opKey) {
		// Builds the same account, dimension-group and currency filter that the import deletes by,
		// so the confirmation appears exactly when the import would remove rows.
		IDataModel model = this.getModel();
		AccountBookInfo accountBookInfo = this.getAccountBookCache();
		Set<Long> assIdSet = this.handleMainAssgrp(model);
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		boolean existInit = false;
		if(IMPORTBAL.equals(opKey)) {
			DynamicObject account = (DynamicObject) model.getValue("account");
			if(account == null) {
				// With no account selected this reports no data, and importBalance then shows its
				// own prompt to enter an account.
				return false;
			}
			existInit = this.existReciInitData(account, assIdSet, currency, accountBookInfo);
		}else {
			DynamicObject[] dyAccounts = this.getAllAccount();
			// Stops at the first account with existing rows. The confirm is therefore shown
			// when any account has rows, and an empty account list gives false.
			for (DynamicObject account : dyAccounts) {
				existInit = this.existReciInitData(account, assIdSet, currency, accountBookInfo);
				if(existInit) {
					return existInit;
				}
			}
		}
		return existInit;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String result = e.getResultValue();
		String callBackId = e.getCallBackId();
		// Acts only when the result value is "Yes"; any other answer leaves the data untouched.
		if ("Yes".equals(result)){
			switch (callBackId) {
			case IMPORTBAL:
				this.importBalance();
				break;
			case IMPORTBALALL:
				this.importBalanceAll();
				break;
			case DELETEALL:
				this.deleteAllReciInit();
				break;
			}
		}
	}

	private void showEndInitForm(boolean needEndInit) {
		// Validates the book and its accounts before opening gl_reciprocal_endinit as a modal
		// form. It passes the account table, book id and current account id as custom params and
		// caches the direction for closedCallBack.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("gl_reciprocal_endinit");
		param.setCaption(ResManager.loadKDString("往来科目初始化期间", "ReciprocalInitListPlugin_4", "fi-gl-formplugin"));
		param.setCustomParam(NEED_END_INIT, needEndInit);

		Long accountTableId = this.getAccountTableId();
		param.setCustomParam("accounttable", accountTableId);
		
		AccountBookInfo accountBookInfo = this.getAccountBookCache();
		if (accountBookInfo == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿", "ReciprocalInitListPlugin_5", "fi-gl-formplugin"));
			return;
		} else {
			// Reversal on a book whose account table is versioned is allowed only while the list
			// shows the book's current account table.
			if (!needEndInit
					&& BalanceTransferUtils.isAccountTableVersion(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId())) {
				if (!accountTableId.equals(accountBookInfo.getAccountTableId())) {
					this.getView().showTipNotification(ResManager.loadKDString("账簿进行过科目表版本化，不能进行反初始化", "ReciprocalInitListPlugin_6", "fi-gl-formplugin"));
					return;
				}
			}
		}
		
		// Replaces the cached book with a new AccountBookInfo built from its id, and the enable
		// flag checked next is read from that new object.
		accountBookInfo = this.updateAccountBookInfoCache(accountBookInfo);

		String enable = accountBookInfo.getEnable();
		if ("0".equals(enable)) {
			this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作", "ReciprocalInitListPlugin_7", "fi-gl-formplugin"));
			return;
		}

		Long bookId = accountBookInfo.getId();
		param.setCustomParam("book", bookId);

		DynamicObject curAccount = (DynamicObject) this.getModel().getValue("account");
		if(curAccount != null) {
			param.setCustomParam("account", curAccount.getLong("id"));
		} else {
			param.setCustomParam("account", null);
		}

		// Fetches at most one reciprocal account of the book and table, only to learn whether any
		// exists.
		DynamicObjectCollection accountColl = this.getAccheckAccount(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId, true);
		DynamicObject account = accountColl.size() > 0 ? accountColl.get(0) : null;
		// With no reciprocal account, ending initialization stops here; a reversal goes on to the
		// join check below.
		if (account == null && needEndInit) {
			this.getView().showTipNotification(ResManager.loadKDString("没有需要结束初始化的往来核算的科目", "ReciprocalInitListPlugin_8", "fi-gl-formplugin"));
			return;
		}

		DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id acct", ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId).toArray(new QFilter[0]), null);
		DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit, accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId);
		// Keeps the end-init state rows whose id belongs to an account that passes the book's
		// reciprocal-account filter; counting distinct ids on a copy tells whether anything is
		// left to end or reverse.
		try (DataSet ds = endInitSet.join(dSet, JoinType.INNER).on("id", "acct").select(new String[]{"id", "endinitperiod"}).finish()) {
			if (ds != null) {
				int count = ds.copy().count("id", true);
				if (count == 0) {
					String msg = needEndInit ? ResManager.loadKDString("结束", "ReciprocalInitListPlugin_9", "fi-gl-formplugin") :
							ResManager.loadKDString("反", "ReciprocalInitListPlugin_10", "fi-gl-formplugin");
					this.getView().showTipNotification(
							String.format("%1$s%2$s%3$s", ResManager.loadKDString("没有需要", "ReciprocalInitListPlugin_11", "fi-gl-formplugin"), msg, ResManager.loadKDString("初始化的往来核算科目", "ReciprocalInitListPlugin_12", "fi-gl-formplugin")));
					return;
				}
			}
		}
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(new CloseCallBack(this, ENDINIT));
		// Stored as a string via setPageCache, so it reads back as "true" or "false".
		this.setPageCache(NEED_END_INIT, needEndInit);
		this.getView().showForm(param);
	}

	private Long getAccountTableId() {
		// Returns the account table chosen in the filter panel, or 0L when nothing is cached, so
		// callers can call equals on the result.
		String strAcctTbl = this.getPageCache("accounttable");
		Long accountTableId = 0L;
		if (!StringUtils.isEmpty(strAcctTbl)) {
			accountTableId = Long.parseLong(strAcctTbl);
		}
		return accountTableId;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case ENDINIT:
			DynamicObject account = (DynamicObject) this.getModel().getValue("account");
			// The success notice appears only when the form returns "success", but the toolbar is
			// recomputed for the current account in every case.
			if ("success".equals(closedCallBackEvent.getReturnData())) {
				String needEndInit = this.getPageCache(NEED_END_INIT);
				String msg = "true".equals(needEndInit) ? ResManager.loadKDString("结束", "ReciprocalInitListPlugin_9", "fi-gl-formplugin")
						: ResManager.loadKDString("反", "ReciprocalInitListPlugin_10", "fi-gl-formplugin");
				this.getView().showSuccessNotification(String.format("%1$s%2$s", msg, ResManager.loadKDString("初始化成功", "ReciprocalInitListPlugin_13", "fi-gl-formplugin")));
			}

			this.handleToolbarByAccount(account);
			break;
		default:
			break;
		}
	}

	private void getBalanceToCompare() {
		// Embeds the gl_reci_initdiff form in the DIFFDISPLAY container, passing account id,
		// currency id, dimension ids, period and book.
		IDataModel model = this.getModel();
		DynamicObject account = (DynamicObject) model.getValue("account");
		Long[] currencyIds = getCurrencyIds(model);
		// Passing false makes a missing period return null instead of throwing, which only hides
		// the panel.
		Long periodId = getPeriodId(model, false);
		boolean hideFlexPanel = account == null || currencyIds == null || periodId == null;

		// 科目、币别、期间均有值时才显示核算维度余额信息，否则不显示内容
		this.getView().setVisible(!hideFlexPanel, DIFFDISPLAY);
		if (hideFlexPanel) {
			return;
		}

		Map<String, Object> customParams = new HashMap<>();
		Set<Long> assIdSet = this.handleMainAssgrp(model);
		customParams.put("account", account.getLong("id"));
		// getCurrencyIds returns at most one id, so element 0 is the selected currency.
		customParams.put("currency", currencyIds[0].toString());
		customParams.put("assgrp", assIdSet);
		customParams.put("period", periodId.toString());
		AccountBookInfo accountBookInfo = this.getAccountBookCache();
		if (accountBookInfo != null) {
			customParams.put("book", accountBookInfo.getId());
		}

		this.showInContainerView(DIFFDISPLAY, "gl_reci_initdiff", customParams);
	}

	private void showInContainerView(String tab, String form, Map<String, Object> customParams) {
		// InContainer with a target key renders the form inside that control of this list instead
		// of in a new window.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setCustomParams(customParams);
		this.getView().showForm(formShowParameter);
	}
	
	private void importBalance() {
		// Imports for the header account only; without one it prompts and imports nothing.
		DynamicObject account = (DynamicObject) this.getModel().getValue("account");
		if (account == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填入科目。", "ReciprocalInitListPlugin_3", "fi-gl-formplugin"));
			return;
		}
		this.importBalance(new DynamicObject[] { account });
	}
	
	private void importBalanceAll() {
		// Imports for every reciprocal account that has not ended initialization; an empty array
		// produces no messages and so reports success.
		DynamicObject[] accounts = this.getAllAccount();
		this.importBalance(accounts);
	}
	
	private void importBalance(DynamicObject[] accounts) {		
		// Collects failure text per account. An empty builder means every account succeeded; with
		// two accounts where the second fails its delete, the message holds that one line.
		StringBuilder saveResult = new StringBuilder();
		for (DynamicObject account : accounts) {
			saveResult.append( this.importBalance(account));
		}
		//提示结果  
		if (saveResult.length() != 0) {
			this.getView().showMessage(ResManager.loadKDString("引入核算维度余额失败提示信息", "ReciprocalInitListPlugin_14", "fi-gl-formplugin"),
					saveResult.toString(), MessageTypes.Default);
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("引入核算维度余额成功", "ReciprocalInitListPlugin_15", "fi-gl-formplugin"));
		}
		//刷新列表
		this.updateReciprocalList();
	}

	private StringBuilder importBalance(DynamicObject account) {
		IDataModel model = this.getModel();
		// Reads the org and book type cached by filterContainerInit; Long.valueOf throws if either
		// entry is missing, so that step must have run.
		Long orgId = Long.valueOf(getPageCache("org"));
		Long bookTypeId = Long.valueOf(getPageCache("booktype"));
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		Set<Long> assIdSet = this.handleMainAssgrp(model);
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		//删除
		if(assIdSet != null) {
			// The buffer never holds more than 5001 ids, so its initial capacity is capped there.
			int size = assIdSet.size() > 5000 ? 5001 : assIdSet.size();
			Set<Long> assIdCache = new HashSet<>(size);
			for (Long assId : assIdSet) {
				assIdCache.add(assId);
				if(assIdCache.size() > 5000) {
					List<Object> reciprocalInit = this.getReciInitData(account, assIdCache, currency, accountBookInfo);
					this.deleteReciInit(reciprocalInit);
					assIdCache.clear();
				}
			}
			//剩余删除
			List<Object> reciprocalInit = this.getReciInitData(account, assIdCache, currency, accountBookInfo);
			this.deleteReciInit(reciprocalInit);
		}else {
			// Without a dimension filter, all primary keys are fetched in one query and deleted in
			// slices of 5001.
			List<Object> reciprocalInit = this.getReciInitData(account, assIdSet, currency, accountBookInfo);
			
			//大于5000删除
			int size = reciprocalInit.size() > 5000 ? 5001 : reciprocalInit.size();
			List<Object> reciprocalInitCache = new ArrayList<>(size);
			for (Object object : reciprocalInit) {
				reciprocalInitCache.add(object);
				if(reciprocalInitCache.size() > 5000) {
					this.deleteReciInit(reciprocalInitCache);
					reciprocalInitCache.clear();
				}
			}
			//剩余删除
			this.deleteReciInit(reciprocalInitCache);
		}
		// Rechecks with the full filter after deleting; if any rows survive, it returns an error
		// line and skips the import for this account.
		if (this.existReciInitData(account, assIdSet, currency, accountBookInfo)) {
			return new StringBuilder(ResManager.loadKDString("删除原有往来初始化数据失败，未引入余额。", "ReciprocalInitListPlugin_25", "fi-gl-formplugin")).append("\n");
		}
		//引入余额并保存
		Long periodId = getPeriodId(model, true);
		Long[] currencyIds = getCurrencyIds(model);
		TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
		// The text returned here is appended by the caller, which treats an empty result as
		// success.
		return transBalToReciUtil.transBalanceToReciprocalAndSave(account, assIdSet, periodId, currencyIds, accountBookInfo);
	}
	
	/**
	 * An empty or null list is a no-op. A failed delete shows its result; the import checks
	 * afterwards whether rows remain.
	 */
	public void deleteReciInit(List<Object> reciprocalInit) {
		if(reciprocalInit == null || reciprocalInit.isEmpty()) {
			return;
		}
		OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_initacccurrent", reciprocalInit.toArray(), OperateOption.create());
		if(!result.isSuccess()) {
			this.getView().showOperationResult(result);
		}
	}

	/**
	 * 往来科目账簿初始化余额的ids
	 * @param account          核算科目
	 * @param assIdSet         核算维度ids
	 * @param currency         币别
	 * @param accountBookInfo  账簿
	 * @return 初始化余额的主键
	 */
	private List<Object> getReciInitData(DynamicObject account,Set<Long> assIdSet, DynamicObject currency, AccountBookInfo accountBookInfo) {
		// Shares its filter with existReciInitData, so the rows deleted and the rows checked
		// afterwards are the same set.
		List<QFilter> filter = this.genExistInitFilter(account, assIdSet, currency, accountBookInfo);
		List<Object> reciprocalInit = QueryServiceHelper.queryPrimaryKeys("gl_initacccurrent", "gl_initacccurrent", filter.toArray(new QFilter[0]), null, -1);
		// A null result becomes an empty list, so callers can iterate and measure it without
		// checks.
		reciprocalInit = reciprocalInit == null ? new ArrayList<>() : reciprocalInit;
		return reciprocalInit;
	}

	/**
	 * 判断往来科目账簿初始化余额的是否存在
	 * @param account          核算科目
	 * @param assIdSet         核算维度ids
	 * @param currency         币别
	 * @param accountBookInfo  账簿
	 * @return 是否存在
	 */
	private boolean existReciInitData(DynamicObject account,Set<Long> assIdSet, DynamicObject currency, AccountBookInfo accountBookInfo) {
		List<QFilter> filter = this.genExistInitFilter(account, assIdSet, currency, accountBookInfo);
		// Runs an existence query only, without loading keys.
		boolean existInit = QueryServiceHelper.exists("gl_initacccurrent", filter.toArray(new QFilter[0]));
		return existInit;
	}
	
	/**
	 * 往来科目账簿初始化余额存在过滤
	 * @param account          核算科目
	 * @param assIdSet         核算维度ids
	 * @param currency         币别
	 * @param accountBookInfo  账簿
	 * @return 过滤条件
	 */
	public List<QFilter> genExistInitFilter(DynamicObject account, Set<Long> assIdSet, DynamicObject currency, AccountBookInfo accountBookInfo){
		// Org and book type come from the book; the account is matched by master id rather than by
		// id.
		List<QFilter> filter = new ArrayList<>();
		QFilter orgFilter = new QFilter("org","=", accountBookInfo.getOrgId());
		QFilter bookTypeFilter = new QFilter("booktype","=", accountBookInfo.getBookTypeId());
		QFilter acctFilter = new QFilter("account.masterid","=", account.get("masterid"));
		// A null dimension set or a null currency adds no condition, so every dimension group or
		// currency of the account matches.
		if(assIdSet != null) {
			acctFilter.and(new QFilter("assgrp", "in", assIdSet));
		}
		if(currency != null) {
			acctFilter.and(new QFilter("currency", "=", currency.get("id")));
		}
		filter.add(orgFilter);
		filter.add(bookTypeFilter);
		filter.add(acctFilter);
		return filter;
	}

	private Long[] getCurrencyIds(IDataModel model) {
		// Returns a single-element array, or null when no currency is chosen; getBalanceToCompare
		// hides the panel on null.
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		Long[] currencyIds = null;
		if (currency != null) {
			currencyIds = new Long[] { currency.getLong("id") };
		}
		return currencyIds;
	}

	private Long getPeriodId(IDataModel model, boolean isShowTip) {
		// Reads the id of the period field. When it is empty, isShowTip true throws a
		// KDBizException and false returns null.
		Long periodId = (Long) model.getValue(GLField.id_("endinitperiod"));
		if (periodId == null) {
			if(isShowTip) {
				throw new KDBizException(ResManager.loadKDString("请填入初始化期间", "ReciprocalInitListPlugin_16", "fi-gl-formplugin"));
			}
			return null;
		}
		return periodId;
	}

	private void addBeforeF7Select(String... fieldNames) {
		for (int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			// Each named field must be a BasedataEdit control; this plugin is registered as its F7
			// listener.
			BasedataEdit baseEdit = this.getControl(fieldName);
			baseEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		// Values already present in the filter panel; each is null when nothing has been chosen
		// yet.
		Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
		Long bookTypeId = GLUtil.getCustomFilterId(this.getView(), "booktype.id");
		Long acctTblId = GLUtil.getCustomFilterId(this.getView(), "accounttable.id");

		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (Iterator<FilterColumn> listFilterIter = listFilterColumns.iterator(); listFilterIter.hasNext();) {
			FilterColumn filterColumn = listFilterIter.next();
			CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commFilter.getFieldName();
			switch (fieldName) {
			case "org.name":
				// Lists only orgs the user may view in gl_initacccurrent. The default is the
				// previous value, else the request's org if it is in the list, else the first
				// entry. For example, with entries 100 and 200, no previous value and request org
				// 200, the default is 200.
				List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_initacccurrent", false, PermissonType.VIEW);
				commFilter.setComboItems(comboItems);
				if (comboItems.size() > 0) {
					long bussOrg = RequestContext.get().getOrgId();

					if (orgId == null) {
						for (ComboItem com : comboItems) {
							if (Long.parseLong(com.getValue()) == bussOrg) {
								orgId = bussOrg;
								break;
							}
						}
					}
					orgId = orgId != null ? orgId : Long.parseLong(comboItems.get(0).getValue());
					commFilter.setDefaultValue(orgId.toString());
					this.setPageCache("org", orgId);
				} 
				break;
			case "booktype.name":
				// Uses the org resolved above, so this column depends on the org column coming
				// earlier in the list; with no org it warns and returns before initData runs.
				Long defaultOrg = orgId;
				if (defaultOrg == null) {
					this.getView().showTipNotification(ResManager.loadKDString("无有权限的核算组织", "ReciprocalInitListPlugin_17", "fi-gl-formplugin"));
					return;
				} 
				List<ComboItem> bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(defaultOrg);
				commFilter.setComboItems(bookTypeCombos);
				// Keeps the previous book type when it belongs to the org, otherwise falls back to
				// the org's first book type.
				if (!bookTypeCombos.isEmpty()) {
					if (bookTypeId != null) {
						boolean isMatch = false;
						for (ComboItem comboItem : bookTypeCombos) {
							if (bookTypeId.equals(Long.parseLong(comboItem.getValue()))) {
								isMatch = true;
								break;
							}
						}
						if (!isMatch) {
							bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
						}
					} else {
						bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
					}
				}

				// When only one book type exists in total, the column is removed from the panel,
				// while its value is still cached and used as the default.
				if (AccSysUtil.getAllBookTypeCount() == 1) {
					listFilterIter.remove();
				}

				if (bookTypeId == null) {
					this.getView().showTipNotification(ResManager.loadKDString("该核算组织下无有权限的账簿", "ReciprocalInitListPlugin_18", "fi-gl-formplugin"));
					return;
				}
				this.setPageCache("booktype", bookTypeId);
				commFilter.setDefaultValue(bookTypeId.toString());
				break;
			case "accounttable.name":
				// 构造科目表下拉
				List<ComboItem> accTblComboItems = this.getAccountTableItems(orgId, bookTypeId);
				commFilter.setComboItems(accTblComboItems);
				if (accTblComboItems.size() == 1) {
					listFilterIter.remove();
				}
				if (!accTblComboItems.isEmpty()) {
					if (acctTblId != null) {
						boolean isMatch = false;
						for (ComboItem comboItem : accTblComboItems) {
							if (acctTblId.equals(Long.parseLong(comboItem.getValue()))) {
								isMatch = true;
								break;
							}
						}

						if (!isMatch) {
							acctTblId = Long.parseLong(accTblComboItems.get(0).getValue());
						}
					} else {
						acctTblId = Long.parseLong(accTblComboItems.get(0).getValue());
					}
				}
				if (acctTblId == null) {
					this.getView().showTipNotification(ResManager.loadKDString("该组织的账簿类型下无可用的科目表",  "ReciprocalInitListPlugin_19", "fi-gl-formplugin"));
					return;
				} else {
					commFilter.setDefaultValue(acctTblId.toString());
					this.setPageCache("accounttable", acctTblId);
				}
				break;
			default:
				break;
			}
		}

		// Reached only when no branch returned early; loads the book and fills the header for the
		// resolved ids.
		this.initData(orgId, bookTypeId, acctTblId);
	}
	
	private List<ComboItem> getAccountTableItems(Long orgId, Long bookTypeId){
		// Each combo shows the account table name and carries its id as a string value; an empty
		// id set yields no items.
		Set<Long> accountTblIds = BalanceTransferUtils.queryAccountTableIds(orgId, bookTypeId);
		List<ComboItem> accTblComboItems = new ArrayList<>(accountTblIds.size());
		try(DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id,name", new QFilter("id", "in", accountTblIds).toArray(), null)){
			for (Row row : tableSet) {
				ComboItem com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getLong("id")));
				accTblComboItems.add(com);
			}
		}
		return accTblComboItems;
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);

		String field = args.getFieldName();
		// Org lookups are limited to orgs with view permission; book-type lookups to the book
		// types of the selected orgs, with no extra filter when that id list is null.
		if (field.startsWith("org.")) {
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_initacccurrent", false,PermissonType.VIEW);
			args.getQfilters().add(new QFilter("id", "in", pkSet));
		} else if (field.startsWith("booktype.")) {
			List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
			List<Long> ids = AccSysUtil.getBookTypeIdList(orgIds);
			if (null != ids) {
				args.addCustomQFilter(new QFilter("id", "in", ids));
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter list = (ListShowParameter) e.getFormShowParameter();

		if (list != null) {
			List<QFilter> lstFilters = list.getListFilterParameter().getQFilters();
			switch (key) {
			// Limits account choices to the reciprocal accounts of the cached book and account
			// table; without a cached book no filter is added.
			case "account":
				AccountBookInfo bookInfo = this.getAccountBookCache();
				if (bookInfo == null) {
					break;
				}

				Long accountTableId = this.getAccountTableId();
				lstFilters.addAll(ReciprocalUtils.getAccAccountFilter(bookInfo.getOrgId(), bookInfo.getBookTypeId(), accountTableId));
				list.setCustomParam("acct_filter", true);
				break;
			case "endinitperiod":
				bookInfo = this.getAccountBookCache();
				if(bookInfo != null) {
					// Period choices must share the book's period type.
					lstFilters.add(new QFilter("periodtype", "=", bookInfo.getPeriodTypeId()));
				}
				break;
			case "currency":
				DynamicObject account = (DynamicObject) this.getModel().getValue("account");
				if (account != null) {
					List<Long> ids = new ArrayList<>();
					AccountBookInfo accountBookInfo = getAccountBookCache();
					if(accountBookInfo != null) {
						Long currencyId = accountBookInfo.getBaseCurrencyId();
						ids.add(currencyId);
					}
					// Only accounts with designated currencies are restricted, to the book's base
					// currency plus their designated currencies; other accounts get no currency
					// filter here.
					if ("descurrency".equals(account.get("acctcurrency"))){
						DynamicObjectCollection coll = (DynamicObjectCollection) account.get("currencyentry");
						for(DynamicObject dyn:coll) {
							Long acctCur = dyn.getLong("currency_id");
							ids.add(acctCur);
						}
						QFilter filter = new QFilter("id", "in", ids);
						lstFilters.add(filter);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// New and edit both open modally; only new needs the header context passed in.
		switch (e.getParameter().getBillStatus()) {
		case ADDNEW:
			this.openAddNew(e);
			break;
		case EDIT:
			this.openEdit(e);
			break;
		}

	}
	
	private void openEdit(BeforeShowBillFormEvent e) {
		BillShowParameter showParam = e.getParameter();
		// Edit gets a fixed caption and modal display; the record itself comes from the selected
		// row.
		showParam.setCaption(ResManager.loadKDString("往来余额初始化", "ReciprocalInitListPlugin_20", "fi-gl-formplugin"));
		OpenStyle openStyle = showParam.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		showParam.setOpenStyle(openStyle);
	}

	private void openAddNew(BeforeShowBillFormEvent e) {
		// Book, account and currency are required, and each missing one throws, which stops the
		// bill form from opening.
		AccountBookInfo bookInfo = this.getAccountBookCache();
		if (bookInfo == null) {
			throw new KDBizException(ResManager.loadKDString("请维护账簿信息", "ReciprocalInitListPlugin_21", "fi-gl-formplugin"));
		}
		BillShowParameter showParam = e.getParameter();
		IDataModel model = this.getModel();
		DynamicObject account = (DynamicObject) model.getValue("account");
		if (account == null) {
			throw new KDBizException(ResManager.loadKDString("请选择科目", "ReciprocalInitListPlugin_22", "fi-gl-formplugin"));
		}
		Long acctId = account.getLong("id");
		showParam.setCustomParam("account", acctId);

		Long accountTableId = this.getAccountTableId();
		showParam.setCustomParam("accounttable", accountTableId);
		String acctName = account.getString("number") + account.getString("fullname");
		showParam.setCustomParam("acctName", acctName);

		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if (currency == null) {
			throw new KDBizException(ResManager.loadKDString("请选择币别", "ReciprocalInitListPlugin_23", "fi-gl-formplugin"));
		}

		DynamicObject endInitPeriod = (DynamicObject) model.getValue("endinitperiod");
		if (endInitPeriod != null) {
			Date date = endInitPeriod.getDate("begindate");
			// Subtracts 86,400,000 ms, one day, from the period's begin date, passing the day
			// before the initialization period starts.
			date = new Date(date.getTime() - 24 * 60 * 60 * 1000);
			showParam.setCustomParam("date", date);
		}

		Long currencyId = currency.getLong("id");
		showParam.setCustomParam("currency", currencyId);

		Long assgrpId = (Long) model.getValue(GLField.id_("assgrp"));
		showParam.setCustomParam("assgrp", assgrpId);

		showParam.setCaption(String.format("%1$s%2$s", ResManager.loadKDString("往来余额初始化--", "ReciprocalInitListPlugin_24", "fi-gl-formplugin"), acctName));
		OpenStyle openStyle = showParam.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		showParam.setOpenStyle(openStyle);

		showParam.getPkId();
		// The book goes to the bill form serialized with GLUtil, the same format this list keeps
		// in its page cache.
		showParam.setCustomParam("book", GLUtil.toSerializedString(bookInfo));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty prop = e.getProperty();
		String key = prop.getName();
		Object value = e.getChangeSet()[0].getNewValue();

		switch (key) {
		case "account":
			// Clearing the account is undone: the old value is written back between beginInit and
			// endInit, so it is set in init mode rather than as a user change.
			if (value == null) {
				IDataModel model = this.getModel();
				model.beginInit();
				model.setValue(key, e.getChangeSet()[0].getOldValue());
				model.endInit();
				break;
			}
			DynamicObject acct = (DynamicObject) value;
			// A no-currency account takes the book's base currency and locks the field. A
			// designated-currency account takes the base currency if it is among its entries, else
			// its first entry: entries 7 and 3 with base 3 give 3, with base 5 give 7.
			if ("nocurrency".equals(acct.get("acctcurrency"))) {
				AccountBookInfo accountBookInfo = getAccountBookCache();
				if (accountBookInfo != null) {
					IDataModel model = this.getModel();
					model.setValue("currency", accountBookInfo.getBaseCurrencyId());
				}
				this.getView().setEnable(false, "currency");
			} else if ("descurrency".equals(acct.get("acctcurrency"))) {
				AccountBookInfo accountBookInfo = getAccountBookCache();
				Long currencyId = null;
				if (accountBookInfo != null) {
					currencyId = accountBookInfo.getBaseCurrencyId();
				}
				DynamicObjectCollection coll = (DynamicObjectCollection) acct.get("currencyentry");
				// Requires at least one designated currency entry on the account.
				DynamicObject descurrencyDyn = coll.get(0);
				Long acctCur = descurrencyDyn.getLong("currency_id");
				for (DynamicObject dyn : coll) {
					Long currency_id = dyn.getLong("currency_id");
					if (currency_id.equals(currencyId)) {
						acctCur = currencyId;
						// 有多币别设置为账簿的
						break;
					}
				}
				IDataModel model = this.getModel();
				model.setValue("currency", acctCur);
				this.getView().setEnable(true, "currency");
			} else {
				this.getView().setEnable(true, "currency");
			}
			break;
		}
		// Every header change clears the export flag and refreshes the list so its rows follow the
		// new header values.
		this.keyExportDataAllCache(true, null);
		this.updateReciprocalList();
		
	}

	private void handleToolbarByAccount(DynamicObject account) {
		// Looks for an end-init state row for the account's master id in the cached book's org and
		// book type.
		QFilter filter = new QFilter("account.masterid", "=", account.get("masterid"));
		filter.and(new QFilter("isendinit", "=", true));
		AccountBookInfo accountBookInfo = this.getAccountBookCache();
		if (null == accountBookInfo) {
			this.getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿", "ReciprocalInitListPlugin_5", "fi-gl-formplugin"));
			this.getView().setEnable(false, "endinit");
			return;
		}
		if (accountBookInfo != null) {
			filter.and(new QFilter("booktype", "=", accountBookInfo.getBookTypeId()));
			filter.and(new QFilter("org", "=", accountBookInfo.getOrgId()));
		}

		boolean isEndInit = QueryServiceHelper.exists("gl_reci_init_state", filter.toArray());
		Long accountTableId = this.getAccountTableId();
		// Viewing an account table other than the book's current one is treated like an ended
		// account, so editing items are disabled.
		if (!accountTableId.equals(accountBookInfo.getAccountTableId())) {
			isEndInit = true;
		}

		// Editing and import items are enabled only while the account has not ended
		// initialization; the end-init item follows the checks below.
		this.getView().setEnable(!isEndInit, new String[] { "new", "import", IMPORTBAL, "delete", "modify", DELETEALL, IMPORTBALALL });
		this.getView().setEnable(true, new String[] { ENDINIT });
		if (!accountTableId.equals(accountBookInfo.getAccountTableId())) {
			this.getView().setEnable(false, new String[] { ENDINIT });
		}

		// The new book object from the id supplies the enable flag; a disabled book ("0") disables
		// end-init.
		accountBookInfo = this.updateAccountBookInfoCache(accountBookInfo);

		String enable = accountBookInfo.getEnable();
		if ("0".equals(enable)) {
			this.getView().setEnable(false, ENDINIT);
			return;
		}

		DynamicObjectCollection accountColl = this.getAccheckAccount(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId, true);
		DynamicObject accountOne = accountColl.size() > 0 ? accountColl.get(0) : null;
		if (null == accountOne) {
			// 没有需要结束初始化的往来核算的科目
			this.getView().setEnable(false, ENDINIT);
			return;
		}

		// Same join as in showEndInitForm: if no reciprocal account of this table is still open,
		// end-init is disabled.
		DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id acct", ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId).toArray(new QFilter[0]), null);
		DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(true, accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId);
		try (DataSet ds = endInitSet.join(dSet, JoinType.INNER).on("id", "acct").select(new String[]{"id", "endinitperiod"}).finish()) {
			if (ds != null) {
				int count = ds.copy().count("id", true);
				if (count == 0) {
					// 没有需要结束初始化的往来核算的科目
					this.getView().setEnable(false, ENDINIT);
					return;
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		IDataModel model = this.getModel();
		DynamicObject account = (DynamicObject) model.getValue("account");
		// Rows are narrowed to the header account by master id, and the toolbar and period are
		// refreshed for that account.
		if (account != null) {
			Object acctId = account.get("masterid");
			e.addCustomQFilter(new QFilter("account.masterid", "=", acctId));
			this.handleToolbarByAccount(account);

			// 按科目的初始化状态带出初始化期间
			AccountBookInfo bookInfo = getAccountBookCache();
			if (null != bookInfo) {
				this.setEndInitPeriodByAcct(bookInfo, model, acctId);
			}
		} else {
			// 没有选中科目没有科目无法进行结束初始化
			this.getView().setEnable(false, ENDINIT);
		}
		// A null set means no dimension group is chosen and adds no filter.
		Set<Long> assIdSet = this.handleMainAssgrp(model);
		if(assIdSet != null) {
			e.addCustomQFilter(new QFilter("assgrp", "in", assIdSet));
		}
		
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		if (currency != null) {
			e.addCustomQFilter(new QFilter("currency", "=", currency.get("id")));
		}
		// During export-all every custom filter added above is dropped, so the export covers all
		// rows the list itself allows.
		String string = this.keyExportDataAllCache(false, null);
		if (EXPORTDATAALL.equals(string)) {
			e.getCustomQFilters().clear();
		}
		// The difference panel is redrawn on each filter pass so it matches the rows shown.
		this.getBalanceToCompare();
	}

	private Set<Long> handleMainAssgrp(IDataModel model){
		// Returns null when no dimension group is chosen or its id is 0, meaning no restriction.
		// Otherwise its JSON value is parsed into a map of dimension type to value id, and the
		// matching ids are collected; the set can be empty when no combination matches.
		DynamicObject assgrp = (DynamicObject) model.getValue("assgrp");
		Set<Long> assIdSet = null;
		if(assgrp != null && assgrp.getLong("id") != 0) {
			assIdSet = new HashSet<>();
			String assgrpValue = assgrp.getString("value");
			Map<String, Object> assistMap = JSON.parseObject(assgrpValue);
			try (DataSet assistDs = this.queryAssistSet(assistMap);){
				if(assistDs != null) {
					for (Row row : assistDs) {
						Long assId = row.getLong("assistId");
						assIdSet.add(assId);
					}
				}
			}
		}
		return assIdSet;
	}

	/**
	 * 核算维度高级过滤
	 * @param assistMap  核算维度标识前缀  核算维度聚合ids
	 * @return 满足全部核算维度的assistId数据集，无有效维度时为null
	 */
	private DataSet queryAssistSet(Map<String, Object> assistMap) {
		DataSet ds = null;
		String selectFields = "hg assistId";
		// Each non-zero pair queries gl_assist_bd for its ids and inner-joins them on assistId, so
		// only ids holding every pair survive. For example, pair a=5 gives ids 1 and 2, pair b=9
		// gives 2 and 3, and the result is 2.
		for (Map.Entry<String, Object> flexfield : assistMap.entrySet()) {
			Object value = flexfield.getValue();
			Long assval = Long.valueOf(value.toString());
			// A zero value leaves that dimension open, so it is skipped; if every value is zero
			// the method returns null.
			if(assval == null || assval == 0L) {
				continue;
			}
			QFilter filter = new QFilter("asstype", "=", flexfield.getKey()).and("assval", "=", assval);
			DataSet bdDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryAssistSet", "gl_assist_bd", selectFields, filter.toArray(), null);

			if(ds == null) {
				ds = bdDs;
			}else {
				ds = ds.join(bdDs, JoinType.INNER).on("assistId", "assistId").select(new String[] {"assistId"}).finish();
			}
		}
		return ds;
	}
	
	private void updateReciprocalList(){
		BillList billList = this.getControl("billlistap");
		// Clearing the selection after the refresh keeps operations from acting on rows that may
		// no longer be shown.
		billList.refresh();
		billList.clearSelection();
	}
	
	private void setPageCache(String key, Object value) {
		// Values are stored via String.valueOf, so readers parse them back, as getAccountTableId
		// does with Long.parseLong.
		this.getPageCache().put(key, String.valueOf(value));
	}

	private String getPageCache(String key) {
		return this.getPageCache().get(key);
	}

	private AccountBookInfo getAccountBookCache() {
		// Deserializes the book on each call; returns null while no book has been cached.
		String book = this.getPageCache("book");
		if (book != null) {
			return (AccountBookInfo) GLUtil.fromSerializedString(book);
		} else {
			return null;
		}
	}
	
	private void initData(Long orgId, Long bookTypeId, Long accountTableId) {
		// Writes org and book type to the model. With a book found, it caches the book, selects
		// the first reciprocal account or clears and disables account and dimension group, then
		// sets the current period and base currency.
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		IDataModel model = this.getModel();
		model.setValue("org", orgId);
		model.setValue("booktype", bookTypeId);

		if (bookInfo != null) {
			this.setPageCache("book", GLUtil.toSerializedString(bookInfo));

			IFormView view = this.getView();
			DynamicObjectCollection accountColl = this.getAccheckAccount(orgId, bookTypeId, accountTableId, true);
			DynamicObject account = accountColl.size() > 0 ? accountColl.get(0) : null;
			if (account != null) {
				Object acctId = account.get("id");
				model.setValue("account", acctId);
				view.setEnable(Boolean.valueOf(true), new String[] { "account" });
				view.setEnable(true, new String[] { "assgrp" });
			} else {
				// Clearing in init mode keeps the empty values from being treated as user changes;
				// updateView then redraws the two fields.
				model.beginInit();
				model.setValue("account", null);
				model.setValue("assgrp", null);
				model.endInit();

				view.setEnable(Boolean.valueOf(false), new String[] { "account" });
				view.setEnable(Boolean.valueOf(false), new String[] { "assgrp" });
				
				this.getView().updateView("account");
				this.getView().updateView("assgrp");
			}
			model.setValue("endinitperiod", bookInfo.getCurPeriodId());
			model.setValue("currency", bookInfo.getBaseCurrencyId());
		}
	}

	private AccountBookInfo updateAccountBookInfoCache(AccountBookInfo accountBookInfo) {
		// Builds a new AccountBookInfo from the id and overwrites the "book" cache entry with it.
		accountBookInfo = new AccountBookInfo(accountBookInfo.getId());
		this.getPageCache().put("book", GLUtil.toSerializedString(accountBookInfo));
		return accountBookInfo;
	}

	private void setEndInitPeriodByAcct(AccountBookInfo bookInfo, IDataModel model, Object acctId) {
		List<QFilter> filter = new ArrayList<QFilter>();
		filter.add(new QFilter("org", "=", bookInfo.getOrgId()));
		filter.add(new QFilter("booktype", "=", bookInfo.getBookTypeId()));
		filter.add(new QFilter("account.masterid", "=", acctId));
		// A state row with a non-zero period sets that period; a row with period 0 leaves the
		// field unchanged; no row at all uses the book's current period.
		DynamicObject initState = QueryServiceHelper.queryOne("gl_reci_init_state", "endinitperiod", filter.toArray(new QFilter[0]));
		if (initState != null) {
			Long endInitPeriodId = initState.getLong("endinitperiod");
			if (endInitPeriodId != null && endInitPeriodId != 0) {
				model.setValue("endinitperiod", endInitPeriodId);
			}
		} else {
			model.setValue("endinitperiod", bookInfo.getCurPeriodId());
		}
	}

	private DynamicObjectCollection getAccheckAccount(Long orgId, Long bookTypeId, Long accountTableId, boolean isFirst) {
		List<QFilter> qFilters = ReciprocalUtils.getAccAccountFilter(orgId, bookTypeId, accountTableId);
		DynamicObjectCollection accountColl;
		// With isFirst true, at most one account is queried and wrapped in a collection of zero or
		// one; every call in this class passes true.
		if (isFirst) {
			DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id", qFilters.toArray(new QFilter[0]));
			accountColl = new DynamicObjectCollection();
			if (account != null) {
				accountColl.add(0, account);
			}
		} else {
			accountColl = QueryServiceHelper.query("bd_accountview", "id", qFilters.toArray(new QFilter[0]));
		}

		return accountColl;
	}
	
	private String keyExportDataAllCache(boolean isSet, String value) {
		// Set mode stores the value, where null clears the flag, and returns null; get mode
		// returns the stored value.
		if (isSet) {
			getPageCache().put(EXPORTDATAALL, value);
			return null;
		} else {
			return getPageCache().get(EXPORTDATAALL);
		}
	}
	
	/**
	 * 全部初始化数据
	 */
	private DynamicObject[] getInitAllAccount(){
		// Takes org and book type from the model fields rather than the page cache, and skips
		// accounts that have ended initialization.
		QFilter qfOrg = new QFilter("org", "=", this.getModel().getValue("org_id"));
		QFilter qfBooktype = new QFilter("booktype", "=", this.getModel().getValue("booktype_id"));
		QFilter qfEndInitAcct = new QFilter("account.masterid","not in", this.endInitAccount());
		DynamicObject[] dyAccounts = BusinessDataServiceHelper.load("gl_initacccurrent", "id,reciprocalrecord",new QFilter[] {qfOrg,qfBooktype,qfEndInitAcct});
		return dyAccounts == null ? new DynamicObject[0] : dyAccounts;
	}

	/**
	 * 获取所有未结束初始化的科目
	 */
	private DynamicObject[] getAllAccount() {
		// Returns the reciprocal accounts of the cached book's org and account table whose master
		// id has not ended initialization, or an empty array without a book.
		AccountBookInfo bookInfo = this.getAccountBookCache();
		if (bookInfo == null) {
			return new DynamicObject[0];
		}
		Long accountTableId = this.getAccountTableId();
		List<QFilter> lstFilters = new ArrayList<>();
		lstFilters.add(new QFilter("masterid","not in", this.endInitAccount()));
		ReciprocalInitUtils.addReciprocalAccountF7Filter(lstFilters, bookInfo.getOrgId(), accountTableId, true);
		DynamicObject[] dyAccounts = BusinessDataServiceHelper.load("bd_accountview", "id", lstFilters.toArray(new QFilter[0]));
		return dyAccounts == null ? new DynamicObject[0] : dyAccounts;
	}
	
	/**
	 * 获取结束初始化的科目
	 */
	private Set<Long> endInitAccount() {
		// Collects the master ids of accounts whose state row is ended in the model's org and book
		// type; the set drops repeated ids.
		QFilter filter = new QFilter("org", "=", this.getModel().getValue("org_id"));
		filter.and(new QFilter("booktype", "=", this.getModel().getValue("booktype_id")));
		filter.and(new QFilter("isendinit", "=", true));
		return QueryServiceHelper.query("gl_reci_init_state", "account.masterid", filter.toArray()).stream()
				.map(v -> v.getLong("account.masterid")).collect(Collectors.toSet());
	}

}
