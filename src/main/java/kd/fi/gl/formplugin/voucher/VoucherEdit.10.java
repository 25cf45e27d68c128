package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;
import kd.fi.gl.voucher.operate.VoucherInvoiceView;

public class VoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // 点亮心
        if (key.endsWith("heart")) {
            dealHeart(key);
            return;
        } else if ("dealattach".equals(key)) {// 附件显示处理
            Label dattach = this.getControl("dealattach");
            // The cache holds "false" while the attachment panel is shown. A missing value goes to
            // the else branch, so the first click shows the panel.
            String isShow = (String)this.getPageCache().get("dealattach");
            if ("false".equals(isShow)) {
                dattach.setText(ResManager.loadKDString("管理附件", "VoucherEdit_48", "fi-gl-formplugin", new Object[0]));
                this.getView().setVisible(false, new String[] {"attachmentpanel"});
                this.getPageCache().put("dealattach", "true");
            } else {
                dattach.setText(ResManager.loadKDString("隐藏附件", "VoucherEdit_49", "fi-gl-formplugin", new Object[0]));
                this.getView().setVisible(true, new String[] {"attachmentpanel"});
                this.getPageCache().put("dealattach", "false");
            }
            return;
        } else if ("edescription".equals(key)) {
            // 公共摘要
            IDataModel m = this.getModel();
            if (m.getValue("org") == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算主体", "VoucherEdit_50", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // There is no return after showing the form. The later key checks do not match
            // "edescription", so none of them run.
            FormShowParameter parameEdit = new FormShowParameter();
            parameEdit.setCustomParam("orgid", this.getModel().getValue("org_id"));
            VoucherUtil.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit,
                new CloseCallBack(this, "voucherabstract"), this.getView());
        }

        if ("businessnum".equals(key)) {
            IDataModel m = this.getModel();
            int curIndex = m.getEntryCurrentRowIndex("entries");
            DynamicObject acct = (DynamicObject)m.getValue("account", curIndex);
            if (null == acct) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
                return;
            }
            DynamicObject assgrp = (DynamicObject)m.getValue("assgrp", curIndex);
            ListShowParameter show =
                ShowFormHelper.createShowListForm("gl_voucher_biznumber", false, 2, true);
            show.setShowFilter(true);
            show.setShowQuickFilter(true);
            DynamicObject org = (DynamicObject)m.getValue("org");
            // 添加过滤（同主体+同账簿类型+同科目）
            show.getListFilterParameter().getQFilters().add(new QFilter("org", "=", org.getLong("id")));
            DynamicObject booktype = (DynamicObject)m.getValue("booktype");
            show.getListFilterParameter().getQFilters().add(new QFilter("booktype", "=", booktype.getLong("id")));
            // Matches on the account's masterid, not its id.
            show.getListFilterParameter().getQFilters().add(new QFilter("account", "=", acct.getLong("masterid")));

            if (null != assgrp) {
                // 科目核算的辅助项
                DynamicObject account =
                    BusinessDataServiceHelper.loadSingleFromCache(acct.getLong("id"),
                        EntityMetadataCache.getDataEntityType("bd_accountview"));
                if (account == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
                    return;
                }

                DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
                List<String> lstFields = new ArrayList<>(8);

                for (DynamicObject assistRow : assistEntry) {
                    if (assistRow.getBoolean("enaccheck")) {
                        String fieldName = assistRow.getString("asstactitem.flexfield");
                        lstFields.add(fieldName);
                    }
                }

                // Only flex values of assist items enabled on the account (enaccheck) are kept.
                // They are saved as a new flex group, and the list is filtered on that group's id
                // rather than the row's own assgrp.
                String flexValue = getAssitFlexValue(assgrp.getLong("id"));
                Map<String, Object> valueMap = (Map<String, Object>)SerializationUtils.fromJsonString(flexValue, Map.class);
                Map<String, Object> flexFieldToValue = new HashMap<String, Object>(8);
                // 过滤掉不是该科目的辅助项
                for (String lstField : lstFields) {
                    Object value = valueMap.get(lstField);
                    if (value != null) {
                        flexFieldToValue.put(lstField, value);
                    }
                }
                long assgrpId = FlexUtils.saveFlexData(flexFieldToValue);
                show.getListFilterParameter().getQFilters().add(new QFilter("assgrp", "=", assgrpId));
            }
            // 添加过滤（过滤掉当前分录）
            Long entryId = (Long)m.getValue("entries.id", curIndex);
            // An id of 0 means the row has no saved entry yet, so there is nothing to exclude.
            if (!entryId.equals(0L)) {
                show.getListFilterParameter().getQFilters().add(new QFilter("voucherentry", "!=", entryId));
            }
            // 排除状态为2的数据
            show.getListFilterParameter().getQFilters().add(new QFilter("status", "!=", "2"));

            // 用权限填充过滤
            ITimeService timeService = this.getView().getService(ITimeService.class);
            IUserService userService = this.getView().getService(IUserService.class);
            String ruleId = ReciprocalUtils.checkSpecialPerm(true);
            // The permission filter is added only when checkSpecialPerm returns a non-empty rule
            // id.
            if (StringUtils.isNotEmpty(ruleId)) {
                QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
                show.getListFilterParameter().getQFilters().add(qFilter);
            }
            show.setCloseCallBack(new CloseCallBack(this, "businessnum"));
            this.getView().showForm(show);
        }
        if ("curbal".equals(key)) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("entries");
            hyperSublidger(rowIndex);
        }
        if ("endbal".equals(key)) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("entries");
            hyperSubsidiaryledger(rowIndex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "addfromtemplate": // 从模版生成
                ListShowParameter param = ShowFormHelper.createShowListForm("gl_templatevoucher", false, 0);
                ListFilterParameter listFilterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(new QFilter("enable", "=", "1"));// 启用的
                qFilters.add(new QFilter("applytype", "=", ApplyType.MANUAL.getType()));// 适用场景:手工生成
                DynamicObject org = (DynamicObject)getModel().getValue("org");
                // Org and book type filters are added only when set. Without them, enabled manual
                // templates are listed without that restriction.
                if (null != org) {
                    qFilters.add(new QFilter("group.org", "=", org.getPkValue()));// 核算主体
                    param.setCustomParam("org", org.getPkValue().toString());
                }
                DynamicObject booktype = (DynamicObject)getModel().getValue("booktype");
                if (null != booktype) {
                    qFilters.add(new QFilter("bookstype", "=", booktype.getPkValue()));// 账簿类型
                    param.setCustomParam("booktype", booktype.getPkValue().toString());
                }
                param.setCloseCallBack(new CloseCallBack(this, "addfromtemplate"));
                this.getView().showForm(param);
                break;
            case "outputtotemplate": // 输出为模板
                if (this.getModel().getValue("book") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息",
                        "VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                dealOutTemp();
                break;
            case "entrydel":
                // After a delete, the quantity columns stay visible only if a remaining row uses
                // an account with isqty set.
                boolean isShow = false;
                DynamicObjectCollection collection = this.getModel().getEntryEntity("entries");
                for (DynamicObject dyo : collection) {
                    if (dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")) {
                        isShow = true;
                        break;
                    }
                }
                // 来源类型为2时不显示数量
                if (!this.getModel().getValue("sourcetype").equals("2")) {
                    this.getView().setVisible(isShow, new String[] {"measureunit", "price", "quantity"});
                } else {
                    this.getView().setVisible(false, new String[] {"measureunit", "price", "quantity"});
                }
                break;
            case "showelecreceipt":
                new VoucherElecreceiptView(this.getView())
                    .showElecReceipt((Long)this.getModel().getDataEntity().getPkValue());
                break;
            case "viewinvoice":
                new VoucherInvoiceView().showInvoice(this.getView(),
                    (Long)this.getModel().getDataEntity().getPkValue());
                break;
            case "copyline":
                EntryGrid grid = this.getControl("entries");
                int[] rows = grid.getSelectRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                int curIndex = rows[0];
                // Only the first selected index is checked. Every selected row is then copied.
                if (curIndex >= 0) {
                    // The flag is set only while copyLine runs and is removed right after it.
                    getPageCache().put("copyline", "true");
                    copyLine(rows, grid);
                    getPageCache().remove("copyline");
                }
                // Runs even when nothing is copied, after every copyline click that passes the
                // selection check.
                caclSumDebitLocalAmt();
                break;
            case "showbal":
                this.showBal();
                break;
            case "querysubsidiaryledger":
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entries");
                // -1 means there is no current entry row.
                if (rowIndex == -1) {
                    return;
                }
                this.hyperSubsidiaryledger(rowIndex);
                break;
            // 打印偏好设置
            case "printsetting":
                VoucherUtil.showPrintSetting(this.getView());
                break;
            case "vouchersetting":
                showVoucherOptions();
                break;
            // 辅助核算项默认值
            case "assgrpdefval":
                VoucherUtil.showAssgrpDefVal(this.getModel(), this.getView());
                break;
            case "clearcash":
                // 清除现金使用情况
                clearCashflow();
                break;
        }
    }

    /**
     * Shows the closing local balance for the first selected row's account, currency and assist
     * group in the voucher's period. It is formatted to the local currency's amount precision.
     */
    private void showBal() {
        IDataModel model = this.getModel();
        EntryGrid g = this.getControl("entries");
        int[] selrows = g.getSelectRows();
        if (selrows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row is used. A row without an account shows nothing.
        DynamicObject acct = (DynamicObject)model.getValue("account", selrows[0]);
        if (null == acct) {
            return;
        }
        BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();

        long orgId = (Long)model.getValue("org_id");
        long bookTypeId = (Long)model.getValue("booktype_id");
        long accountTableId = ((DynamicObject)model.getValue("book")).getLong("accounttable_id");
        long periodId = (Long)model.getValue("period_id");
        QueryParam param = new QueryParam();
        param.setCurrencyIds(new Long[] {(Long)model.getValue("currency_id", selrows[0])});
        param.setOnlyLeafAcctBal(true);
        // The account is matched by number, not by id.
        QFilter acctFilter = new QFilter("number", "=", acct.getString("number"));
        param.setAccountFilter(acctFilter);
        DynamicObject assgrp = (DynamicObject)model.getValue("assgrp", selrows[0]);
        if (null != assgrp) {
            Set<Long> set = new HashSet<>();
            set.add(assgrp.getLong("id"));
            param.setAssGrpIds(set);
        }
        BigDecimal endbal = BigDecimal.ZERO;
        // Start and end period are the same, so this reads the period's closing local balance.
        // Only leaf-account balances in the selected row's currency are returned.
        try (
            DataSet ds = bq.getBalance("endlocal", new Long[] {orgId}, bookTypeId, accountTableId, periodId, periodId,
                param)) {
            // If several rows come back, the last one wins. If none come back, the balance stays
            // zero.
            for (Row r : ds) {
                endbal = r.getBigDecimal("endlocal");
            }
        }
        DynamicObject loccur = (DynamicObject)model.getValue("localcur");
        int amtprecision = loccur.getInt("amtprecision");// 本位币精度
        setLabelText("ballab",
            ResManager.loadKDString("当前科目余额：", "VoucherEdit_53", "fi-gl-formplugin", new Object[0]));
        // Accounts with dc "-1" have their balance negated. For example, an endlocal of -500 is
        // shown as 500.
        if (acct.getString("dc").equals("-1")) {
            endbal = endbal.negate();
        }
        setLabelText("endbal", getUserFormatter().formatAmount(endbal, "", amtprecision) + "\t");
    }

    /**
     * 行复制
     */
    private void copyLine(int[] copyLines, EntryGrid grid) {
        IDataModel m = this.getModel();
        // New rows always go after the last element of copyLines, so rows above it keep their
        // index while copying. This holds only if the selected rows are in ascending order. For
        // example, selecting rows 1 and 3 inserts copies at 4 and 5, in selection order.
        int maxLine = copyLines[copyLines.length - 1];
        for (int curIndex : copyLines) {
            // Fields are copied between beginInit and endInit. afterCopyLine then applies the new
            // row's effect on balances and totals explicitly.
            m.beginInit();
            maxLine++;
            // Keep the index that insertEntryRow returns, because the next copy and the final
            // selection both build on it.
            maxLine = m.insertEntryRow("entries", maxLine);
            m.setValue("edescription", m.getValue("edescription", curIndex), maxLine);
            m.setValue("account", m.getValue("account", curIndex), maxLine);
            m.setValue("assgrp", m.getValue("assgrp", curIndex), maxLine);
            m.setValue("currency", m.getValue("currency", curIndex), maxLine);
            m.setValue("localrate", m.getValue("localrate", curIndex), maxLine);
            m.setValue("measureunit", m.getValue("measureunit", curIndex), maxLine);
            m.setValue("price", m.getValue("price", curIndex), maxLine);
            m.setValue("quantity", m.getValue("quantity", curIndex), maxLine);
            m.setValue("debitlocal", m.getValue("debitlocal", curIndex), maxLine);
            m.setValue("creditlocal", m.getValue("creditlocal", curIndex), maxLine);
            m.setValue("oriamount", m.getValue("oriamount", curIndex), maxLine);
            m.setValue("creditori", m.getValue("creditori", curIndex), maxLine);
            m.setValue("debitori", m.getValue("debitori", curIndex), maxLine);
            m.setValue("maincfitem", m.getValue("maincfitem", curIndex), maxLine);
            m.setValue("maincfamount", m.getValue("maincfamount", curIndex), maxLine);
            m.setValue("maincfassgrp", m.getValue("maincfassgrp", curIndex), maxLine);
            m.setValue("suppcfitem", m.getValue("suppcfitem", curIndex), maxLine);
            m.setValue("suppcfamount", m.getValue("suppcfamount", curIndex), maxLine);

            m.setValue("entrydc", m.getValue("entrydc", curIndex), maxLine);
            m.setValue("expiredate", m.getValue("expiredate", curIndex), maxLine);
            m.setValue("ratetype", m.getValue("ratetype", curIndex), maxLine);
            m.endInit();
            afterCopyLine(maxLine);

            getView().updateView("entries", maxLine);
        }
        // 选中状态复制行
        grid.selectRows(maxLine);
    }

    /**
     * 复制行后更新账户余额、统计金额、现金信息、损益信息
     * 
     * @param newEntryRowIndex 复制行后分录的行索引
     */
    private void afterCopyLine(int newEntryRowIndex) {
        // 账户余额按照科目维度
        updateAccountBalance(newEntryRowIndex, "debit", BigDecimal.ZERO,
            getValueGetter().getDebitLocal(newEntryRowIndex));
        updateAccountBalance(newEntryRowIndex, "credit", BigDecimal.ZERO,
            getValueGetter().getCreditLocal(newEntryRowIndex));
        // 统计金额=统计借方金额-统计贷方金额
        BigDecimal debitLocal = getValueGetter().getDebitLocal(newEntryRowIndex);
        BigDecimal creditLocal = getValueGetter().getCreditLocal(newEntryRowIndex);
        // For example, debit 100 and credit 0 give +100. Debit 0 and credit 40 give -40.
        BigDecimal diffAmount = debitLocal.subtract(creditLocal);

        // 现金和损益
        DynamicObject account = getValueGetter().getAccount(newEntryRowIndex);
        if (GLUtil.isCashAcct(account)) {
            // 现金使用情况的合计=现金使用情况的合计+差额
            BigDecimal cashTotal = getValueGetter().getCashTotal();
            cashTotal = cashTotal.add(diffAmount);
            getModel().setValue("cashtotal", cashTotal);
            // 现金使用情况的待分配=现金使用情况的待分配+差额
            BigDecimal cashUnused = getValueGetter().getCashUnused();
            cashUnused = cashUnused.add(diffAmount);
            getModel().setValue("cashunused", cashUnused);

            // Counts rows on cash accounts. A blank or missing cache value counts as 0.
            String cashAcctCount = getCacheManager().get("cashAcctCount");
            int cashCount = StringUtils.isNotBlank(cashAcctCount) ? Integer.parseInt(cashAcctCount) : 0;
            cashCount++;
            getCacheManager().set("cashAcctCount", String.valueOf(cashCount));
            // A cash-account row returns here, so its cash-flow main and supplementary items are
            // not applied to cashunused or plunused. A profit-and-loss row falls through to that
            // handling below.
            return;
        } else if (GLUtil.isPLAcct(account)) {
            // 损益情况的合计=损益情况的合计+差额
            BigDecimal plTotal = getValueGetter().getPlTotal();
            plTotal = plTotal.add(diffAmount);
            getModel().setValue("pltotal", plTotal);
            // 损益情况的待分配=损益情况的待分配+差额
            BigDecimal plUnused = getValueGetter().getPlUnused();
            plUnused = plUnused.add(diffAmount);
            getModel().setValue("plunused", plUnused);

            // Counts rows on profit-and-loss accounts. A blank or missing cache value counts as 0.
            String plAcctCount = getCacheManager().get("plAcctCount");
            int plCount = StringUtils.isNotBlank(plAcctCount) ? Integer.parseInt(plAcctCount) : 0;
            plCount++;
            getCacheManager().set("plAcctCount", String.valueOf(plCount));
        }

        // 处理现金流量主项
        DynamicObject mainCfItem = getValueGetter().getMainCfItem(newEntryRowIndex);
        if (mainCfItem != null) {
            // An outflow item ("o") adds its amount to cashunused. Any other direction subtracts
            // it.
            if ("o".equals(mainCfItem.getString("direction"))) {
                // 流出 现金使用情况的待分配=现金使用情况的待分配+现金流量金额
                getModel().setValue("cashunused",
                    getValueGetter().getCashUnused().add(getValueGetter().getMainCfAmount(newEntryRowIndex)));
            } else {
                // 流入 现金使用情况的待分配=现金使用情况的待分配-现金流量金额
                getModel().setValue("cashunused",
                    getValueGetter().getCashUnused().subtract(getValueGetter().getMainCfAmount(newEntryRowIndex)));
            }
        }

        // 处理现金流量附表项
        DynamicObject suppCfItem = getValueGetter().getSuppCfItem(newEntryRowIndex);
        if (suppCfItem != null) {
            // 损益情况的待分配=损益情况的待分配-附表项金额
            getModel().setValue("plunused",
                getValueGetter().getPlUnused().subtract(getValueGetter().getSuppCfAmount(newEntryRowIndex)));
        }
    }

    /**
     * 超链接点击过滤子账簿、子明细账
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        if ("account".equals(key)) {
            // The ledger links open only when billstatus is "C".
            String status = (String)this.getModel().getValue("billstatus");
            if ("C".equals(status)) {
                int rowIndex = evt.getRowIndex();
                hyperSublidger(rowIndex);
            }
        } else if ("assgrp".equals(key)) {
            String status = (String)this.getModel().getValue("billstatus");
            if ("C".equals(status)) {
                int rowIndex = evt.getRowIndex();
                hyperSubsidiaryledger(rowIndex);
            }
        }
    }

    /**
     * 超链接点击打开账簿
     * 
     * @param rowIndex 当前行
     */
    private void hyperSublidger(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject voucher = (DynamicObject)model.getDataEntity(true);
        long acctId = (long)model.getValue(Voucher.id_("account"), rowIndex);
        DynamicObject account = (DynamicObject)model.getValue("account", rowIndex);
        // Stays 0 when the row has no account.
        long accountTableId = 0L;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (long)model.getValue(Voucher.id_("currency"), rowIndex);
        VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
    }

    /**
     * 超链接点击打开子明细账
     * 
     * @param rowIndex 当前行
     */
    private void hyperSubsidiaryledger(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject voucher = (DynamicObject)model.getDataEntity(true);
        long acctId = (long)model.getValue(Voucher.id_("account"), rowIndex);
        DynamicObject account = (DynamicObject)model.getValue("account", rowIndex);
        long accountTableId = 0L;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (long)model.getValue(Voucher.id_("currency"), rowIndex);
        DynamicObject assgrp = (DynamicObject)model.getValue("assgrp", rowIndex);
        BigDecimal quantity = (BigDecimal)model.getValue("quantity", rowIndex);
        // Rows without an assist group open the sub-ledger. Rows with one open the subsidiary
        // ledger filtered by the group and the row's quantity.
        if (assgrp == null) {
            VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
        } else {
            VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, quantity, this.getView(), accountTableId);
        }
    }

}
