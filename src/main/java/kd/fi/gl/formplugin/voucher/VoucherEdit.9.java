package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractBillPlugIn
		implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener {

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
		// The header cash-flow fields show the current row, so they are cleared only when the
		// changed row is the current one.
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
	 * Adding a row moves the totals by debit minus credit and removing it reverses that, e.g.
	 * debit 100 and credit 0 add 100 to cashtotal and cashunused, and removal subtracts 100. Cash
	 * and profit-and-loss totals are kept separately, and one row can change both.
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
		IDataModel m = this.getModel();
		String billStatus = (String) m.getValue("billstatus");
		// Currency defaults are applied only when billstatus is "A" or "B".
		if (!"A".equals(billStatus) && !"B".equals(billStatus)) {
			return;
		}
		// Only the first change in the set is handled.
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
			String currencyType = ((DynamicObject) accoutDyn).getString("acctcurrency");
			// Accounts without foreign currency always take the local currency.
			if ("nocurrency".equals(currencyType)) {
				m.setValue("currency", curId, index);
				return;
			}
			DynamicObject autoFillSetting = getAutoFillSetting();
			boolean isAutoFill = autoFillSetting.getBoolean("currency");
			// The previous row's currency is copied only when auto-fill is on and this is not the
			// first row. With specified currencies it is copied only if the account lists it; with
			// all currencies it is always copied.
			if (isAutoFill && index != 0) {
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

	private void initOriAMO() {
		IDataModel model = getModel();
		IFormView view = getView();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
		boolean flag = false;
		boolean isAc = false;
		EntryGrid grid = (EntryGrid)getView().getControl("entries");
		// Only rows up to the size returned by getPageSize are initialised here.
		int size = getPageSize(entyDyns, grid);
		// 虚拟对象使用内存数据填充,否则使用DbData数据
		for (int i = 0; i < size; i++) {
			DynamicObject dyn = (DynamicObject) entyDyns.get(i);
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
			// When sourcetype is "2", oriamount is left out of the columns made visible.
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
				// Reaching here means flag is true, so at least one row exists and get(0) has an
				// element.
				IDataEntityProperty oriAmtProp = (IDataEntityProperty) rowdata.get(0).getDataEntity().getDataEntityType().getProperties().get("oriamount");
				for (RowDataEntity row : rowdata) {
					DynamicObject entryDyn = row.getDataEntity();
					// 1.初始化原币金额
					oriAmtProp.setValue(entryDyn, entryDyn.getBigDecimal("debitori").add(
							entryDyn.getBigDecimal("creditori")));
					// Writing the property directly and clearing its biz-changed flag fills
					// oriamount for display without marking the row as edited by the user.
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
	private void initOriAmt() {
		IDataModel model = getModel();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
		for (int i = 0; i < entyDyns.size(); i++) {
			DynamicObject dyn = (DynamicObject) entyDyns.get(i);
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
		// An empty change set is ignored and clearing the date is refused with a tip.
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
					// The last period returned for the date becomes the voucher period.
					long periodId = periodsByBookedDate.get(periodsByBookedDate.size() - 1).getLong("id");
					// 循环根据前台传的记账日期的会计期间的ID来判断记账日期是不是在当前待录入的会计期间或待调整的会计期间
					for (int i = periodsByBookedDate.size() - 1; i >= 0; i--) {
						DynamicObject periodDyn = (DynamicObject) periodsByBookedDate.get(i);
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

	private void cachePeriodId(DynamicObjectCollection curPeriod, boolean curIsAdjust) {
		// The period selector is editable only when the booked date maps to several periods and
		// the current period is not the adjusting period chosen here.
		getView().setEnable(Boolean.valueOf(curPeriod.size() > 1 && !curIsAdjust),
				new String[] { "period" });
		StringBuilder sb = new StringBuilder();
		// 遍历所有的会计期间,将会计期间的ID添加到字符串中
		for (DynamicObject dyn : curPeriod) {
			sb.append(dyn.getString("id"));
			sb.append(",");
		}
		// Stored with a trailing comma, e.g. periods 11 and 12 give "11,12,".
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
		IDataModel m = getModel();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		// A cleared amount leaves the row untouched.
		if (newV == null) {
			return;
		}
		int rowInt = data[0].getRowIndex();
		m.setValue("entrydc", entryDC, rowInt);
		// Amounts entered here are local amounts, so the rate is forced to 1 and oriamount equals
		// the entered value.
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
		boolean unCheck = "b".equals(checkStatus);
		boolean checked = "c".equals(checkStatus);

		getView().setVisible(!checked, new String[] { "bar_submit", "entryadd", "entrydel",
				"entryin", "entryup", "entrydown", "copyline", "fillentry" });
		getView().setVisible(audited, new String[] { "bar_unaudit" });
		getView().setVisible(!audited, new String[] { "bar_audit" });
		boolean post = getVoucherEditView().getValueGetter().isPost();
		getView().setVisible(checked && !post, new String[] { "bar_uncheck" });
		getView().setVisible(unCheck, new String[] { "bar_check" });
		// Once checkStatus is "c", the header fields and the entry grid are locked.
		getView().setEnable(Boolean.valueOf(!checked), new String[] { "period", "bizdate", "bookeddate",
				"attachment", "org", "booktype", "vouchertype", "maincf", "entries" });
		// suppcf needs maincf set, is locked after a supplementary adjustment, and is locked once
		// checked.
		getView().setEnable(Boolean.valueOf(!checked && !VoucherUtil.isSuppAdjusted(getModel())
				&& getModel().getValue("maincf") != null), new String[] { "suppcf" });
		// The cached row-click state is dropped so the replayed click recomputes row-level state
		// under the new status.
		getCacheManager().removeCache("entryRowClick");
		entryRowClick(new RowClickEvent(this.getControl("entries"), this.getModel().getEntryCurrentRowIndex("entries")));
		String ids = (String) getPageCache().get("ids");
		// split drops trailing empty strings, so a cached "11," gives length 1 and the period
		// selector is locked.
		if (ids != null && ((String[]) ids.split(",")).length == 1) {
			// 当查看为1期间时，期间下拉框不可修改
			getView().setEnable(Boolean.valueOf(false), new String[] { "period" });
		}
		getView().setVisible(!audited && !checked, new String[] { "bar_del" });
	}

	/**
	 * key is the user property prefix; the pic, area, name, count and heart controls are all named
	 * from it.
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
				String modify = key + "name", countKey = key + "count", imageKey = key + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = getControl(modify);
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

	private void initUserInfo() {
		getView().setVisible(false,
				Voucher.ALL_USER.stream().map(prop -> prop + "pic").toArray(String[]::new));
		getView().setVisible(false,
				Voucher.ALL_USER.stream().map(prop -> prop + "area").toArray(String[]::new));
		// Collectors.toMap throws on duplicate keys, so each property in Voucher.ALL_USER must
		// appear only once; users with no value are skipped.
		Map<String, Long> userProp2UserId = Voucher.ALL_USER.stream()
				.filter(userProp -> getModel().getValue(userProp) != null)
				.collect(Collectors.toMap(userProp -> userProp,
						userProp -> ((DynamicObject) getModel().getDataEntity()).getLong(userProp + "_id")));
		Collection<Long> userIds = userProp2UserId.values();
		// Loads all users and like counts in one batch instead of one call per user.
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(),
				"bos_user");
		Map<Long, Integer> fabulousCount = GLFabulousOperation.getFabulous(userIds, null, false, true);
		userProp2UserId.forEach((userProp, userId) -> {
			DynamicObject user = users.get(userId);
			if (user != null) {
				String modify = userProp + "name", countKey = userProp + "count", imageKey = userProp + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = getControl(modify);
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


}
