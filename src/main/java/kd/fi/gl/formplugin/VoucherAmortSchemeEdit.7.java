package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.PermissonType;

/**
 * Edit plugin for the voucher amortization scheme.
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

	@Override
	public void afterLoadData(EventObject e) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		view.setEnable(Boolean.FALSE, new String[] {"org"});
		// 获取 摊销方案的 targetaccounts
		DynamicObjectCollection targetColl = getModel().getEntryEntity("targetaccounts");
		
		for (DynamicObject row : targetColl) {
			String rowId = row.getString("targetrowid");
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long)getModel().getValue("org_id"));
			if (assgrpDyn != null) {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("targetassgrp", desc);
			}else {
				// Rows without a stored assgrp get empty text, so no earlier description stays on
				// them.
				row.set("targetassgrp", "");
			}
		}

		// 获取摊销方案的 destaccounts
		DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
		for (DynamicObject row : destColl) {
			String rowId = row.getString("destrowid");
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long)getModel().getValue("org_id"));
			if (assgrpDyn != null) {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("destassgrp", desc);
			}else {
				row.set("destassgrp", "");
			}
		}
		
		String status = (String) model.getValue("status");
		if ("2".equals(status)) {
			// 转入科目不可编辑
			int targetCount = model.getEntryRowCount("targetaccounts");
		
			// peek runs for every row because forEach is terminal, so targetaccount is locked on
			// all rows. planamount is locked only on rows whose plantype is not FIXED.
			IntStream.range(0, targetCount)
				.peek(i -> view.setEnable(Boolean.FALSE, i, new String[]{"targetaccount"}))
				.filter(i -> !model.getValue("plantype", i).equals(PlanType.FIXED.getValue()))
				.forEach(i -> view.setEnable(Boolean.FALSE, i, new String[]{"planamount"}));
			// 摊销政策 已生成凭证的编辑不可用
			DynamicObjectCollection collection = model.getEntryEntity("policies");
			// The for-each loop gives no position, so index counts rows in step with the policies
			// collection to address the same row in setEnable.
			int index = 0;
			for (DynamicObject dyn : collection) {
				if (dyn.getBoolean("isvouchered")) {
					view.setEnable(Boolean.FALSE, index, new String[]{"policies"});
				}
				index++;
			}

		}
		averPoliciesRatio();
		setCCurrency();
		// The date locking rules apply only when amortstyle is DATE.
		if (AmortStyle.DATE.getValue().equals(model.getValue("amortstyle"))) {
			if ("2".equals(status)) {
				// 起始日期不可编辑
				view.setEnable(Boolean.FALSE, new String[] {"begindate"});
				// 截止日期可编辑
				view.setEnable(Boolean.TRUE, new String[] {"enddate"});
			} else if ("3".equals(status)) {
				// 起始日期和截止日期都不可编辑
				view.setEnable(Boolean.FALSE, new String[] {"begindate"});
				view.setEnable(Boolean.FALSE, new String[] {"enddate"});
			}
		}
	}
	
	
	private void setPeriodFilter() {
		BasedataEdit periodEdit = (BasedataEdit) this.getControl("period");
		periodEdit.addBeforeF7SelectListener(e -> {
			IDataModel model = this.getModel();
			long orgId = (long) model.getValue("org_id");
			long bookTypeId = (long) model.getValue("accountbooks_id");
			// A zero org or book type means no book can be resolved. The period list is then
			// narrowed to id 0 instead of being left unfiltered.
			if (orgId != 0 && bookTypeId != 0) {
				AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId,bookTypeId);// 获取当前账簿
				long curPeriodId = bookDyn.getCurPeriodId();// 获取账簿当前期间
				long periodType = bookDyn.getPeriodTypeId();// 获取当前期间类型
				List<QFilter> list=new ArrayList<>();
				// Offers only periods whose id is at least the book's current period id and whose
				// period type matches the book's.
				QFilter curfilter=new QFilter("id", ">=", curPeriodId);
				QFilter typefilter=new QFilter("periodtype", "=", periodType);
				list.add(curfilter);
				list.add(typefilter);
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(list);
						
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("账簿不能为空", "VoucherAmortSchemeEdit_35", "fi-gl-formplugin", new Object[0]));
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
						.add(new QFilter("id", "=", 0));
			}
		});
	}
	
	
	
	private void setOrgFilter() {
		BasedataEdit orgBd = (BasedataEdit) this.getControl("org");
		if (orgBd != null) {
			List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_voucheramortacheme", false, PermissonType.VIEW);
			QFilter orgf = new QFilter("id", "in", orgList);
			orgBd.setQFilter(orgf);
			
			// 当前组织不在可用组织中时取第一个可用组织
			long orgId = (long) getModel().getValue("org_id");
			// The org is switched only when the permitted list is non-empty and lacks the current
			// org. An empty list leaves the org unchanged, which also keeps get(0) in range.
			if(!orgList.isEmpty() && !orgList.contains(orgId)) {
				getModel().setValue("org", orgList.get(0));
			}
		}
	}

	
	/**
	 * A random UUID row id is what gl_finalprocess_assgrp records refer to through assgrprow, as
	 * the delete filter below relies on.
	 */
	private String genRowId() {
		return UUID.randomUUID().toString();
	}

	
	/**
	 * 显示分录上的辅助核算详细信息
	 */
	public void showAssgrpValue(int index, String rowKey) {
		// 触发最终处理辅助取值
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("gl_finalprocess_assgrp");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		IDataModel model = this.getModel();
		long orgId = (long) model.getValue("org_id");
		String accountRowId = "";
		String type = "";// targetaccounts或destaccounts
		String accountKey = "";
		accountRowId = (String) model.getValue(rowKey, index);
		type = "targetaccounts";
		accountKey = "targetaccount";
		// Any rowKey other than "destrowid" is handled as a target row.
		if ("destrowid".equals(rowKey)) {
			type = "destaccounts";
			accountKey = "destaccount";
		}
		long bookstypeId = (long) model.getValue("accountbooks_id");
		Map<String, Object> map = new HashMap<>();
		map.put("type", type);
		map.put("index", index + "");
		map.put("orgId", orgId);
		map.put("bookstypeId", bookstypeId);
		map.put("accountId", model.getValue(accountKey + "_id") + "");
		map.put("accountRowId", accountRowId);
		// The page cache holds the last edited value under the row id. The same row id is the
		// close callback's action id, so the returned result can be matched to its row.
		String strObj = getPageCache().get(accountRowId);
		map.put("value", strObj);
		parameter.setCustomParams(map);
		parameter.setCloseCallBack(new CloseCallBack(this, accountRowId));
		this.getView().showForm(parameter);
	}
	
	
	/**
	 * 显示或者隐藏 最终处理辅助摘要列
	 */
	private void visibleAssgrp(String entry) {
		// targetaccounts destaccounts
		IDataModel model = this.getModel();
		String assgrpKey = "";
		String accountKey = "";
		if ("targetaccounts".equals(entry)) {
			assgrpKey = "targetassgrp";
			accountKey = "targetaccount";
		} else if ("destaccounts".equals(entry)) {
			assgrpKey = "destassgrp";
			accountKey = "destaccount";
		}
		IFormView view = this.getView();
		DynamicObjectCollection coll = model.getEntryEntity(entry);
		// The column is shown if at least one row's account has isassist set. An empty entry hides
		// it.
		boolean flag = false;
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject accountDyn = row.getDynamicObject(accountKey);
			if (accountDyn != null && accountDyn.getBoolean("isassist")) {
				flag = true;
			}
		}
		view.setVisible(flag, new String[]{assgrpKey});
	}
	
	
	private void deleteAssgrp(String entry, int[] index) {
		// targetaccounts destaccounts
		String rowIdKey = "";
		if ("targetaccounts".equals(entry)) {
			rowIdKey = "targetrowid";
		} else if ("destaccounts".equals(entry)) {
			rowIdKey = "destrowid";
		}
		IDataModel model = this.getModel();
		long orgId = (long) model.getValue("org_id");
		List<String> rowIdlist = new ArrayList<>();
		for (int i : index) {
			String rowIdVal = (String) model.getValue(rowIdKey, i);
			// Blank row ids are skipped, so rows never linked to an assgrp record neither touch
			// the cache nor enter the delete filter.
			if (!StringUtils.isBlank(rowIdVal)) {
				getPageCache().remove(rowIdVal);
				rowIdlist.add(rowIdVal);
			}
		}

		Object pkId = model.getDataEntity().getPkValue();
		// Cached values are cleared in every case, but stored assgrp records are deleted only once
		// the scheme has a primary key.
		if (pkId != null) {
			QFilter fassgrpRow = new QFilter("assgrprow", "in", rowIdlist);
			QFilter forg = new QFilter("org", "=", orgId);
			DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] {forg, fassgrpRow});
		}

	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs op) {
		super.afterDoOperation(op);
		String operateKey = op.getOperateKey();
		// Each branch acts only on a successful operation, while customeIsGenVoucher runs after
		// every operation.
		if ("glcreatevoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			// 生成凭证
			updateModel();
			FPFormUtil.queryVcouherAfterDoGenVchOp(getView(), op);
		} else if ("deletevoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			// 删除凭证操作，单据刷新
			updateModel();
		}else if ("queryvoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			// 查询凭证
			FPFormUtil.queryVcouher(getView());
		}
		// 自定义生成凭证
		customeIsGenVoucher();
		
	}

	private void updateModel() {
		IBillView view = (IBillView) this.getView();
		// Loading by primary key replaces the view's data, so unsaved edits are dropped.
		view.load(getModel().getDataEntity().getPkValue());// 刷新单据
	}

	/**
	 * 复制辅助核算对象
	 * @param oldAssgrpDyn
	 * @return newExpDyn
	 */
	private DynamicObject newExpDyn(DynamicObject oldAssgrpDyn) {
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
		newExpDyn.set("org", oldAssgrpDyn.getLong("org_id"));
		newExpDyn.set("assgrprow", oldAssgrpDyn.getString("assgrprow"));
		DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection coll = oldAssgrpDyn.getDynamicObjectCollection("entryentity");
		// The copy starts from an empty entry. Each row keeps only base data ids and txtval, and
		// org and assgrprow match the source.
		newColl.clear();
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
			newRow.set("fieldname", row.get("fieldname_id"));
			DynamicObjectCollection mulBaseColl = row.getDynamicObjectCollection("value");
			DynamicObjectCollection newMulBaseColl = newRow.getDynamicObjectCollection("value");
			for (DynamicObject mulRow : mulBaseColl) {
				long id = mulRow.getLong("fbasedataid_id");
				DynamicObject mulBaseRow = new DynamicObject(mulBaseColl.getDynamicObjectType());
				mulBaseRow.set("fbasedataid_id", id);
				newMulBaseColl.add(mulBaseRow);
			}
			newRow.set("value", newMulBaseColl);
			newRow.set("txtval", row.get("txtval"));
			newColl.add(newRow);
		}

		return newExpDyn;
	}
	
	
	private void putDestTypeCash(String value) {
		getPageCache().put("destTypeCash", value);
	}
	
	
	private String getDestTypeCash() {
		return getPageCache().get("destTypeCash");
	}
	
	
	/**
	 * 自定义摊销政策币别
	 */
	private void setCCurrency() {
		// ccurrency always follows the first target row's currency.
		getModel().setValue("ccurrency", getModel().getValue("targetcurrency", 0));	
	}


	private void updateCustomPoliciesView() {
		// 清空自定义摊销政策的金额
		for (int i = 0; i < this.getModel().getEntryEntity("custompolicies").size(); i++) {
			// Setting null clears each amount; the entry is then redrawn once after the loop.
			getModel().setValue("camount", null, i);
		}
		getView().updateView("custompolicies");
	}
	
	
	public String ratioNoEqualHundred() {
		return ResManager.loadKDString("转入科目比例和不能超过100", "VoucherAmortSchemeEdit_36", "fi-gl-formplugin", new Object[0]);
	}
	
	
}
