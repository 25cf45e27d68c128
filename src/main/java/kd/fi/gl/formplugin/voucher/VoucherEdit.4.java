package kd.fi.gl.formplugin.voucher;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractBillPlugIn
        implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
        CellClickListener, ProgresssListener, EntryGridBindDataListener
{
	
	
	private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
	
	private boolean accVerUpdateView=false;
	
	

	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IPageCache cache = this.getPageCache();
		// While the page cache holds "copyline", every property change is ignored.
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
			// The account version is refreshed only for vouchers of at most 100 rows. Larger
			// vouchers keep accVerUpdateView unchanged.
			if (rowCount <= 100) {
				accVerUpdateView= this.updateAccountVersion(m);
			}
		}

		if (key.equals("bookeddate")) {
			// The booked date cannot be cleared. The old value is restored and nothing else runs.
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
			// The flag set by a period change is consumed here on the next bookeddate change and
			// reset to false once the grid is refreshed.
			if (accVerUpdateView) {
				this.getView().updateView("entries");
				// The date is written back in init mode between beginInit and endInit, after the
				// entries view is refreshed.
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
		if (key.equals("booktype")) {
			DynamicObject bookType = (DynamicObject) data[0].getNewValue();
			// The book type cannot be cleared. The old value is restored with a tip.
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
			// If no book matches the type and org, "book" keeps its previous value, but accounts
			// are still cleared below.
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
		// A change on row 0 or on the header (index -1) never moves the current row.
		if (index != -1 && index != 0 && index != curIndex) {
			curIndex = index;
			m.setEntryCurrentRowIndex("entries", index);
		}
		// The switch below runs only when there is a current entry row.
		if (curIndex == -1) { // 在新增凭证时处理赋值单据类型的时候  有可能F7
			return;
		}
		
		switch (key) {
			case "debitlocal": {
				// Debit changes are totalled with factor 1 and credit changes with factor -1.
				this.collectTotalAmt(data, BigDecimal.valueOf(1));
				this.changedLinkDeal("debitlocal", data);

				BigDecimal debitlocalDRLOC =data[0].getNewValue()==null?BigDecimal.ZERO: (BigDecimal)data[0].getNewValue();	
				BigDecimal debitlocalDRLOCOld =data[0].getOldValue()==null?BigDecimal.ZERO: (BigDecimal)data[0].getOldValue();	
				// Cash flow is preset only when the amount goes from zero or null to nonzero. For
				// example 0 to 100 presets, but 100 to 150 does not.
				if(debitlocalDRLOC.signum() !=0 &&  (debitlocalDRLOCOld.compareTo(BigDecimal.ZERO) == 0)){
				this.dealCashFlowPanel(index); // 如果修改了本位币借方,根据参数预设现金流量值
				this.presetCashFlowItem(m, index, "debitlocal"); // 如果修改了本位币借方,根据参数预设现金流量值
				}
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
			
			// The rate type is reset for the new currency before the linked amounts are
			// recalculated.
			case "currency":    //问题处理 更改了币别的时候需要根据参数来处理汇率和频率  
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
				// This flag stays set for the whole account switch, and the currency and assgrp
				// cases read it. It is cleared only after the cash flow preset, rebalance and
				// business number reset below.
				this.getVoucherEditView().setAccountChanged(Boolean.TRUE); // 问题处理 更换科目时需要做标识  更好的处理币别
				IPageCache pc = this.getPageCache();
				String balcache = pc.get("local-bal-key");
				// 更换科目 需要进行借贷金额是否为0  可能影响后续的逻辑
				int rowInt = (int) data[0].getRowIndex();
				Map<String, Object> balance;
				// With no cached balances, the subtraction does nothing and the addition starts
				// from zero.
				if (null == balcache) {
					balance = new HashMap<>();
				} else {
					balance = SerializationUtils.fromJsonString(balcache, Map.class);
				}
				m.setValue("assgrp", null, rowInt);
				// The row's amount must leave the old account's cached total before the new
				// account is applied, and is added to the new one afterwards.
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
				
				// A cleared account also clears the row's preset cash flow info.
				if (account == null) {
					this.clearPresetCashInfo(new int[]{rowInt});
				}

				this.dealCashFlowPanel(rowInt);// 现金流量处理逻辑
				this.represetAccount(m, index, account, this.isChangeType(oldAccount, account));// 更换科目，重新预设分录
				// 更新账簿余额
				this.addBalace(rowInt, balance, data);
				this.autoBalanceAfterAcctChanged(account,rowInt); // 如果更换科目,自动生成平衡这个分录
				this.getVoucherEditView().setAccountChanged(null);
				this.clearBizNumRecord(rowInt); // 问题处理 重新选择科目  涉及fi系列逻辑  
				
				break;
			}
			case "maincf": {// 现金流量值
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
				// Supplementary cash flow edits are skipped while "adjustment" is in the page
				// cache.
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
				int field = getChangeField(this.getQtyPriceKey(index));
				setChangeField(this.getQtyPriceKey(index), 1);
				// A previous flag of 2 marks the value as intermediate. The flag becomes 5 and no
				// amount is recomputed.
				if (field == 2) {
					setChangeField(this.getQtyPriceKey(index), 5);
				} else if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
				} else {
					BigDecimal price = (BigDecimal) m.getValue("price", index);
					// For example, quantity 3 and price 20 give oriamount 60. A null or zero
					// quantity leaves oriamount unchanged.
					BigDecimal oriamount = quantity.multiply(price);
					m.setValue("oriamount", oriamount, index);
				}
				break;
			}
			case "quantity": {
				// 计算公式:原币金额=单价*数量
				BigDecimal price = (BigDecimal) m.getValue("price", index);
				int field = getChangeField(this.getQtyPriceKey(index));
				// Quantity records 0 as the last changed field, and price records 1.
				setChangeField(this.getQtyPriceKey(index), 0);
				if (field == 2) {
					setChangeField(this.getQtyPriceKey(index), 5);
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
				DynamicObject accountVal = (DynamicObject) entryRow.getDynamicObject("account");
				if (accountVal == null) {
					entryRow.getDataEntityState().setBizChanged(false);
				}
				
				// Template lookup happens only for a new voucher.
				if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
					return;
				}
				checkVchTem(data, index); // 如果更改摘要, 检查是否有模板
				break;
			case "assgrp": {
				// Reselecting the same assist group id does nothing.
				if (data[0].getOldValue() != null && data[0].getNewValue() != null) {
					long oldId = ((DynamicObject) data[0].getOldValue()).getLong("id");
					long newId = ((DynamicObject) data[0].getNewValue()).getLong("id");
					if (oldId == newId) {
						break;
					}
				}
				this.clearBizNumRecord(data[0].getRowIndex()); // 问题处理
				if(this.getVoucherEditView().isAccountChanged()) {    //问题处理 因为在汇率 币别的时候 走的是这个方式对汇率参数的处理
					break;
				}
				
				BigDecimal creditlocalACC = (BigDecimal) m.getValue("creditlocal", index);// 本位币贷方
				BigDecimal debitlocalACC = (BigDecimal) m.getValue("debitlocal", index);// 本位币借方
				// No account, or zero debit and credit, means nothing to preset cash flow against.
				if (m.getValue("account", index) == null
						|| (creditlocalACC.signum() == 0 && debitlocalACC.signum() == 0)) {
					break;
				}
				long orgId = (long) m.getValue("org_id");
				// The parameter defaults to true. When it is false, a preset happens only if both
				// cash flow items are empty.
				boolean updateCfitem = SystemParamHelper.getBooleanParam("updatecfitem", orgId, true);
				if (!updateCfitem) {
					Object maincf = m.getValue("maincfitem",data[0].getRowIndex());
					Object suppcf = m.getValue("suppcfitem",data[0].getRowIndex());
					if(maincf == null && suppcf == null) {
						// A nonzero credit is used first, otherwise debit.
						String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
						this.presetCashFlowItem(m, index, amtfield);
					};
					break;
				}
				String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
				this.presetCashFlowItem(m, index, amtfield);
				
				break;			}
			case "measureunit":
				// Clearing the measure unit zeroes quantity and price.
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
		// This method writes the footer every time. Without a CNY local currency or with a zero
		// sum, it writes an empty string, which clears earlier text.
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
		String balcache = pc.get("local-bal-key");
		// A blank cache means there are no balances to adjust.
		if (StringUtils.isBlank(balcache)) {
			return;
		}
		// The row is expected to have an account. Its number plus ":debit" or ":credit" is the
		// cache key.
		DynamicObject acct = (DynamicObject) m.getValue("account", index);
		String accNum = acct.getString("number");
		String key = accNum + ":" + dc;
		Map<String, Object> map = SerializationUtils.fromJsonString(balcache, Map.class);
		map.computeIfPresent(key, (k, v) -> { // 存在更新
			// The value is read through toString because cached entries may be strings from
			// addBalace or BigDecimals from subtraction.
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
		updateAccountBalance(index, dc, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue());
	}

	/**
	 * 更新账簿余额
	 * 
	 * @param index
	 * @return void
	 */
	private void updateAccountBalance(int index, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
		// Any side other than "debit" or "credit" is ignored.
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
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getOldValue();// 旧值
		// 贷方为0按借方,否则按贷方
		String dc = (((BigDecimal) model.getValue("creditlocal", rowInt))).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";
		if (null != accDyn) {
			String key = accDyn.getString("number") + ":" + dc;
			// Only an existing key is reduced. Example: cache "1001:debit"=500 and a row with
			// debit 100, credit 0 gives 400. With no such key the map is left unchanged.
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
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getNewValue();// 取分录对应的科目
		// 贷方为0按借方,否则按贷方
		String dc = (((BigDecimal) model.getValue("creditlocal", rowInt))).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";
		DynamicObject loccur = (DynamicObject) model.getValue("localcur");
		// The local currency must be set, since its amount precision formats the balance label.
		int amtprecision = loccur.getInt("amtprecision");
		// Both balance labels are cleared on every account change. Only the current side is shown
		// again.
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
			// The new account's key starts from its cached total, or zero if absent. Example:
			// "1002:debit" absent and a row debit of 100 stores "100". Values are written back as
			// strings.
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
		// Assist entry is enabled when there is no account or the account has check items.
		this.getView().setEnable(
				(null == account ? true : !account.getDynamicObjectCollection("checkitementry").isEmpty())
				, rowInt, new String[] { "entries", "assgrp" });
	}

	private void checkVchTem(ChangeData[] data, int index) {
		// Only the first row's description is checked, and only once per page. The cache flag is
		// set before the lookup, so a miss is not retried.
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

}
