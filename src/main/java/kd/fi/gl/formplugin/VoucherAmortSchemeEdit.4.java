package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

/**
 * 凭证摊销设置单——表单插件
 *
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    private BigDecimal oneHundred = new BigDecimal("100");

    /**
     * Returns true, after showing a tip, when acctId overlaps another row of the entry: either a
     * parent of it is already chosen or a child of it is. An id of 0 never conflicts.
     */
    private boolean isContainAcct(long acctId, int rowIndex, String entryKey, String acctKey) {
        if(acctId == 0) {
            return false;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection acctColl = (DynamicObjectCollection) model.getEntryEntity(entryKey);
        HashSet<Long> selectedAcctIds = new HashSet<>();
        for(int i = 0; i < acctColl.size(); i++) {
            // The edited row is skipped so its previous value cannot conflict with the new one.
            if(i != rowIndex) {
                DynamicObject dyn = acctColl.get(i);
                long id = dyn.getLong(acctKey + "_id");
                if(id != 0) {
                    selectedAcctIds.add(id);
                }
            }
        }
        HashSet<Long> selectedLeafAcctIds = new HashSet<>();
        GLUtil.getLeafIds(selectedAcctIds, selectedLeafAcctIds, false);
        // acctId is among the leaves of another row's account, meaning a parent is already chosen.
        if(selectedLeafAcctIds.contains(acctId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已有该科目的父科目", "VoucherAmortSchemeEdit_9", "fi-gl-formplugin", new Object[0]));
            return true;
        }

        HashSet<Long> currentAcctIds = new HashSet<>();
        currentAcctIds.add(acctId);
        HashSet<Long> currentLeafIds = new HashSet<>();
        GLUtil.getLeafIds(currentAcctIds, currentLeafIds, false);

        // Another row's account is among the leaves of acctId, meaning a child is already chosen.
        for(Long id : selectedAcctIds) {
            if(currentLeafIds.contains(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("已有该科目的子科目", "VoucherAmortSchemeEdit_10", "fi-gl-formplugin",
                        new Object[0]));
                return true;
            }
        }
        return false;
    }

    private void policiesRatioChange(ChangeData changeData, String key, String entryKey) {
        BigDecimal newRatio = (BigDecimal) changeData.getNewValue();
        BigDecimal oldRatio = (BigDecimal) changeData.getOldValue();
        IDataModel model = this.getModel();
        int curIndex = changeData.getRowIndex();
        int lastIndex = curIndex + 1;
        // Editing the last dest row clears the cash flag, so later rows do not inherit it.
        if(lastIndex == model.getEntryRowCount("destaccounts")) {
            putDestTypeCash(null);
        }
        // Rows of amount type keep their typed amount unless the cash flag is "true".
        if(VoucherAmortConstant.DestType.AMOUNT.getValue().equals(this.getModel().getValue("desttype", curIndex))
                && !"true".equals(getDestTypeCash())) {
            return;
        }

        String amountKey = "";

        if(key.equals("destratio")) {
            amountKey = "destamount";
            policiesRatioDeal(curIndex, newRatio, oldRatio, key, amountKey, entryKey);

            // The base amount comes from whichever policies row is current, not from the edited
            // row.
            int policiesIndex = model.getEntryCurrentRowIndex("policies");
            BigDecimal total = (BigDecimal) this.getModel().getValue("amount", policiesIndex);
            total = total != null ? total : BigDecimal.ZERO;
            // The ratio is a percentage held at 4 decimals (rounding mode 4 is HALF_UP), then
            // divided by 100 at that same scale, so only two decimals of the percentage reach the
            // amount. Example: 12.345 becomes 12.3450, then 0.1235, and a total of 1000 gives
            // 123.5000.
            model.setValue(amountKey,
                    total.multiply(newRatio.setScale(4, 4).divide(oneHundred, RoundingMode.HALF_UP)), curIndex);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不能识别的比例", "VoucherAmortSchemeEdit_13", "fi-gl-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if(args.getSource() != null && (args.getSource() instanceof Save || args.getSource() instanceof Submit)) {
            IDataModel model = this.getModel();
            List<DynamicObject> assgrpDynList = new ArrayList<>();
            List<String> cacheRowIdList = new ArrayList<>();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            String[] entrys = new String[] {"targetaccounts", "destaccounts"};
            // Assist-group rows are written on every Save or Submit pass, including one that is
            // then cancelled to ask for confirmation. Page-cache entries are keyed by the row id
            // in targetrowid or destrowid.
            for(String entry : entrys) {
                String rowIdKey = entry.replace("accounts", "rowid");
                DynamicObjectCollection destColl = (DynamicObjectCollection) model.getEntryEntity(entry);
                for(DynamicObject row : destColl) {
                    String rowIdVal = row.getString(rowIdKey);
                    String strObj = this.getPageCache().get(rowIdVal);
                    if(!StringUtils.isBlank(strObj)) {
                        DynamicObject oldAssgrpDyn = GlFormUtil.fromDynamicString(strObj, entityType);
                        DynamicObject newExpDyn = newExpDyn(oldAssgrpDyn);
                        assgrpDynList.add(newExpDyn);
                        cacheRowIdList.add(rowIdVal);
                    }
                }
            }
            // Stored rows for this org and these row ids are deleted before the copies are saved,
            // so each row keeps a single assist group rather than accumulating duplicates.
            if(!cacheRowIdList.isEmpty()) {
                QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
                QFilter fassgrpRow = new QFilter("assgrprow", "in", cacheRowIdList);
                DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] {forg, fassgrpRow});
            }
            if(!assgrpDynList.isEmpty()) {
                SaveServiceHelper.save(entityType, assgrpDynList.toArray(new DynamicObject[] {}));
            }
            // The "save" page-cache flag makes this a two-pass save. The first pass on an
            // in-progress scheme (status "2") sets the flag, asks for confirmation and cancels. A
            // pass with the flag at "yes" goes straight to checkForSave and resets it to "no".
            if(!"yes".equalsIgnoreCase(this.getPageCache().get("save"))
                    && "2".equals(this.getModel().getValue("status").toString())) {
                long orgId = (long) this.getModel().getValue("org_id");
                long bookTypeId = (long) this.getModel().getValue("accountbooks_id");
                if(orgId != 0 && bookTypeId != 0) {
                    AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    long curPeriodId = bookDyn.getCurPeriodId();
                    boolean showCheck = false;
                    DynamicObjectCollection policies =
                            (DynamicObjectCollection) this.getModel().getDataEntity(true).get("policies");
                    for(DynamicObject dyn : policies) {
                        // A policies row in the book's current period means vouchers were already
                        // generated this period, which triggers the confirmation.
                        long period = dyn.getLong("period.id");
                        if(curPeriodId == period) {
                            showCheck = true;
                            break;
                        }
                    }
                    if(showCheck) {
                        this.getPageCache().put("save", "yes");
                        this.getView().showConfirm(
                                ResManager.loadKDString("该方案本期已生成凭证，确定继续保存方案？", "VoucherAmortSchemeEdit_71",
                                        "fi-gl-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save"));
                        args.setCancel(true);
                        return;
                    } else {
                        checkForSave(args);
                        this.getPageCache().put("save", "no");
                        return;
                    }
                }
            } else {
                checkForSave(args);
                this.getPageCache().put("save", "no");
            }
        } else if("glcreatevoucher".equals(operate.getOperateKey())) {
            // 自定义摊销时，账簿当前期间必须在自定义摊销期间内
            if(AmortStyle.isCustome(this.getModel().getValue("amortstyle").toString())) {
                AccountBookInfo bookInfo = getBookByOrg();
                Optional<DynamicObject> first = this.getModel().getEntryEntity("custompolicies").stream()
                        .filter(v -> v.getLong("cperiod_id") == bookInfo.getCurPeriodId()).findFirst();
                if(!first.isPresent()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间", "VoucherAmortSchemeEdit_19",
                                    "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            IFormView view = this.getView();
            String billFormId = view.getEntityId();
            Object[] pkValues = new Object[] {this.getModel().getDataEntity().getPkValue()};
            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
            // If periods were already generated, they are listed and the operation is cancelled.
            if(openedPeriods.size() > 0) {
                FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods,
                        new CloseCallBack(this, "openedperiod-closecallback"));
                args.setCancel(Boolean.TRUE);
            }
        } else if("autofill".equals(operate.getOperateKey())) {
            IDataModel model = this.getModel();
            DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
            int count = coll.size();
            // Each row gets 100 / count floored to 2 decimals (rounding mode 3 is FLOOR). The last
            // row takes the remainder so the ratios add up to exactly 100. For 3 rows that gives
            // 33.33, 33.33 and 33.34.
            BigDecimal ave = oneHundred.divide(new BigDecimal(count + ""), 2, 3);
            int i = 0;
            for(DynamicObject row : coll) {
                String rowId = row.getString("destrowid");
                if(StringUtils.isBlank(rowId)) {
                    // A blank row id is filled in first, so every dest row carries an id that the
                    // assist-group cache can key on.
                    model.setValue("destrowid", genRowId(), i);
                }
                if(i == count - 1) {
                    BigDecimal lastAve = oneHundred.subtract(ave.multiply(new BigDecimal(count - 1)));
                    model.setValue("destratio", lastAve, i);
                } else {
                    model.setValue("destratio", ave, i);
                }
                i++;
            }
        }
    }

    /**
     * Checks run in this order, and the first failure cancels: currency, zero amounts, period
     * count, duplicate periods, then total amount.
     */
    private boolean customAmortCheck(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        customAmortPreHandle();
        if(!checkCurrency(args)) {
            return false;
        }
        DynamicObjectCollection custompolicies = (DynamicObjectCollection) model.getEntryEntity("custompolicies");
        if(custompolicies.stream().filter(v -> v.getBigDecimal("camount").compareTo(BigDecimal.ZERO) == 0).count() > 0) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊金额不能为空，请检查", "VoucherAmortSchemeEdit_20",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // The row count must equal the pending plus the done periods. For example, 10 plus 2 needs
        // 12 custompolicies rows.
        int periodNumberOngoing = ((BigDecimal) model.getValue("planperiod")).intValue();
        int periodNumberDone = ((BigDecimal) model.getValue("amortperiod")).intValue();
        int periodNumberInTotal = periodNumberOngoing + periodNumberDone;
        if(custompolicies.size() != periodNumberInTotal) {
            setCancelInfo(args,
                    ResManager.loadKDString("自定义摊销期数与待摊销期数不一致，请检查。", "VoucherAmortSchemeEdit_21",
                            "fi-gl-formplugin", new Object[0]));
            return false;
        }

        BigDecimal totalAmort = BigDecimal.ZERO;
        BigDecimal totalPlanAmount = BigDecimal.ZERO;
        List<Long> list = new ArrayList<>();
        for(DynamicObject dyn : custompolicies) {
            long periodId = dyn.getLong("cperiod_id");
            if(list.contains(periodId)) {
                setCancelInfo(args,
                        ResManager.loadKDString("摊销期间不能重复", "VoucherAmortSchemeEdit_22", "fi-gl-formplugin",
                                new Object[0]));
                return false;
            } else {
                list.add(periodId);
            }
            totalAmort = totalAmort.add(dyn.getBigDecimal("camount"));
        }

        DynamicObjectCollection targetaccounts = (DynamicObjectCollection) model.getEntryEntity("targetaccounts");
        for(final DynamicObject dyn : targetaccounts) {
            totalPlanAmount = totalPlanAmount.add(dyn.getBigDecimal("planamount"));
        }

        // compareTo ignores scale, so 100.00 matches 100.
        if(totalAmort.compareTo(totalPlanAmount) == 0) {
            return true;
        } else {
            setCancelInfo(args, ResManager.loadKDString("自定义摊销总金额不等于待摊销总金额，请检查。", "VoucherAmortSchemeEdit_23",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * All target rows must share one currency, all dest rows must share one, and the two must be
     * equal. An empty entry adds no currency and passes.
     */
    private Boolean checkCurrency(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        DynamicObjectCollection targetaccounts = (DynamicObjectCollection) model.getEntryEntity("targetaccounts");
        DynamicObjectCollection destaccounts = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
        Set<Long> targetAccountIds =
                targetaccounts.stream().map(v -> v.getLong("targetcurrency.id")).collect(Collectors.toSet());
        if(targetAccountIds.size() > 1) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊销待摊科目币别必须相同。", "VoucherAmortSchemeEdit_24",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        Set<Long> destAccountIds =
                destaccounts.stream().map(v -> v.getLong("destcurrency.id")).collect(Collectors.toSet());
        if(destAccountIds.size() > 1) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊销转入科目币别必须相同。", "VoucherAmortSchemeEdit_25",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if(targetAccountIds.size() == 1 && destAccountIds.size() == 1) {
            if(!targetAccountIds.toArray(new Long[0])[0].equals(destAccountIds.toArray(new Long[0])[0])) {
                setCancelInfo(args, ResManager.loadKDString("自定义摊销待摊科目币别和转入科目币别必须相同。", "VoucherAmortSchemeEdit_26",
                        "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects duplicate periods and a ratio sum above 100. A sum below 100 is allowed, and null
     * ratios count as zero.
     */
    private boolean noCustomAmortCheck(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        BigDecimal total = BigDecimal.ZERO;
        List<Long> list = new ArrayList<>();
        DynamicObjectCollection collection = (DynamicObjectCollection) model.getEntryEntity("policies");
        for(DynamicObject dyn : collection) {
            long periodId = dyn.getLong("period_id");
            if(list.contains(periodId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("摊销期间不能重复", "VoucherAmortSchemeEdit_22", "fi-gl-formplugin",
                                new Object[0]));
                args.setCancel(true);
                return false;
            } else {
                list.add(periodId);
            }
            BigDecimal val = dyn.getBigDecimal("policiesratio");
            if(val != null) {
                total = total.add(val);
            }
        }

        if(total.compareTo(oneHundred) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("摊销期间比例和不能超过100", "VoucherAmortSchemeEdit_27",
                    "fi-gl-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        // For an in-progress date-style scheme, the first policies row is taken as the last
        // amortised period, and the end date may not fall before that period's end.
        if(AmortStyle.DATE.getValue().equals(model.getValue("amortstyle").toString())
                && "2".equals(model.getValue("status"))) {
            Date dateEnd = (Date) model.getValue("enddate");
            DynamicObjectCollection policies =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("policies");
            if(policies.size() > 0) {
                DynamicObject perid = policies.get(0);
                Date lastEndDate = perid.getDynamicObject("period").getDate("enddate");
                if(dateEnd.before(lastEndDate)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("进行中的方案结束日期不能早于已摊销期间最后一天。", "VoucherAmortSchemeEdit_68",
                                    "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Two rows match only when their seq differs and they share account, currency and assist-group
     * values. A row is never matched against itself.
     */
    private boolean compareEntry(DynamicObject entry1, DynamicObject entry2, String accountField, String currencyField,
            String rowidField) {
        boolean result = false;
        int seq1 = entry1.getInt("seq");
        int seq2 = entry2.getInt("seq");
        if(seq1 == seq2) {
            return result;
        }
        Long account1 = entry1.getLong(accountField);
        Long account2 = entry2.getLong(accountField);
        if(!account1.equals(account2)) {
            return result;
        }
        Long currency1 = entry1.getLong(currencyField);
        Long currency2 = entry2.getLong(currencyField);
        if(!currency1.equals(currency2)) {
            return result;
        }
        String rowid1 = entry1.getString(rowidField);
        String rowid2 = entry2.getString(rowidField);
        if(compareAssgrp(rowid1, rowid2)) {
            result = true;
        }
        return result;
    }

    /**
     * The groups are equal only when both exist with the same keys and each key holds the same set
     * of values. Two rows with no assist group are never equal.
     */
    private boolean compareAssgrp(String rowid1, String rowid2) {
        Map<String, Set<Object>> entries1 = getAssgrpValue(rowid1);
        Map<String, Set<Object>> entries2 = getAssgrpValue(rowid2);
        if(entries1 == null || entries2 == null || entries1.size() != entries2.size()) {
            if(entries1 == null && entries2 == null) {
                return false;
            }
            return false;
        }
        for(Map.Entry<String, Set<Object>> entry1 : entries1.entrySet()) {
            Set<Object> vals1 = entry1.getValue();
            Set<Object> vals2 = entries2.get(entry1.getKey());
            // Equal size plus full containment means the two sets are equal.
            if(vals2 == null || vals1.size() != vals2.size()) {
                return false;
            } else {
                for(Object val1 : vals1) {
                    if(!vals2.contains(val1)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
