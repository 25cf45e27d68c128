package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

	/**
	 * Used to convert between percentages and fractions.
	 */
	private BigDecimal oneHundred = new BigDecimal("100");

    private Map<String, Set<Object>> getAssgrpValue(String cachekey) {
        IPageCache cache = this.getPageCache();
        String cacheStr = cache.get(cachekey);
        DynamicObject expDyn = null;
        if (StringUtils.isNotBlank(cacheStr)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            expDyn = GlFormUtil.fromDynamicString(cacheStr, entityType);
        }
        // The page cache is tried first. Otherwise the record is loaded by org and by the cache
        // key used as the assgrprow value, and only the first match is used.
        if (expDyn == null) {
            IDataModel model = this.getModel();
            QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
            QFilter fassgrpRow = new QFilter("assgrprow", "=", cachekey);
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
            if (!loadFromCache.isEmpty()) {
                expDyn = loadFromCache.values().iterator().next();
            }
        }
        if (expDyn != null) {
            FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(expDyn.getDynamicObjectCollection("entryentity"));
            if (finalProcessAssgrp != null) {
                // Entries with a null value are dropped first, because Collectors.toMap throws on
                // null values.
                return (Map) finalProcessAssgrp.getFlex2values().entrySet().stream().filter(x -> x.getValue() != null)
                        .collect(Collectors.toMap(x -> x.getKey(), x -> ((FinalProcessAssgrp.AssgrpValues) x.getValue()).getValues()));
            }
        }
        // Returns null when neither source has a record or no FinalProcessAssgrp could be built
        // from it.
        return null;
    }

	@Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The model is marked unchanged before the form closes, so the close does not see pending
        // edits.
        this.getModel().setDataChanged(false);
    }

	private void changeTargetLocalByTargetAmount(BigDecimal newVal, int rowIndex) {
		IDataModel model = this.getModel();
		PlanType value = PlanType.getType(this.getModel().getValue("plantype", rowIndex).toString());
		// ENDLOCAL rows take their local amount from getBalanceAmount. Other rows use amount ×
		// rate.
		if (PlanType.ENDLOCAL == value) {
			this.getBalanceAmount(rowIndex);
		} else {
			BigDecimal rate = (BigDecimal) model.getValue("rate", rowIndex);
			model.setValue("targetlocal", newVal.multiply(rate), rowIndex);
		}
	}

	private void changeTargetAmountByTargetCurrency(long oldId, long newId, int rowIndex) {
		IDataModel model = this.getModel();
		BigDecimal targetAmountVal = (BigDecimal) model.getValue("planamount", rowIndex);

		AccountBookInfo bookInfo = this.getBookByOrg();
		if (bookInfo == null) {
			return;
		}
		long exrateTableId = bookInfo.getExrateTableId();
		long baseCurrencyId = bookInfo.getBaseCurrencyId();
		Date newDate = new Date();

		BigDecimal newRate = BigDecimal.ONE;
		// Clearing the currency restores the previous one instead of recalculating.
		if (newId == 0 && oldId != 0) {
			model.setValue("targetcurrency", oldId);
		} else if (newId != baseCurrencyId) {

			// Rates are looked up as of today's date, from the chosen currency to the book's base
			// currency. The base currency itself uses rate 1.
			newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, newId, baseCurrencyId, newDate);
		}
		// With no rate, the currency falls back to base and the local amount becomes zero.
		if (newRate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
			model.setValue("targetcurrency", baseCurrencyId, rowIndex);
			newRate = BigDecimal.ZERO;
		}
		model.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);

	}

	private void changePeriodAmortAmount() {
		IDataModel model = this.getModel();

		String amortTypeVal = (String) model.getValue("amortstyle");
		if ("1".equals(amortTypeVal) || "3".equals(amortTypeVal)) {
			BigDecimal total = (BigDecimal) model.getValue("totalamount");
			total = total != null ? total : BigDecimal.ZERO;
			BigDecimal amortAmountVal = (BigDecimal) model.getValue("amortamount");
			amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
			BigDecimal periodCount = (BigDecimal) model.getValue("planperiod");
			if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
				// The remaining amount is spread over the planned periods, at the scale of
				// amortamount. For example, (1000.00 - 100.00) / 3 = 300.00. With a null
				// amortamount the scale is 0, so 1000 / 3 gives 333.
				BigDecimal periodAmount = total.subtract(amortAmountVal).divide(periodCount,amortAmountVal.scale(),RoundingMode.HALF_UP);
				model.setValue("periodamortamount", periodAmount);
			}else {
				model.setValue("periodamortamount", total);
			}
		}

	}

	private void setCurAmortAmount() {
		IDataModel model = this.getModel();

		String amortTypeVal = (String) model.getValue("amortstyle");
		if (!"3".equals(amortTypeVal)) {
			return;
		}
		long orgId = (long) model.getValue("org_id");
		long bookTypeId = (long) model.getValue("accountbooks_id");
		Date dateBegin = (Date) this.getModel().getValue("begindate");
		Date dateEnd = (Date) this.getModel().getValue("enddate");
		AccountBookInfo bookInfo = this.getBookByOrg();
		if (bookInfo == null || dateEnd == null || dateBegin == null) {
			return;
		}
		DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
		if ("startperiod" == null || endPeriod == null) {
			return;
		}
		Long curPeriodId = bookInfo.getCurPeriodId();
		Long endPeriodId = endPeriod.getLong("id");
		// When the scheme ends in the book's current period, the current amount is either the
		// finished amount or the whole unamortized balance. Otherwise it is the per-period amount
		// times the periods counted by VoucherAmortSchemeUtils.
		if (curPeriodId.equals(endPeriodId)) {
			// 当前月:已完结取策略
			String status = (String) this.getModel().getValue("status");
			// Status "3" takes the amount from the policy row whose period is the current period.
			// With no such row the field is left unchanged.
			if ("3".equals(status)) {
				// 已完结
				DynamicObjectCollection policys = this.getModel().getEntryEntity("policies");
				for (DynamicObject policy : policys) {
					DynamicObject period = policy.getDynamicObject("period");
					if (period != null) {
						Long periodId = period.getLong("id");
						if (periodId.equals(curPeriodId)) {
							model.setValue("curamortamount", policy.getBigDecimal("amount"));
							return;
						}
					}
				}
				return;
			}

			// 未完结
			BigDecimal total = (BigDecimal) model.getValue("totalamount");
			total = total != null ? total : BigDecimal.ZERO;
			BigDecimal amortAmountVal = (BigDecimal) model.getValue("amortamount");
			amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
			BigDecimal unAmortAmountVal = total.subtract(amortAmountVal);
			model.setValue("curamortamount", unAmortAmountVal);

		} else {
			BigDecimal periodAmt = (BigDecimal) model.getValue("periodamortamount");
			BigDecimal curAmortPeriod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(orgId, bookTypeId,dateBegin, dateEnd,
					(BigDecimal) this.getModel().getValue("planperiod"));
			model.setValue("curamortamount", periodAmt.multiply(curAmortPeriod));
		}

	}

	/**
	 * 根据币别或比例修改本位币金额和原币金额
	 * 
	 * @param rowIndex
	 */
	private void changeDestAmountByCurrencyOrRaio(int rowIndex) {
		IDataModel model = this.getModel();
		AccountBookInfo bookInfo = this.getBookByOrg();
		if (bookInfo == null) {
			return;
		}
		long exrateTableId = bookInfo.getExrateTableId();
		long baseCurrencyId = bookInfo.getBaseCurrencyId();
		Date newDate = new Date();
		BigDecimal newRate = BigDecimal.ONE;
		long currencyId = (long) model.getValue("destcurrency_id", rowIndex);
		// With no destination currency nothing is recalculated.
		if (currencyId == 0) {
			newRate = BigDecimal.ZERO;
			return;
		}
		if (currencyId != baseCurrencyId) {
			newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
		}
		String amortTypeVal = (String) model.getValue("amortstyle");
		// Style "3" distributes the current-period amount, and the other styles distribute the
		// per-period amount.
		BigDecimal periodAmountVal = "3".equals(amortTypeVal) ? (BigDecimal) model.getValue("curamortamount") : (BigDecimal) model.getValue("periodamortamount");
		if (newRate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
			model.setValue("destcurrency", null, rowIndex);
			periodAmountVal = BigDecimal.ZERO;
			newRate = BigDecimal.ZERO;
		}
		if (isDirectionConsistent()) {
			periodAmountVal = periodAmountVal.multiply(new BigDecimal(-1));
		}
		int entryCount = model.getEntryRowCount("destaccounts");
		BigDecimal destAmountVal = BigDecimal.ZERO;
		BigDecimal destLocalVal = BigDecimal.ZERO;

		if (rowIndex + 1 == entryCount) {
			// 如果是最后一行，比例合计为100时取剩余金额
			DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
			BigDecimal ratioCount = BigDecimal.ZERO;
			BigDecimal destLocalCount = BigDecimal.ZERO;
			int index = 0;
			for (DynamicObject row : coll) {
				BigDecimal ratio = (BigDecimal) row.getBigDecimal("destratio");
				ratioCount = ratioCount.add(ratio);
				if (index == rowIndex) {
					continue;
				}
				BigDecimal localVal = (BigDecimal) row.getBigDecimal("destlocal");
				destLocalCount = destLocalCount.add(localVal);
				index++;
			}
			if (oneHundred.compareTo(ratioCount) == 0) {
				destLocalVal = periodAmountVal.subtract(destLocalCount);

				// The foreign amount is the local amount divided by the rate rounded to 4 places,
				// and the result is kept to 4 places.
				destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
			} else {
				BigDecimal ratio = (BigDecimal) model.getValue("destratio", rowIndex);
				destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
				destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
			}

		} else {
			BigDecimal ratio = (BigDecimal) model.getValue("destratio", rowIndex);
			destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
			destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
		}
		this.changeRatioOrAmount(rowIndex, destAmountVal, destLocalVal);
	}

	/**
	 * 本期分摊金额修改时，所有行修改
	 */
	private void changeDestAmountByPeriodAmount() {
		IDataModel model = this.getModel();
		String amortTypeVal = (String) model.getValue("amortstyle");
		// Scheme style "3" is distributed from curamortamount by
		// changeDestAmountByCurPeriodAmount.
		if ("3".equals(amortTypeVal)) {
			return;
		}
		BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
		// Destination amounts take the opposite sign of the period amount when
		// isDirectionConsistent() holds.
		if (isDirectionConsistent()) {
			periodAmount = periodAmount.multiply(new BigDecimal(-1));
		}
		DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");
		AccountBookInfo bookInfo = this.getBookByOrg();
		if (bookInfo == null) {
			return;
		}
		long exrateTableId = bookInfo.getExrateTableId();
		long baseCurrencyId = bookInfo.getBaseCurrencyId();
		Date newDate = new Date();

		BigDecimal localCount = BigDecimal.ZERO;
		int entrySize = destColl.size();
		BigDecimal destAmountVal = BigDecimal.ZERO;
		BigDecimal destLocalVal = BigDecimal.ZERO;
		BigDecimal destRatioVal = BigDecimal.ZERO;
		for (int i = 0; i < entrySize; i++) {

			DynamicObject rowDyn = destColl.get(i);
			DynamicObject currencyDyn = rowDyn.getDynamicObject("destcurrency");
			// Rows without a currency are skipped entirely and do not count toward the ratio sum.
			if (currencyDyn == null) {
				continue;
			}
			long currencyId = currencyDyn.getLong("id");
			int amtPrecision = currencyDyn.getInt("amtprecision");
			// The percentage becomes a fraction, so 25 becomes 0.25. A null ratio counts as zero.
			BigDecimal ratio = null == rowDyn.getBigDecimal("destratio") ? BigDecimal.ZERO : rowDyn.getBigDecimal("destratio").divide(oneHundred);
			BigDecimal rateVal = BigDecimal.ONE;
			// 获取汇率
			if (baseCurrencyId != currencyId) {
				// This rate converts base to row currency, so it is multiplied. The per-row method
				// below looks up row currency to base and divides instead.
				rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
			}
			if (rateVal == null) {
				this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
				model.setValue("targetcurrency", 0L);
				periodAmount = BigDecimal.ZERO;
				rateVal = BigDecimal.ZERO;
			}
			destRatioVal = destRatioVal.add(ratio);
			// The last row takes the remainder so the rows add up exactly to the period amount.
			// This happens only when the fractions sum to exactly 1. For example, 100.00 at 33.33%
			// / 33.33% / 33.34% gives 33.33, 33.33 and then 100.00 - 66.66 = 33.34.
			if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
				destLocalVal = periodAmount.subtract(localCount);
				destAmountVal = destLocalVal.multiply(rateVal);
			} else {
				destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP);
				destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, RoundingMode.HALF_UP);
				localCount = localCount.add(destLocalVal);
			}
			this.changeRatioOrAmount(i, destAmountVal, destLocalVal);
		}
	}

	/**
	 * Returns the exchange rate from the row currency to base. It returns one when there is no
	 * book or no rate, and in the no-rate case it also clears the row currency.
	 */
	private BigDecimal getRatio(int curIndex) {
		BigDecimal rateVal = BigDecimal.ONE;
		AccountBookInfo bookInfo = this.getBookByOrg();
		if (bookInfo == null) {
			return rateVal;
		}
		IDataModel model = this.getModel();
		DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");

		DynamicObject rowDyn = destColl.get(curIndex);
		DynamicObject currencyDyn = rowDyn.getDynamicObject("destcurrency");
		long exrateTableId = bookInfo.getExrateTableId();
		long baseCurrencyId = bookInfo.getBaseCurrencyId();
		long currencyId = currencyDyn.getLong("id");
		Date newDate = new Date();
		if (baseCurrencyId != currencyId) {
			rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
		}
		if (rateVal == null) {
			rateVal = BigDecimal.ONE;
			this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
			model.setValue("destcurrency", 0L, curIndex);
		}
		return rateVal;
	}

	/**
	 * 本期摊销金额修改时，所有行目标账户金额修改
	 */
	private void changeDestAmountByCurPeriodAmount() {
		IDataModel model = this.getModel();
		String amortTypeVal = (String) model.getValue("amortstyle");
		if (!"3".equals(amortTypeVal)) {
			return;
		}
		BigDecimal periodAmount = (BigDecimal) model.getValue("curamortamount");
		DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");

		AccountBookInfo bookInfo = this.getBookByOrg();
		if (bookInfo == null) {
			return;
		}
		long exrateTableId = bookInfo.getExrateTableId();
		long baseCurrencyId = bookInfo.getBaseCurrencyId();
		Date newDate = new Date();

		BigDecimal localCount = BigDecimal.ZERO;
		int entrySize = destColl.size();
		BigDecimal destAmountVal = BigDecimal.ZERO;
		BigDecimal destLocalVal = BigDecimal.ZERO;
		BigDecimal destRatioVal = BigDecimal.ZERO;
		for (int i = 0; i < entrySize; i++) {

			DynamicObject rowDyn = destColl.get(i);
			DynamicObject currencyDyn = rowDyn.getDynamicObject("destcurrency");
			if (currencyDyn == null) {
				continue;
			}
			long currencyId = currencyDyn.getLong("id");
			int amtPrecision = currencyDyn.getInt("amtprecision");
			BigDecimal ratio = null == rowDyn.getBigDecimal("destratio") ? BigDecimal.ZERO : rowDyn.getBigDecimal("destratio").divide(oneHundred);
			BigDecimal rateVal = BigDecimal.ONE;
			// 获取汇率
			if (baseCurrencyId != currencyId) {
				rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
			}
			if (rateVal == null) {
				this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
				model.setValue("targetcurrency", 0L);
				periodAmount = BigDecimal.ZERO;
				rateVal = BigDecimal.ZERO;
			}
			destRatioVal = destRatioVal.add(ratio);
			if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
				destLocalVal = periodAmount.subtract(localCount);
				destAmountVal = destLocalVal.multiply(rateVal);
			} else {
				destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP);
				destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, RoundingMode.HALF_UP);
				localCount = localCount.add(destLocalVal);
			}
			// Both amounts must be written to the model before changeRatioOrAmount, because its
			// ratio branch reads destlocal back from the model rather than from the arguments.
			model.setValue("destamount", destAmountVal, i);
			model.setValue("destlocal", destLocalVal, i);
			this.changeRatioOrAmount(i, destAmountVal, destLocalVal);
		}
	}

	/**
	 * 根据所传金额修改比例或目标账户金额
	 * 
	 * @param rowIndex      行号
	 * @param destAmountVal 外币值
	 * @param destLocalVal  本币值
	 */
	private void changeRatioOrAmount(int rowIndex, BigDecimal destAmountVal, BigDecimal destLocalVal) {
		IDataModel model = this.getModel();

		// 目标账本分摊金额
		BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
		// Ratio-type rows, or any row when getDestTypeCash() is "true", take the passed amounts.
		// Other rows keep their amount and get a recalculated ratio.
		if (VoucherAmortConstant.DestType.RATIO.getValue().equals(this.getModel().getValue("desttype", rowIndex)) || "true".equals(getDestTypeCash())) {// 修改金额
			model.setValue("destamount", destAmountVal, rowIndex);
			model.setValue("destlocal", destLocalVal, rowIndex);
		} else {// 修改比例

		    // A zero period amount is replaced by one so the division below cannot fail.
		    periodAmount = periodAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : periodAmount;

			// When isDirectionConsistent() holds, destination amounts carry the opposite sign, so
			// the divisor is negated to keep the ratio positive.
			periodAmount = this.isDirectionConsistent() ? periodAmount.negate() : periodAmount;
			// The ratio is destlocal over the period amount, rounded to 4 places, then scaled to a
			// percentage. For example, 250 / 1000 = 0.2500, giving 25.0000.
			BigDecimal destRatioChangeVal = ((BigDecimal) model.getValue("destlocal", rowIndex)).divide(periodAmount, 4, RoundingMode.HALF_UP).multiply(oneHundred);

			model.setValue("destratio", destRatioChangeVal, rowIndex);
		}
	}

	private void setControlFilter() {
		BasedataEdit acctTarget = (BasedataEdit) this.getView().getControl("targetaccount");
		// Both account pickers apply the same setAccountFilter selection filter.
		acctTarget.addBeforeF7SelectListener(e -> setAccountFilter(e));

		BasedataEdit acctDest = (BasedataEdit) this.getView().getControl("destaccount");
		acctDest.addBeforeF7SelectListener(e -> setAccountFilter(e));

	}

}
