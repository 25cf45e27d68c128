package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * 凭证录入
 */
public class VoucherEdit extends AbstractBillPlugIn
        implements ClickListener,
        RowClickEventListener,
        HyperLinkClickListener,
        TabSelectListener,
        UploadListener,
        CellClickListener,
        ProgresssListener,
        EntryGridBindDataListener {

    /**
     * Runs operation-specific validation before submit, audit, check, save and copy. Any failed
     * check cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = ((FormOperate) args.getSource());
            // Marks the operation as started from the edit form, both in its options and in
            // VoucherOpOption.
            formOp.getOption().setVariableValue("edit_action", Boolean.TRUE.toString());
            VoucherOpOption.setEditAction(Boolean.TRUE);
            String operateKey = formOp.getOperateKey();
            switch (operateKey) {
                case "submit":
                    formOp.getOption().setVariableValue("action_code_rule_op", Boolean.TRUE.toString());
                    if (model.getValue("book") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息", "VoucherEdit_33", "fi-gl-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    // For source types "1" and "2" the rate check is skipped. Account and change
                    // tracking still run for these rows.
                    boolean noCheckOriAmount = "2".equals(model.getValue("sourcetype")) || "1".equals(model.getValue("sourcetype"));
                    // A missing variable parses to false.
                    boolean wfFlag = Boolean.parseBoolean((String) formOp.getOption().getVariables().get("wfAssignNextAllowPerson"));
                    // 用户已确认提交或工作流指定下一步处理人时跳过校验
                    if ("yes".equals(this.getPageCache().get("yes_submit")) || wfFlag) {
                        // The bypass lasts for one submit only. It is reset here so the next
                        // submit runs the full checks again; confirmCallBack sets it to "yes"
                        // right before it re-invokes submit.
                        this.getPageCache().put("yes_submit", "no");
                    } else {
                        //本位币是否填充
                        DynamicObject localCur = (DynamicObject) model.getValue("localcur");
                        if (null == localCur) {
                            this.getView().showTipNotification(ResManager.loadKDString("该凭证没有设置本位币信息，请检查", "VoucherEdit_34", "fi-gl-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                        // Local amounts are rounded to the local currency's precision. Original
                        // amounts use each row's currency precision.
                        int amtprecision = localCur.getInt("amtprecision");
                        long localCurId = localCur.getLong("id");
                        StringBuilder warningMsg = new StringBuilder();
                        DynamicObjectCollection entries = model.getEntryEntity("entries");
                        /*待校验往来会计账簿中&往来通知账簿中&现金流量通知账簿中是否存在记录的分录ID*/
                        List<Long> changedEntryIdList = new ArrayList<>(entries.size());
                        List<Long> changedAcEntryIdList = new ArrayList<>(entries.size());
                        List<String> entryErrorMsgList = new ArrayList<>(entries.size());
                        Map<Integer, Long> seqAccountMap = new HashMap<>(entries.size());
                        for (DynamicObject entry : entries) {
                            int seq = entry.getInt("seq");
                            DynamicObject account = entry.getDynamicObject("account");
                            // Rows without an account are ignored by every check below.
                            if (account == null) {
                                continue;
                            }
                            Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
                            AtomicBoolean isAccountChanged = new AtomicBoolean(false);
                            bizChangedProperties.forEach(x -> {
                                // Any changed property whose name starts with "account" counts as
                                // an account change.
                                if (x.getName().startsWith("account")) {
                                    isAccountChanged.set(true);
                                }
                            });
                            if (isAccountChanged.get()) {
                                //存在科目修改
                                seqAccountMap.put(seq, account.getLong("id"));
                                if (!account.getBoolean("ismanual")) {
                                    entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                            "VoucherEdit_59", "fi-gl-formplugin"), seq, account.getString("number")));
                                    // A rejected account skips the rest of the row: no assist
                                    // check, no change tracking and no rate check.
                                    continue;
                                }
                            }
                            // This throws instead of cancelling, so the whole operation aborts at
                            // the first bad row and the messages gathered so far are not shown.
                            if (!account.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
                                throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。", "VoucherEdit_56", "fi-gl-formplugin"), seq));
                            }
                            if (entry.getDataEntityState().isBizChanged()) {
                                long entryId = entry.getLong("id");
                                // Only rows that already have an id are collected, since the rows
                                // checked in the account-record and notice tables are looked up by
                                // entry id.
                                if (entryId > 0) {
                                    changedEntryIdList.add(entryId);
                                    // Rows with accheck accounts are also checked against
                                    // written-off current-account records.
                                    if (account.getBoolean("accheck")) {
                                        changedAcEntryIdList.add(entryId);
                                    }
                                }
                            }
                            if (noCheckOriAmount) {
                                continue;
                            }
                            DynamicObject currency = (DynamicObject) entry.getDynamicObject("currency");
                            if (currency == null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行分录币别为空，请录入币别", "VoucherEdit_35", "fi-gl-formplugin"), seq));
                                args.setCancel(true);
                                return;
                            }
                            BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
                            BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
                            // Credit and debit original amounts are added, and the sum is used as
                            // the row's original amount for every recomputation.
                            BigDecimal oriAmount = entry.getBigDecimal("creditori").add(entry.getBigDecimal("debitori"));
                            BigDecimal localRate = entry.getBigDecimal("localrate");
                            RateType rateType = RateType.getRateType(entry.getString("ratetype"));
                            long curId = currency.getLong("id");
                            int curPrecision = currency.getInt("amtprecision");
                            // Only rows in a foreign currency are checked against the rate. Rows
                            // in the local currency need no conversion.
                            if (curId != localCurId) {
                                String rateStr = localRate.stripTrailingZeros().toPlainString();
                                //默认4位
                                int ratePer = !rateStr.contains(".") ? 4 : rateStr.substring(rateStr.indexOf(".") + 1).length();
                                //获取汇率算法
                                IRateCalculator rateCalculator = rateType.getRateCalculator();
                                //1）本位币金额
                                BigDecimal locAmount = rateCalculator.calLocAmount(localRate, oriAmount, amtprecision);
                                //2）原币金额
                                BigDecimal calCreOri = rateCalculator.calOriAmount(localRate, creditLoc, curPrecision);
                                BigDecimal calDeOri = rateCalculator.calOriAmount(localRate, debitLoc, curPrecision);
                                //3）汇率
                                BigDecimal calCreRate = rateCalculator.calRate(oriAmount, creditLoc, ratePer);
                                BigDecimal calDeRate = rateCalculator.calRate(oriAmount, debitLoc, ratePer);
                                // A row passes when both the original amount and the rate are
                                // nonzero and any one of six recomputations matches: the local
                                // amount against either side, the original amount from either
                                // side, or the rate from either side. Each side is compared, so
                                // the row's direction does not matter. A zero amount or zero rate
                                // always gives a warning.
                                if (oriAmount.signum() != 0 && localRate.signum() != 0 &&
                                        (locAmount.compareTo(debitLoc) == 0 || locAmount.compareTo(creditLoc) == 0 ||
                                                calCreOri.compareTo(oriAmount) == 0 || calDeOri.compareTo(oriAmount) == 0 ||
                                                calCreRate.compareTo(localRate) == 0 || calDeRate.compareTo(localRate) == 0)) {
                                    //换算正确，继续下一个分录
                                    continue;
                                } else if (Boolean.TRUE.equals(rateType.getValue())) {
                                    warningMsg.append(String.format(ResManager.loadKDString("第%d条分录借贷方发生额*汇率不等于原币。",
                                            "VoucherEdit_70", "fi-gl-formplugin"), seq));
                                } else {
                                    warningMsg.append(String.format(ResManager.loadKDString("第%d条分录原币*汇率不等于借贷方发生额。",
                                            "VoucherEdit_37", "fi-gl-formplugin"), seq));

                                }
                            }
                        }
                        // A changed accheck row with any gl_acccurrent record whose status is not
                        // "0" blocks the submit.
                        if (!changedAcEntryIdList.isEmpty()) {
                            QFilter filter = new QFilter("voucherentry", "in", changedAcEntryIdList);
                            QFilter fstatus = new QFilter("status", "!=", "0");
                            boolean exist = QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{filter, fstatus});
                            if (exist) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已核销记录，请重新打开凭证修改", "VoucherEdit_38", "fi-gl-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                        }
                        // One filter serves both notice tables: a changed row linked to a notice
                        // with checkstatus "1" blocks the submit.
                        if (!changedEntryIdList.isEmpty()) {
                            QFBuilder qfBuilder = new QFBuilder();
                            qfBuilder.add("voucherentry", "in", changedEntryIdList);
                            qfBuilder.add("checkstatus", "=", "1");
                            boolean existsAcCheckedNotice = QueryServiceHelper.exists("gl_acnotice", qfBuilder.toArray());
                            if (existsAcCheckedNotice) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已勾稽往来通知单，请重新打开凭证修改。", "VoucherEdit_57", "fi-gl-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                            boolean existsCfCheckedNotice = QueryServiceHelper.exists("gl_cfnotice", qfBuilder.toArray());
                            if (existsCfCheckedNotice) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已勾稽现金流量通知单，请重新打开凭证修改。", "VoucherEdit_58", "fi-gl-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                        }
                        // Changed accounts must be in the set usable for this org, account table
                        // and period.
                        if (!seqAccountMap.isEmpty()) {
                            Collection<Long> accountIds = seqAccountMap.values();
                            QFilter idFilter = new QFilter("id", "in", accountIds);
                            Set<Long> accountIdSet = AccountUtils.getAccountIdSet(getValueGetter().getOrgId(),
                                    getValueGetter().getAccountTableId(), getValueGetter().getPeriodId(), Boolean.TRUE, idFilter);
                            seqAccountMap.forEach((k, v) -> {
                                if (!accountIdSet.contains(v)) {
                                    entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64", "fi-gl-formplugin"), k));
                                }
                            });
                        }
                        // Blocking errors are shown only after all database checks pass. Rate
                        // warnings are asked about only when there are no such errors.
                        if (!entryErrorMsgList.isEmpty()) {
                            this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
                            args.setCancel(true);
                            return;
                        }
                        if (warningMsg.length() > 0) {
                            // Rate mismatches do not block the submit. The operation is cancelled
                            // now, and answering Yes in confirmCallBack (callback id "submit")
                            // runs it again with the checks bypassed.
                            this.getView().showConfirm(warningMsg.toString(), MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("submit", this));
                            args.setCancel(true);
                        }
                    }

                    break;
                case "audit":
                case "vouchercheck":
                    // Blank rows are cleared first. In status B, unsaved changes must be submitted
                    // before audit or check.
                    model.clearNoDataRow();
                    if (model.getValue("billstatus").equals("B") && this.getModel().getDataChanged()) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交", "VoucherEdit_39", "fi-gl-formplugin"));
                        args.setCancel(true);
                    }
                    break;
                case "save":
                    if (model.getValue("book") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息", "VoucherEdit_33", "fi-gl-formplugin"));
                        args.setCancel(true);
                    }
                    DynamicObjectCollection entries = model.getEntryEntity("entries");
                    List<String> entryErrorMsgList = new ArrayList<>(entries.size());
                    Map<Integer, Long> seqAccountMap = new HashMap<>(entries.size());
                    for (DynamicObject entry : entries) {
                        DynamicObject accountDynObj = entry.getDynamicObject("account");
                        if (null == accountDynObj) {
                            continue;
                        }
                        Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
                        AtomicBoolean isAccountChanged = new AtomicBoolean(false);
                        bizChangedProperties.forEach(x -> {
                            if (x.getName().startsWith("account")) {
                                isAccountChanged.set(true);
                            }
                        });
                        int seq = entry.getInt("seq");
                        if (isAccountChanged.get()) {
                            //存在科目修改
                            seqAccountMap.put(seq, accountDynObj.getLong("id"));
                            if (!accountDynObj.getBoolean("ismanual")) {
                                entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                        "VoucherEdit_59", "fi-gl-formplugin"), seq, accountDynObj.getString("number")));
                                continue;
                            }
                        }
                        if (!accountDynObj.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
                            throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。", "VoucherEdit_56", "fi-gl-formplugin"), entry.getString("seq")));
                        }
                    }
                    if (!seqAccountMap.isEmpty()) {
                        Collection<Long> accountIds = seqAccountMap.values();
                        QFilter idFilter = new QFilter("id", "in", accountIds);
                        Set<Long> accountIdSet = AccountUtils.getAccountIdSet(getValueGetter().getOrgId(),
                                getValueGetter().getAccountTableId(), getValueGetter().getPeriodId(), Boolean.TRUE, idFilter);
                        seqAccountMap.forEach((k, v) -> {
                            if (!accountIdSet.contains(v)) {
                                entryErrorMsgList.add(String.format(ResManager.loadKDString("第%d行分录的科目当前组织不可用。",
                                        "VoucherEdit_64", "fi-gl-formplugin"), k));
                            }
                        });
                    }
                    if (!entryErrorMsgList.isEmpty()) {
                        this.getView().showErrorNotification(String.join(";", entryErrorMsgList.toArray(new String[0])));
                        args.setCancel(true);
                    }
                    break;
                case "copy":
                    // Vouchers created by balance carry-over cannot be copied.
                    if (BalanceCarryOverUtils.isCarryOverVoucher(model.getDataEntity())) {
                        this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "fi-gl-formplugin", ""));
                        args.setCancel(true);
                    }
                    break;
                default:
            }

        }
    }

    /**
     * Dispatches on the callback id used when the confirm dialog was opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Set before invokeOperation so that the re-entered beforeDoOperation skips the
                // checks the user has just confirmed; that method resets the flag to "no".
                this.getPageCache().put("yes_submit", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("提交失败！", "VoucherEdit_40", "fi-gl-formplugin"));
            }
        } else if ("importFromTemplate".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String templateId = this.getPageCache().get("templateId");
                this.addTemplate(Long.parseLong(templateId));
                this.caclSumDebitLocalAmt();
                // The grid is refreshed and row 0 selected only when the account version was
                // updated.
                boolean updateEK = this.updateAccountVersion(this.getModel());
                if (updateEK) {
                    this.getView().updateView("entries");
                    EntryGrid eg = this.getControl("entries");
                    this.entryRowClick(new RowClickEvent(eg, 0));
                    eg.selectRows(0);
                }
            }
        } else if ("changeRateByNewDate".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                IDataModel model = this.getModel();
                // The current row is saved so it can be restored after the loop, which moves it to
                // each row it updates.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entries");
                int rowcount = model.getEntryRowCount("entries");
                for (int i = 0; i < rowcount; i++) {
                    DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency", i);
                    DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
                    // Rates are refreshed only for rows whose currency differs from the local
                    // currency.
                    if (oriCur != null && curLoc != null && oriCur.getLong("id") != curLoc.getLong("id")) {
                        BigDecimal rate = this.getRateTable(i);
                        // Row i is made current before its rate is set, so handlers that read the
                        // current row see this row.
                        this.getModel().setEntryCurrentRowIndex("entries", i);
                        model.setValue("localrate", rate, i);
                    }
                }
                this.getModel().setEntryCurrentRowIndex("entries", entryCurrentRowIndex);
                // The cached row-click state is dropped so the click below rebuilds it from the
                // new rates.
                this.getCacheManager().removeCache("entryRowClick");
                this.entryRowClick(new RowClickEvent(this.getControl("entries"), entryCurrentRowIndex));
            }
        }
    }

}
