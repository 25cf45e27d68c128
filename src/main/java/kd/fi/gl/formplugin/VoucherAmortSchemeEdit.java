/*
 * Keeps a voucher amortization scheme bill consistent while it is edited, saved, copied, imported
 * and used to generate vouchers. propertyChanged is the hub: each field edit recalculates related
 * amounts, exchange rates, ratios and period counts across the target-account,
 * destination-account, policy, custom-policy and detail entries. Several of those handlers call
 * each other. beginInit/endInit pairs and the isDataChanged flag stop the writes made here from
 * re-entering propertyChanged. Assist-group choices are kept as serialized strings in the page
 * cache, keyed by a UUID row id on each account row, and are written to gl_finalprocess_assgrp
 * records when the bill is saved or submitted. beforeDoOperation and checkForSave validate the
 * bill, and beforeImportData turns imported numbers into ids and fills in the derived amounts.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.QFBuilder;
import java.util.Date;
import java.util.stream.IntStream;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.VoucherAmortSchemeUtils;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import java.util.HashMap;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.PermissonType;
import java.util.UUID;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import java.util.Comparator;
import java.util.regex.Pattern;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.gl.constant.basedata.AssistantDataDetailConstant;
import kd.fi.gl.constant.basedata.AsstactTypeConstant;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 凭证摊销设置单——表单插件
 *
 * Edit plugin for voucher amortisation schemes.
 *
 * Edit plugin for the voucher amortization scheme.
 *
 * Import hook for an amortization scheme. It checks one source row, turns the numbers it refers to
 * into ids in that same map, fills in amounts, and saves the assist-group records built along the
 * way.
 */
