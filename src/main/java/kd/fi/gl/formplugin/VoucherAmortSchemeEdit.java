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

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * 是否数据改变标识
     */
    private boolean isDataChanged = true;

    private BigDecimal oneHundred = new BigDecimal("100");

    private static final Log logger = LogFactory.getLog(VoucherAmortSchemeEdit.class);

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
        addClickListeners("thumbimg", "addpolicie", "targetassgrp", "destassgrp");
        // F7监听事件
        BasedataEdit book = getControl("accountbooks");
        book.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            long orgId = (Long) getModel().getValue("org_id");
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
                    (new QFilter("org", "=", orgId)).toArray());
            List<Object> booktypeIds = new ArrayList<>();
            for (DynamicObject b : books) {
                booktypeIds.add(b.get("bookstype"));
            }
            // Book types are limited to those that have an account book under the current
            // accounting organization.
            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
        });

        // F7监听事件
        BasedataEdit vtEdit = getView().getControl("vouchertype");
        vtEdit.addBeforeF7SelectListener(evt -> {
            // 按核算组织控制可选的凭证类型
            long orgId = (Long) getModel().getValue("org_id");
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            QFilter vtFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            showParam.getListFilterParameter().getQFilters().add(vtFilter);
        });


        BasedataEdit periodEdit = getView().getControl("startperiod");
        filterPeriod(periodEdit);

        // 生成凭证模板的交易币别只能选择科目的交易币别或交易币别组
        currencyFilter("destcurrency", "destaccount");
        currencyFilter("targetcurrency", "targetaccount");

        BasedataEdit cperiod = getView().getControl("cperiod");
        filterPeriod(cperiod);
    }

    private void filterPeriod(BasedataEdit periodEdit) {
        periodEdit.addBeforeF7SelectListener(evt -> {
            long orgId = (Long) getModel().getValue("org_id");
            long bookTypeId = (Long) getModel().getValue("accountbooks_id");
            // Both the organization and the book type must be set. Otherwise only a tip is shown
            // and no filter is added.
            if (orgId != 0 && bookTypeId != 0) {
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                long curPeriodId = bookInfo.getCurPeriodId();
                long periodTypeId = bookInfo.getPeriodTypeId();
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                // Only periods whose id is at least the book's current period id are listed,
                // within the book's period type.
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

    private void currencyFilter(String currency, String account) {
        BasedataEdit destCurEdit = getControl(currency);
        destCurEdit.addBeforeF7SelectListener(evt -> {

            DynamicObject accoutDyn = (DynamicObject) getModel().getValue(account, evt.getRow());
            // 确保 分录行科目已经选好了才生效
            if (accoutDyn != null) {
                List<Long> ids = new ArrayList<Long>();
                // The currency list is narrowed only when the account's currency setting is
                // "descurrency". Any other setting leaves every currency selectable.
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

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("plantype".equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection lstRow = (ListSelectedRowCollection) evt.getReturnData();
            List<Object> vchIds = lstRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            EntryGrid grid = getView().getControl("targetaccounts");
            int[] rowIndex = grid.getSelectRows();

            // Only the first selected row of the grid is used. With no row selected, the returned
            // vouchers are ignored.
            if (rowIndex.length > 0) {
                // This runs before the loop below calls createDetailEntry for the same row index.
                removeDetailEntry(rowIndex[0]);
                DynamicObject accDyn = (DynamicObject) getModel().getValue("targetaccount", rowIndex[0]);
                QFBuilder qfBuilder = new QFBuilder();
                // The match is on the account's masterid rather than its id, and only within the
                // vouchers picked in the list.
                qfBuilder.add("entries.account.masterid", "=", accDyn.getLong("masterid")).add("id", "in", vchIds);
                // The auxiliary-group condition is added only when the page cache holds group ids
                // for this row's rowid.
                GlFormUtil.getAssgrpsByRowid((String) getModel().getValue("targetrowid", rowIndex[0]), this.getPageCache())
                        .ifPresent(assgrpIds -> qfBuilder.add("entries.assgrp.id", "in", assgrpIds));

                DynamicObjectCollection query = QueryServiceHelper.query("gl_voucher",
                        "entries.account.dc, entries.account.id,entries.debitlocal,entries.creditlocal,entries.debitori,entries.creditori,entries.assgrp",
                        qfBuilder.toArray());
                BigDecimal debitOriSum = BigDecimal.ZERO;
                BigDecimal debitLocSum = BigDecimal.ZERO;
                String plandirection = getModel().getValue("plandirection").toString();
                for (DynamicObject row : query) {
                    // Net debit is debit minus credit, so a row with debit 0 and credit 300 gives
                    // -300.
                    BigDecimal debitOri = row.getBigDecimal(String.join(".", "entries", "debitori")).subtract(row.getBigDecimal(String.join(".", "entries", "creditori")));
                    BigDecimal debitLoc = row.getBigDecimal(String.join(".", "entries", "debitlocal")).subtract(row.getBigDecimal(String.join(".", "entries", "creditlocal")));
                    // A plan direction of "1" flips the sign, so the credit balance above becomes
                    // +300 and the totals are read on the credit side.
                    if ("1".equals(plandirection)) {
                        debitOri = debitOri.negate();
                        debitLoc = debitLoc.negate();
                    }
                    createDetailEntry(rowIndex[0], row.getLong("entries.account.id"), row.getLong("entries.assgrp"), debitOri, debitLoc);
                    debitOriSum = debitOriSum.add(debitOri);
                    debitLocSum = debitLocSum.add(debitLoc);
                }
                getModel().setValue("planamount", debitOriSum, rowIndex[0]);
                getModel().setValue("targetlocal", debitLocSum, rowIndex[0]);
                // The rate is computed only when the original total is non-zero, since dividing by
                // zero throws. Otherwise the rate keeps its previous value.
                if (debitOriSum.compareTo(BigDecimal.ZERO) != 0) {
                    // Local over original is kept to 4 places, HALF_UP. For example, 1000 / 150
                    // gives 6.6667.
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
                // An empty selection passes period 0.
                Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
                FPFormUtil.doGenerateVoucherWithSpecifiedPeriod(view, view.getEntityId(), schemePkValues, openedPeriod);
                updateModel();
            }
        } else if (evt.getReturnData() != null) {
            Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();

            if (resultMap.get("value") != null) {
                String expression = (String) resultMap.get("express");
                String strObj = (String) resultMap.get("value");
                String type = (String) resultMap.get("type");

                String indexStr = (String) resultMap.get("index");
                int index = 0;
                // A blank index stops here, before anything is cached or written to the model.
                if (StringUtils.isBlank(indexStr)) {
                    getView().showTipNotification(ResManager.loadKDString("返回数据有误，请重新编辑表达式", "VoucherAmortSchemeEdit_1",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                } else {
                    index = Integer.parseInt(indexStr);
                }
                String columnKey = (String) resultMap.get("assgrprow");

                // Only the text shown in the grid is cut to 100 characters plus "...". The full
                // value is cached below.
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }

                // Removing first makes the put replace any earlier value stored under this column
                // key.
                getPageCache().remove(columnKey);
                getPageCache().put(columnKey, strObj);

                // The field is derived from the returned type, e.g. "targetaccounts" becomes
                // "targetassgrp".
                getModel().setValue(type.replace("accounts", "assgrp"), expression, index);
            }
        } else if ("voucherback".equals(actionId)) {
            updateModel();
        }
    }

}
