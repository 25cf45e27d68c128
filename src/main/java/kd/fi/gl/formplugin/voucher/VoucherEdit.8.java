package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.gl.util.GLUtil;

public class VoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener {

    /**
     * Row -1 means no entry row is selected, so both the main and the supplementary cash-flow
     * panels are hidden. Otherwise the layout depends on the row's account and on the
     * voucher-level counts that dealCFTotal caches as strings.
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
		// Entries whose sourcetype is "1", and rows with no account, never show either panel.
		if ((null != acct) && !"1".equals(sourceType)) {
			String cashAcctCount = (String) this.getPageCache().get("cashAcctCount");
			// The voucher has at least one cash account. Cash rows hide everything. On other rows
			// the supplementary amount is read-only, and supplementary is shown only when a main
			// item is set (enabled) or missing (disabled), depending on isdealactivity and PL.
			if (((null != cashAcctCount)) && (0 != Integer.parseInt(cashAcctCount))) {
				if (GLUtil.isCashAcct(acct)) {
					this.hideCashFlow(true, true, index);
				} else {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcfamt"});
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
				String plAcctCount = (String) this.getPageCache().get("plAcctCount");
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
		// Runs after show/hide have copied or cleared the header maincf, so group visibility
		// follows the current state.
		DynamicObject mainCF = (DynamicObject) model.getValue("maincf", index);
		Boolean isassist = checkIsassist(mainCF);
		this.getView().setVisible(isassist, new String[] { "mcfassgrp" });
	}

	private Boolean checkIsassist(DynamicObject mainCF) {
		return Boolean.valueOf((null != mainCF) && (mainCF.getBoolean("isassist")));
	}

	private boolean isIgnore() {
		return (this.getPageCache().get("firstLoad") != null) || (this.getPageCache().get("showCashFlow") != null);
	}

	/**
	 * Header fields are written between beginInit and endInit so the writes fire no change
	 * handlers. updateView then pushes them to the client.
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
			// While loading or while showCashFlow runs, the row's stored supplementary item and
			// amount are kept. Only a real hide clears them.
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

	private void showCashFlow(boolean showMain, boolean showSupp, int index) {
		IPageCache cache = this.getPageCache();
		// This flag makes isIgnore() true until the end of this method.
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
			// The supplementary totals and unused amounts are shown only when the voucher has PL
			// but no cash accounts.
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

	private void saveCashFlow(String id, Object from, int index) {
		IDataModel m = this.getModel();
		m.setValue(id, from, index);
	}

	private void updateSuppFromMain(BigDecimal newValue, int index) {
		IDataModel m = this.getModel();
		DynamicObject acct = (DynamicObject) m.getValue("account", index);
		// For PL accounts the supplementary amount is debit minus credit. Otherwise it mirrors the
		// main amount, negated for an outflow ("o") item: main 50 with "o" gives -50.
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
			// On the first choice of a main item, the amount is (credit - debit), negated for "o":
			// credit 200, debit 0, direction "o" gives -200. The supplementary amount is written
			// only when nonzero.
			if (oldV == null) {
				BigDecimal cof = BigDecimal.ONE;
				if ("o".equals(newV.getString("direction"))) {
					cof = cof.negate();
				}
				BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", index);
				BigDecimal drLoc = (BigDecimal) m.getValue("debitlocal", index);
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
				// When the direction flips, cashunused is shifted by twice the old amount and
				// maincfamt is negated. For example, 80 going from "o" to "i" lowers cashunused by
				// 160, and maincfamt becomes -80.
				if (!oldV.getString("direction").equals(newV.getString("direction"))) {
					BigDecimal oldMainCFAmt = (BigDecimal) m.getValue("maincfamt");
					if ("i".equals(newV.getString("direction"))) {
						oldMainCFAmt = oldMainCFAmt.negate();
					}
					BigDecimal oldUsed = (BigDecimal) m.getValue("cashunused");
					oldUsed = oldUsed.add(BigDecimal.valueOf(2L).multiply(oldMainCFAmt));
					m.setValue("cashunused", oldUsed);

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
		// Any change of main item clears the assist group.
		getModel().setValue("mcfassgrp", null);
	}

	/**
	 * True when the voucher has no cash account (count absent or "0") but at least one PL account.
	 * Counts must be numeric strings, or parseInt throws.
	 */
	private boolean isOnlySupp() {
		String cashAcctCount = (String) this.getPageCache().get("cashAcctCount");
		String plAcctCount = (String) this.getPageCache().get("plAcctCount");
		return (((cashAcctCount == null)) || (0 == Integer.parseInt(cashAcctCount))) && (plAcctCount != null)
				&& (0 != Integer.parseInt(plAcctCount));
	}