@SuppressWarnings("unchecked")
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * 是否数据改变标识
     */
    private boolean isDataChanged = true;

    /**
     * Ratios on the destination and policy rows are percentages from 0 to 100, so this constant
     * converts between a percentage and a fraction. For example, a ratio of 25 becomes 0.25 when
     * divided by it.
     */
    private BigDecimal oneHundred = new BigDecimal("100");

    private static final Log logger = LogFactory.getLog(VoucherAmortSchemeEdit.class);

    /**
     * The F7 filters are attached once per plugin instance, before any data is bound.
     * putDestTypeCash(null) resets the destTypeCash page-cache flag. afterAddRow sets that flag to
     * "true". destAmountChange, policiesRatioChange and changeRatioOrAmount read it to decide
     * whether a write should recompute amounts or ratios.
     */
    @Override
    public void initialize() {
        super.initialize();
        setPeriodFilter();
        setControlFilter();
        putDestTypeCash(null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four controls are routed to click(). There, the two assgrp controls open the
        // assist-group editor for the current row, thumbimg records a like, and addpolicie checks
        // that a book is chosen.
        addClickListeners("thumbimg", "addpolicie", "targetassgrp", "destassgrp");
        // F7监听事件
        BasedataEdit book = getControl("accountbooks");
        // Runs each time the book-type list opens, so it always uses the org currently on the
        // header. It collects the book type of every gl_accountbook belonging to that org and
        // limits the list to those ids. An org with no books therefore gives an "in" filter over
        // an empty list.
        book.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            long orgId = (Long) getModel().getValue("org_id");
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
                    (new QFilter("org", "=", orgId)).toArray());
            List<Object> booktypeIds = new ArrayList<>();
            for (DynamicObject b : books) {
                booktypeIds.add(b.get("bookstype"));
            }
            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
        });

        // F7监听事件
        BasedataEdit vtEdit = getView().getControl("vouchertype");
        // Limits selectable voucher types with the platform's base-data control filter for the
        // chosen org, so only types shared with or assigned to that org are listed.
        vtEdit.addBeforeF7SelectListener(evt -> {
            // 按核算组织控制可选的凭证类型
            long orgId = (Long) getModel().getValue("org_id");
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            QFilter vtFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            showParam.getListFilterParameter().getQFilters().add(vtFilter);
        });


        // Start-period and custom-policy-period pickers share filterPeriod, so both offer only
        // periods of the book's period type from its current period on.
        BasedataEdit periodEdit = getView().getControl("startperiod");
        filterPeriod(periodEdit);

        // 生成凭证模板的交易币别只能选择科目的交易币别或交易币别组
        currencyFilter("destcurrency", "destaccount");
        currencyFilter("targetcurrency", "targetaccount");

        // Applied to the cperiod column of custompolicies, so custom amortization rows cannot pick
        // a period earlier than the book's current period.
        BasedataEdit cperiod = getView().getControl("cperiod");
        filterPeriod(cperiod);
    }

    /**
     * Adds its filters lazily inside the listener because org and book type can change after
     * registration. The ">= current period id" filter treats a larger period id as a later period.
     */
    private void filterPeriod(BasedataEdit periodEdit) {
        periodEdit.addBeforeF7SelectListener(evt -> {
            long orgId = (Long) getModel().getValue("org_id");
            long bookTypeId = (Long) getModel().getValue("accountbooks_id");
            // Both header ids must be set to locate the book. If either is missing, only a tip is
            // shown and the list opens without these two filters.
            if (orgId != 0 && bookTypeId != 0) {
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                long curPeriodId = bookInfo.getCurPeriodId();
                long periodTypeId = bookInfo.getPeriodTypeId();
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                QFilter curFilter = new QFilter("id", ">=", curPeriodId);
                QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
                List<QFilter> list = new ArrayList<>();
                list.add(curFilter);
                list.add(typeFilter);
                showParam.getListFilterParameter().getQFilters().addAll(list);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先填写核算组织和账簿类型", "VoucherAmortSchemeEdit_0",
                        "fi-gl-formplugin",new Object[0]));
            }
        });
    }

    /**
     * Shared by the target and destination entries. Each call passes the row's account field, and
     * evt.getRow() reads that row's account. When the account is empty, or its currency mode is
     * not "descurrency", no filter is added and every currency stays selectable.
     */
    private void currencyFilter(String currency, String account) {
        BasedataEdit destCurEdit = getControl(currency);
        destCurEdit.addBeforeF7SelectListener(evt -> {

            DynamicObject accoutDyn = (DynamicObject) getModel().getValue(account, evt.getRow());
            // 确保 分录行科目已经选好了才生效
            if (accoutDyn != null) {
                List<Long> ids = new ArrayList<Long>();
                // "descurrency" is the account currency mode that carries an explicit
                // currencyentry list. initCurrency and the import checkCurrency read the same
                // mode.
                if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                    // 科目指定的币别
                    DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        ids.add(acctCur);
                    }
                    QFilter filter = new QFilter("id", "in", ids);
                    List<QFilter> list = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                    list.add(filter);
                }
            }
        });
    }

    /**
     * Dispatches on the callback action id. "plantype" comes from showVoucherList, and
     * "openedperiod-closecallback" comes from the opened-period list shown before voucher
     * generation. Any other callback that returns data is treated as the assist-group editor,
     * whose action id is the row id set in showAssgrpValue. Because that branch catches every
     * non-null return, the "voucherback" branch is reached only when no data came back.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("plantype".equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection lstRow = (ListSelectedRowCollection) evt.getReturnData();
            List<Object> vchIds = lstRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            EntryGrid grid = getView().getControl("targetaccounts");
            // Only the first selected row of the targetaccounts grid is updated. With no
            // selection, the chosen vouchers are ignored.
            int[] rowIndex = grid.getSelectRows();

            if (rowIndex.length > 0) {
                // Detail rows built for this target row earlier are removed first, so choosing
                // vouchers again replaces the breakdown instead of appending to it.
                removeDetailEntry(rowIndex[0]);
                DynamicObject accDyn = (DynamicObject) getModel().getValue("targetaccount", rowIndex[0]);
                QFBuilder qfBuilder = new QFBuilder();
                // Matches voucher entries by the account's master id, so entries posted to any
                // version of the account are found. The row's assist-group ids narrow the query
                // further when that row has any.
                qfBuilder.add("entries.account.masterid", "=", accDyn.getLong("masterid")).add("id", "in", vchIds);
                GlFormUtil.getAssgrpsByRowid((String) getModel().getValue("targetrowid", rowIndex[0]), this.getPageCache())
                        .ifPresent(assgrpIds -> qfBuilder.add("entries.assgrp.id", "in", assgrpIds));

                DynamicObjectCollection query = QueryServiceHelper.query("gl_voucher",
                        "entries.account.dc, entries.account.id,entries.debitlocal,entries.creditlocal,entries.debitori,entries.creditori,entries.assgrp",
                        qfBuilder.toArray());
                BigDecimal debitOriSum = BigDecimal.ZERO;
                BigDecimal debitLocSum = BigDecimal.ZERO;
                String plandirection = getModel().getValue("plandirection").toString();
                for (DynamicObject row : query) {
                    // Each voucher entry contributes debit minus credit, in both currencies. With
                    // plan direction "1" the sign is flipped. For example, a debit of 100 and a
                    // credit of 0 adds 100, or -100 when the direction is "1".
                    BigDecimal debitOri = row.getBigDecimal(String.join(".", "entries", "debitori")).subtract(row.getBigDecimal(String.join(".", "entries", "creditori")));
                    BigDecimal debitLoc = row.getBigDecimal(String.join(".", "entries", "debitlocal")).subtract(row.getBigDecimal(String.join(".", "entries", "creditlocal")));
                    if ("1".equals(plandirection)) {
                        debitOri = debitOri.negate();
                        debitLoc = debitLoc.negate();
                    }
                    createDetailEntry(rowIndex[0], row.getLong("entries.account.id"), row.getLong("entries.assgrp"), debitOri, debitLoc);
                    debitOriSum = debitOriSum.add(debitOri);
                    debitLocSum = debitLocSum.add(debitLoc);
                }
                // Setting planamount fires the planamount handler, which derives targetlocal from
                // the old rate. Writing targetlocal straight after replaces that derived value
                // with the summed local amount.
                getModel().setValue("planamount", debitOriSum, rowIndex[0]);
                getModel().setValue("targetlocal", debitLocSum, rowIndex[0]);
                // The rate is the local sum over the original sum to 4 places, for example 700 /
                // 100 = 7.0000. When the original sum is zero, the existing rate is left unchanged
                // to avoid dividing by zero.
                if (debitOriSum.compareTo(BigDecimal.ZERO) != 0) {
                    getModel().setValue("rate", debitLocSum.divide(debitOriSum, 4, RoundingMode.HALF_UP), rowIndex[0]);
                }
            }
            // 选择期间后按指定期间生成凭证
        } else if ("openedperiod-closecallback".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
                Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
                IFormView view = getView();
                Object[] schemePkValues = {getModel().getDataEntity().getPkValue()};
                // Only the first chosen period is used. With an empty selection, 0 is passed as
                // the period. The bill is then reloaded so it shows what generation changed.
                Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
                FPFormUtil.doGenerateVoucherWithSpecifiedPeriod(view, view.getEntityId(), schemePkValues, openedPeriod);
                updateModel();
            }
        } else if (evt.getReturnData() != null) {
            // The assist-group editor returns express (display text), value (serialized record),
            // type (entry key), index (row) and assgrprow (the row id used as the cache key). A
            // blank index aborts with a tip, because the target row is unknown.
            Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();

            if (resultMap.get("value") != null) {
                String expression = (String) resultMap.get("express");
                String strObj = (String) resultMap.get("value");
                String type = (String) resultMap.get("type");

                String indexStr = (String) resultMap.get("index");
                int index = 0;
                if (StringUtils.isBlank(indexStr)) {
                    getView().showTipNotification(ResManager.loadKDString("返回数据有误，请重新编辑表达式", "VoucherAmortSchemeEdit_1",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                } else {
                    index = Integer.parseInt(indexStr);
                }
                String columnKey = (String) resultMap.get("assgrprow");

                // Only the display text is shortened, to 100 characters plus "...". The full
                // serialized value still goes to the cache.
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }

                // The page cache holds the latest serialized assist group per row id.
                // beforeDoOperation persists this entry on save, and getAssgrpValue reads it for
                // duplicate checks.
                getPageCache().remove(columnKey);
                getPageCache().put(columnKey, strObj);

                // The entry key becomes the text field by string replacement. For example,
                // "destaccounts" becomes "destassgrp" and "targetaccounts" becomes "targetassgrp".
                getModel().setValue(type.replace("accounts", "assgrp"), expression, index);
            }
        } else if ("voucherback".equals(actionId)) {
            // Reloads the bill so it shows the persisted state after the callback's form closed.
            updateModel();
        }
    }

    /**
     * The central handler for field edits. Many cases write other fields, which re-enters this
     * method for those fields, so the order of writes inside each case matters. Writes made
     * between beginInit and endInit do not re-enter it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // rollBackValue and setAllZeroToDestRow clear this flag around their own writes, so the
        // value they write back is not handled again.
        if (!isDataChanged) {
            return;
        }
        super.propertyChanged(e);
        IDataModel m = this.getModel();
        // Only the first entry of the change set is handled. A batch change that touches several
        // rows is processed for its first row only.
        ChangeData changData = e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int rowIndex = changData.getRowIndex();
        // The style is read before the switch. The "amortstyle" case therefore works from
        // changData's old and new values rather than from this variable.
        String amortStyleVal = (String) this.getModel().getValue("amortstyle");
        boolean isCustomAmortStyle = AmortStyle.isCustome(amortStyleVal);
        switch (key) {
            case "org":
                // A newly chosen org fills in the default currency, voucher type and book type
                // from its books. Clearing the org leaves those fields as they are.
                DynamicObject newValue = (DynamicObject) changData.getNewValue();
                if (newValue != null) {
                    long orgId = newValue.getLong("id");
                    setDefaultValue(orgId);
                }
                break;
            // Recalculates the row's local amount from its rate and checks it against the amount
            // already amortized. The new local amount is written without events only so
            // checkTargetAmountValidity can see it. For example, 100 to 120 at rate 7 with an old
            // local of 700.00 is checked as 840.00.
            case "planamount":
                // 更新本位币金额
                logger.info("TARGET_ORI in: ");
                BigDecimal newVal = (BigDecimal) changData.getNewValue();
                BigDecimal oldVal = (BigDecimal) changData.getOldValue();
                BigDecimal oldLocAmt = (BigDecimal) m.getValue("targetlocal", rowIndex);
                BigDecimal rate = (BigDecimal) m.getValue("rate", rowIndex);
                // The new local amount keeps the old amount's scale. For example, 120 x 7 is
                // stored as 840.00 when the old value had two decimals.
                BigDecimal newLocAmt = newVal.multiply(rate).setScale(oldLocAmt.scale(), RoundingMode.HALF_UP);
                // set and check planAmount
                // don't trigger targetLocal propertyChanged, otherwise evt will be recurved.
                m.beginInit();
                m.setValue("targetlocal", newLocAmt, rowIndex);
                m.endInit();
                // When the check passes, the old local amount is restored silently first. The
                // evented write in changeTargetLocalByTargetAmount then reaches the targetlocal
                // case with a real old-to-new difference, and totalamount moves by exactly that
                // difference.
                if (checkTargetAmountValidity(isCustomAmortStyle)) {
                    m.beginInit();
                    m.setValue("targetlocal", oldLocAmt, rowIndex);
                    m.endInit();
                    changeTargetLocalByTargetAmount(newVal, rowIndex);
                } else {
                    // When the check fails, both fields go back to their old values without
                    // events, so totalamount and the dependent amounts stay as they were.
                    initModelValue("targetlocal", oldLocAmt, rowIndex);
                    // reset plan amount
                    initModelValue("planamount", oldVal, rowIndex);
                    getView().showTipNotification(
                            ResManager.loadKDString("待摊金额不能小于已摊销金额。", "VoucherAmortSchemeEdit_37", "fi-gl-formplugin"));
                }
                break;
            // A currency change re-derives the row's rate and local amount. It resets the plan
            // amount through plantype, copies the first row's currency to the custom-policy
            // currency, and clears every custom amount. Custom amounts in the old currency would
            // no longer match.
            case "targetcurrency":
                // 根据newTargetCurrency、oldTargetCurrency，进行重新计算
                DynamicObject newTargetCurrency = (DynamicObject) changData.getNewValue();
                DynamicObject oldTargetCurrency = (DynamicObject) changData.getOldValue();
                long newId = 0;
                long oldId = 0;
                if (newTargetCurrency != null) {
                    newId = newTargetCurrency.getLong("id");
                }
                if (oldTargetCurrency != null) {
                    oldId = oldTargetCurrency.getLong("id");
                }
                // 设置新的汇率
                setRate(rowIndex);
                changeTargetAmountByTargetCurrency(oldId, newId, rowIndex);
                // 切换币别重置摊销类型
                plantype(rowIndex, true);
                // ccurrency always follows the first target row, because custom amortization
                // requires all target rows to share one currency.
                setCCurrency();
                updateCustomPoliciesView();
                break;
            case "destcurrency":
                changeDestAmountByCurrencyOrRaio(rowIndex);
                break;
            // totalamount is kept up to date by difference rather than by summing the rows again.
            // Empty values count as zero. For example, a total of 1000 with a row going from 300
            // to 450 becomes 1150. Any targetlocal write made under beginInit skips this update,
            // which is why other handlers restore the old value before making an evented write.
            case "targetlocal":
                // 按本位币差额同步待摊总金额
                BigDecimal newTargetLocal = (BigDecimal) changData.getNewValue();
                newTargetLocal = newTargetLocal == null ? BigDecimal.ZERO : newTargetLocal;
                BigDecimal oldTargetLocal = (BigDecimal) changData.getOldValue();
                oldTargetLocal = oldTargetLocal == null ? BigDecimal.ZERO : oldTargetLocal;
                IDataModel model = getModel();
                BigDecimal total = (BigDecimal) model.getValue("totalamount");
                total = total == null ? BigDecimal.ZERO : total;
                model.setValue("totalamount", newTargetLocal.subtract(oldTargetLocal).add(total));
                break;
            // First rejects a ratio that would push the rows up to and including this one past
            // 100, then rebuilds the row's original and local amounts from the ratio.
            case "destratio":
                policiesRatioChange(changData, "destratio", "destaccounts");
                changeDestAmountByCurrencyOrRaio(rowIndex);
                break;
            // A new total changes the per-period amount, the current-period amount in date style,
            // and every policy row's share of the total.
            case "totalamount":
                changePeriodAmortAmount();
                setCurAmortAmount();
                averPoliciesRatio();
                break;
            // Outside date style, the period count must be a whole number. For example, 3.5 is
            // replaced by 3, and that write re-enters this case, where the recalculation happens.
            // Date style keeps fractional counts produced by dateRangeChangeEvent.
            case "planperiod":
                BigDecimal newPlanPeriod = (BigDecimal) changData.getNewValue();
                if (newPlanPeriod == null) {
                    break;
                }
                // 非按日期摊销时，期数取整
                int intValue = newPlanPeriod.intValue();
                BigDecimal intNewVal = new BigDecimal(intValue);
                // Only a count with a fractional part is rewritten. A whole number goes straight
                // to the amount recalculation.
                if (!AmortStyle.DATE.getValue().equals(amortStyleVal) && newPlanPeriod.compareTo(intNewVal) != 0) {
                    this.getModel().setValue("planperiod", intValue);
                } else {
                    changePeriodAmortAmount();
                    setCurAmortAmount();
                }
                // In custom style, the custompolicies rows are added or removed to match the new
                // period count.
                if (AmortStyle.isCustome(amortStyleVal)) {
                    customAmortHandle();
                }
                break;
            case "periodamortamount":
                putDestTypeCash(null);
                // Spreads the new per-period amount across the destination rows before the
                // remaining-amount check below, which may reset it.
                changeDestAmountByPeriodAmount();
                // 每期摊销金额，修改后，进行校验：该值 + 已摊销金额 <= 待摊总金额
                // The remaining-amount check runs only for amortization style "2".
                if (AmortStyle.FIXED.getValue().equals(amortStyleVal)) {
                    BigDecimal totalAmount = (BigDecimal) m.getValue("totalamount");
                    totalAmount = totalAmount != null ? totalAmount : BigDecimal.ZERO;
                    BigDecimal amortAmountVal = (BigDecimal) m.getValue("amortamount");
                    amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                    // 剩余的摊销金额
                    BigDecimal unAmortAmountVal = totalAmount.subtract(amortAmountVal);
                    BigDecimal newPeriodAmortAmount = (BigDecimal) changData.getNewValue();
                    // 修改后的期间摊销金额不是0 && 修改后的期间摊销金额大于剩余的摊销金额
                    if (BigDecimal.ZERO.compareTo(newPeriodAmortAmount) != 0 && unAmortAmountVal.compareTo(newPeriodAmortAmount) < 0) {
                        getView().showTipNotification(
                                ResManager.loadKDString("每期摊销金额不能大于剩余的摊销金额", "VoucherAmortSchemeEdit_2", "fi-gl-formplugin"),
                                6000);
                        // 回滚：清空当前节点
                        m.setValue("periodamortamount", BigDecimal.ZERO);
                    }
                }
                break;
            case "targetaccount":// 切换分录上的：待摊科目，则清空对应的待摊辅助资料
                setRowIdByChangAccount("targetaccounts");
                DynamicObject newTargetAccount = (DynamicObject) changData.getNewValue();
                DynamicObject oldValue = (DynamicObject) changData.getOldValue();
                // When the account is cleared, the assist column's visibility is rechecked and
                // nothing else changes. The row keeps its currency and assist-group data.
                if (newTargetAccount == null) {
                    visibleAssgrp("targetaccounts");
                    return;
                }
                long acctId = newTargetAccount.getLong("id"); // 新值
                // When the account is a parent or child of another row's account, the old account
                // is written back. That write re-enters this case with the old value.
                if (isContainAcct(acctId, rowIndex, "targetaccounts", "targetaccount")) {
                    getModel().setValue("targetaccount", oldValue, rowIndex);
                    return;
                }
                visibleAssgrp("targetaccounts");
                initCurrency(e, "targetaccounts");
                // A new account invalidates the row's assist group. Its cached and stored records
                // are removed immediately, not at save time.
                changedAcctClearAssist(rowIndex, "targetassgrp", "targetrowid");
                // 切换科目，重置摊销类型
                getModel().setValue("plantype", PlanType.FIXED.getValue(), rowIndex);
                break;
            // Same flow as the target account, but the destination row has no plan type to reset.
            case "destaccount":// 切换分录上的：对方科目，则清空对应的对方辅助资料
                setRowIdByChangAccount("destaccounts");
                DynamicObject newDestAccount = (DynamicObject) changData.getNewValue();
                DynamicObject oldDestAccount = (DynamicObject) changData.getOldValue();
                if (newDestAccount == null) {
                    return;
                }
                long destAcctId = newDestAccount.getLong("id"); // 新值
                // Rejects a parent or child of another destination row's account by writing back
                // the previous value.
                if (isContainAcct(destAcctId, rowIndex, "destaccounts", "destaccount")) {
                    getModel().setValue("destaccount", oldDestAccount, rowIndex);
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
                String newAmortStyle = changData.getNewValue().toString();
                String oldAmortStyle = changData.getOldValue().toString();
                // Custom style builds its own per-period rows and does not use the period-amount
                // logic below, so the case ends early.
                if (AmortStyle.CUSTOME.getValue().equals(newAmortStyle)) {
                    // 切换到自定义摊销
                    customAmortHandle();
                    break;
                }
                // Leaving custom style discards all custom policy rows, because other styles
                // derive amounts per period instead.
                if (AmortStyle.CUSTOME.getValue().equals(oldAmortStyle)) {
                    m.deleteEntryData("custompolicies");
                }

                // 未开始待摊，才允许修改摊销方式，已经开始待摊，修改提示
                String status = (String) this.getModel().getValue("status");
                // rollBackValue writes the old style back with isDataChanged cleared, so the
                // reverted value does not run this case again.
                if (AmortStyle.DATE.getValue().equals(oldAmortStyle) && AmortStyle.FIXED.getValue().equals(status)) {
                    rollBackValue("amortstyle", oldAmortStyle,
                            ResManager.loadKDString("按日期摊销，完全摊销之前不允许修改摊销方式。", "VoucherAmortSchemeEdit_3", "fi-gl-formplugin"));
                    return;
                }
                if (AmortStyle.DATE.getValue().equals(newAmortStyle)) {
                    // 摊销方式选择“日期摊销”时，按日期范围重新计算
                    setDateRangeFilter(true);
                    dateRangeChangeEvent();
                    // In date style the begin and end dates are first reset to the start period,
                    // which recomputes planperiod. The per-period and current-period amounts are
                    // then derived from that planperiod.
                    changePeriodAmortAmount();
                    setCurAmortAmount();
                } else {
                    // 待摊期间必填，值域为大于0的整数：因此，按照这种逻辑：1. 取出值，2. 强转整数，再判断待摊期间值和强转值是否相等？
                    BigDecimal periodDecimalVal = (BigDecimal) this.getModel().getValue("planperiod");
                    // 强转整数
                    int truncatedPeriod = periodDecimalVal.intValue();
                    BigDecimal truncatedPeriodVal = new BigDecimal(truncatedPeriod);
                    // When switching to a non-date style, a fractional count left over from date
                    // style is truncated. For example, 2.4 becomes 2, and that write re-enters the
                    // planperiod case, which recalculates the amounts.
                    if (periodDecimalVal.compareTo(truncatedPeriodVal) != 0) {
                        getModel().setValue("planperiod", truncatedPeriodVal);
                    } else {
                        changePeriodAmortAmount();
                    }
                }
                break;
            // A new start period resets the date range in date style and moves the custom rows
            // onto periods counted from the new start.
            case "startperiod":
                setDateRangeFilter(true);
                if (AmortStyle.isCustome(amortStyleVal)) {
                    amendCustomAmort();
                }
                break;
            case "begindate":
                // 管控开始日期不能大于开始期间的结束日期
                DynamicObject dyStartPeriod = (DynamicObject) this.getModel().getValue("startperiod");
                // A begin date cannot be checked without a start period, so it is cleared. The
                // clearing write is suppressed, so this case does not run again.
                if (dyStartPeriod == null) {
                    rollBackValue("begindate", null, ResManager.loadKDString("请先选择开始期间", "VoucherAmortSchemeEdit_4", "fi-gl-formplugin"));
                    break;
                }
                Date NewValue = (Date) changData.getNewValue();
                Date dateEnd = dyStartPeriod.getDate("enddate");
                // A begin date later than the start period's end date is rejected. For example, a
                // date one day after that end date reverts to the previous value.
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
                if (!PlanType.FIXED.getValue().equals(planType)){
                    //不是固定汇率，不执行汇率值变更逻辑
                    return;
                }
                //固定汇率金额回写
                BigDecimal newRate = (BigDecimal)changData.getNewValue();
                BigDecimal oldRate = (BigDecimal)changData.getOldValue();
                // The current local amount is captured before anything is written, so a failed
                // check can restore it exactly.
                BigDecimal targetLocalBeforeRate = (BigDecimal) m.getValue("targetlocal", rowIndex);
                m.beginInit();
                BigDecimal targetAmountVal = (BigDecimal)m.getValue("planamount", rowIndex);
                // The local amount is recalculated under init so the check sees it without
                // triggering the targetlocal case. For example, planamount 100 with the rate going
                // from 6.5 to 7 gives 700.
                m.setValue("targetlocal", targetAmountVal.multiply(newRate),rowIndex);
                boolean isCorrectAmt = checkTargetAmountValidity(isCustomAmortStyle);
                // On failure, both rate and local amount are restored while init is still on, and
                // the two cells are refreshed by hand because the writes raised no events.
                if (!isCorrectAmt){
                    //账面校验不通过，提示并回写
                    m.setValue("rate",oldRate,rowIndex);
                    m.setValue("targetlocal", targetLocalBeforeRate, rowIndex);
                    m.endInit();
                    getView().updateView("rate",rowIndex);
                    getView().updateView("targetlocal",rowIndex);
                    getView().showTipNotification(
                            ResManager.loadKDString("每期摊销金额不能大于剩余的摊销金额", "VoucherAmortSchemeEdit_2", "fi-gl-formplugin"), 6000);
                }else {
                    // 回写待摊本位币
                    m.setValue("targetlocal", targetLocalBeforeRate, rowIndex);
                    // On success, the old local amount is restored silently before init ends. The
                    // evented write that follows then changes targetlocal from its old value, so
                    // the targetlocal case moves totalamount by the difference, for example 650 to
                    // 700 adds 50.
                    m.endInit();
                    m.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);
                }
                break;
            case "plandirection":
                logger.info("PLAN_DIRECTION in:");

                // Every row's plandirection is aligned without events, which avoids re-entering
                // this case once per row.
                updateWithoutPropertyChanged(() -> {
                    IntStream.range(0, getModel().getEntryEntity("targetaccounts").size())
                            .forEach((index) -> {
                                getModel().setValue("plandirection", changData.getNewValue(), index);
                            });
                });
                // 同步待摊金额方向
                IntStream.range(0, getModel().getEntryEntity("targetaccounts").size())
                        .forEach(i -> {
                            // Each negation is an evented write, so every row runs the planamount
                            // case and its local amount and totalamount follow the sign change.
                            getModel().setValue("planamount",
                                    ((BigDecimal)getModel().getValue("planamount", i)).negate(), i);
                        });
                // Detail rows are negated too, so the breakdown keeps the same sign as the plan
                // amounts.
                VoucherAmortSchemeUtils.negateAllDetailEntry(getModel().getEntryEntity("detailentry"));
                // Editability is applied again per row after the bulk change, then both entries
                // are redrawn.
                enableTargetOriAndRate();
                getView().updateView("targetaccounts");
                getView().updateView("detailentry");
                break;
            case "destdirection":
                BigDecimal destamount = (BigDecimal) getModel().getValue("destamount", rowIndex);
                BigDecimal destlocal = (BigDecimal) getModel().getValue("destlocal", rowIndex);

                // The changed row's original and local amounts flip sign with its direction.
                destamount = destamount.multiply(new BigDecimal(-1));
                destlocal = destlocal.multiply(new BigDecimal(-1));

                getModel().setValue("destamount", destamount, rowIndex);
                getModel().setValue("destlocal", destlocal, rowIndex);

                // 对方科目方向要保持同步
                DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
                // The new direction is copied to every other row. Each copy re-enters this case
                // for that row and negates its amounts. The equality check then skips rows that
                // already match, which ends the chain.
                for (int i = 0; i < destColl.size(); i++) {
                    if (i == rowIndex) {
                        continue;
                    }
                    if (!Objects.equals(getModel().getValue("destdirection", i), changData.getNewValue())) {
                        getModel().setValue("destdirection", changData.getNewValue(), i);
                    }
                }

                break;
            // An empty string means the editor was cancelled or the text was cleared, so the row's
            // cached and stored assist-group records are removed. changedAcctClearAssist also
            // writes an empty string, so an account change also passes through here.
            case "destassgrp":// 对方辅助资料 选项界面点击取消，触发清空状态下的监听
                if (changData.getNewValue().equals("")) {
                    deleteAssgrp("destaccounts", new int[] {rowIndex});
                }
                break;
            case "targetassgrp":
                if (changData.getNewValue().equals("")) {
                    deleteAssgrp("targetaccounts", new int[] {rowIndex});
                }
                // Applies the plan type again without zeroing planamount, so a balance-based or
                // voucher-based amount is loaded again for the new assist-group selection.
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
            // Rate and plan amount are editable only on rows whose plan type is PlanType.FIXED.
            // Other types derive them from balances or vouchers.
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
        // Decides whether the planned amounts still cover what has already been amortized. In
        // non-custom style, it compares the header amortamount with the sum of targetlocal. In
        // custom style, it compares the camount of custom rows marked "1" in isgenvoucher with the
        // sum of planamount. For example, 500 already amortized against rows totalling 300 + 150 =
        // 450 returns false.
        BigDecimal oriAmtAmortDone, localAmtAmortDone, amortInTotal;
        oriAmtAmortDone = BigDecimal.ZERO;
        localAmtAmortDone = BigDecimal.ZERO;
        amortInTotal = BigDecimal.ZERO;
        BigDecimal amortAmountVal = (BigDecimal)getModel().getValue("amortamount");
        localAmtAmortDone = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
        // 若是自定义摊销,则需要统计其自定义分录状态为已生成的原币金额与表单原币金额比较
        if (isCustomStyle) {
            // Only rows marked "1" in isgenvoucher count as already amortized. beforeBindData sets
            // that mark when a policy exists for the row's period.
            oriAmtAmortDone = getModel().getEntryEntity("custompolicies").stream()
                    .map(e -> "1".equals(e.getString("isgenvoucher")) ? e.getBigDecimal("camount") : BigDecimal.ZERO)
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        // Custom rows hold original-currency amounts, so in custom style they are compared with
        // planamount. Otherwise the local amounts are compared.
        String fieldToCompare = isCustomStyle ? "planamount" : "targetlocal";
        amortInTotal = getModel().getEntryEntity("targetaccounts").stream()
                .map(e -> e.getBigDecimal(fieldToCompare)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // intValue() truncates toward zero, so a done amount such as 0.5 counts as zero and the
        // check is skipped. For custom style, when no voucher row is generated, the
        // original-currency sum stays zero, so the method returns true.
        if ((isCustomStyle ? oriAmtAmortDone : localAmtAmortDone).intValue() == 0) {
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
        // The row count needed is the remaining periods plus the periods already amortized. For
        // example, planperiod 4 and amortperiod 2 need 6 rows.
        int periodNumberOngoing = ((BigDecimal)model.getValue("planperiod")).intValue();
        int periodNumberDone = ((BigDecimal)model.getValue("amortperiod")).intValue();// 已摊销期间
        int periodNumberInTotal = periodNumberOngoing + periodNumberDone;
        int curPeriodNumber = model.getEntryRowCount("custompolicies");
        Long startperiod = (Long) model.getValue("startperiod_id");
        Long orgId = (Long) model.getValue("org_id");
        Long bookTypeId = (Long) model.getValue("accountbooks_id");
        // 先判断当前期间可用期间数是否小于当前已填写的
        QFBuilder qfBuilder = new QFBuilder();
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // Candidate periods are the book's period type from the start period's id onward,
        // excluding adjustment periods, ordered by id and capped at the needed count.
        qfBuilder.add("periodtype", "=", accountBookInfo.getPeriodTypeId()).add("id", ">=", startperiod)
                .add("isadjustperiod", "=", "0");
        DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(), "id",
                periodNumberInTotal);
        // Too few defined periods leaves the rows untouched and shows a tip, because some rows
        // would have no period.
        if (periodColl.size() < (periodNumberInTotal)) {
            this.getView().showTipNotification(ResManager.loadKDString("待摊期间数小于当期之后可用的期间数，请维护足够的期间。", "VoucherAmortSchemeEdit_38", "fi-gl-formplugin"));
            return;
        }
        // Rows are inserted and removed without events so that setting cperiod does not run the
        // property logic row by row.
        model.beginInit();// 开始不触发propertyChange事件
        // Missing rows are added from the current count upward. Each row gets the period at the
        // same position in the query result. For example, 3 existing rows and 6 needed adds rows 3
        // to 5 with the 4th to 6th periods.
        IntStream.range(curPeriodNumber, periodNumberInTotal).forEach(indexToInsert -> {
            model.insertEntryRow("custompolicies", indexToInsert);
            model.setValue("cperiod", periodColl.get(indexToInsert).getLong("id"), indexToInsert);
        });

        // 移除多余的行
        int[] rowIndexToRemove = IntStream.range(periodNumberInTotal, curPeriodNumber).toArray();
        // Surplus rows are removed from the needed count upward. IntStream.range is empty when the
        // bounds don't fit, so only one of the insert and delete steps does anything.
        model.deleteEntryRows("custompolicies", rowIndexToRemove);
        model.endInit();// 结束更新
        this.getView().updateView("custompolicies");
    }

    /**
     * 切换自定义摊销时,先清空对方科目金额,本期摊销金额,每期摊销金额
     */
    private void customAmortPreHandle() {
        // Prepares the destination rows for custom style by zeroing both amounts on every row
        // whose desttype is not "2" and setting its desttype to 1. The rows are changed directly,
        // without property events, so the grid must be refreshed by hand.
        IDataModel model = this.getModel();
        DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
        destaccounts.forEach(v -> {
            // Rows with desttype "2" keep their amounts and type.
            if ("2".equals(v.getString("desttype"))) {
                return;
            }
            v.set("destamount", BigDecimal.ZERO);
            v.set("destlocal", BigDecimal.ZERO);
            v.set("desttype", 1);
        });
        this.getView().updateView("destaccounts");
        // These header writes do raise events, so the periodamortamount case runs and
        // redistributes zero across the destination rows.
        model.setValue("periodamortamount", BigDecimal.ZERO);
        this.getView().updateView("periodamortamount");
        model.setValue("curamortamount", BigDecimal.ZERO);
        this.getView().updateView("curamortamount");
    }

    /**单据金额变化
     * @param changeData
     */
    private void destAmountChange(ChangeData changeData){
        // Turns a user-entered destination original amount into the row's local amount and
        // percentage of the current period's amount. The ratio is written silently so no
        // recalculation loop starts.
        final int rowIndex = changeData.getRowIndex();
        final boolean isCustomAmortStyle = AmortStyle.isCustome((String) getModel().getValue("amortstyle"));
        final IDataModel model = getModel();  // 整个实体
        final DynamicObjectCollection destEntryEntry = model.getEntryEntity("destaccounts");

        // Editing the last row clears the destTypeCash flag, which ends the phase started by
        // afterAddRow.
        boolean isLastRow = (rowIndex + 1) == model.getEntryRowCount("destaccounts");
        if(isLastRow){
            putDestTypeCash(null); // 最后一行则把缓存置为null
        }

        //分录类型为比例或缓存标记为true时不处理
        if(VoucherAmortConstant.DestType.RATIO.getValue().equals(model.getValue("desttype",rowIndex)) || "true".equals(getDestTypeCash())){
            return;
        }

        // The flag is cleared before it is tested, so an edit on the last row always gets past the
        // flag check. Ratio-type rows keep their ratio as the source of truth and are not
        // recalculated here.
        BigDecimal newValue = (BigDecimal)changeData.getNewValue();
         // 当前期间的摊销金额
        final BigDecimal amortAmtOnCurPeriod = getAmortAmtOnCurPeriod(isCustomAmortStyle);

        // 本位币汇率处理
        BigDecimal changedRowExchangeRatio = getRatio(rowIndex);
        // getRatio already falls back to 1, so this guard covers only a null return.
        if(null == changedRowExchangeRatio){
            changedRowExchangeRatio = BigDecimal.ONE;
        }
        final BigDecimal changedRowOriAmt = newValue;
        // Local amount = entered amount x rate, to 4 places. For example, 100 at rate 7.1 gives
        // 710.0000.
        final BigDecimal changedRowLocalAmt = changedRowOriAmt.multiply(changedRowExchangeRatio).setScale(4, RoundingMode.HALF_UP);

        // 当行比例的计算
        // 当前行的比例等于 【当前行的本位币金额】除以 【摊销金额（当前摊销期间的摊销金额）】
        // 如果当前期间摊销金额为零，则结果为零
         // (本位币金额 / 摊销金额) * 100 * 系数
        final BigDecimal changedRowRatio = amortAmtOnCurPeriod.compareTo(BigDecimal.ZERO) == 0 ?
                BigDecimal.ZERO : changedRowLocalAmt.divide(amortAmtOnCurPeriod, 4, RoundingMode.HALF_UP).multiply(oneHundred).multiply(getCof());
        // The ratio is the local amount over the period amount, as a percentage, with its sign
        // flipped by getCof when the plan and destination directions match. For example, 250
        // against 1000 gives 25.0000, or -25.0000 when the directions match. A zero period amount
        // gives a ratio of 0 instead of a division error.
        final DynamicObject changedRow = destEntryEntry.get(rowIndex);
         // 本位币金额合计(当前行的本位币金额用当前最新的值进行计算)
        final BigDecimal transInAmountInTotal = destEntryEntry.stream().map(transInRow -> changedRow == transInRow ?
                changedRowLocalAmt : transInRow.getBigDecimal("destlocal"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 行上的【比例】赋值
        model.beginInit();
        // Both values are written under init so the destratio and destlocal cases don't re-enter.
        // The cells are then refreshed by hand.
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
        // In non-custom style, every period amortizes periodamortamount. In custom style, the
        // current period is taken as the first row not yet marked as generated. When every row is
        // generated, the amount is zero.
        if(!isCustomAmortStyle){
            return (BigDecimal)getModel().getValue("periodamortamount");
        }
        // Row order decides which amount is used. amendCustomAmort sorts rows by period id, which
        // puts the earliest ungenerated period first.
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
        // With isRateChange set, the plan amount is zeroed first, through an evented write, so an
        // amount in the old currency or of the old type is not kept.
        if(isRateChange) {
            getModel().setValue("planamount", BigDecimal.ZERO, index);
        }
        //清除只读
        boolean isEnable = false;
        //获取计划类型
        PlanType value = PlanType.getType(getModel().getValue("plantype",index).toString());

        // PlanType.FIXED leaves the rate and amount for the user to enter. ENDLOCAL fills them
        // from the account balance. VOUCHER fills them later from the vouchers chosen in the list,
        // through closedCallBack.
        switch (value){
            //固定汇率
            case FIXED:
                isEnable = true;
                getView().setEnable(Boolean.TRUE, index, new String[]{"rate"});
                break;
            //现有余额
            case ENDLOCAL:
                // Balance-based amounts are derived, so the rate is locked after they are loaded.
                getBalanceAmount(index);
                getView().setEnable(Boolean.FALSE, index, new String[]{"rate"});
                break;
            //凭证金额
            case VOUCHER:
                Object account = getModel().getValue("targetaccount", index);
                if (null != account) {
                    // The voucher list opens only once an account is chosen, because its filter
                    // needs the account's master id.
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
        // Rebuilds the row's detail breakdown from the book's current-period closing balance for
        // the row's account, currency and assist groups. The row's plan amount, local amount and
        // rate are then set from the totals.
        removeDetailEntry(index);
        IDataModel model = getModel();
        QueryParam param = new QueryParam();
        DynamicObject dyAccount = (DynamicObject) model.getValue("targetaccount", index);
        // The detail rows are removed before this check, so a row without an account ends up with
        // no detail rows.
        if(dyAccount==null) return;// 不往下执行
        // Only leaf balances are queried and zero balances are dropped, so every detail row
        // created carries a non-zero balance.
        param.setAccountFilter(new QFilter("id", "=", dyAccount.getPkValue()));
        param.setCurrencyIds(new Long[] { (Long) getModel().getValue("targetcurrency_id", index) });
        param.setOnlyLeafAcctBal(true);
        param.setZeroBalNoDisplay(true);
        GlFormUtil.getAssgrpsByRowid((String) model.getValue("targetrowid", index), getPageCache()).ifPresent(param::setAssGrpIds);
        Long orgIds = (Long) model.getValue("org_id");
        Long bookTypeId = (Long) model.getValue("accountbooks_id");
        long accountTableId = getAccountTableId(orgIds, bookTypeId);
        // The period range is the book's current period on both ends, so the result is that
        // period's closing balance.
        long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgIds, bookTypeId);
        Long endPeriodId = beginPeriodId;
        String plandirection = model.getValue("plandirection", index).toString();
        // The try-with-resources block closes the DataSet even when a row fails to convert.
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
                    // With plan direction "1", both balances flip sign, matching the voucher path
                    // in closedCallBack.
                    if (StringUtils.equals("1", plandirection)) {
                        endfor = endfor.negate();
                        endlocal = endlocal.negate();
                    }
                    createDetailEntry(index, next.getLong("account"), next.getLong("assgrp"), endfor,endlocal);
                    totalOri = totalOri.add(endfor);
                    totalLoc = totalLoc.add(endlocal);
                }
                // The totals give the rate, for example local 1050 over original 150 = 7.0000. A
                // zero original total leaves the rate unchanged.
                model.setValue("planamount", totalOri, index);
                model.setValue("targetlocal", totalLoc, index);
                if (totalOri.compareTo(BigDecimal.ZERO) != 0) {
                    model.setValue("rate", totalLoc.divide(totalOri, 4, RoundingMode.HALF_UP), index);
                }
            } else {
                // ThreadCache holds the flag only for the current request, so when several rows
                // are recalculated in one round trip, the empty-balance tip appears once.
                Object showTip = ThreadCache.get("getBalanceAmount_showTip");
                if (null == showTip) {
                    getView().showTipNotification(ResManager.loadKDString("该维度组合下没有期末余额，请重新选择。",
                        "VoucherAmortSchemeEdit_72", "fi-gl-formplugin", new Object[0]));
                    ThreadCache.put("getBalanceAmount_showTip", "true");
                }
                // With no balance, both amounts become zero rather than keeping stale figures.
                model.setValue("planamount", BigDecimal.ZERO, index);
                model.setValue("targetlocal", BigDecimal.ZERO, index);
            }
        }
    }

    /**
     * Returns the account table of the book for this org and book type. It returns 0 when no such
     * book exists, which the balance query then receives as the table id.
     */
    private long getAccountTableId(long orgId, long bookTypeId) {
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        long accounttableId = 0;
        try (DataSet set = QueryServiceHelper.queryDataSet("BalanceService", "gl_accountbook",
                "accounttable.id accounttableId", new QFilter[] { orgFilter, bookFilter }, null)) {
            Iterator<Row> it = set.iterator();
            // Only the first matching book is used. An org and book type identify one book.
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
        // Opens the voucher list for the row's account and shows the matching vouchers for the
        // user to pick from. The selection comes back through closedCallBack under the "plantype"
        // action id.
        DynamicObject dyObj = (DynamicObject) getModel().getValue("targetaccount", index);
        Long masterId = dyObj.getLong("masterid");
        // The list is opened with multi-select on, so several vouchers can be added together.
        // Their entries are summed in closedCallBack.
        ListShowParameter list = ShowFormHelper.createShowListForm("gl_voucherlistf7", true, 2, true);
        QFBuilder qfBuilder = new QFBuilder();
        // Filtering on the account's master id finds vouchers posted to any version of the
        // account. Vouchers with bill status "A" or "D" are left out.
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
        // Sets planperiod to the number of periods, with fractions for partial periods, covered by
        // the begin and end dates. Setting it fires the planperiod case, which in date style keeps
        // the fraction and recalculates the amounts.
        Date dateBegin = (Date) getModel().getValue("begindate");//摊销开始日期
        Date dateEnd = (Date) getModel().getValue("enddate");//摊销结束日期
        AccountBookInfo bookInfo = getBookByOrg();
        // Missing dates or a missing book leave planperiod unchanged.
        if (dateBegin == null || dateEnd == null || bookInfo == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
         // 会计期间 需要验证
        DynamicObject startPeriod = GLUtil.getPeriodByDate(dateBegin, bookInfo.getPeriodTypeId());
        // Each date must fall in a defined period of the book's period type. Otherwise a tip names
        // the year to set up.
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
            DynamicObjectCollection policies = getModel().getDataEntity(true).getDynamicObjectCollection("policies");
            // For status "2", the count starts the day after the latest amortized period's end, in
            // the period after the start period. Only the first policy row is used as the latest
            // one.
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
            // Within one period, the fraction is days covered over days in the period. For
            // example, 15 of 30 days gives 0.5.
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
            // Across periods, the count is the covered fraction of the first period, plus the
            // fraction of the last, plus the full periods between them (period count minus 2). For
            // example, 10/31 + 15/30 + 2 gives about 2.82.
            getModel().setValue("planperiod", beginTotalPeriod + endTotalPeriod + (periodIds.size() - 2));
        }
    }

    private long diffDays(Date dtBegin, Date dtEnd) {
        // Inclusive day count from whole-day millisecond division. The same date on both ends
        // gives 1, and consecutive dates give 2.
        return (dtEnd.getTime() - dtBegin.getTime()) / 1000 / 3600 / 24 + 1;
    }

    /**
     * Shows the message, then writes a header value back with the propertyChanged handler
     * disabled, so the rollback itself is not validated or recalculated. It writes only header
     * fields, with no row index.
     */
    private void rollBackValue(String key, Object value, String message) {
        getView().showTipNotification(message);
        isDataChanged = false;
        getModel().setValue(key, value);
        isDataChanged = true;
    }

    /**
     * Writes a row value with events off, then redraws the cell, which would otherwise not show
     * the silent change.
     */
    private void initModelValue(String key, Object value, int index) {
        getModel().beginInit();
        getModel().setValue(key, value, index);
        getModel().endInit();
        getView().updateView(key, index);
    }

    /**
     * In date style, the date range picker cannot go before the start period's begin date, and the
     * range becomes mandatory. Other styles make it optional.
     */
    private void setDateRangeFilter(boolean isPropertyChanged) {
        IDataModel model = getModel();
        DynamicObject dyStartPeriod = (DynamicObject) model.getValue("startperiod");
        String style = (String) model.getValue("amortstyle");
        DateRangeEdit dateRangeEdit = getView().getControl("daterange");
        if (AmortStyle.DATE.getValue().equals(style)) {
            if (dyStartPeriod != null) {
                Date dateBegin = dyStartPeriod.getDate("begindate");
                Date dateEnd = dyStartPeriod.getDate("enddate");
                dateRangeEdit.setMinDate(dateBegin);
                // Only a user-driven change resets the dates to the whole start period.
                // afterBindData passes false so loaded dates are kept.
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
     * Drops a row's assist group: the display text, the cached serialized value, and the stored
     * gl_finalprocess_assgrp records for this org and row id. The records are deleted right away,
     * not when the bill is saved.
     */
    private void changedAcctClearAssist(int index, String assgrpKey, String rowIdKey) {
        IDataModel model = getModel();
        //清除辅助核算摘要
        model.setValue(assgrpKey, "", index);
        String rowIdVal = (String) model.getValue(rowIdKey, index);
        QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
        // Uses the row id read before the delete. After this call, getAssgrpValue finds nothing
        // for the row until a new assist group is chosen.
        getPageCache().remove(rowIdVal);
        QFilter fassgrpRow = new QFilter("assgrprow", "=", rowIdVal);
        DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
    }

    /**
     * Gives every row of the entry that still lacks a row id a fresh UUID. The row id links a row
     * to its cached assist group, its stored gl_finalprocess_assgrp records and its detail rows,
     * so it must exist before any of those are created.
     */
    private void setRowIdByChangAccount(String entryKey) {
        IDataModel model = getModel();
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        String rowIdKey = "targetaccounts".equals(entryKey) ? "targetrowid" : "destrowid";
        int i = 0;
        for (DynamicObject row : coll) {
            String rowId = row.getString(rowIdKey);
            if (StringUtils.isBlank(rowId)) {
                model.setValue(rowIdKey, genRowId(), i);
            }
            i++;
        }
    }

    /**
     * Picks a default currency for the row whose account just changed. The header currency is used
     * when the account accepts it. Otherwise the first currency in the account's currency list is
     * used.
     */
    private void initCurrency(PropertyChangedArgs e, String typeEntry) {
        IDataModel m = getModel();
        String currencyKey;
        if ("targetaccounts".equals(typeEntry)) {
            currencyKey = "targetcurrency";
        } else {
            currencyKey = "destcurrency";
        }
        if (e.getChangeSet().length > 0) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
            // 为空时，直接返回
            if (null == accoutDyn) {
                return;
            }
            // The header currency is preferred. For example, when the header currency is in the
            // account's list it is chosen, and when it is not, the first currency in the list is
            // chosen.
            long curId = (Long) m.getValue("currency_id");
            int index = e.getChangeSet()[0].getRowIndex();
            // This always enables the targetcurrency cell of the changed row, even when the change
            // came from the destination entry.
            getView().setEnable(true, index, new String[] { "targetcurrency" });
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
                // Accounts in modes other than "descurrency" accept the header currency as it is.
                if (ids.contains(curId)) {
                    m.setValue(currencyKey, curId, index);
                } else {
                    // 取科目币别分录中的第一个币别
                    m.setValue(currencyKey, ids.get(0), index);
                }
            } else {
                m.setValue(currencyKey, curId, index);
            }
        }
    }

    /**
     * Blocks choosing an account that is a parent or child of one already chosen on another row of
     * the same entry. It returns true after showing a tip, and the caller then restores the old
     * account. An empty account (id 0) is never blocked.
     */
    private boolean isContainAcct(long acctId, int rowIndex, String entryKey, String acctKey) {
        if(acctId == 0) {
            return false;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection acctColl = model.getEntryEntity(entryKey);
        HashSet<Long> selectedAcctIds = new HashSet<>();
        for(int i = 0; i < acctColl.size(); i++) {
            if(i != rowIndex) {
                DynamicObject dyn = acctColl.get(i);
                long id = dyn.getLong(acctKey + "_id");
                if(id != 0) {
                    selectedAcctIds.add(id);
                }
            }
        }
        HashSet<Long> selectedLeafAcctIds = new HashSet<>();
        // The other rows' accounts are expanded through GLUtil.getLeafIds. When the new account is
        // among the results, a tip says the parent account is already present.
        GLUtil.getLeafIds(selectedAcctIds, selectedLeafAcctIds, false);
        if(selectedLeafAcctIds.contains(acctId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已有该科目的父科目", "VoucherAmortSchemeEdit_9", "fi-gl-formplugin", new Object[0]));
            return true;
        }

        HashSet<Long> currentAcctIds = new HashSet<>();
        currentAcctIds.add(acctId);
        HashSet<Long> currentLeafIds = new HashSet<>();
        // The new account is expanded the same way. When another row's account is among the
        // results, a tip says a child account is already present.
        GLUtil.getLeafIds(currentAcctIds, currentLeafIds, false);

        for(Long id : selectedAcctIds) {
            if(currentLeafIds.contains(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("已有该科目的子科目", "VoucherAmortSchemeEdit_10", "fi-gl-formplugin",
                        new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to a destination ratio edit by checking the ratio total and writing the row's
     * destination amount from the current policy row's amount. Rows of DestType.AMOUNT are left
     * alone unless the destTypeCash flag is "true".
     */
    private void policiesRatioChange(ChangeData changeData, String key, String entryKey) {
        BigDecimal newRatio = (BigDecimal) changeData.getNewValue();
        BigDecimal oldRatio = (BigDecimal) changeData.getOldValue();
        IDataModel model = this.getModel();
        int curIndex = changeData.getRowIndex();
        int lastIndex = curIndex + 1;
        // As in destAmountChange, editing the last row clears the flag before it is tested.
        if(lastIndex == model.getEntryRowCount("destaccounts")) {
            putDestTypeCash(null);
        }
        if(VoucherAmortConstant.DestType.AMOUNT.getValue().equals(this.getModel().getValue("desttype", curIndex))
                && !"true".equals(getDestTypeCash())) {
            return;
        }

        String amountKey = "";

        if(key.equals("destratio")) {
            amountKey = "destamount";
            policiesRatioDeal(curIndex, newRatio, oldRatio, key, amountKey, entryKey);

            int policiesIndex = model.getEntryCurrentRowIndex("policies");
            BigDecimal total = (BigDecimal) this.getModel().getValue("amount", policiesIndex);
            total = total != null ? total : BigDecimal.ZERO;
            // Amount = policy amount x ratio / 100. The ratio is rounded to 4 places first, and
            // the division keeps that scale. For example, 33.3333 gives 0.3333, so an amount of
            // 1000 gives 333.3000. This write then fires the destamount case.
            model.setValue(amountKey,
                    total.multiply(newRatio.setScale(4, 4).divide(oneHundred, RoundingMode.HALF_UP)), curIndex);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不能识别的比例", "VoucherAmortSchemeEdit_13", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * For save and submit, persists the cached assist groups, asks for confirmation when vouchers
     * already exist for the current period, and runs checkForSave. For glcreatevoucher, it checks
     * the custom periods and may ask which opened period to use. For autofill, it spreads the
     * destination ratios evenly.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // An operation is Save or Submit when its source has one of those types. Other operations
        // are matched by operate key below.
        if(args.getSource() != null && (args.getSource() instanceof Save || args.getSource() instanceof Submit)) {
            IDataModel model = this.getModel();
            List<DynamicObject> assgrpDynList = new ArrayList<>();
            List<String> cacheRowIdList = new ArrayList<>();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            String[] entrys = new String[] {"targetaccounts", "destaccounts"};
            for(String entry : entrys) {
                // The row id field comes from the entry key, for example "targetaccounts" gives
                // "targetrowid".
                String rowIdKey = entry.replace("accounts", "rowid");
                DynamicObjectCollection destColl = model.getEntryEntity(entry);
                for(DynamicObject row : destColl) {
                    String rowIdVal = row.getString(rowIdKey);
                    String strObj = this.getPageCache().get(rowIdVal);
                    if(!StringUtils.isBlank(strObj)) {
                        // Each cached string is turned back into a record and copied into a new
                        // object. The copy can then be saved as a new record after the old ones
                        // are deleted.
                        DynamicObject oldAssgrpDyn = GlFormUtil.fromDynamicString(strObj, entityType);
                        DynamicObject newExpDyn = newExpDyn(oldAssgrpDyn);
                        assgrpDynList.add(newExpDyn);
                        cacheRowIdList.add(rowIdVal);
                    }
                }
            }
            // Stored records for the cached row ids are removed before the copies are saved, so
            // each row id ends up with one record. These writes happen before checkForSave runs.
            if(!cacheRowIdList.isEmpty()) {
                QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
                QFilter fassgrpRow = new QFilter("assgrprow", "in", cacheRowIdList);
                DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] {forg, fassgrpRow});
            }
            if(!assgrpDynList.isEmpty()) {
                SaveServiceHelper.save(entityType, assgrpDynList.toArray(new DynamicObject[] {}));
            }
            // The "save" page-cache value is "yes" only on the save that confirmCallBack starts
            // after the user accepts. That save skips the question and goes straight to the
            // checks.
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
                        long period = dyn.getLong("period.id");
                        if(curPeriodId == period) {
                            showCheck = true;
                            break;
                        }
                    }
                    // A policy row for the book's current period means vouchers were already
                    // generated for it. The user is asked first, and this save is cancelled.
                    // confirmCallBack starts a new save when the user accepts.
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
                // In custom style, generation needs a custom row for the book's current period.
                // Otherwise it is cancelled with a tip.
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
            // When the scheme has opened periods to generate for, the user picks one from a list.
            // This operation is cancelled, and generation runs from closedCallBack with the chosen
            // period.
            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
            if(openedPeriods.size() > 0) {
                FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods,
                        new CloseCallBack(this, "openedperiod-closecallback"));
                args.setCancel(Boolean.TRUE);
            }
        } else if("autofill".equals(operate.getOperateKey())) {
            IDataModel model = this.getModel();
            DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
            int count = coll.size();
            // Each row gets 100 divided by the row count, rounded down to 2 places. The last row
            // takes what remains, so the ratios add up to exactly 100. For example, 3 rows give
            // 33.33, 33.33 and 33.34.
            BigDecimal ave = oneHundred.divide(new BigDecimal(count + ""), 2, 3);
            int i = 0;
            for(DynamicObject row : coll) {
                String rowId = row.getString("destrowid");
                if(StringUtils.isBlank(rowId)) {
                    model.setValue("destrowid", genRowId(), i);
                }
                // Every ratio is an evented write, so the destratio case recalculates each row's
                // amounts as it goes.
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
     * Save checks for custom style, in order: destination amounts are reset, currencies must
     * match, no custom amount may be zero, the custom row count must equal planperiod plus
     * amortperiod, periods may not repeat, and the custom amounts must add up to the planned
     * total. The first failure stops the check and returns false.
     */
    private boolean customAmortCheck(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        // customAmortPreHandle runs first, so even a save that then fails has its destination
        // amounts zeroed.
        customAmortPreHandle();
        if(!checkCurrency(args)) {
            return false;
        }
        DynamicObjectCollection custompolicies = model.getEntryEntity("custompolicies");
        // A custom row with camount exactly zero fails the save.
        if(custompolicies.stream().filter(v -> v.getBigDecimal("camount").compareTo(BigDecimal.ZERO) == 0).count() > 0) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊金额不能为空，请检查", "VoucherAmortSchemeEdit_20",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
        int periodNumberOngoing = ((BigDecimal) model.getValue("planperiod")).intValue();
        int periodNumberDone = ((BigDecimal) model.getValue("amortperiod")).intValue();
        int periodNumberInTotal = periodNumberOngoing + periodNumberDone;
        // For example, planperiod 4 with amortperiod 2 needs exactly 6 custom rows.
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
            // A period id seen earlier in the loop fails the save. The list lookup is linear,
            // which matters little at these row counts.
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

        DynamicObjectCollection targetaccounts = model.getEntryEntity("targetaccounts");
        for(final DynamicObject dyn : targetaccounts) {
            totalPlanAmount = totalPlanAmount.add(dyn.getBigDecimal("planamount"));
        }

        // The totals must match exactly in BigDecimal value. For example, plan amounts of 600 and
        // 400 require custom amounts totalling 1000.
        if(totalAmort.compareTo(totalPlanAmount) == 0) {
            return true;
        } else {
            setCancelInfo(args, ResManager.loadKDString("自定义摊销总金额不等于待摊销总金额，请检查。", "VoucherAmortSchemeEdit_23",
                    "fi-gl-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * Custom amortization needs a single currency. All target rows must share one currency, all
     * destination rows must share one, and when both entries have rows the two currencies must be
     * the same.
     */
    private Boolean checkCurrency(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        DynamicObjectCollection targetaccounts = model.getEntryEntity("targetaccounts");
        DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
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
        // An empty entry yields an empty set, so the cross-entry comparison runs only when both
        // entries have at least one row.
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
     * Save checks for non-custom styles: each policy period appears once, the policy ratios add up
     * to at most 100, and in date style with status "2" the end date is not before the latest
     * amortized period's end. These checks call args.setCancel directly instead of using
     * setCancelInfo.
     */
    private boolean noCustomAmortCheck(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        BigDecimal total = BigDecimal.ZERO;
        List<Long> list = new ArrayList<>();
        DynamicObjectCollection collection = model.getEntryEntity("policies");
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

        // Ratio totals are compared exactly. For example, 60 + 40.01 fails, while 60 + 40 passes.
        if(total.compareTo(oneHundred) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("摊销期间比例和不能超过100", "VoucherAmortSchemeEdit_27",
                    "fi-gl-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        // Only the first policy row is read as the latest amortized period, as in
        // dateRangeChangeEvent.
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
     * Treats two rows as duplicates only when they are different rows, identified by seq, with the
     * same account, the same currency and equal assist-group value sets.
     */
    private boolean compareEntry(DynamicObject entry1, DynamicObject entry2, String accountField, String currencyField,
            String rowidField) {
        boolean result = false;
        int seq1 = entry1.getInt("seq");
        int seq2 = entry2.getInt("seq");
        // The same seq means the same row compared with itself, which is never a duplicate.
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
     * Compares two rows' assist groups by dimension and value set. When either side has no assist
     * group, the result is false, so two rows without assist groups never count as duplicates.
     */
    private boolean compareAssgrp(String rowid1, String rowid2) {
        Map<String, Set<Object>> entries1 = getAssgrpValue(rowid1);
        Map<String, Set<Object>> entries2 = getAssgrpValue(rowid2);
        // A missing group or a different number of dimensions means the rows differ. Both branches
        // return false.
        if(entries1 == null || entries2 == null || entries1.size() != entries2.size()) {
            if(entries1 == null && entries2 == null) {
                return false;
            }
            return false;
        }
        // Each dimension must exist on both sides with the same values, ignoring order. For
        // example, {A:[1,2]} and {A:[2,1]} match.
        for(Map.Entry<String, Set<Object>> entry1 : entries1.entrySet()) {
            Set<Object> vals1 = entry1.getValue();
            Set<Object> vals2 = entries2.get(entry1.getKey());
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

    /**
     * Finds a row's assist group, first as the unsaved serialized value in the page cache and then
     * as the stored record for this org and row id. It returns the values per dimension as a map,
     * or null when neither source has one.
     */
    private Map<String, Set<Object>> getAssgrpValue(String cachekey) {
        IPageCache cache = this.getPageCache();
        String cacheStr = cache.get(cachekey);
        DynamicObject expDyn = null;
        if (StringUtils.isNotBlank(cacheStr)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            expDyn = GlFormUtil.fromDynamicString(cacheStr, entityType);
        }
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
                // Dimensions whose value entry is null are dropped, so they don't count toward the
                // size comparison in compareAssgrp.
                return (Map) finalProcessAssgrp.getFlex2values().entrySet().stream().filter(x -> x.getValue() != null)
                        .collect(Collectors.toMap(x -> x.getKey(), x -> ((FinalProcessAssgrp.AssgrpValues) x.getValue()).getValues()));
            }
        }
        return null;
    }

	/**
	 * The model's changed flag is cleared before the close continues, so the close does not stop
	 * on unsaved changes.
	 */
	@Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

	/**
	 * Balance-based rows load both amounts again from the ledger. Other rows derive the local
	 * amount as amount x rate, for example 120 x 7 = 840, through an evented write that updates
	 * totalamount.
	 */
	private void changeTargetLocalByTargetAmount(BigDecimal newVal, int rowIndex) {
		IDataModel model = this.getModel();
		PlanType value = PlanType.getType(this.getModel().getValue("plantype", rowIndex).toString());
		if (PlanType.ENDLOCAL == value) {
			this.getBalanceAmount(rowIndex);
		} else {
			BigDecimal rate = (BigDecimal) model.getValue("rate", rowIndex);
			model.setValue("targetlocal", newVal.multiply(rate), rowIndex);
		}
	}

	/**
	 * Recalculates the row's local amount after a currency change, using today's rate from the
	 * book's exchange rate table to the base currency. The base currency keeps a rate of 1.
	 */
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
		// When the currency is cleared, the old currency is written back. This write has no row
		// index.
		if (newId == 0 && oldId != 0) {
			model.setValue("targetcurrency", oldId);
		} else if (newId != baseCurrencyId) {

			newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, newId, baseCurrencyId, newDate);
		}
		// When no rate exists, a tip is shown, the row falls back to the base currency, and the
		// local amount becomes zero.
		if (newRate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
			model.setValue("targetcurrency", baseCurrencyId, rowIndex);
			newRate = BigDecimal.ZERO;
		}
		model.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);

	}

	/**
	 * Only average and date styles derive the per-period amount. Fixed and custom styles keep the
	 * amount the user entered.
	 */
	private void changePeriodAmortAmount() {
		IDataModel model = this.getModel();

		String amortTypeVal = (String) model.getValue("amortstyle");
		if (AmortStyle.AVERAGE.getValue().equals(amortTypeVal) || AmortStyle.DATE.getValue().equals(amortTypeVal)) {
			BigDecimal total = (BigDecimal) model.getValue("totalamount");
			total = total != null ? total : BigDecimal.ZERO;
			BigDecimal amortAmountVal = (BigDecimal) model.getValue("amortamount");
			amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
			BigDecimal periodCount = (BigDecimal) model.getValue("planperiod");
			if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
				// Per-period amount = (total - already amortized) / planperiod, rounded half-up to
				// the scale of amortamount. For example, (1000.00 - 400.00) / 3 gives 200.00.
				BigDecimal periodAmount = total.subtract(amortAmountVal).divide(periodCount,amortAmountVal.scale(),RoundingMode.HALF_UP);
				model.setValue("periodamortamount", periodAmount);
			}else {
				// A count of zero or less returns the whole total, which avoids dividing by zero.
				model.setValue("periodamortamount", total);
			}
		}

	}

	/**
	 * Date style only. Sets curamortamount, the amount for the book's current period. In the last
	 * period it is whatever remains, or the recorded policy amount once the scheme is finished. In
	 * earlier periods it is the per-period amount times the fraction of a period that falls in the
	 * current period.
	 */
	private void setCurAmortAmount() {
		IDataModel model = this.getModel();

		String amortTypeVal = (String) model.getValue("amortstyle");
		if (!AmortStyle.DATE.getValue().equals(amortTypeVal)) {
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
		// When the current period is the end period, this period takes the whole remainder.
		if (curPeriodId.equals(endPeriodId)) {
			// 当前月:已完结取策略
			String status = (String) this.getModel().getValue("status");
			// For status "3", the amount comes from the policy row for the current period. When no
			// such row exists, curamortamount is left unchanged.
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
			// For example, a total of 1000 with 800 amortized leaves 200 for the last period.
			BigDecimal unAmortAmountVal = total.subtract(amortAmountVal);
			model.setValue("curamortamount", unAmortAmountVal);

		} else {
			BigDecimal periodAmt = (BigDecimal) model.getValue("periodamortamount");
			// The fraction comes from VoucherAmortSchemeUtils. For example, a per-period amount of
			// 300 and a fraction of 0.5 give 150.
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
		// Recalculates one destination row's amounts from its ratio and the period amount. The
		// rate converts from the row currency to the base currency. A row without a currency
		// returns before anything is written.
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
		if (currencyId == 0) {
			newRate = BigDecimal.ZERO;
			return;
		}
		if (currencyId != baseCurrencyId) {
			newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
		}
		String amortTypeVal = (String) model.getValue("amortstyle");
		// In date style, the current-period amount is split. In other styles, the per-period
		// amount is split.
		BigDecimal periodAmountVal = AmortStyle.DATE.getValue().equals(amortTypeVal) ? (BigDecimal) model.getValue("curamortamount") : (BigDecimal) model.getValue("periodamortamount");
		// When no rate exists, a tip is shown, the currency is cleared, and the amount to split
		// becomes zero with a rate of 1, so the row ends up with zero amounts.
		if (newRate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
			model.setValue("destcurrency", null, rowIndex);
			periodAmountVal = BigDecimal.ZERO;
			newRate = BigDecimal.ONE;
		}
		// When the plan and destination directions match, the amount is split with a negative
		// sign, consistent with getCof and changeRatioOrAmount.
		if (isDirectionConsistent()) {
			periodAmountVal = periodAmountVal.multiply(new BigDecimal(-1));
		}
		int entryCount = model.getEntryRowCount("destaccounts");
		BigDecimal destAmountVal = BigDecimal.ZERO;
		BigDecimal destLocalVal = BigDecimal.ZERO;

		// When the last row brings the ratios to exactly 100, it takes the remainder, so rounding
		// leaves no cent unassigned. For example, 1000 split 30/30/40 with 300 and 300 already
		// assigned gives the last row 400.
		if (rowIndex + 1 == entryCount) {
			// 如果是最后一行，比例合计为100时取剩余金额
			DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
			BigDecimal ratioCount = BigDecimal.ZERO;
			BigDecimal destLocalCount = BigDecimal.ZERO;
			int index = 0;
			for (DynamicObject row : coll) {
				BigDecimal ratio = row.getBigDecimal("destratio");
				ratioCount = ratioCount.add(ratio);
				if (index == rowIndex) {
					continue;
				}
				BigDecimal localVal = row.getBigDecimal("destlocal");
				destLocalCount = destLocalCount.add(localVal);
				index++;
			}
			// Dividing a ratio by 100 always terminates, so the unscaled BigDecimal divide here
			// cannot throw.
			if (oneHundred.compareTo(ratioCount) == 0) {
				destLocalVal = periodAmountVal.subtract(destLocalCount);

				destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
			} else {
				BigDecimal ratio = (BigDecimal) model.getValue("destratio", rowIndex);
				destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
				// Original amount = local amount / rate, to 4 places. For example, 710 at rate 7.1
				// gives 100.0000.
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
		// Non-date styles: splits the per-period amount across every destination row by ratio.
		// Each row is rounded to its currency's precision, and the last row takes the remainder
		// when the ratios reach 100 percent.
		IDataModel model = this.getModel();
		String amortTypeVal = (String) model.getValue("amortstyle");
		if (AmortStyle.DATE.getValue().equals(amortTypeVal)) {
			return;
		}
		BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
		// The sign rule is the same as in changeDestAmountByCurrencyOrRaio, so both paths produce
		// amounts with the same sign.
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
			if (currencyDyn == null) {
				continue;
			}
			long currencyId = currencyDyn.getLong("id");
			int amtPrecision = currencyDyn.getInt("amtprecision");
			BigDecimal ratio = null == rowDyn.getBigDecimal("destratio") ? BigDecimal.ZERO : rowDyn.getBigDecimal("destratio").divide(oneHundred);
			BigDecimal rateVal = BigDecimal.ONE;
			// 获取汇率
			if (baseCurrencyId != currencyId) {
				// The rate goes from the base currency to the row currency, so the original amount
				// here is local x rate. changeDestAmountByCurrencyOrRaio divides instead.
				rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
			}
			// When no rate exists, the row's currency is cleared and the amount for this and all
			// later rows becomes zero, because periodAmount itself is reset.
			if (rateVal == null) {
				this.getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
				model.setValue("destcurrency", 0L, i);
				periodAmount = BigDecimal.ZERO;
				rateVal = BigDecimal.ZERO;
			}
			destRatioVal = destRatioVal.add(ratio);
			// destRatioVal is a running fraction. For example, 33.33%, 33.33% and 33.34% reach
			// exactly 1 on the last row, which then gets 1000 - 333.30 - 333.30 = 333.40.
			if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
				destLocalVal = periodAmount.subtract(localCount);
				destAmountVal = destLocalVal.multiply(rateVal);
			} else {
				// Rows before the last, or every row when the ratios don't reach 1, are rounded to
				// the currency precision and added to the running total.
				destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP);
				destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, RoundingMode.HALF_UP);
				localCount = localCount.add(destLocalVal);
			}
			this.changeRatioOrAmount(i, destAmountVal, destLocalVal);
		}
	}

	/**
	 * Returns the exchange rate from the row's destination currency to the book's base currency at
	 * today's date. It returns 1 for the base currency, when no book is set, or when no rate
	 * exists. In the last case, a tip is shown and the row's currency is cleared.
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
		// Date-style counterpart of changeDestAmountByPeriodAmount. It splits curamortamount
		// across the destination rows with the same rounding and last-row remainder rules, but
		// without the sign flip for matching directions.
		IDataModel model = this.getModel();
		String amortTypeVal = (String) model.getValue("amortstyle");
		if (!AmortStyle.DATE.getValue().equals(amortTypeVal)) {
			return;
		}
		// In date style the current period can be a partial period, so curamortamount, rather than
		// the per-period amount, is what gets split.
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
				model.setValue("destcurrency", 0L, i);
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
			// Both amounts are written with events before changeRatioOrAmount, so each destination
			// row's own handlers also run on these values.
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
		// Decides per row whether the split just computed sets the amounts or the ratio.
		// Ratio-type rows, or any row while destTypeCash is "true", take the amounts. Other rows
		// keep their amounts and get a ratio calculated again from them.
		IDataModel model = this.getModel();

		// 目标账本分摊金额
		BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
		if (VoucherAmortConstant.DestType.RATIO.getValue().equals(this.getModel().getValue("desttype", rowIndex)) || "true".equals(getDestTypeCash())) {// 修改金额
			model.setValue("destamount", destAmountVal, rowIndex);
			model.setValue("destlocal", destLocalVal, rowIndex);
		} else {// 修改比例

		    // A zero per-period amount is replaced by 1 so the ratio division cannot fail.
		    periodAmount = periodAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : periodAmount;

			periodAmount = this.isDirectionConsistent() ? periodAmount.negate() : periodAmount;
			// Ratio = current destlocal / per-period amount x 100, to 4 places. It uses the row's
			// stored local amount, not the value passed in. For example, -250 over -1000 with
			// matching directions gives 25.0000.
			BigDecimal destRatioChangeVal = ((BigDecimal) model.getValue("destlocal", rowIndex)).divide(periodAmount, 4, RoundingMode.HALF_UP).multiply(oneHundred);

			model.setValue("destratio", destRatioChangeVal, rowIndex);
		}
	}

	/**
	 * Both account pickers share setAccountFilter, so target and destination accounts are limited
	 * to the same versioned account set.
	 */
	private void setControlFilter() {
		BasedataEdit acctTarget = (BasedataEdit) this.getView().getControl("targetaccount");
		acctTarget.addBeforeF7SelectListener(e -> setAccountFilter(e));

		BasedataEdit acctDest = (BasedataEdit) this.getView().getControl("destaccount");
		acctDest.addBeforeF7SelectListener(e -> setAccountFilter(e));

	}

    /**
     * Replaces the last-version account filter with the scheme's versioned account filter;
     * cancels the selection when no book is found for the org and book type.
     */
    private void setAccountFilter(BeforeF7SelectEvent e) {
        AccountBookInfo bookDyn = getBookByOrg();
        if (bookDyn != null) {
            VchAmortService vchAmortService = new VchAmortService(new VchAmortScheme(getModel().getDataEntity(true)));
            QFBuilder acctFilterInVersioning = vchAmortService.getAccountFilterInVersion(null);
            List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.removeIf(GLUtil::isLastVersionFilter);
            qFilters.addAll(acctFilterInVersioning.toList());
        } else {
            getView().showTipNotification(ResManager.loadKDString("请检查组织和账簿类型是否填写", "VoucherAmortSchemeEdit_29", "fi-gl-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Returns null when org or book type is empty. Every caller treats null as "skip", so
     * calculations wait until both are chosen.
     */
    private AccountBookInfo getBookByOrg() {
        IDataModel model = getModel();
        long orgId = (long) model.getValue("org_id");
        long bookTypeId = (long) model.getValue("accountbooks_id");
        if (orgId == 0 || bookTypeId == 0) {
            return null;
        } else {
            return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        }
    }

    /**
     * Fills the header defaults from the org's book. The "exchangeBook" page-cache value is a
     * one-shot marker: when present, the org is reset to the context org and the marker is removed
     * instead.
     */
    private void setDefaultValue(long orgId) {
        IDataModel model = getModel();
        Object exchangeBook = getPageCache().get("exchangeBook");
        // The two branches below write the same fields and differ only in the ismultiplebook
        // value.
        if (exchangeBook == null) {
            Map<String, Object> book = getAllBookByOrg(orgId);
            if (book == null) {
                return;
            }
            if ("false".equals(book.get("ismultiplebook"))) {
                model.setValue("ismultiplebook", "false");
                model.setValue("currency", book.get("currency"));
                model.setValue("vouchertype", book.get("vouchertype"));
                model.setValue("accountbooks", book.get("accountbooks"));
            } else if ("true".equals(book.get("ismultiplebook"))) {
                model.setValue("ismultiplebook", "true");
                model.setValue("currency", book.get("currency"));
                model.setValue("vouchertype", book.get("vouchertype"));
                model.setValue("accountbooks", book.get("accountbooks"));
            }
        } else {
            // The org comes from the model's context variable, and ismultiplebook is forced to
            // "true" in this branch.
            DynamicObject curOrg = (DynamicObject) getModel().getContextVariable("org");
            model.setValue("org", curOrg);
            getModel().setValue("ismultiplebook", "true");
            getPageCache().remove("exchangeBook");
        }
    }

    /**
     * Finds the book to use for defaults: the book whose type matches the "book" custom parameter,
     * falling back to the org's first book. It returns its base currency, current period, default
     * voucher type, book type and account table.
     */
    private Map<String, Object> getAllBookByOrg(Long orgId) {
        Map<String, Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
        // With no books, only ismultiplebook "true" is returned, so the caller writes null for
        // currency, voucher type and book type.
        if (bookIdList.isEmpty()) {
            bookInfoMap.put("ismultiplebook", "true");
            getView().showErrorNotification(ResManager.loadKDString("该核算组织没有设置账簿", "VoucherAmortSchemeEdit_30", "fi-gl-formplugin", new Object[0]));
        } else {
            bookInfoMap.put("ismultiplebook", bookIdList.size() > 1 ? "true" : "false");
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get("book"); //账簿类型
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            DynamicObject book = null;
            // A "book" parameter that matches no book type of the org falls back to the first
            // book, as when the parameter is absent.
            if (booktypeId != null) {
                for (Long id : bookIdList) {
                    long btypeid = books.get(id).getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = books.get(id);
                        break;
                    }
                }
                if (book == null) {
                    book = books.get(bookIdList.get(0));
                }
            } else {
                book = books.get(bookIdList.get(0));
            }
            bookInfoMap.put("currency", book.getLong("basecurrency.id"));
            bookInfoMap.put("period", book.getLong("curperiod.id"));
            bookInfoMap.put("vouchertype", book.getLong("defaultvouchertype.id"));
            bookInfoMap.put("accountbooks", book.getLong("bookstype.id"));
            bookInfoMap.put("accounttable", book.getLong("accounttable.id"));
        }

        return bookInfoMap;
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("thumbimg".equals(key)) {
            doFabulous();
        } else if ("addpolicie".equals(key)) {
            IDataModel dataModel = this.getModel();
            Object value = dataModel.getValue("accountbooks_id");
            // A book type id of 0 means none is chosen, which only produces an error tip.
            if ("0".equals(value.toString())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择账簿", "VoucherAmortSchemeEdit_31", "fi-gl-formplugin", new Object[0]));
            }
        } else if ("targetassgrp".equals(key)) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex("targetaccounts");
            showAssgrpValue(index, "targetrowid");
        } else if ("destassgrp".equals(key)) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex("destaccounts");
            showAssgrpValue(index, "destrowid");
        }
    }

    /**
     * Records a like for the creator's scheme when GLFabulousOperation allows it, then refreshes
     * the counter and icon.
     */
    public void doFabulous() {
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        if (GLFabulousOperation.isCanThumbUp(creator, "gl_voucheramortacheme")) {
            GLFabulousOperation.createFabulous(creator, "gl_voucheramortacheme");
            setDefaultHeart();
        }
    }

    /**
     * Shows the creator's like count, or 0 without a creator. It switches the thumb icon to the
     * praised image when GLFabulousOperation.isThumbUp is false for the creator.
     */
    public void setDefaultHeart() {
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        Label heart = (Label) getControl("heart");
        if (creator != 0) {
            int heartQu = GLFabulousOperation.getFabulousOne(creator, "gl_voucheramortacheme", false, true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }
        if (!GLFabulousOperation.isThumbUp(creator, "gl_voucheramortacheme")) {
            ((Image) getControl("thumbimg")).setUrl("/icons/pc/state/praised.png");

        }
    }

    /**
     * Sets destTypeCash to "true" for every added row. Until the last destination row is edited,
     * destratio and destamount writes then update amounts instead of ratios.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        putDestTypeCash("true");
        String entryName = e.getEntryProp().getName();
        RowDataEntity currow = e.getRowDataEntities()[0];
        IDataModel model = getModel();
        int curIndex = currow.getRowIndex();
        if ("destaccounts".equals(entryName)) {
            model.setValue("destrowid", genRowId(), curIndex);
            model.setValue("destratio", BigDecimal.ZERO, curIndex);
            DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
            // A new destination row copies its direction from the first row, or from the second
            // when it is inserted at the top, because checkForSave requires one direction across
            // all rows.
            if (coll.size() > 1) {
                if (curIndex == 0) {
                    model.setValue("destdirection", coll.get(1).get("destdirection"), curIndex);
                } else {
                    model.setValue("destdirection", coll.get(0).get("destdirection"), curIndex);
                }
            }
        } else if ("targetaccounts".equals(entryName)) {
            // Every target row still lacking a row id gets one, including rows added in bulk.
            DynamicObjectCollection coll = model.getEntryEntity("targetaccounts");
            int i = 0;
            for (DynamicObject row : coll) {
                String rowId = row.getString("targetrowid");
                if (StringUtils.isBlank(rowId)) {
                    model.setValue("targetrowid", genRowId(), i);
                }
                i++;
            }
            // Plan direction is copied the same way, keeping the target rows consistent for the
            // direction check at save time.
            if (coll.size() > 1) {
                if (curIndex == 0) {
                    model.setValue("plandirection", coll.get(1).get("plandirection"), curIndex);
                } else {
                    model.setValue("plandirection", coll.get(0).get("plandirection"), curIndex);
                }
            }
        }
    }

    /**
     * Recalculates each policy row's share of the total as a percentage to 2 places. For example,
     * 250 of 1000 gives 25.00. Nothing changes when there are no policy rows or the total is zero.
     */
    private void averPoliciesRatio() {
        IDataModel model = getModel();
        DynamicObjectCollection coll = model.getEntryEntity("policies");
        if (coll == null || coll.size() == 0)
            return;
        BigDecimal totalAmountVal = (BigDecimal) model.getValue("totalamount");
        if (totalAmountVal.compareTo(BigDecimal.ZERO) == 0)
            return;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject row = coll.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal ratio = amount.multiply(oneHundred).divide(totalAmountVal, 2, RoundingMode.HALF_UP);
            model.setValue("policiesratio", ratio, i);
        }
    }

    /**
     * Rejects a ratio when the rows above it plus the new value exceed 100, and writes the old
     * ratio back. For example, 60 and 30 above plus a new 20 exceed 100 by 10 and are reverted.
     * Rows below the edited one are not counted, and a single-row entry is not checked.
     */
    private void policiesRatioDeal(int curIndex, BigDecimal curRatio, BigDecimal oldRatio, String fieldKey, String amountKey, String entryKey) {
        IDataModel model = getModel();
        int count = model.getEntryRowCount(entryKey);
        if (count == 1)
            return;
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        BigDecimal upTotal = BigDecimal.ZERO;
        for (int i = 0; i < curIndex; i++) {
            BigDecimal ratioVal = coll.get(i).getBigDecimal(fieldKey);
            upTotal = upTotal.add(ratioVal);
        }
        BigDecimal overVal = oneHundred.subtract(upTotal).subtract(curRatio);
        if (overVal.compareTo(BigDecimal.ZERO) < 0) {
            model.setValue(fieldKey, oldRatio, curIndex);
            this.getView().showTipNotification(ratioNoEqualHundred());
            return;
        }
    }

    /**
     * Before display, each custom row's isgenvoucher becomes "1" when a policy exists for the same
     * period, otherwise "0". checkTargetAmountValidity and getAmortAmtOnCurPeriod depend on these
     * marks.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection policies = (DynamicObjectCollection) getModel().getValue("policies");
        DynamicObjectCollection custompolicies = (DynamicObjectCollection) getModel().getValue("custompolicies");
        custompolicies.stream()
                .forEach(c -> c.set("isgenvoucher", policies.stream().filter(p -> p.get("period_id").equals(c.get("cperiod_id"))).count() > 0 ? "1" : "0"));

        this.getView().updateView("custompolicies");
    }

    /**
     * Prepares the loaded bill for display: like counter, destination amounts, assist columns,
     * date range picker, current-period amount, rate visibility and custom voucher flag. The
     * changed flag is cleared last because the writes above mark the model dirty.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDefaultHeart();
        DynamicObject book = (DynamicObject) this.getModel().getValue("accountbooks");
        if (book != null) {
            String bookId = book.getString("id");
            getPageCache().put("oldBookId", bookId);
        }
        setDestAmount();
        visibleAssgrp("targetaccounts");
        visibleAssgrp("destaccounts");
        setDateRangeFilter(false);
        setCurAmortAmount();
        // The rate column is shown only when the form opens in EDIT status.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rate"});
        }
        customeIsGenVoucher();
        enableTargetOriAndRate();
        this.getModel().setDataChanged(false);
    }

    /**
     * Stores "true" or "false" in the page cache under "isgenvoucher", depending on whether any
     * custom row is marked as generated. Only custom style writes this value.
     */
    private void customeIsGenVoucher() {
        if (AmortStyle.isCustome(getModel().getValue("amortstyle").toString())) {
            DynamicObjectCollection custompolicies = this.getModel().getEntryEntity("custompolicies");
            Optional<DynamicObject> isgenvoucher = custompolicies.stream().filter(v -> v.getBoolean("isgenvoucher")).findFirst();
            if (isgenvoucher.isPresent()) {
                getPageCache().put("isgenvoucher", "true");
            } else {
                getPageCache().put("isgenvoucher", "false");
            }
        }
    }

    /**
     * Fills destination amounts that are empty or zero with per-period amount x ratio / 100,
     * writing directly to the rows without events. For example, 1000 and 25 give 250.
     */
    private void setDestAmount() {
        IDataModel model = getModel();
        BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
        DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
        for (DynamicObject dyn : coll) {
            BigDecimal ratio = (BigDecimal) dyn.get("destratio");
            BigDecimal destAmountVal = dyn.getBigDecimal("destamount");
            if (destAmountVal == null || destAmountVal.compareTo(BigDecimal.ZERO) == 0) {
                dyn.set("destamount", periodAmount.multiply(ratio).divide(oneHundred));
            }
        }
        this.getView().updateView("destaccounts");
    }

    /**
     * When the user accepts, the "yes" flag makes the repeated save skip the already-generated
     * question. Cancelling stores "no", so the next save asks again.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.equalsIgnoreCase("save")) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                getPageCache().put("save", "yes");
                this.getView().invokeOperation("save");
            } else {
                getPageCache().put("save", "no");
            }
        }
    }

    /**
     * Turns a copied scheme into a fresh one: status "1", nothing amortized, no policies, new row
     * ids with copied assist groups, and the full period count restored. The start period moves
     * forward to the current period when it is earlier.
     */
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        model.setValue("status", "1");
        model.setValue("amortamount", BigDecimal.ZERO);
        model.getEntryEntity("policies").clear();
        afterCopyEntryData("targetaccounts", "targetrowid", "targetassgrp");
        afterCopyEntryData("destaccounts", "destrowid", "destassgrp");
        visibleAssgrp("targetaccounts");
        visibleAssgrp("destaccounts");
        // The copy amortizes over the original full length. For example, 4 remaining plus 2 done
        // gives 6.
        model.setValue("planperiod", ((BigDecimal) model.getValue("planperiod")).add((BigDecimal) model.getValue("amortperiod")));
        model.setValue("amortperiod", BigDecimal.ZERO);
        long curPeriodId = Objects.requireNonNull(getBookByOrg()).getCurPeriodId();
        long startPeriodId = (long) model.getValue("startperiod_id");
        // Period ids are compared as a time order. A start period before the book's current period
        // is moved up to the current one, and custom rows are realigned.
        if (curPeriodId > startPeriodId) {
            model.setValue("startperiod", curPeriodId);
            if (AmortStyle.isCustome((String) model.getValue("amortstyle"))) {
                amendCustomAmort();
            }
        }
        changePeriodAmortAmount();
        setCCurrency();
    }

    /**
     * Gives each row of the entry a new row id and copies its stored assist group under that id
     * into the page cache. The copy is persisted only when the bill is saved.
     */
    private void afterCopyEntryData(String entryKey, String rowIdKey, String assgrpKey) {
        Map<String, String> rowIdMap = new HashMap<>(8);
        IDataModel model = getModel();
        Long orgId = (Long) model.getValue("org_id");
        IPageCache cache = getPageCache();
        int targetCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < targetCount; i++) {
            String oldRowId = model.getValue(rowIdKey, i).toString();
            String newRowId = genRowId();
            rowIdMap.put(oldRowId, newRowId);
            // Copying the assist group keeps the source scheme's records untouched, and the
            // display text is rebuilt from the copy.
            DynamicObject newAssgrpDyn = FPFormUtil.copyFinalProcessAssgrpDyn(oldRowId, orgId, newRowId, orgId);
            if (newAssgrpDyn != null) {
                cache.put(newRowId, FPFormUtil.toDynamicObjectJson(newAssgrpDyn));
                model.setValue(assgrpKey, FPFormUtil.getDesc(newAssgrpDyn.getDynamicObjectCollection("entryentity")), i);
            }
            model.setValue(rowIdKey, newRowId, i);
        }
        // Detail rows are moved onto the new ids. Ids not in this entry's map are kept, so the
        // second call, for the other entry, does not disturb rows already moved.
        model.getEntryEntity("detailentry").forEach(detailRow -> {
            final String originRowId = detailRow.getString("detailrowid");
            detailRow.set("detailrowid", rowIdMap.getOrDefault(originRowId, originRowId));
        });
    }

    /**
     * Before policy or target rows are deleted: policy deletions pointing past the last row are
     * cancelled, target row local amounts are taken off the total, and each row's assist group and
     * detail rows are removed.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        EntryProp entry = e.getEntryProp();
        int[] rowIndexs = e.getRowIndexs();
        if ("policies".equals(entry.toString()) || "targetaccounts".equals(entry.toString())) {
            if ("policies".equals(entry.toString())) {
                IDataModel model = this.getModel();
                int count = model.getEntryRowCount("policies");
                for (int index : rowIndexs) {
                    // An index at or past the row count means no real row is selected, so the
                    // deletion is cancelled with a tip.
                    if (count <= index) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择删除行", "VoucherAmortSchemeEdit_32", "fi-gl-formplugin", new Object[0]));
                    }
                }
            }
            if ("targetaccounts".equals(entry.toString())) {
                IDataModel model = this.getModel();
                // The total is reduced here because deleted rows never reach the targetlocal case.
                // For example, deleting a row with 300 from 1000 leaves 700.
                BigDecimal total = (BigDecimal) model.getValue("totalamount");
                for (int index : rowIndexs) {
                    BigDecimal amount = (BigDecimal) model.getValue("targetlocal", index);
                    if (amount != null) {
                        total = total.subtract(amount);
                    }
                }
                model.setValue("totalamount", total);
            }
            // Stored assist-group records and the rows' detail entries are removed along with the
            // rows, so none are left behind.
            deleteAssgrp(entry.toString(), rowIndexs);
            Arrays.stream(rowIndexs).forEach(this::removeDetailEntry);
        }
    }

    /**
     * Initializes a new bill with the default abstract and status "1", applies the period and org
     * filters, fills the creator's departments, and applies the org's book defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        model.setValue("amortabstract", ResManager.loadKDString("凭证摊销", "VoucherAmortSchemeEdit_33", "fi-gl-formplugin", new Object[0]));
        model.setValue("status", "1");
        setPeriodFilter();
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        if (creator != null) {
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
            model.setValue("dptnames", dpt.get("dpt"));
        }
        setOrgFilter();
        long orgId = (long) model.getValue("org_id");
        setDefaultValue(orgId);
        // With no permitted org, the whole form is disabled. An org outside the permitted list is
        // cleared.
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
        if (orgIds != null && orgIds.size() != 0) {
            //清空不在有权限核算组织范围内的组织
            if (!orgIds.contains(orgId)) {
                model.setValue("org", null);
            }
            visibleAssgrp("targetaccounts");
            visibleAssgrp("destaccounts");
        } else {
            IFormView view = getView();
            view.showTipNotification(ResManager.loadKDString("没有有权限的核算组织", "VoucherAmortSchemeEdit_34", "fi-gl-formplugin", new Object[0]));
            view.setEnable(Boolean.valueOf(false), new String[]{"titlepanelflex", "contentpanelflex"});
        }
    }

	/**
	 * Rebuilds the assist-group text of each row from its stored record, because the records are
	 * kept separately from the bill. Once vouchers exist, it locks fields that must not change.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		view.setEnable(Boolean.FALSE, new String[] {"org"});
		// 获取 摊销方案的 targetaccounts
		DynamicObjectCollection targetColl = getModel().getEntryEntity("targetaccounts");
		
		// A row without a stored record gets empty text, so stale text is never shown.
		for (DynamicObject row : targetColl) {
			String rowId = row.getString("targetrowid");
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long)getModel().getValue("org_id"));
			if (assgrpDyn != null) {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("targetassgrp", desc);
			}else {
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
		
			// For status "2", every target account is locked. planamount is locked on rows whose
			// plan type is not PlanType.FIXED.
			IntStream.range(0, targetCount)
				.peek(i -> view.setEnable(Boolean.FALSE, i, new String[]{"targetaccount"}))
				.filter(i -> !model.getValue("plantype", i).equals(PlanType.FIXED.getValue()))
				.forEach(i -> view.setEnable(Boolean.FALSE, i, new String[]{"planamount"}));
			// 摊销政策 已生成凭证的编辑不可用
			DynamicObjectCollection collection = model.getEntryEntity("policies");
			int index = 0;
			for (DynamicObject dyn : collection) {
				// Policy rows with isvouchered set are locked.
				if (dyn.getBoolean("isvouchered")) {
					view.setEnable(Boolean.FALSE, index, new String[]{"policies"});
				}
				index++;
			}

		}
		averPoliciesRatio();
		setCCurrency();
		// In date style, status "2" locks only the begin date, so the end can be extended. Status
		// "3" locks both dates.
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
	
	
	/**
	 * Restricts the header period picker to periods of the book's type from the current period on.
	 * Without a book, a tip is shown and an id filter is added that limits the list to an id of 0.
	 */
	private void setPeriodFilter() {
		BasedataEdit periodEdit = (BasedataEdit) this.getControl("period");
		periodEdit.addBeforeF7SelectListener(e -> {
			IDataModel model = this.getModel();
			long orgId = (long) model.getValue("org_id");
			long bookTypeId = (long) model.getValue("accountbooks_id");
			if (orgId != 0 && bookTypeId != 0) {
				AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId,bookTypeId);// 获取当前账簿
				long curPeriodId = bookDyn.getCurPeriodId();// 获取账簿当前期间
				long periodType = bookDyn.getPeriodTypeId();// 获取当前期间类型
				List<QFilter> list=new ArrayList<>();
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
	
	
	
	/**
	 * Restricts the org picker to orgs the user may view in gl_voucheramortacheme. When the
	 * current org is not among them, the first permitted org is chosen instead.
	 */
	private void setOrgFilter() {
		BasedataEdit orgBd = (BasedataEdit) this.getControl("org");
		if (orgBd != null) {
			List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_voucheramortacheme", false, PermissonType.VIEW);
			QFilter orgf = new QFilter("id", "in", orgList);
			orgBd.setQFilter(orgf);
			
			// 当前组织不在可用组织中时取第一个可用组织
			long orgId = (long) getModel().getValue("org_id");
			if(!orgList.isEmpty() && !orgList.contains(orgId)) {
				getModel().setValue("org", orgList.get(0));
			}
		}
	}

	
	/**
	 * A random UUID string keeps row ids unique across schemes, which matters because stored
	 * assist-group records are looked up only by org and row id.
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
		// Opens gl_finalprocess_assgrp modally with the row context and any cached serialized
		// value for editing. The callback's action id is the row id, which closedCallBack sends to
		// its generic assist-group branch.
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
		String strObj = getPageCache().get(accountRowId);
		map.put("value", strObj);
		parameter.setCustomParams(map);
		// The row id is both the callback key and the cache key, so the editor's result goes back
		// to the row that opened it.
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
		// The assist column is shown when at least one row's account has isassist set, and hidden
		// otherwise.
		boolean flag = false;
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = coll.get(i);
			DynamicObject accountDyn = row.getDynamicObject(accountKey);
			if (accountDyn != null && accountDyn.getBoolean("isassist")) {
				flag = true;
			}
		}
		view.setVisible(flag, new String[]{assgrpKey});
	}
	
	
	/**
	 * Removes the cached assist groups of the given rows. It deletes their stored records only
	 * when the bill has a primary key value.
	 */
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
			if (!StringUtils.isBlank(rowIdVal)) {
				getPageCache().remove(rowIdVal);
				rowIdlist.add(rowIdVal);
			}
		}

		// Row ids that were blank are skipped. The delete then uses an "in" filter over whatever
		// ids remain.
		Object pkId = model.getDataEntity().getPkValue();
		if (pkId != null) {
			QFilter fassgrpRow = new QFilter("assgrprow", "in", rowIdlist);
			QFilter forg = new QFilter("org", "=", orgId);
			DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] {forg, fassgrpRow});
		}

	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs op) {
		super.afterDoOperation(op);
		// After a successful generate or delete, the bill is reloaded. After a generate or query,
		// FPFormUtil shows the vouchers. The custom voucher flag is refreshed after every
		// operation, whether or not it succeeded.
		String operateKey = op.getOperateKey();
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

	/**
	 * Reloading by primary key replaces the model with the saved state, so edits not yet saved are
	 * lost.
	 */
	private void updateModel() {
		IBillView view = (IBillView) this.getView();
		view.load(getModel().getDataEntity().getPkValue());// 刷新单据
	}

	/**
	 * 复制辅助核算对象
	 * @param oldAssgrpDyn
	 * @return newExpDyn
	 */
	private DynamicObject newExpDyn(DynamicObject oldAssgrpDyn) {
		// Builds a new record with the org, row id and entries of the old one. Each entry gets its
		// field name, the ids of its multi-select values, and its text value, so it can be saved
		// after the old records are deleted.
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
		newExpDyn.set("org", oldAssgrpDyn.getLong("org_id"));
		newExpDyn.set("assgrprow", oldAssgrpDyn.getString("assgrprow"));
		DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection coll = oldAssgrpDyn.getDynamicObjectCollection("entryentity");
		newColl.clear();
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = coll.get(i);
			// New rows use the old collections' types. Only the value ids are carried over, not
			// the whole base-data objects.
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
	
	
	/**
	 * Stores the destTypeCash flag in the page cache, so it lasts across requests for this form
	 * until it is reset.
	 */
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
		// The custom-policy currency always follows the first target row. checkCurrency requires
		// all target rows to share it.
		getModel().setValue("ccurrency", getModel().getValue("targetcurrency", 0));	
	}


	/**
	 * Clears every custom amount through evented writes, then redraws the entry.
	 */
	private void updateCustomPoliciesView() {
		// 清空自定义摊销政策的金额
		for (int i = 0; i < this.getModel().getEntryEntity("custompolicies").size(); i++) {
			getModel().setValue("camount", null, i);
		}
		getView().updateView("custompolicies");
	}
	
	
	public String ratioNoEqualHundred() {
		return ResManager.loadKDString("转入科目比例和不能超过100", "VoucherAmortSchemeEdit_36", "fi-gl-formplugin", new Object[0]);
	}
	
	

    /**
     * Validates one imported scheme row and fills the source map in place: numbers become ids, and
     * the currency, rates, local amounts, totals and destination amounts are filled in. The
     * assist-group records built along the way are saved at the end. Any problem throws a
     * KDBizException naming the scheme's number.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> map = e.getSourceData();
        List<DynamicObject> assistList = new ArrayList<>();
        Map<String, Object> startPeriod = (Map<String, Object>) map.get("startperiod");
        Map<String, Object> org = (Map<String, Object>) map.get("org");
        Map<String, Object> bookType = (Map<String, Object>) map.get("accountbooks");
        String amortstyle = map.get("amortstyle").toString();
        String billNo = (String) map.get("number");
        // planperiod must be a plain signed decimal and not exactly "0". Then only the average and
        // custom styles are accepted for import.
        if (!isNumberMatches((String) map.get("planperiod"))) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数输入格式不正确。", billNo), "VoucherAmortSchemeEdit_59", "fi-gl-formplugin", new Object[0]));
        }
        if (map.get("planperiod").equals("0")) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数不能为0。", billNo), "VoucherAmortSchemeEdit_65", "fi-gl-formplugin", new Object[0]));
        }
        if (!AmortStyle.AVERAGE.getValue().equals(amortstyle)
                && !AmortStyle.CUSTOME.getValue().equals(amortstyle)) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，摊销类型不支持。", billNo), "VoucherAmortSchemeEdit_41", "fi-gl-formplugin", new Object[0]));
        }
        // The org and book type are looked up by number. Both must exist, must form an existing
        // book, and the book must have isbizunit set.
        QFilter orgFilter = new QFilter("number", "=", org.get("number"));
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", orgFilter.toArray());
        if (orgDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不存在，请检查方案。", billNo), "VoucherAmortSchemeEdit_48", "fi-gl-formplugin", new Object[0]));
        }
        // 判断账簿类型是否真的存在
        Long orgId = orgDyn.getLong("id");
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[] { new QFilter("number", "=", bookType.get("number")) });
        if (bookTypeDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在。", billNo), "VoucherAmortSchemeEdit_64", "fi-gl-formplugin", new Object[0]));
        }
        Long bookTypeId = bookTypeDyn.getLong("id");
        // 判断核算组织和账簿类型是否能匹配到账簿
        DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                "periodtype,exratetable,basecurrency,basecurrency.amtprecision amtprecision,accounttable,curperiod,isbizunit",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        if (accountBookDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在，请检查方案。", billNo), "VoucherAmortSchemeEdit_47", "fi-gl-formplugin", new Object[0]));
        }
        if (!accountBookDyn.getBoolean("isbizunit")) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不是实体组织，请检查方案。", billNo), "VoucherAmortSchemeEdit_66", "fi-gl-formplugin", new Object[0]));
        }
        Long exrateTableId = accountBookDyn.getLong("exratetable");
        Long baseCurrencyId = accountBookDyn.getLong("basecurrency");
        Long accountTable = accountBookDyn.getLong("accounttable");

        Long curperiod = accountBookDyn.getLong("curperiod");        // 当前期间
        int amtprecision = accountBookDyn.getInt("amtprecision");    // 本位币的精度
        // 设置币别
        Map<String, Object> currency = new HashMap<>(3);
        // The header currency is always the book's base currency, whatever the import row says.
        currency.put("id", baseCurrencyId);
        map.put("currency", currency);

        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[] { new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                        new QFilter("number", "=", startPeriod.get("number")) });

        if (periodDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间不存在。", billNo), "VoucherAmortSchemeEdit_46", "fi-gl-formplugin", new Object[0]));
        }
        // The start period is looked up by number within the book's period type and must not have
        // a smaller id than the book's current period.
        if (periodDyn.getLong("id") < curperiod) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间早于当前期间，请检查方案。", billNo), "VoucherAmortSchemeEdit_49", "fi-gl-formplugin", new Object[0]));
        }
        startPeriod.put("id", periodDyn.getLong("id"));
        BigDecimal totalamount = BigDecimal.ZERO;
        // 分录转换
        List<Map<String, Object>> targetaccounts = (List<Map<String, Object>>) map.get("targetaccounts");
        int index = 0;
        // index counts target rows from 1, so error messages match the row numbers in the import
        // file.
        for (Map<String, Object> targetaccount : targetaccounts) {
            index++;
            String number = ((Map<String, Object>) targetaccount.get("targetaccount")).get("number").toString();
            Long accId = queryAccIdByNumber(orgId, accountTable, number);
            if (accId == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。", billNo, index), "VoucherAmortSchemeEdit_43", "fi-gl-formplugin", new Object[0]));
            }
            ((Map<String, Object>) targetaccount.get("targetaccount")).put("id", accId);
            DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                    new QFilter[] { new QFilter("number", "=", ((Map<String, Object>) targetaccount.get("targetcurrency")).get("number")) });
            if (currencyDyn == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。", billNo, index), "VoucherAmortSchemeEdit_61", "fi-gl-formplugin", new Object[0]));
            }
            // The rate stays 1 for base-currency rows and is looked up at today's date otherwise.
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getLong("id");
            int targetAmtprecision = currencyDyn.getInt("amtprecision");        // 待摊科目的币别精度
            ((Map<String, Object>) targetaccount.get("targetcurrency")).put("id", currencyId);
            String plantype = targetaccount.get("plantype").toString();    // 业务码:取值来源
            // Voucher-based plan amounts cannot be imported, because they need vouchers chosen
            // interactively.
            if (PlanType.VOUCHER.getValue().equals(plantype)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，暂不支持按凭证号的取值来源。", billNo), "VoucherAmortSchemeEdit_40", "fi-gl-formplugin", new Object[0]));
            }
            // 判断待摊的科目币别和本位币是否匹配
            if (!checkCurrency(accId, currencyId, baseCurrencyId)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊科目币别不进行核算。", billNo, index), "VoucherAmortSchemeEdit_53", "fi-gl-formplugin", new Object[0]));
            }
            if (plantype.equals(PlanType.VOUCHER.getValue())) {
                throw new KDBizException(
                        ResManager.loadKDString(String.format("编码为：%1$s的模板%2$s条分录暂不支持按凭证号取值。", billNo, index), "VoucherAmortSchemeEdit_45", "fi-gl-formplugin", new Object[0]));
            }
            // Balance-based rows take the current-period closing balance, rounded to the row
            // currency's precision. A zero balance is rejected.
            if (plantype.equals(PlanType.ENDLOCAL.getValue())) {
                // 取期末余额，这里的期末余额是科目的当前币别
                BigDecimal endfor = getBalanceAmountForImport(orgId, bookTypeId, accountTable, accId, currencyId);
                if (endfor.compareTo(BigDecimal.ZERO) == 0) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目期末余额为0。", billNo, index), "VoucherAmortSchemeEdit_44", "fi-gl-formplugin", new Object[0]));
                }
                // 科目期末币转的精度
                targetaccount.put("planamount", endfor.setScale(targetAmtprecision, RoundingMode.HALF_UP));
            } else {
                if (!targetaccount.containsKey("planamount")) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目待摊金额为空。", billNo, index), "VoucherAmortSchemeEdit_51", "fi-gl-formplugin", new Object[0]), billNo, number));
                }
                if (!isNumberMatches((String) targetaccount.get("planamount"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊金额格式不正确。", billNo, index), "VoucherAmortSchemeEdit_62", "fi-gl-formplugin", new Object[0]));
                }
            }
            // The rate goes from the row currency to the base currency. A missing rate rejects the
            // import.
            if (currencyId.compareTo(baseCurrencyId) != 0) {
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                if (newRate == null) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目币别未设置汇率。", billNo, index), "VoucherAmortSchemeEdit_58", "fi-gl-formplugin", new Object[0]), billNo, number));
                }
            }
            // Local amount = plan amount x rate, at base precision. For example, 100 x 7.1234
            // gives 712.34, and each row's local amount is added to totalamount.
            targetaccount.put("rate", newRate);
            // 待摊本位币金额计算
            BigDecimal targetlocal = new BigDecimal(targetaccount.get("planamount").toString()).multiply(newRate).setScale(amtprecision, RoundingMode.HALF_UP);
            targetaccount.put("targetlocal", targetlocal);
            totalamount = totalamount.add(targetlocal);
            // 处理辅助核算信息
            // 生成行标识
            String rowId = genRowId();
            // Each imported row gets a fresh row id, which the assist-group record built below
            // uses as its key.
            targetaccount.put("targetrowid", rowId);
            String targetassgrp = (String) targetaccount.get("targetassgrp");
            // The assist-group text is parsed only against the account's own dimensions. When
            // anything is matched, the record is queued for saving and the text is replaced by its
            // display form.
            if (!StringUtils.isEmpty(targetassgrp)) {
                // 如果辅助核算不为空，则查找这个科目的辅助核算
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index);
                Object value = result.get("dyn");
                if (value != null) {
                    assistList.add((DynamicObject) value);
                    targetaccount.put("targetassgrp", result.get("msg"));
                }
            }
        }
        map.put("totalamount", totalamount);
        // Per-period amount = total / planperiod, at the total's scale. For example, 712.34 over 3
        // gives 237.45.
        BigDecimal periodamortamount = totalamount.divide(new BigDecimal(map.get("planperiod").toString()), totalamount.scale(), RoundingMode.HALF_UP);
        map.put("periodamortamount", periodamortamount);
        List<Map<String, Object>> destaccounts = (List<Map<String, Object>>) map.get("destaccounts");
        int index1 = 0;
        for (Map<String, Object> destaccount : destaccounts) {
            index1++;
            // Destination ratios must be plain signed decimals. desttype "2" is rejected.
            if (!isNumberMatches((String) destaccount.get("destratio"))) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录比例填写不正确。", billNo, index1), "VoucherAmortSchemeEdit_60", "fi-gl-formplugin", new Object[0]));
            }
            String number = ((Map<String, Object>) destaccount.get("destaccount")).get("number").toString();
            Long accId = queryAccIdByNumber(orgId, accountTable, number);
            if (accId == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。", billNo, index1), "VoucherAmortSchemeEdit_43", "fi-gl-formplugin", new Object[0]));
            }
            ((Map<String, Object>) destaccount.get("destaccount")).put("id", accId);
            if (destaccount.get("desttype").equals("2")) {
                throw new KDBizException(
                        ResManager.loadKDString(String.format("编码为：%s的模板,不支持按固定值方式。", billNo, index1), "VoucherAmortSchemeEdit_52", "fi-gl-formplugin", new Object[0]));
            }

            DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                    new QFilter[] { new QFilter("number", "=", ((Map<String, Object>) destaccount.get("destcurrency")).get("number")) });
            if (currencyDyn == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。", billNo, index1), "VoucherAmortSchemeEdit_61", "fi-gl-formplugin", new Object[0]));
            }
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getLong("id");
            int destAmtprecision = currencyDyn.getInt("amtprecision");        // 转入科目的币别精度
            ((Map<String, Object>) destaccount.get("destcurrency")).put("id", currencyId);
            // 判断转入科目币别和本位币是否匹配
            if (!checkCurrency(accId, currencyId, baseCurrencyId)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别不进行核算。", billNo, index1), "VoucherAmortSchemeEdit_54", "fi-gl-formplugin", new Object[0]));
            }
            // Average style fills the destination amounts now. A ratio of 0 gives zero amounts.
            if (AmortStyle.AVERAGE.getValue().equals(amortstyle)) {
                // 平均方式，在这里就把值算出来了
                if (new BigDecimal(destaccount.get("destratio").toString()).compareTo(BigDecimal.ZERO) == 0) {
                    destaccount.put("destamount", BigDecimal.ZERO);
                    destaccount.put("destlocal", BigDecimal.ZERO);
                } else {
                    if (currencyId.compareTo(baseCurrencyId) != 0) {
                        newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                        if (newRate == null) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别未设置汇率。", billNo, index1), "VoucherAmortSchemeEdit_57", "fi-gl-formplugin", new Object[0]));
                        }
                    }
                    // Destination amount = per-period amount x ratio / 100, at the destination
                    // currency's precision. The local amount = that amount x rate, at base
                    // precision. For example, 237.45 x 40 / 100 gives 94.98.
                    BigDecimal destamount = periodamortamount.multiply(new BigDecimal(destaccount.get("destratio").toString())).divide(new BigDecimal(100)).setScale(destAmtprecision, RoundingMode.HALF_UP);
                    BigDecimal destratio = destamount.multiply(newRate).setScale(amtprecision, RoundingMode.HALF_UP);
                    destaccount.put("destamount", destamount);
                    destaccount.put("destlocal", destratio);
                }
            }
            // Destination rows get fresh row ids and assist groups the same way as target rows.
            String rowId = genRowId();
            destaccount.put("destrowid", rowId);
            String targetassgrp = (String) destaccount.get("destassgrp");
            if (!StringUtils.isEmpty(targetassgrp)) {
                // 如果辅助核算不为空，则查找这个科目的辅助核算
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index1);
                Object value = result.get("dyn");
                if (value != null) {
                    assistList.add((DynamicObject) value);
                    destaccount.put("destassgrp", result.get("msg"));
                }
            }
        }
        // 如果是自定义方式的摊销方案，判断是否为正确数据
        if (AmortStyle.CUSTOME.getValue().equals(amortstyle)) {
            // Custom style needs custompolicies rows. Each period must exist in the book's period
            // type, must not precede the current period, and must have a numeric amount.
            if (!map.containsKey("custompolicies")) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板,没有自定义摊销数据，请选择正确摊销方式。", billNo), "VoucherAmortSchemeEdit_55", "fi-gl-formplugin", new Object[0]));
            }
            List<Map<String, Object>> custompolicies = (List<Map<String, Object>>) map.get("custompolicies");
            int index2 = 0;
            for (Map<String, Object> custompolicie : custompolicies) {
                index2++;
                Map<String, Object> cperiod = (Map<String, Object>) custompolicie.get("cperiod");
                DynamicObject customPeriodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                        new QFilter[] { new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                                new QFilter("number", "=", cperiod.get("number")) });
                if (customPeriodDyn == null) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间不在当前期间，请修改方案。", billNo, index2), "VoucherAmortSchemeEdit_42", "fi-gl-formplugin", new Object[0]));
                }
                if (customPeriodDyn.getLong("id") < curperiod) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间早于当前期间，请修改方案。", billNo, index2), "VoucherAmortSchemeEdit_50", "fi-gl-formplugin", new Object[0]));
                }
                if (!isNumberMatches((String) custompolicie.get("camount"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销待摊金额格式不正确。", billNo, index2), "VoucherAmortSchemeEdit_63", "fi-gl-formplugin", new Object[0]));
                }
                cperiod.put("id", customPeriodDyn.get("id"));
            }
        }
        // Imported schemes always start with status "1".
        map.put("status", "1");
        // The collected assist-group records are saved here, during this hook, before the bill row
        // itself is saved.
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"), assistList.toArray(new DynamicObject[0]));
    }

    //region 导入

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Runs the save checks with no operation args, so setCancelInfo throws a KDBizException
        // and the imported row fails instead of showing a tip.
        checkForSave(null);
        //完成导入立刻校验
    }


	//endregion 导入

    /**
     * 使用会计科目编码查科目ID。
     */
    private Long queryAccIdByNumber(Long orgId, Long accountTable, String number) {
        // Looks up an account by number in the given account table among accounts available to the
        // org. It returns null when none matches.
        Long accId = null;
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=",
                accountTable));// 科目表
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);// 使用组织生成科目过滤
        filters.add(qids);
        filters.add(new QFilter("number", "=", number));
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview",
                "id", filters.toArray(new QFilter[0]));
        if (dyn != null) {
            accId = dyn.getLong("id");
        }
        return accId;
    }

    /**
     * 插入自动分录账号对应的辅助项目
     */
    private Map<String, Object> newAmortassgrp(String assgrp, List<Long> assists, Long org, String autorowid,
                                               String number, int index) {

        // Parses text in the form "name:v1,v2;name2" into dimension name and value numbers, loads
        // the account's matching dimensions, and builds a gl_finalprocess_assgrp record for the
        // row. The result holds "dyn" (record) and "msg" (display text), or neither when nothing
        // matched.
        Map<String, Object> result = new HashMap<>(2);
        // For example, "A:x,y;B" gives A with values [x, y] and B with none.
        String[] assgrpArray = assgrp.split(";");
        Map<String, String[]> map = new HashMap<>(assgrpArray.length);
        List<String> assgrpName = new ArrayList<>(assgrpArray.length);
        for (int i = 0; i < assgrpArray.length; i++) {
            String[] keyValue = assgrpArray[i].split(":");
            // A part with more than one colon is rejected.
            if (keyValue.length > 2) {
                throw new KDBizException(ResManager.loadKDString(
                        String.format("编码为：%1$s的模板第%2$s条分录核算维度填写不正确", number, index),
                        "VoucherAmortSchemeEdit_39", "fi-gl-formplugin", new Object[0]));
            }
            if (keyValue.length == 1) {
                map.put(keyValue[0], new String[0]);
            } else {
                String[] values = keyValue[1].split(",");
                map.put(keyValue[0], values);
            }
            assgrpName.add(keyValue[0]);
        }


        // Only dimensions that are both on the account and named in the text are loaded. A name
        // not on the account is ignored.
        List<QFilter> list = new ArrayList<>(2);
        list.add(new QFilter("id", "in", assists));
        list.add(new QFilter("name", "in", assgrpName));
        List<DynamicEntity> asstactTypeEntityList = new AsstactTypeConstant().loadEntity(list,
                new PropertyKey[]{AsstactTypeConstant.Entity_ID, AsstactTypeConstant.Entity_Name,
                AsstactTypeConstant.Entity_Number, AsstactTypeConstant.Entity_BaseDataType,
                AsstactTypeConstant.Entity_AssistantType, AsstactTypeConstant.Entity_ValueType});
        if (!asstactTypeEntityList.isEmpty()) {
            int count = 0;// 记录辅助项数量
            MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            DynamicObject assgrpEntity = (DynamicObject) autoExpEntityType.createInstance();
            assgrpEntity.set("org", org);
            assgrpEntity.set("assgrprow", autorowid);
            // Each dimension gets one entry. Its values are looked up by number in the source that
            // its value type points to.
            for (DynamicEntity asstactTypeEntity : asstactTypeEntityList) {
                String asstactTypeName = asstactTypeEntity.getLocalString(AsstactTypeConstant.Entity_Name);
                String[] asstactValueNumber = map.get(asstactTypeName);
                // 辅助项目档案存的编码加过滤，精确到某个核算项目：
                QFilter numberFilter = AssistantDataDetailConstant.Entity_Number.getFilter("in",
                        asstactValueNumber);
                // 1.查找取值来源；2.按值类型追加过滤
                // 其中，利用辅助项目id和导入的编码，查找辅助项目值
                String valueSource = asstactTypeEntity
                        .getInnerString(new PropertyKey[]{AsstactTypeConstant.Entity_BaseDataType, BaseDataConstant.Entity_Number});
                String valueType = asstactTypeEntity.getString(AsstactTypeConstant.Entity_ValueType);
                // Base-data values are further limited to those the org may use. Assistant-data
                // values are limited to the dimension's group. Dimensions of type none get no
                // entry.
                switch (AssistValueType.getTypeEnum(valueType)) {
                    case baseData:
                        Optional<QFilter> baseDataF = Optional
                                .ofNullable(BaseDataServiceHelper.getBaseDataFilter(valueSource, org));
                        baseDataF.ifPresent(numberFilter::and);
                        break;
                    case assistData:
                        valueSource = "bos_assistantdata_detail";
                        numberFilter.and(AssistantDataDetailConstant.Entity_Group.getFilter("=",
                                asstactTypeEntity.getLong(AsstactTypeConstant.Entity_AssistantType)));
                        break;
                    case none:
                        continue;
                    default:
                        break;
                }
                DynamicObjectCollection entrys = assgrpEntity.getDynamicObjectCollection("entryentity");
                DynamicObject row = entrys.addNew();
                row.set("fieldname", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_ID));
                // Manual text dimensions store the numbers joined by ";" as text, because a comma
                // would split them when parsed again.
                if (AssistValueType.isManualTxt(valueType)) {
                    row.set("txtval", String.join(";", asstactValueNumber));// 对于文本值，不能有逗号，否则会执行分割
                    count++;
                    continue;
                }
                // 查出辅助项目值
                DynamicObjectCollection multiBaseDataValueEntry = row.getDynamicObjectCollection("value");
                DynamicObjectCollection assistItemValueDOC = QueryServiceHelper.query(valueSource, "id,name,number",
                        new QFilter[]{numberFilter});
                for (DynamicObject assistItemValue : assistItemValueDOC) {
                    // Each matched number is replaced by its name in the display text.
                    assgrp = assgrp.replace(assistItemValue.getString("number"), assistItemValue.getString("name"));
                    DynamicObject mulBaseRow = new DynamicObject(multiBaseDataValueEntry.getDynamicObjectType());
                    mulBaseRow.set("fbasedataid", assistItemValue.get("id"));
                    multiBaseDataValueEntry.add(mulBaseRow);
                }
                count++;
            }
            // A record is returned only when at least one entry was added.
            if (count > 0) {
                result.put("dyn", assgrpEntity);
                result.put("msg", assgrp);
            }
        }
        return result;
    }

    /**
     * 查询科目的核算维度ID
     */
    private static List<Long> queryAccountAssist(Long accountId) {
        // Returns the ids of the account's assist dimensions from its check-item entries.
        List<Long> idList = new ArrayList<>();
        // 查科目核算维度
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem asstactitem", new QFilter("id", "=", accountId).toArray());
        for (DynamicObject dyn : dyns) {
            idList.add(dyn.getLong("asstactitem"));
        }
        // Removes the first 0 id from the list, which is what an account row without check items
        // yields. A Long argument selects remove(Object), not remove by index.
        idList.remove(0L);
        return idList;
    }

    /**
     * 查询科目当前期间的期末余额
     */
    private BigDecimal getBalanceAmountForImport(Long orgId, Long bookTypeId, Long accountTableId, Long acctId, Long currency) {
        // Returns the original-currency closing balance of one account and currency for the book's
        // current period, or zero when the query returns no row. Only leaf balances are included.
        BigDecimal endfor = BigDecimal.ZERO;
        QueryParam param = new QueryParam();
        param.setAccountFilter(new QFilter("id", "=", acctId));
        param.setCurrencyIds(new Long[]{currency});
        param.setOnlyLeafAcctBal(true);
        // 获取当前时间所在的会计期间
        Long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgId, bookTypeId);// 所在期间
        Long endPeriodId = beginPeriodId;
        try (DataSet dt = BalanceQueryExecutor.getInstance().getBalance("endfor", new Long[]{orgId},
                bookTypeId, accountTableId, beginPeriodId, endPeriodId, param)) {
            Iterator<Row> irow = dt.iterator();
            // Only the first row is read. The query has no assist-group filter, so it gives the
            // account-level figure.
            if (irow.hasNext()) {
                Row next = irow.next();
                endfor = next.getBigDecimal("endfor");
            }
        }
        return endfor;
    }

    //region 校验保存

    /**
     * 通用保存校验。
     *
     * @return boolean
     */
    private boolean checkForSave(BeforeDoOperationEventArgs args) {
        // Shared save check for the form and for import. Style-specific checks run first, then:
        // one destination direction, a non-zero total, non-zero plan amounts, one plan direction,
        // and no two rows in either entry with the same account, currency and assist group.
        IDataModel model = getModel();
        // 首先校验所有分录行
        if (AmortStyle.isCustome(model.getValue("amortstyle").toString())) {
            // 自定义模板的核算维度校验
            if (!customAmortCheck(args)) {
                return false;
            }
        } else {
            // 非自定义分录的核算维度校验
            if (!noCustomAmortCheck(args)) {
                return false;
            }
        }


        // 转入科目的方向一致性检查
        DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");
        // A direction of 0 means not yet set. The first row sets the expected direction, and any
        // later row that differs fails.
        int destdirction = 0;
        for (DynamicObject dyn : destColl) {
            int dirction = dyn.getInt("destdirection");
            if (destdirction == 0) {
                // 初始化方向
                destdirction = dirction;
                continue;
            }
            if (destdirction != dirction) {
                setCancelInfo(args, ResManager.loadKDString("请重新设置转入科目生成方向，转入生成方向需一致。", "VoucherAmortSchemeEdit_69", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验待摊科目（合计金额不能为0，每个科目值金额都不能为0）
        if (((BigDecimal) model.getValue("totalamount")).compareTo(BigDecimal.ZERO) == 0) {
            // totalamount is the incrementally maintained sum of target local amounts. A zero
            // total would produce an empty voucher.
            setCancelInfo(args, ResManager.loadKDString("待摊科目金额相加为0，无法生成有效凭证，请重新建立凭证摊销方案。",
                    "VoucherAmortSchemeEdit_56", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 待摊科目生成方向一致性检查，并校验分录金额为0问题
        DynamicObjectCollection targetColl = model.getEntryEntity("targetaccounts");
        // A copy is iterated so that removing entries while comparing leaves the model unchanged.
        DynamicObjectCollection targetCollCopy = (DynamicObjectCollection) targetColl.clone();
        Iterator<DynamicObject> targeIterator = targetCollCopy.iterator();
        int plandirection = 0;
        // Each pass takes the first remaining row, removes it, compares it with the rest, and then
        // starts over. Every pair is compared once. For example, rows 1, 2 and 3 give 1-2, 1-3 and
        // then 2-3.
        for (; targeIterator.hasNext(); targeIterator = targetCollCopy.iterator()) {
            DynamicObject entry1 = targeIterator.next();
            // A zero plan amount only marks the operation cancelled and the loop continues. On
            // import, setCancelInfo throws at once.
            if (BigDecimal.ZERO.compareTo(entry1.getBigDecimal("planamount")) == 0) {
                setCancelInfo(args, ResManager.loadKDString("待摊金额取值为空，请检查设置。", "VoucherAmortSchemeEdit_16",
                        "fi-gl-formplugin", new Object[0]));
            }
            // 待摊科目生成方向一致性检查
            int dirction = entry1.getInt("plandirection");
            if (plandirection == 0) {
                plandirection = dirction;
            } else if (plandirection != dirction) {
                setCancelInfo(args, ResManager.loadKDString("请重新设置待摊科目生成方向，待摊科目生成方向需一致。", "VoucherAmortSchemeEdit_70", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
            // 比对所有待摊分录行，是否在科目+币别+核算维度组合上重复
            // 已经拿到的数据要删掉，下一轮从剩余数据重新开始比对
            targeIterator.remove();
            // The iterator now points past the removed row, so this inner loop sees only rows that
            // have not been paired with entry1 yet.
            while (targeIterator.hasNext()) {
                DynamicObject entry2 = targeIterator.next();
                if (compareEntry(entry1, entry2, "targetaccount_id", "targetcurrency_id", "targetrowid")) {
                    setCancelInfo(args,
                            String.format(
                                    ResManager.loadKDString("待摊科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                                            "VoucherAmortSchemeEdit_17", "fi-gl-formplugin", new Object[0]),
                                    entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
        }


        // 比对所有转入分录行，是否在科目+币别+核算维度组合上重复
        DynamicObjectCollection destCollCopy = (DynamicObjectCollection) destColl.clone();
        // Destination rows go through the same pairwise duplicate check, with no amount or
        // direction checks.
        for (Iterator<DynamicObject> destIterator = destCollCopy.iterator(); destIterator.hasNext(); destIterator = destCollCopy.iterator()) {
            DynamicObject entry1 = destIterator.next();
            // 已经拿到的数据要删掉，下一轮从剩余数据重新开始比对
            destIterator.remove();
            while (destIterator.hasNext()) {
                DynamicObject entry2 = destIterator.next();
                if (compareEntry(entry1, entry2, "destaccount_id", "destcurrency_id", "destrowid")) {
                    setCancelInfo(args,
                            String.format(
                                    ResManager.loadKDString("转入科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                                            "VoucherAmortSchemeEdit_18", "fi-gl-formplugin", new Object[0]),
                                    entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * With operation args, it shows a tip and cancels. Without them, as on import, it throws so
     * that the failure is reported for the row.
     */
    private void setCancelInfo(BeforeDoOperationEventArgs args, String info) {
        if (args != null) {
            getView().showTipNotification(info);
            args.setCancel(true);
        } else {
            throw new KDBizException(info);
        }
    }

    /**
     * 核算币别检查
     *
     * @param acctID       科目ID
     * @param currencyId   核算币别
     * @param baseCurrency 企业本位币
     * @return true：通过检查，false：币别校验失败
     */
    private boolean checkCurrency(Long acctID, Long currencyId, Long baseCurrency) {
        // 科目类型
        String select = "acctcurrency,currencyentry.currency";
        // Checks an imported row's currency against the account's currency mode: "allcurrency"
        // accepts anything, "descurrency" accepts only the listed currencies, and "nocurrency"
        // accepts only the base currency. It returns true when the account is not found.
        DynamicObject accountview = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview", select);
        if (accountview != null) {
            Set<Long> currencySet = new HashSet<>();
            String acctCurrency = accountview.getString("acctcurrency");
            if ("allcurrency".equals(acctCurrency)) {
                return true;
            } else if ("descurrency".equals(acctCurrency)) {
                DynamicObjectCollection currencyentry = accountview
                        .getDynamicObjectCollection("currencyentry");
                for (DynamicObject currencyRow : currencyentry) {
                    DynamicObject currency = (DynamicObject) currencyRow.get("currency");
                    if (currency != null) {
                        long cuId = currency.getLong("id");
                        currencySet.add(cuId);
                    }
                }
            } else if ("nocurrency".equals(acctCurrency)) {
                // 本位币
                currencySet.add(baseCurrency);
            }
            // Any other mode leaves the set empty, so every currency is rejected.
            if (!currencySet.contains(currencyId)) {
                return false;
            }
        }
        return true;
    }

    //endregion 校验保存

    /**
     * 采用赋0的方式
     */
    private void setAllZeroToDestRow(int rowIndex) {
        isDataChanged = false;
        IDataModel model = getModel();
        model.setValue("destratio", BigDecimal.ZERO, rowIndex);
        model.setValue("destamount", BigDecimal.ZERO, rowIndex);
        model.setValue("destlocal", BigDecimal.ZERO, rowIndex);
        isDataChanged = true;
    }

    /**
     * 币别汇率带出设置
     */
    private void setRate(int rowIndex) {
        // Writes the target row's exchange rate from today's exchange rate table. It is 1 for the
        // base currency. A missing rate throws rather than leaving a stale value.
        IDataModel model = getModel();
        Long currencyId = (Long) model.getValue("targetcurrency_id", rowIndex);
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }

        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        BigDecimal rate = BigDecimal.ONE;
        Date newDate = new Date();
        // With no currency on the row, the base currency is written without a row index and the
        // rate written below stays 1.
        if (currencyId == 0L && baseCurrencyId != 0L) {
            // 给出本位币
            model.setValue("targetcurrency", baseCurrencyId);
        } else {
            // The rate column is made visible whenever a foreign currency is chosen.
            if (currencyId != baseCurrencyId) {
                getView().setVisible(true, "rate");
                rate = (BigDecimal) Optional.ofNullable(BaseDataServiceHelper.getExchangeRate(exrateTableId,
                                currencyId, baseCurrencyId, newDate))
                        .orElseThrow(() -> new KDBizException(ResManager.loadKDString("没有对应汇率，请修改币别。",
                                "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0])));
            }
        }
        model.setValue("rate", rate, rowIndex);
    }


    /**
     * 校验字符串是否是数字，包括正负数、小数
     */
    private boolean isNumberMatches(String str) {
        // Accepts plain signed decimals only. For example, "-12.5" passes, while ".5", "1." and
        // "+1" fail. Empty input fails.
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern;
        pattern = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");
        return pattern.matcher(str).matches();
    }


    /**
     * 按摊销期间重排自定义摊销分录的期间
     */
    @SuppressWarnings("rawtypes")
    private void amendCustomAmort() {
        // Puts the custom rows back onto consecutive periods counted from the start period. Rows
        // are first sorted by period id so their order, and each row's amount, follows time.
        DynamicObjectCollection custompolicies = getModel().getEntryEntity("custompolicies");
        custompolicies.sort(Comparator.comparingLong(row -> row.getLong("cperiod_id")));

        // Needs planperiod periods from VoucherAmortSchemeUtils, starting at the start period.
        List<Long> toReplace = VoucherAmortSchemeUtils
                .getPeriods((Long) getModel().getValue("startperiod_id"),
                        ((BigDecimal) getModel().getValue("planperiod")).intValue())
                .stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // With fewer rows than periods, nothing is changed and the user is asked to add rows.
        if (custompolicies.size() < toReplace.size()) {
            getView().showTipNotification(
                    ResManager.loadKDString("自定义摊销分录行少于摊销期间数，请点击“新增”补充分录行。", "VoucherAmortSchemeEdit_73", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // The first N rows get the N periods in order. Rows beyond N keep their sorted periods.
        for (int i = 0; i < toReplace.size(); i++) {
            custompolicies.get(i).set("cperiod",
                    BusinessDataServiceHelper.loadSingleFromCache(toReplace.get(i), "bd_period"));
        }
        getView().updateView("custompolicies");
    }

    //region 明细操作
    private void createDetailEntry(int index, Long accountId, Long assgrpid, BigDecimal ori, BigDecimal local) {
        // Adds a detail row at the top of detailentry, tagged with the target row's id.
        // removeDetailEntry and afterCopyEntryData find detail rows by that id.
        IDataModel model = getModel();
        String targetRowid = (String) model.getValue("targetrowid", index);
        model.insertEntryRow("detailentry", 0);
        model.setValue("detailrowid", targetRowid, 0);
        model.setValue("detailaccount", accountId, 0);
        model.setValue("detailassgrp", assgrpid, 0);
        model.setValue("detailoritotal", ori, 0);
        model.setValue("detailloctotal", local, 0);
    }

    /**
     * Removes the detail rows tagged with the target row's id. The row index is seq - 1, which
     * assumes seq numbers run from 1 in order.
     */
    private void removeDetailEntry(int index) {
        IDataModel model = getModel();
        String targetRowid = (String) model.getValue("targetrowid", index);
        int[] remove = getModel().getEntryEntity("detailentry").stream().filter(row -> row.getString("detailrowid").equals(targetRowid)).map(x -> x.getInt("seq") - 1).mapToInt(Integer::valueOf).toArray();
        model.deleteEntryRows("detailentry", remove);
    }

    /**
     * Runs the given writes with property events off, so they don't re-enter propertyChanged.
     */
    private void updateWithoutPropertyChanged(Runnable runnable) {
        getModel().beginInit();
        runnable.run();
        getModel().endInit();
    }
    //endregion


    /**
     * 方向一致
     */
    private boolean isDirectionConsistent() {
        // True when plandirection is set and equals destdirection, both read from the model
        // without a row index. Several split and ratio calculations negate their amounts in that
        // case.
        IDataModel model = getModel();

        Object planDirection = model.getValue("plandirection");
        return Objects.nonNull(planDirection) && planDirection.equals(model.getValue("destdirection"));
    }

    /**
     * 方向一致时为-1，否则为1
     */
    private BigDecimal getCof() {
        // Factor applied to ratio calculations: -1 when the directions match, otherwise 1.
        return isDirectionConsistent() ? new BigDecimal("-1") : new BigDecimal("1");
    }
}
