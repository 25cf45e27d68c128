package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.stream.IntStream;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    private boolean isDataChanged = true;
    private static final Log logger = LogFactory.getLog(VoucherAmortSchemeEdit.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the flag is false, every property change is ignored.
        if (!isDataChanged) {
            return;
        }
        super.propertyChanged(e);
        IDataModel m = this.getModel();
        // Only the first entry of the change set is handled.
        ChangeData changData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int rowIndex = changData.getRowIndex();
        // The style is read after the change, so in the amortstyle case it already holds the new
        // style.
        String amortStyleVal = (String) this.getModel().getValue("amortstyle");
        boolean isCustomAmortStyle = AmortStyle.isCustome(amortStyleVal);
        switch (key) {
            case "org":
                DynamicObject newValue = (DynamicObject) changData.getNewValue();
                if (newValue != null) {
                    long orgId = newValue.getLong("id");
                    setDefaultValue(orgId);
                }
                break;
            case "planamount":
                // 更新本位币金额
                logger.info("TARGET_ORI in: ");
                BigDecimal newVal = (BigDecimal) changData.getNewValue();
                BigDecimal oldVal = (BigDecimal) changData.getOldValue();
                BigDecimal oldLocAmt = (BigDecimal) m.getValue("targetlocal", rowIndex);
                BigDecimal rate = (BigDecimal) m.getValue("rate", rowIndex);
                // The result keeps the scale of the current local amount and rounds HALF_UP.
                // Example: 100.00 × 6.4567 at scale 2 gives 645.67.
                BigDecimal newLocAmt = newVal.multiply(rate).setScale(oldLocAmt.scale(), RoundingMode.HALF_UP);
                // set and check planAmount
                // don't trigger targetLocal propertyChanged, otherwise evt will be recurved.
                m.beginInit();
                m.setValue("targetlocal", newLocAmt, rowIndex);
                m.endInit();
                if (checkTargetAmountValidity(isCustomAmortStyle)) {
                    m.beginInit();
                    m.setValue("targetlocal", oldLocAmt, rowIndex);
                    m.endInit();
                    changeTargetLocalByTargetAmount(newVal, rowIndex);
                } else {
                    initModelValue("targetlocal", oldLocAmt, rowIndex);
                    // reset plan amount
                    initModelValue("planamount", oldVal, rowIndex);
                    getView().showTipNotification(
                            ResManager.loadKDString("待摊金额不能小于已摊销金额。", "VoucherAmortSchemeEdit_37", "fi-gl-formplugin"));
                }
                break;
            case "targetcurrency":
                // 根据newVal、oldVal，进行重新计算
                DynamicObject newVal1 = (DynamicObject) changData.getNewValue();
                DynamicObject oldVal1 = (DynamicObject) changData.getOldValue();
                long newId = 0;
                long oldId = 0;
                if (newVal1 != null) {
                    newId = newVal1.getLong("id");
                }
                if (oldVal1 != null) {
                    oldId = oldVal1.getLong("id");
                }
                // 设置新的汇率
                setRate(rowIndex);
                changeTargetAmountByTargetCurrency(oldId, newId, rowIndex);
                // 切换币别重置摊销类型
                plantype(rowIndex, true);
                setCCurrency();
                updateCustomPoliciesView();
                break;
            case "destcurrency":
                changeDestAmountByCurrencyOrRaio(rowIndex);
                break;
            case "targetlocal":
                // 按本位币差额同步待摊总金额
                BigDecimal newVal2 = (BigDecimal) changData.getNewValue();
                // A null old or new value counts as zero. totalamount moves by the row's
                // difference. Example: total 1000 and row local 200 to 350 give 1150.
                newVal2 = newVal2 == null ? BigDecimal.ZERO : newVal2;
                BigDecimal oldVal2 = (BigDecimal) changData.getOldValue();
                oldVal2 = oldVal2 == null ? BigDecimal.ZERO : oldVal2;
                IDataModel model = getModel();
                BigDecimal total = (BigDecimal) model.getValue("totalamount");
                total = total == null ? BigDecimal.ZERO : total;
                model.setValue("totalamount", newVal2.subtract(oldVal2).add(total));
                break;
            case "destratio":
                policiesRatioChange(changData, "destratio", "destaccounts");
                changeDestAmountByCurrencyOrRaio(rowIndex);
                break;
            case "totalamount":
                changePeriodAmortAmount();
                setCurAmortAmount();
                averPoliciesRatio();
                break;
            case "planperiod":
                BigDecimal newVal3 = (BigDecimal) changData.getNewValue();
                if (newVal3 == null) {
                    break;
                }
                // 非按日期摊销时，期数取整
                int intValue = newVal3.intValue();
                BigDecimal intNewVal = new BigDecimal(intValue);
                // For styles other than "3", a fractional period is truncated toward zero (3.7
                // becomes 3). Writing it back re-enters this case with a whole number, which then
                // recomputes.
                if (!"3".equals(amortStyleVal) && newVal3.compareTo(intNewVal) != 0) {
                    this.getModel().setValue("planperiod", intValue);
                } else {
                    changePeriodAmortAmount();
                    setCurAmortAmount();
                }
                if (AmortStyle.isCustome(amortStyleVal)) {
                    customAmortHandle();
                }
                break;
            case "periodamortamount":
                putDestTypeCash(null);
                changeDestAmountByPeriodAmount();
                // 每期摊销金额，修改后，进行校验：该值 + 已摊销金额 <= 待摊总金额
                IDataModel model1 = getModel();
                // The remaining-amount check runs only for amortization style "2".
                if ("2".equals(amortStyleVal)) {
                    BigDecimal total1 = (BigDecimal) model1.getValue("totalamount");
                    total1 = total1 != null ? total1 : BigDecimal.ZERO;
                    BigDecimal amortAmountVal = (BigDecimal) model1.getValue("amortamount");
                    amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                    // 剩余的摊销金额
                    BigDecimal unAmortAmountVal = total1.subtract(amortAmountVal);
                    BigDecimal newVal7 = (BigDecimal) changData.getNewValue();
                    // 修改后的期间摊销金额不是0 && 修改后的期间摊销金额大于剩余的摊销金额
                    if (BigDecimal.ZERO.compareTo(newVal7) != 0 && unAmortAmountVal.compareTo(newVal7) < 0) {
                        getView().showTipNotification(
                                ResManager.loadKDString("每期摊销金额不能大于剩余的摊销金额", "VoucherAmortSchemeEdit_2", "fi-gl-formplugin"),
                                6000);
                        // 回滚：清空当前节点
                        model1.setValue("periodamortamount", BigDecimal.ZERO);
                    }
                }
                break;
            case "targetaccount":// 切换分录上的：待摊科目，则清空对应的待摊辅助资料
                setRowIdByChangAccount("targetaccounts");
                DynamicObject newValue2 = (DynamicObject) changData.getNewValue();
                DynamicObject oldValue = (DynamicObject) changData.getNewValue();
                if (newValue2 == null) {
                    visibleAssgrp("targetaccounts");
                    // A cleared target account only refreshes assist-group visibility and stops
                    // further handling.
                    return;
                }
                long acctId = newValue2.getLong("id"); // 新值
                if (isContainAcct(acctId, rowIndex, "targetaccounts", "targetaccount")) {
                    getModel().setValue("targetaccount", oldValue, rowIndex);
                    return;
                }
                visibleAssgrp("targetaccounts");
                initCurrency(e, "targetaccounts");
                changedAcctClearAssist(rowIndex, "targetassgrp", "targetrowid");
                // 切换科目，重置摊销类型
                getModel().setValue("plantype", "0", rowIndex);
                break;
            case "destaccount":// 切换分录上的：对方科目，则清空对应的对方辅助资料
                setRowIdByChangAccount("destaccounts");
                DynamicObject newValue1 = (DynamicObject) changData.getNewValue();
                DynamicObject oldValue2 = (DynamicObject) changData.getNewValue();
                if (newValue1 == null) {
                    return;
                }
                long acctId2 = newValue1.getLong("id"); // 新值
                if (isContainAcct(acctId2, rowIndex, "destaccounts", "destaccount")) {
                    getModel().setValue("destaccount", oldValue2, rowIndex);
                    return;
                }
                visibleAssgrp("destaccounts");
                initCurrency(e, "destaccounts");
                changedAcctClearAssist(rowIndex, "destassgrp", "destrowid");
                break;
            case "destamount":
                // 供用户维护对方科目金额的
                destAmountChange(changData);
                break;
            case "amortstyle":
                // Both old and new style values must be non-null here.
                String newVal4 = changData.getNewValue().toString();
                String oldVal4 = changData.getOldValue().toString();
                if (AmortStyle.CUSTOME.getValue().equals(newVal4)) {
                    // 切换到自定义摊销
                    customAmortHandle();
                    break;
                }
                if (AmortStyle.CUSTOME.getValue().equals(oldVal4)) {
                    m.deleteEntryData("custompolicies");
                }

                // 未开始待摊，才允许修改摊销方式，已经开始待摊，修改提示
                String status = (String) this.getModel().getValue("status");
                // A date-style scheme whose status equals the FIXED style value cannot switch
                // style. The value is rolled back with a message.
                if (AmortStyle.DATE.getValue().equals(oldVal4) && AmortStyle.FIXED.getValue().equals(status)) {
                    rollBackValue("amortstyle", oldVal4,
                            ResManager.loadKDString("按日期摊销，完全摊销之前不允许修改摊销方式。", "VoucherAmortSchemeEdit_3", "fi-gl-formplugin"));
                    return;
                }
                if (AmortStyle.DATE.getValue().equals(newVal4)) {
                    // 摊销方式选择“日期摊销”时，按日期范围重新计算
                    setDateRangeFilter(true);
                    dateRangeChangeEvent();
                    changePeriodAmortAmount();
                    setCurAmortAmount();
                } else {
                    // 待摊期间必填，值域为大于0的整数：因此，按照这种逻辑：1. 取出值，2. 强转整数，再判断待摊期间值和强转值是否相等？
                    BigDecimal periodDecimalVal = (BigDecimal) this.getModel().getValue("planperiod");
                    // 强转整数
                    int intValue1 = periodDecimalVal.intValue();
                    BigDecimal intNewVal1 = new BigDecimal(intValue1);
                    if (periodDecimalVal.compareTo(intNewVal1) != 0) {
                        getModel().setValue("planperiod", intNewVal1);
                    } else {
                        changePeriodAmortAmount();
                    }
                }
                break;
            case "startperiod":
                setDateRangeFilter(true);
                if (AmortStyle.isCustome(amortStyleVal)) {
                    amendCustomAmort();
                }
                break;
            case "begindate":
                // 管控开始日期不能大于开始期间的结束日期
                DynamicObject dyStartPeriod = (DynamicObject) this.getModel().getValue("startperiod");
                if (dyStartPeriod == null) {
                    rollBackValue("begindate", null, ResManager.loadKDString("请先选择开始期间", "VoucherAmortSchemeEdit_4", "fi-gl-formplugin"));
                    break;
                }
                Date NewValue = (Date) changData.getNewValue();
                Date dateEnd = dyStartPeriod.getDate("enddate");
                // The check applies only when both dates are present. A cleared begin date passes
                // through to recalculation.
                if (NewValue != null && dateEnd != null && NewValue.compareTo(dateEnd) > 0) {
                    rollBackValue("begindate", changData.getOldValue(),
                            ResManager.loadKDString("开始日期不能大于开始期间的结束日期", "VoucherAmortSchemeEdit_5", "fi-gl-formplugin"));
                    break;
                }
                dateRangeChangeEvent();
                break;
            case "enddate":
                dateRangeChangeEvent();
                break;
            case "curamortamount":
                // 修改本期摊销金额，对方科目本位币金额变化
                changeDestAmountByCurPeriodAmount();
                break;
            case "plantype":
                // 摊销类型切换
                plantype(rowIndex, true);
                break;
            case "rate":
                Object planType = m.getValue("plantype", rowIndex);
                // Rate edits change amounts only for FIXED plan type rows.
                if (!PlanType.FIXED.getValue().equals(planType)){
                    //不是固定汇率，不执行汇率值变更逻辑
                    return;
                }
                //固定汇率金额回写
                IDataModel model2 = getModel();
                BigDecimal newRate = (BigDecimal)changData.getNewValue();
                BigDecimal oldRate = (BigDecimal)changData.getOldValue();
                BigDecimal oldLocAmt2 = (BigDecimal) model2.getValue("targetlocal", rowIndex);
                model2.beginInit();
                BigDecimal targetAmountVal = (BigDecimal)model2.getValue("planamount", rowIndex);
                // The trial local amount is set inside beginInit so the validity check can read it
                // without firing the targetlocal handler.
                model2.setValue("targetlocal", targetAmountVal.multiply(newRate),rowIndex);
                boolean isCorrectAmt = checkTargetAmountValidity(isCustomAmortStyle);
                if (!isCorrectAmt){
                    //账面校验不通过，提示并回写
                    model2.setValue("rate",oldRate,rowIndex);
                    model2.setValue("targetlocal", oldLocAmt2, rowIndex);
                    model2.endInit();
                    getView().updateView("rate",rowIndex);
                    getView().updateView("targetlocal",rowIndex);
                    getView().showTipNotification(
                            ResManager.loadKDString("每期摊销金额不能大于剩余的摊销金额", "VoucherAmortSchemeEdit_2", "fi-gl-formplugin"), 6000);
                }else {
                    // 回写待摊本位币
                    model2.setValue("targetlocal", oldLocAmt2, rowIndex);
                    model2.endInit();
                    // Example: planamount 100, new rate 6.5 and old local 600 give local 650, so
                    // totalamount rises by 50.
                    model2.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);
                }
                break;
            case "plandirection":
                logger.info("PLAN_DIRECTION in:");

                // plandirection is copied to every target row without events, so these writes do
                // not re-enter this case once per row.
                updateWithoutPropertyChanged(() -> {
                    IntStream.range(0, getModel().getEntryEntity("targetaccounts").size())
                            .forEach((index) -> {
                                getModel().setValue("plandirection", changData.getNewValue(), index);
                            });
                });
                // 同步待摊金额方向
                IntStream.range(0, getModel().getEntryEntity("targetaccounts").size())
                        .forEach(i -> {
                            // Each negation fires the planamount handler for that row. Example:
                            // 500 becomes -500.
                            getModel().setValue("planamount",
                                    ((BigDecimal)getModel().getValue("planamount", i)).negate(), i);
                        });
                VoucherAmortSchemeUtils.negateAllDetailEntry(getModel().getEntryEntity("detailentry"));
                enableTargetOriAndRate();
                getView().updateView("targetaccounts");
                getView().updateView("detailentry");
                break;
            case "destdirection":
                BigDecimal destamount = (BigDecimal) getModel().getValue("destamount", rowIndex);
                BigDecimal destlocal = (BigDecimal) getModel().getValue("destlocal", rowIndex);

                // Only the changed row is negated here. Setting destdirection on the other rows
                // re-enters this case for each of them.
                destamount = destamount.multiply(new BigDecimal(-1));
                destlocal = destlocal.multiply(new BigDecimal(-1));

                getModel().setValue("destamount", destamount, rowIndex);
                getModel().setValue("destlocal", destlocal, rowIndex);

                // 对方科目方向要保持同步
                DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
                for (int i = 0; i < destColl.size(); i++) {
                    if (i == rowIndex) {
                        continue;
                    }
                    if (!getModel().getValue("destaccounts", i).equals(changData.getNewValue())) {
                        getModel().setValue("destdirection", changData.getNewValue(), i);
                    }
                }

                break;
            case "destassgrp":// 对方辅助资料 选项界面点击取消，触发清空状态下的监听
                // An empty string is how a cancelled assist-data dialog arrives. The row's assist
                // data is then deleted.
                if (changData.getNewValue().equals("")) {
                    deleteAssgrp("destaccounts", new int[] {rowIndex});
                }
                break;
            case "targetassgrp":
                if (changData.getNewValue().equals("")) {
                    deleteAssgrp("targetaccounts", new int[] {rowIndex});
                }
                plantype(rowIndex,false);
                break;
        }
    }

    /**
     * 根据摊销类型启用待摊原币，汇率字段
     */
    private void enableTargetOriAndRate() {
        // 仅固定汇率类型可编辑待摊原币和汇率
        for (int i =0;i<getModel().getEntryEntity("targetaccounts").size();i++){
            // Only FIXED rows get rate and planamount enabled. Every other type disables both.
            PlanType value = PlanType.getType(getModel().getValue("plantype", i).toString());
            boolean isEnable = false;
            switch (value){
                case FIXED:
                    isEnable = true;
                    break;
                default:
                    break;
            }
            this.getView().setEnable(isEnable,i,"rate");
            this.getView().setEnable(isEnable,i,"planamount");
        }

    }
    /**
     * 待摊金额 修改校验
     */
    private boolean checkTargetAmountValidity(boolean isCustomStyle) {
        // Returns true when the amount already amortized does not exceed the current total. Custom
        // style compares original-currency amounts, and other styles compare local amounts.
        BigDecimal oriAmtAmortDone, localAmtAmortDone, amortInTotal;
        oriAmtAmortDone = BigDecimal.ZERO;
        localAmtAmortDone = BigDecimal.ZERO;
        amortInTotal = BigDecimal.ZERO;
        localAmtAmortDone = (BigDecimal)getModel().getValue("amortamount");
        // 若是自定义摊销,则需要统计其自定义分录状态为已生成的原币金额与表单原币金额比较
        if (isCustomStyle) {
            // Only custom rows marked isgenvoucher "1" count as already amortized.
            oriAmtAmortDone = getModel().getEntryEntity("custompolicies").stream()
                    .map(e -> "1".equals(e.getString("isgenvoucher")) ? e.getBigDecimal("camount") : BigDecimal.ZERO)
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        // Custom style totals planamount (original currency). Other styles total targetlocal.
        String fieldToCompare = isCustomStyle ? "planamount" : "targetlocal";
        amortInTotal = getModel().getEntryEntity("targetaccounts").stream()
                .map(e -> e.getBigDecimal(fieldToCompare)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // intValue() truncates toward zero, so a done amount such as 0.5 counts as zero and the
        // check is skipped. When no voucher row is generated, the original-currency sum stays
        // zero, so the method returns true.
        if (oriAmtAmortDone.intValue() == 0 || localAmtAmortDone.intValue() == 0) {
            return true;
        }
        // 是自定摊销就比较原币总账，不是就比较本位币
        return isCustomStyle ? oriAmtAmortDone.compareTo(amortInTotal) <= 0
                : localAmtAmortDone.compareTo(amortInTotal) <= 0;
    }
    /**
     * 切换自定义摊销
     */
    private void customAmortHandle() {
        // 一些预先处理的逻辑判断
        this.customAmortPreHandle();
        IDataModel model = this.getModel();
        int periodNumberOngoing = ((BigDecimal)model.getValue("planperiod")).intValue();
        int periodNumberDone = ((BigDecimal)model.getValue("amortperiod")).intValue();// 已摊销期间
        // The schedule needs one row per period, done plus remaining. Example: planperiod 6 and
        // amortperiod 4 give 10 rows.
        int periodNumberInTotal = periodNumberOngoing + periodNumberDone;
        int curPeriodNumber = model.getEntryRowCount("custompolicies");
        Long startperiod = (Long) model.getValue("startperiod_id");
        Long orgId = (Long) model.getValue("org_id");
        Long bookTypeId = (Long) model.getValue("accountbooks_id");
        // 先判断当前期间可用期间数是否小于当前已填写的
        QFBuilder qfBuilder = new QFBuilder();
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        qfBuilder.add("periodtype", "=", accountBookInfo.getPeriodTypeId()).add("id", ">=", startperiod)
                .add("isadjustperiod", "=", "0");
        // This fetches at most the needed number of non-adjustment periods of the book's period
        // type, from the start period on, ordered by id.
        DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(), "id",
                periodNumberInTotal);
        // If fewer periods exist than are needed, the custom rows are left unchanged.
        if (periodColl.size() < (periodNumberInTotal)) {
            this.getView().showTipNotification(ResManager.loadKDString("待摊期间数小于当期之后可用的期间数，请维护足够的期间。", "VoucherAmortSchemeEdit_38", "fi-gl-formplugin"));
            return;
        }
        // Inserts and deletes run without change events, and the grid is refreshed once at the
        // end.
        model.beginInit();// 开始不触发propertyChange事件
        // Rows are appended from the current count up to the total, each with the period at the
        // same index. Existing rows keep their periods, and the range is empty when there are
        // already enough rows.
        IntStream.range(curPeriodNumber, periodNumberInTotal).forEach(indexToInsert -> {
            model.insertEntryRow("custompolicies", indexToInsert);
            model.setValue("cperiod", periodColl.get(indexToInsert).getLong("id"), indexToInsert);
        });

        // 移除多余的行
        int[] rowIndexToRemove = IntStream.range(periodNumberInTotal, curPeriodNumber).toArray();
        model.deleteEntryRows("custompolicies", rowIndexToRemove);
        model.endInit();// 结束更新
        this.getView().updateView("custompolicies");
    }

    /**
     * 切换自定义摊销时,先清空对方科目金额,本期摊销金额,每期摊销金额
     */
    private void customAmortPreHandle() {
        IDataModel model = this.getModel();
        DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
        destaccounts.forEach(v -> {
            // Rows with desttype "2" keep their amounts. The others are zeroed and set to type 1.
            if ("2".equals(v.getString("desttype"))) {
                return;
            }
            // Direct set() on the entry fires no change events, so the grid is refreshed
            // explicitly.
            v.set("destamount", BigDecimal.ZERO);
            v.set("destlocal", BigDecimal.ZERO);
            v.set("desttype", 1);
        });
        this.getView().updateView("destaccounts");
        // Going through the model fires the periodamortamount and curamortamount handlers.
        model.setValue("periodamortamount", BigDecimal.ZERO);
        this.getView().updateView("periodamortamount");
        model.setValue("curamortamount", BigDecimal.ZERO);
        this.getView().updateView("curamortamount");
    }
}