	private void updateSuppCFRef(ChangeData[] data, int index) {
		IDataModel m = this.getModel();
		if (data[0].getNewValue() == null) {
			m.setValue("suppcfamt", Integer.valueOf(0), index);
		} else if (data[0].getOldValue() == null) {
			// Takes the credit amount, or the negated debit when credit is zero. Credit 0 and
			// debit 300 give -300.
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
	 * Runs only once, while cashAcctCount is absent in the page cache. Later edits adjust the
	 * totals incrementally in collectTotalAmt.
	 */
	private void dealCFTotal() {
		String cashAcctCount = (String) this.getPageCache().get("cashAcctCount");
		if (((cashAcctCount == null))) {
			IDataModel m = this.getModel();

			this.getPageCache().put("cashAcctCount", "0");
			this.getPageCache().put("plAcctCount", "0");

			BigDecimal cashtotalamt = BigDecimal.ZERO;
			BigDecimal pltotalamt = BigDecimal.ZERO;
			BigDecimal cashtotalused = BigDecimal.ZERO;
			BigDecimal pltotalused = BigDecimal.ZERO;

			DynamicObjectCollection entries = m.getEntryEntity("entries");
			int cashCount = 0;
			int plCount = 0;
			// isPLAcct results are cached per account id, so each distinct account is checked
			// once.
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
						// Outflow items reduce the used cash amount. Debit 100 on a cash row plus
						// an "i" item of 30 elsewhere gives cashtotal 100 and cashunused 70.
						if ("o".equals(mainCF.getString("direction"))) {
							cashtotalused = cashtotalused.subtract(mainCfamt);
						} else {
							cashtotalused = cashtotalused.add(mainCfamt);
						}
					}
					BigDecimal suppCfamt = entry.getBigDecimal("suppcfamount");
					pltotalused = pltotalused.add(suppCfamt);

					boolean isPLAcct;
					if (plAcctMap.get(acct.getLong("id")) == null) {
						isPLAcct = GLUtil.isPLAcct(acct);
						plAcctMap.put((Long) acct.getLong("id"), Boolean.valueOf(isPLAcct));
					} else {
						isPLAcct = ((Boolean) plAcctMap.get(acct.getLong("id"))).booleanValue();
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
			// With neither cash nor PL accounts, a supplementary item on any row marks the voucher
			// as an adjustment.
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
	 * Subtracts the change in the row amount from the unused total. For cashunused an outflow item
	 * reverses the sign. Going 10 to 25 on "i" lowers the total by 15, and on "o" raises it by 15.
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
			// Falls back to the row's stored item when the header main item is empty.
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
		this.collectTotalAmt((BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue(), cof,
				data[0].getRowIndex());
	}

	/**
	 * cof is the sign multiplier for this amount. Debit 100 to 150 with cof 1 on a cash account
	 * adds 50 to cashtotal and cashunused. Cash is tested first, so a row never feeds both totals.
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
	 * Handles an account change on a row. It keeps the cached cash and PL counts in step, and
	 * decides whether every row's reference info must be cleared or only this row's.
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
		// Totals not yet computed count as a voucher-type change.
		boolean voucherSignChange = ((this.getPageCache().get("cashAcctCount") == null))
				&& (this.getPageCache().get("plAcctCount") == null);
		if ((oldIsCash) && (!newIdCash) && (this.getPageCache().get("cashAcctCount") != null)) {
			int count = Integer.parseInt((String) this.getPageCache().get("cashAcctCount"));
			// A zero count cannot be decremented. The method stops before touching counts or
			// reference info.
			if (count == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常！",
						"VoucherEdit_41", "fi-gl-formplugin", new Object[0]));
				return;
			}
			count--;
			if (count == 0) {
				voucherSignChange = true;
			}
			// acctChange runs before the new count is stored, so it still sees the old count.
			this.acctChange(false, true, false, index);

			this.getPageCache().put("cashAcctCount", Integer.toString(count));
		} else if ((!oldIsCash) && (newIdCash) && (this.getPageCache().get("cashAcctCount") != null)) {
			int count = Integer.parseInt((String) this.getPageCache().get("cashAcctCount"));
			if (count == 0) {
				// The first cash account changes the voucher type.
				voucherSignChange = true;
			}
			this.acctChange(true, true, false, index);

			this.hideCashFlow(true, true, index);

			count++;
			this.getPageCache().put("cashAcctCount", Integer.toString(count));
		}
		if ((oldIsPL) && (!newIsPl) && (this.getPageCache().get("cashAcctCount") != null)) {
			int plCount = Integer.parseInt((String) this.getPageCache().get("plAcctCount"));
			if (plCount == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("损益科目数合计异常！",
						"VoucherEdit_42", "fi-gl-formplugin", new Object[0]));
				return;
			}
			plCount--;
			// isOnlySupp() still reads the old PL count here, because the new one is stored
			// afterwards.
			if ((isOnlySupp()) && (plCount == 0)) {
				voucherSignChange = true;
			}
			this.acctChange(false, false, true, index);

			this.getPageCache().put("plAcctCount", Integer.toString(plCount));
		} else if ((!oldIsPL) && (newIsPl) && (this.getPageCache().get("cashAcctCount") != null)) {
			int plCount = Integer.parseInt((String) this.getPageCache().get("plAcctCount"));
			plCount++;

			this.getPageCache().put("plAcctCount", Integer.toString(plCount));
			// The new PL count is stored first, so isOnlySupp() sees it.
			if (isOnlySupp()) {
				this.hideCashFlow(true, true, index);
			}
			this.acctChange(true, false, true, index);
		}

		// On a type change every row's reference info is cleared unless isAgainst is cached.
		// Otherwise only the edited row is cleared.
		if ((voucherSignChange) && (this.getPageCache().get("isAgainst") == null)) {
			int count = this.getModel().getEntryRowCount("entries");
			for (int i = 0; i < count; i++) {
				this.clearAcctReferInfo(m, i);
			}
		} else {
			this.clearAcctReferInfo(m, index);
		}
	}
}
