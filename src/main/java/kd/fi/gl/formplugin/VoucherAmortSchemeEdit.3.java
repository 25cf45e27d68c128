package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn  implements ClickListener {


     private boolean isDataChanged = true;
     private BigDecimal oneHundred = new BigDecimal("100");

    /**单据金额变化
     * @param changeData
     */
    private void destAmountChange(ChangeData changeData){
        final int rowIndex = changeData.getRowIndex();
        final boolean isCustomAmortStyle = AmortStyle.isCustome((String) getModel().getValue("amortstyle"));
        final IDataModel model = getModel();  // 整个实体
        final DynamicObjectCollection destEntryEntry = model.getEntryEntity("destaccounts");

        // Editing the last row clears the flag. The flag stays "true" while earlier rows change,
        // so those rows are skipped; the last row is then recalculated.
        boolean isLastRow = (rowIndex + 1) == model.getEntryRowCount("destaccounts");
        if(isLastRow){
            putDestTypeCash(null); // 最后一行则把缓存置为null
        }

        //分录类型为比例或缓存标记为true时不处理
        if(VoucherAmortConstant.DestType.RATIO.getValue().equals(model.getValue("desttype",rowIndex)) || "true".equals(getDestTypeCash())){
            // Ratio-type rows keep the ratio the user typed, so they are never recalculated from
            // the amount.
            return;
        }

        BigDecimal newValue = (BigDecimal)changeData.getNewValue();
         // 当前期间的摊销金额
        final BigDecimal amortAmtOnCurPeriod = getAmortAmtOnCurPeriod(isCustomAmortStyle);

        // 本位币汇率处理
        BigDecimal changedRowExchangeRatio = getRatio(rowIndex);
        if(null == changedRowExchangeRatio){
            changedRowExchangeRatio = BigDecimal.ONE;
        }
        // The ratio is local amount divided by the current period's amortisation amount, times 100
        // and the factor from getCof. Example: 250 against 1000 gives 0.2500 * 100 = 25.0000
        // before the factor. If the period amount is zero, the ratio is zero.
        final BigDecimal changedRowOriAmt = newValue;
        // The local amount is the original amount times the row rate, rounded to 4 places. A
        // missing rate counts as 1, so the local amount then equals the original amount.
        final BigDecimal changedRowLocalAmt = changedRowOriAmt.multiply(changedRowExchangeRatio).setScale(4, RoundingMode.HALF_UP);

        // 当行比例的计算
        // 当前行的比例等于 【当前行的本位币金额】除以 【摊销金额（当前摊销期间的摊销金额）】
        // 如果当前期间摊销金额为零，则结果为零
         // (本位币金额 / 摊销金额) * 100 * 系数
        final BigDecimal changedRowRatio = amortAmtOnCurPeriod.compareTo(BigDecimal.ZERO) == 0 ?
                BigDecimal.ZERO : changedRowLocalAmt.divide(amortAmtOnCurPeriod, 4, RoundingMode.HALF_UP).multiply(oneHundred).multiply(getCof());
        // The changed row is compared by reference. Its new local amount is used because the model
        // still holds the old destlocal value.
        final DynamicObject changedRow = (DynamicObject) destEntryEntry.get(rowIndex);
         // 本位币金额合计(当前行的本位币金额用当前最新的值进行计算)
        final BigDecimal transInAmountInTotal = destEntryEntry.stream().map(transInRow -> changedRow == transInRow ?
                changedRowLocalAmt : transInRow.getBigDecimal("destlocal"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 行上的【比例】赋值
        model.beginInit();
        // Both values are written between beginInit and endInit so the writes are not handled as
        // new edits. The view is then refreshed by hand.
        model.setValue("destratio",changedRowRatio,rowIndex);
        model.setValue("destlocal", changedRowLocalAmt, rowIndex);
        model.endInit();
        getView().updateView("destratio", rowIndex);// 更新视图
        getView().updateView("destlocal", rowIndex);// 更新视图
    }

    /**
     * 获取当期摊销期间的摊销金额
     */
    private BigDecimal getAmortAmtOnCurPeriod(boolean isCustomAmortStyle){
        // Only custom styles read the policy grid. The first row with isgenvoucher "0" is the
        // current period. If there is no such row, the result is zero.
        if(!isCustomAmortStyle){
            return (BigDecimal)getModel().getValue("periodamortamount");
        }
        for(DynamicObject row:getModel().getEntryEntity("custompolicies")){
            if(row.getString("isgenvoucher").equals("0")){// 是否生成凭证
                return row.getBigDecimal("camount");
            }
        }
        return BigDecimal.ZERO;

    }
    /**
     * 分录类型
     *
     * @param index
     */
    private void plantype(int index,boolean isRateChange) {
        // A rate change first zeroes the plan amount, so an amount from the previous plan type is
        // not carried over.
        if(isRateChange) {
            getModel().setValue("planamount", BigDecimal.ZERO, index);
        }
        //清除只读
        boolean isEnable = false;
        //获取计划类型
        PlanType value = PlanType.getType(getModel().getValue("plantype",index).toString());

        switch (value){
            //固定汇率
            case FIXED:
                // Only fixed-rate rows keep the plan amount and rate editable. The other types
                // fill the amount themselves.
                isEnable = true;
                getView().setEnable(Boolean.TRUE, index, new String[]{"rate"});
                break;
            //现有余额
            case ENDLOCAL:
                getBalanceAmount(index);
                getView().setEnable(Boolean.FALSE, index, new String[]{"rate"});
                break;
            //凭证金额
            case VOUCHER:
                // The voucher picker opens only after a target account is chosen. Its close
                // callback reuses the "plantype" key.
                Object account = getModel().getValue("targetaccount", index);
                if (null != account) {
                    showVoucherList(index);
                }
                getView().setEnable(Boolean.FALSE, index, new String[]{"rate"});
                break;
            default:
                break;
        }
        targetAmountEnable(isEnable, index);
    }



    /**
     * 设置划转金额能否修改
     *
     * @param value
     *            是否可修改
     * @param index
     *            操作行index
     */
    private void targetAmountEnable(boolean value, int index) {
        getView().setEnable(value, index, new String[]{"planamount"});
    }

    /**
     * 现有余额
     *
     * @param index
     */
    private void getBalanceAmount(int index) {
        // Old detail rows are removed before the early return on a missing account, so a re-query
        // never adds to stale details.
        removeDetailEntry(index);
        IDataModel model = getModel();
        QueryParam param = new QueryParam();
        DynamicObject dyAccount = (DynamicObject) model.getValue("targetaccount", index);
        if(dyAccount==null) return;// 不往下执行
        param.setAccountFilter(new QFilter("id", "=", dyAccount.getPkValue()));
        param.setCurrencyIds(new Long[] { (Long) getModel().getValue("targetcurrency_id", index) });
        param.setOnlyLeafAcctBal(true);
        // Only leaf-account balances that are not zero are returned.
        param.setZeroBalNoDisplay(true);
        GlFormUtil.getAssgrpsByRowid((String) model.getValue("targetrowid", index), getPageCache()).ifPresent(param::setAssGrpIds);
        Long orgIds = (Long) model.getValue("org_id");
        Long bookTypeId = (Long) model.getValue("accountbooks_id");
        long accountTableId = getAccountTableId(orgIds, bookTypeId);
        long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgIds, bookTypeId);
        // Both the begin and end period are the book's current period, so only that period's
        // ending balance is read.
        Long endPeriodId = beginPeriodId;
        String plandirection = model.getValue("plandirection", index).toString();
        try (DataSet dt = BalanceQueryExecutor.getInstance().getBalance("account,assgrp,endfor,endlocal",
                new Long[] { orgIds }, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param)) {
            Iterator<Row> irow = dt.iterator();
            BigDecimal totalOri = BigDecimal.ZERO;
            BigDecimal totalLoc = BigDecimal.ZERO;
            if (irow.hasNext()) {
                while (irow.hasNext()) {
                    Row next = irow.next();
                    BigDecimal endfor = next.getBigDecimal("endfor");
                    BigDecimal endlocal = next.getBigDecimal("endlocal");
                    // Direction "1" flips the sign of every balance, so the totals follow the
                    // planned direction.
                    if (StringUtils.equals("1", plandirection)) {
                        endfor = endfor.negate();
                        endlocal = endlocal.negate();
                    }
                    createDetailEntry(index, next.getLong("account"), next.getLong("assgrp"), endfor,endlocal);
                    totalOri = totalOri.add(endfor);
                    totalLoc = totalLoc.add(endlocal);
                }
                model.setValue("planamount", totalOri, index);
                model.setValue("targetlocal", totalLoc, index);
                // The rate is local over original for the summed balance, rounded to 4 places.
                model.setValue("rate", totalLoc.divide(totalOri, 4, RoundingMode.HALF_UP), index);
            } else {
                // The thread cache shows the no-balance tip once per thread, even when several
                // rows have no balance.
                Object showTip = ThreadCache.get("getBalanceAmount_showTip");
                if (null == showTip) {
                    getView().showTipNotification(ResManager.loadKDString("该维度组合下没有期末余额，请重新选择。",
                        "VoucherAmortSchemeEdit_72", "fi-gl-formplugin", new Object[0]));
                    ThreadCache.put("getBalanceAmount_showTip", "true");
                }
                model.setValue("planamount", BigDecimal.ZERO, index);
                model.setValue("targetlocal", BigDecimal.ZERO, index);
            }
        }
    }

    /**
     * The first account book for the org and book type decides the table. If there is none, the
     * result is 0.
     */
    private long getAccountTableId(long orgId, long bookTypeId) {
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        long accounttableId = 0;
        try (DataSet set = QueryServiceHelper.queryDataSet("BalanceService", "gl_accountbook",
                "accounttable.id accounttableId", new QFilter[] { orgFilter, bookFilter }, null)) {
            Iterator<Row> it = set.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                accounttableId = row.getLong("accounttableId");
            }
        }
        return accounttableId;
    }

    /**
     * 打开选择凭证界面
     *
     * @param index
     */
    private void showVoucherList(int index) {
        DynamicObject dyObj = (DynamicObject) getModel().getValue("targetaccount", index);
        Long masterId = dyObj.getLong("masterid");
        ListShowParameter list = ShowFormHelper.createShowListForm("gl_voucherlistf7", true, 2, true);
        QFBuilder qfBuilder = new QFBuilder();
        // Vouchers are matched on the account's master id and the org, and statuses "A" and "D"
        // are left out. Assist groups narrow the list only when the row has some.
        qfBuilder.add("entries.account.masterid", "=", masterId).add("org", "=", getModel().getValue("org_id"))
            .add("billstatus", "not in", Arrays.asList("A", "D"));
        GlFormUtil.getAssgrpsByRowid((String) getModel().getValue("targetrowid", index), getPageCache()).ifPresent(ids -> {
            qfBuilder.add("entries.assgrp.id", "in", ids);
        });
        list.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        list.setCloseCallBack(new CloseCallBack(this, "plantype"));
        getView().showForm(list);
    }


    /**
     * 摊销日期和划转期间变化事件
     */
    private void dateRangeChangeEvent() {
        Date dateBegin = (Date) getModel().getValue("begindate");//摊销开始日期
        Date dateEnd = (Date) getModel().getValue("enddate");//摊销结束日期
        AccountBookInfo bookInfo = getBookByOrg();
        if (dateBegin == null || dateEnd == null || bookInfo == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
         // 会计期间 需要验证
        DynamicObject startPeriod = GLUtil.getPeriodByDate(dateBegin, bookInfo.getPeriodTypeId());
        if (startPeriod == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请前往基础资料定义%s年的会计期间", "VoucherAmortSchemeEdit_7", "fi-gl-formplugin", new Object[0]), format.format(dateBegin)));
            return;
        }
        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
        if (endPeriod == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请前往基础资料定义%s年的会计期间", "VoucherAmortSchemeEdit_7", "fi-gl-formplugin", new Object[0]), format.format(dateEnd)));
            return;
        }

       // 状态为2时，开始日期取上次摊销期间结束日期的下一天
        if ("2".equals(getModel().getValue("status"))) {
            // When status is "2", the first policy row's period end decides where the remaining
            // range starts. The start moves to the next day and the start period to the next
            // period, so the part already amortised is not counted again.
            DynamicObjectCollection policies = getModel().getDataEntity(true).getDynamicObjectCollection("policies");
            if (policies.size() > 0) {
                DynamicObject perid = policies.get(0);
                Date lastEndDate = perid.getDynamicObject("period").getDate("enddate");
                dateBegin = DateUtils.getDataFormat(DateUtils.getNextDay(lastEndDate, 1), true);
                startPeriod = GLUtil.getNextPeriod(startPeriod.getLong("id"));
            }
        }

        Long startPeriodId = startPeriod.getLong("id");
        Long endPeriodId = endPeriod.getLong("id");
        if (startPeriodId.equals(endPeriodId)) {
            long totalDays = diffDays(startPeriod.getDate("begindate"), startPeriod.getDate("enddate"));
            long rangeDays = diffDays(dateBegin, dateEnd);
            // Within one period, planperiod is the share of that period's days that the range
            // covers. Example: 11 to 30 June in a 1 to 30 June period gives 20 / 30 = 0.6667. A
            // zero-day period yields 0 instead of dividing by zero.
            Double totalPeriod = totalDays == 0 ? 0 : Double.parseDouble(String.valueOf(rangeDays)) / Double.parseDouble(String.valueOf(totalDays));
            getModel().setValue("planperiod", totalPeriod);
        } else {
            List<Long> periodIds = VoucherAmortSchemeUtils.getPeriodIds(startPeriodId, endPeriodId);
            long beginTotalDays = diffDays(startPeriod.getDate("begindate"), startPeriod.getDate("enddate"));
            long beginRangeDays = diffDays(dateBegin, startPeriod.getDate("enddate"));
            Double beginTotalPeriod = beginTotalDays == 0 ? 0 : Double.parseDouble(String.valueOf(beginRangeDays)) / Double.parseDouble(String.valueOf(beginTotalDays));
            long endTotalDays = diffDays(endPeriod.getDate("begindate"), endPeriod.getDate("enddate"));
            long endRangeDays = diffDays(endPeriod.getDate("begindate"), dateEnd);
            Double endTotalPeriod = endTotalDays == 0 ? 0 : Double.parseDouble(String.valueOf(endRangeDays)) / Double.parseDouble(String.valueOf(endTotalDays));
            // A span over several periods counts the used share of the first and last periods plus
            // every whole period between them, so periodIds must include both end periods.
            // Example: begin 16 Jan and end 15 Mar with 31-day January and March gives 16/31 +
            // 15/31 + (3 - 2) = 2.0.
            getModel().setValue("planperiod", beginTotalPeriod + endTotalPeriod + (periodIds.size() - 2));
        }
    }

    /**
     * Counts days inclusively, so the same date on both ends gives 1 and 1 June to 30 June gives
     * 30.
     */
    private long diffDays(Date dtBegin, Date dtEnd) {
        return (dtEnd.getTime() - dtBegin.getTime()) / 1000 / 3600 / 24 + 1;
    }

    private void rollBackValue(String key, Object value, String message) {
        getView().showTipNotification(message);
        // The flag is cleared while the old value is restored, so change handling can skip this
        // restore. It is set back afterwards.
        isDataChanged = false;
        getModel().setValue(key, value);
        isDataChanged = true;
    }

    private void initModelValue(String key, Object value, int index) {
        getModel().beginInit();
        getModel().setValue(key, value, index);
        getModel().endInit();
        getView().updateView(key, index);
    }

    private void setDateRangeFilter(boolean isPropertyChanged) {
        IDataModel model = getModel();
        DynamicObject dyStartPeriod = (DynamicObject) model.getValue("startperiod");
        String style = (String) model.getValue("amortstyle");
        DateRangeEdit dateRangeEdit = getView().getControl("daterange");
        // Style "3" ties the date range to the start period and makes it required. Only a real
        // property change overwrites the dates, so a load keeps the saved ones.
        if ("3".equals(style)) {
            if (dyStartPeriod != null) {
                Date dateBegin = dyStartPeriod.getDate("begindate");
                Date dateEnd = dyStartPeriod.getDate("enddate");
                dateRangeEdit.setMinDate(dateBegin);
                if (isPropertyChanged) {
                    model.setValue("begindate", dateBegin);
                    model.setValue("enddate", dateEnd);
                }
            }
            dateRangeEdit.setMustInput(true);
        } else {
            dateRangeEdit.setMustInput(false);
        }
    }

    /**
     * The assist summary, the cached assist ids for the row id, and the saved assist rows for the
     * org and row id are all cleared. This keeps them from outliving the account.
     */
    private void changedAcctClearAssist(int index, String assgrpKey, String rowIdKey) {
        IDataModel model = getModel();
        //清除辅助核算摘要
        model.setValue(assgrpKey, "", index);
        String rowIdVal = (String) model.getValue(rowIdKey, index);
        QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
        getPageCache().remove(rowIdVal);
        QFilter fassgrpRow = new QFilter("assgrprow", "=", rowIdVal);
        DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
    }

    private void setRowIdByChangAccount(String entryKey) {
        IDataModel model = getModel();
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        String rowIdKey = "targetaccounts".equals(entryKey) ? "targetrowid" : "destrowid";
        int i = 0;
        for (DynamicObject row : coll) {
            String rowId = row.getString(rowIdKey);
            // Only blank row ids get a new id. Existing ids keep their saved assist rows linked.
            if (StringUtils.isBlank(rowId)) {
                model.setValue(rowIdKey, genRowId(), i);
            }
            i++;
        }
    }

    private void initCurrency(PropertyChangedArgs e, String typeEntry) {
        IDataModel m = getModel();
        String currencyKey;
        if ("targetaccounts".equals(typeEntry)) {
            currencyKey = "targetcurrency";
        } else {
            currencyKey = "destcurrency";
        }
        // Only the first change in the set is handled.
        if (e.getChangeSet().length > 0) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
            // 为空时，直接返回
            if (null == accoutDyn) {
                return;
            }
            long curId = (Long) m.getValue("currency_id");
            int index = e.getChangeSet()[0].getRowIndex();
            getView().setEnable(true, index, new String[] { "targetcurrency" });
            // Accounts with a set currency use the book currency when they allow it, and otherwise
            // their first listed currency. An empty currency list stops the edit with an error.
            if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                if (coll.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("该科目指定币别核算，但是币别分录为空，请检查科目数据",
                        "VoucherAmortSchemeEdit_8", "fi-gl-formplugin", new Object[0]));
                }
                List<Long> ids = new ArrayList<>();
                for (DynamicObject dyn : coll) {
                    Long acctCur = dyn.getLong("currency_id");
                    ids.add(acctCur);
                }
                if (ids.contains(curId)) {
                    m.setValue(currencyKey, curId, index);
                } else {
                    // 取科目币别分录中的第一个币别
                    m.setValue(currencyKey, ids.get(0), index);
                }
            } else {
                // Other accounts always take the book currency.
                m.setValue(currencyKey, curId, index);
            }
        }
    }
}
