/*
 * Backs the percentage-formula bill for automatic transfers. When data is loaded or created, it
 * takes the org and book ids from the caller's custom parameters and resolves the account book. It
 * fills org, book and current period, and keeps the book's account table and base currency in the
 * page cache. The F7 filters and the account-change handler read those cached values later. Saving
 * first builds the formula description and cancels the save if that fails or the description is
 * blank. After a successful save, the description and the new primary key go back to the parent
 * form and the form closes.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.PercentExpBuilder;
import kd.fi.gl.autotrans.PercentExpObject;

public class AutoTransPercentPlugin extends AbstractBillPlugIn {

	/**
	 * Page-cache key under which beforeDoOperation stores the formula description for returnData
	 * to read after the save.
	 */
	private static final String Cache_Desc = "pagecache-desc";

	@Override
	public void registerListener(EventObject e) {
		IPageCache cache = getPageCache();
		BasedataEdit acctEdit = this.getView().getControl("account");
		acctEdit.addBeforeF7SelectListener(evt -> {
			// Filled by setOrgAndBook; if that has not cached a table yet, the id stays 0 and the
			// filter is built with 0.
			String tableStr = cache.get("accountTableId");
			long acctTableId = 0;
			if (!StringUtils.isBlank(tableStr)) {
				acctTableId = Long.parseLong(tableStr);
			}
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			filters.add(new QFilter("accounttable", "=", acctTableId));
			filters.add(new QFilter("ismanual", "=", true));
		});
		BasedataEdit curEdit = this.getControl("currency");
		curEdit.addBeforeF7SelectListener(evt -> {
			DynamicObject accoutDyn = (DynamicObject) getModel().getValue("account", evt.getRow());
			if (accoutDyn != null) {
				List<Long> ids = new ArrayList<>();
				// The list is only narrowed for accounts whose currency mode is "descurrency".
				// Other accounts leave the currency F7 unfiltered.
				if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
					DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
					for (DynamicObject dyn : coll) {
						Long acctCur = dyn.getLong("currency_id");
						ids.add(acctCur);
					}
					String baseid = cache.get("baseCurrency");
					// The book's base currency is always offered next to the account's own
					// currencies. This expects setOrgAndBook to have cached it.
					ids.add(Long.valueOf(baseid));
					QFilter filter = new QFilter("id", "in", ids);
					((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
				}
			}
		});
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Both load and create run the same setup, so the cache is filled on either path before
		// any F7 or property event reads it.
		setOrgAndBook();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		setOrgAndBook();
	}

	private void setOrgAndBook() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> customValue = formShowParameter.getCustomParams();
		if (customValue == null) {
			return;
		}
		Object orgObj = customValue.get("param-org");
		Object bookObj = customValue.get("param-book");
		// Without both ids the model and cache stay untouched, and the F7 filters fall back as
		// noted above.
		if (orgObj == null || bookObj == null) {
			return;
		}
		AccountBookInfo book = AccSysUtil.getBookFromAccSys(Long.parseLong(orgObj.toString()),
				Long.parseLong(bookObj.toString()));
		// No book for this org and book type: an error is shown and nothing is set or cached.
		if(book == null){
			getView().showErrorNotification(ResManager.loadKDString("当前组织与账簿类型下的账簿不存在",
					"AutoTransPercentPlugin_0", "fi-gl-formplugin", new Object[0]));
			return;
		}
		IDataModel model = getModel();
		model.setValue("org", Long.valueOf(orgObj.toString()));
		model.setValue("accountbook", book.getId());
		model.setValue("period", book.getCurPeriodId());
		long accountTableId = book.getAccountTableId();
		long baseCurrencyId = book.getBaseCurrencyId();
		IPageCache cache = getPageCache();
		cache.put("accountTableId", String.valueOf(accountTableId));
		cache.put("baseCurrency", String.valueOf(baseCurrencyId));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("account".equals(name)) {
			IDataModel model = getModel();
			// Uses the row of the first change only. Picking an account resets that row's currency
			// to the cached base currency.
			int i = e.getChangeSet()[0].getRowIndex();
			model.setValue("currency", getPageCache().get("baseCurrency"), i);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Turns off the unsaved-changes check, so closing the form does not prompt.
		e.setCheckDataChange(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		if ("save".equalsIgnoreCase(op.getOperateKey())) {
			try {
				DynamicObject bill = getModel().getDataEntity(Boolean.TRUE);
				// 先检查公式是否合法
				PercentExpObject expObject = PercentExpObject.create(bill);
				PercentExpBuilder builder = PercentExpBuilder.create(expObject);
				// Building with FALSE validates the formula and fills the description on
				// expObject. Any parse error goes to the catch, which cancels the save.
				builder.build(Boolean.FALSE);
				String desc = expObject.getDesc();
				if (StringUtils.isBlank(desc)) {
					getView().showErrorNotification(ResManager.loadKDString("请编辑有效公式", "AutoTransPercentPlugin_1",
							"fi-gl-formplugin", new Object[0]));
					args.setCancel(Boolean.TRUE);
				}
				// Cached even when the save was cancelled for a blank description;
				// afterDoOperation only reads it once a save succeeds.
				getPageCache().put(Cache_Desc, desc);
			} catch (Exception exp) {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("公式解析错误：%s", "AutoTransPercentPlugin_2", "fi-gl-formplugin", new Object[0]),
						exp.getMessage()));
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		if ("save".equalsIgnoreCase(e.getOperateKey())) {
			List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
			if (!successPkIds.isEmpty()) {
				// Only the first saved primary key is sent back.
				returnData(successPkIds.get(0));
			}
		}
	}

	private void returnData(Object pk) {
		Map<String, Object> data = new HashMap<>(2);
		data.put("data-desc", getPageCache().get(Cache_Desc));
		data.put("data-pk", pk);
		// Sends the description and key to the opener first, then closes this form.
		getView().returnDataToParent(data);
		getView().close();
	}
}
