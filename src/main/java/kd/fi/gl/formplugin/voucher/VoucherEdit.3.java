package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;

public class VoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener {

    /**
     * Fills period, local currency and voucher type from the book. Without a current period,
     * "vpanel" is disabled and nothing is set.
     */
    private void setBookRef() {
        IDataModel model = getModel();
        DynamicObject book = (DynamicObject) model.getValue("book");
        DynamicObject curperiod = book.getDynamicObject("curperiod");
        if (curperiod == null) {
            DynamicObject bookType = (DynamicObject) model.getValue("booktype");
            getView().showTipNotification(String.format(ResManager
                    .loadKDString("%s未设置当前期间！", "VoucherEdit_22", "fi-gl-formplugin", new Object[0]), bookType.getString("name")));
            getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
            return;
        }

        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object voucherAgainst = map.get("voucheragainst");
        // With "voucheragainst" present, only the period is adjusted. It is raised to the current
        // period when its id is lower, and a later period is kept.
        if (voucherAgainst != null) {
            // 要录入的凭证期间如果小于当前期间，则设置为当前期间
            long voucherPeriod = ((DynamicObject) getModel().getValue("period")).getLong("id");
            if (voucherPeriod < curperiod.getLong("id")) {
                model.setValue("period", curperiod.getLong("id"));
            }
        } else {
            model.setValue("period", curperiod.getLong("id"));
            // 本位币显示核算账簿的本位币
            Long locCurId = book.getLong("basecurrency.id");
            model.setValue("localcur", locCurId);
            // 取核算账簿的默认凭证类型，已启用时才赋值
            DynamicObject defaultVoucherType = book.getDynamicObject("defaultvouchertype");
            if (defaultVoucherType != null) {
                // The book's default voucher type is assigned only when its cached record has
                // enable set; otherwise vouchertype keeps its value.
                boolean isEnable = BusinessDataServiceHelper
                        .loadSingleFromCache(defaultVoucherType.getPkValue(),
                                defaultVoucherType.getDataEntityType().getName(), "enable")
                        .getBoolean("enable");
                if (isEnable) {
                    model.setValue("vouchertype", Long.valueOf(defaultVoucherType.getLong("id")));
                }
            }
        }
    }

    /**
     * Fills booking date, business date and period. When isLoad is true these are left untouched,
     * and only the minimum date, view refresh and page cache are done. Date rules: a copy keeps
     * its date if it can be booked. Otherwise the system date is used when the setting is on and
     * the date can be booked, or when it falls in the current period. Otherwise the current
     * period's end is used. With a current period of 1–31 Mar, a system date of 5 Apr and the
     * setting off, the date is 31 Mar.
     */
    private void initPeriod(boolean isLoad) {
        DynamicObject book = getValueGetter().getBook();
        DynamicObject curPeriodDynObj = book.getDynamicObject("curperiod");
        DataEntityPropertyCollection properties = curPeriodDynObj.getDataEntityType().getProperties();
        // The book's current-period reference may not carry the date fields, so they are reloaded
        // from bd_period before being read.
        if (!properties.containsKey("begindate") || !properties.containsKey("enddate")) {
            curPeriodDynObj = BusinessDataServiceHelper.loadSingleFromCache(curPeriodDynObj.get("id"), "bd_period",
                    String.join(",", "begindate", "enddate"));
        }
        DynamicObject periodTypeDynObj = book.getDynamicObject("periodtype");
        long periodTypeId = periodTypeDynObj.getLong("id");
        // 当前期间的开始日期和结束日期
        Date curPeriodBegin = curPeriodDynObj.getDate("begindate");
        Date curPeriodEnd = curPeriodDynObj.getDate("enddate");
        // 凭证实体上的记账日期
        Date bookDateFromEdit = getValueGetter().getBookDate();
        // 根据规则获取表单应该显示的记账日期
        Date bookDate = null;
        if (!isLoad) {
            // 拷贝凭证并且记账日期在可以记账的日期范围内，则沿用原凭证记账日期
            if (isCopy() && checkDateAccountable(bookDateFromEdit)) {
                bookDate = bookDateFromEdit;
            }
            // 正常流程
            if (bookDate == null) {
                Date systemTime = getSystemTime();
                // 1. 当启用凭证录入配置中的使用系统日期，且日期在可记账日期范围内，使用系统日期
                boolean isUseSysTime = getVoucherArgsSetting().getBoolean("isusesystime");
                if (isUseSysTime && checkDateAccountable(systemTime)) {
                    bookDate = systemTime;
                }
                // 2. 如果系统日期在当前期间则使用系统日期
                else if (isDateInRange(systemTime, curPeriodBegin, curPeriodEnd)) {
                    bookDate = systemTime;
                }
                // 3. 否则使用当前期间的最后一天日期
                else {
                    bookDate = curPeriodEnd;
                }
            }

            long periodId = 0;
            DynamicObject periodDynObjOnEdit = getValueGetter().getPeriodDynObj();
            // 如果凭证实体上已有期间值，并且该期间包含最终确定的记账日期bookDate，则使用该值，而不是当前期间
            if (null != periodDynObjOnEdit) {
                Date begin = periodDynObjOnEdit.getDate("begindate");
                Date end = periodDynObjOnEdit.getDate("enddate");
                if (isDateInRange(bookDate, begin, end)) {
                    periodId = periodDynObjOnEdit.getLong("id");
                }
            }
            if (periodId == 0) {
                // 根据记账日期确定期间字段
                // 如果记账日期落入到当前期间
                if (isDateInRange(bookDate, curPeriodBegin, curPeriodEnd)) {
                    periodId = curPeriodDynObj.getLong("id");
                    // 如果记账日期未落入到当前期间
                } else {
                    DynamicObject period = GLUtil.getPeriodByDate(bookDate, periodTypeId);
                    // No period matches the date, so the panel is disabled and the method returns.
                    // The model is not updated, and the minimum date and page cache are not set.
                    if (period == null) {
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料",
                                        "VoucherEdit_44", "fi-gl-formplugin", new Object[0]),
                                periodTypeDynObj.getString("name")));
                        getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
                        return;
                    }
                    periodId = period.getLong("id");
                }
            }

            // 表单赋值
            getModel().beginInit();
            getModel().setValue("bizdate", bookDate);
            getModel().setValue("bookeddate", bookDate);
            getModel().setValue("period", periodId);
            getModel().endInit();
        }

        // 记账日期的最小可选日期为期初期间的开始日期
        DynamicObject startPeriod = book.getDynamicObject("startperiod");
        // The earliest selectable booking date is the start period's begin date. The start period
        // is reloaded if its reference lacks begindate.
        if (!startPeriod.getDataEntityType().getProperties().containsKey("begindate")) {
            startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPeriod.get("id"), "bd_period", "begindate");
        }
        Date startDate = startPeriod.getDate("begindate");
        DateEdit dateControl = (DateEdit) getView().getControl("bookeddate");
        dateControl.setMinDate(startDate);
        getView().updateView("bizdate");
        getView().updateView("bookeddate");
        getView().updateView("period");

        // This runs only for a copy that was not loaded, because bookDate stays null when isLoad
        // is true. bookDateFromEdit was read before the model was updated, so it still holds the
        // copied voucher's date. Each differing date raises its own rate prompt.
        if (isCopy() && bookDate != null) {
            Date bizDateFromEdit = getValueGetter().getBizDate();
            if (bookDate.compareTo(bizDateFromEdit) != 0) {
                dateChangedUpdateRate(true);
            }
            if (bookDate.compareTo(bookDateFromEdit) != 0) {
                dateChangedUpdateRate(false);
            }
        }

        DynamicObjectCollection periodCollection = GLUtil.getPeriodByDate(getValueGetter().getBookDate(),
                String.join(",", "id", "name"), periodTypeId);

        DynamicObject periodOnEdit = getValueGetter().getPeriodDynObj();
        // The adjustment flag is true only when the voucher's period is the current period and
        // that period is an adjustment period.
        cachePeriodId(periodCollection,
                curPeriodDynObj.getLong("id") == periodOnEdit.getLong("id") && periodOnEdit.getBoolean("isadjustperiod"));

        // 将当前期间ID放入页面缓存
        String curPeriodIdStr = curPeriodDynObj.getString("id");
        // With an empty id, a tip is shown and "book_curperiod" is not written to the page cache.
        if (curPeriodIdStr.isEmpty()) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s账簿对应当前期间异常，获取为空！", "VoucherEdit_24",
                            "fi-gl-formplugin", new Object[0]), book.getString("name")));
            return;
        }
        getPageCache().put("book_curperiod", curPeriodIdStr);
    }

    private void visibleAndWidth(boolean value, int configIndex, String... keys) {
        VoucherEditVisibleHelper.setVisibleAndWidth(getView(), configIndex, value, keys);
    }

    // 设置数据之前所做的事情
    @Override
    public void beforeBindData(EventObject e) {
        // 初始化用户数据
        initUserInfo();
        // 设置凭证字/号的标题
        BasedataEdit vouType = (BasedataEdit) getView().getControl("vouchertype");
        vouType.setCaption(new LocaleString(ResManager.loadKDString("凭证字号", "VoucherEdit_25", "fi-gl-formplugin",
                new Object[0])));
        // 设置辅助核算页默认为收起状态
        getPageCache().put("isShow", "false");
        hideFlex();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        EntryGrid grid = (EntryGrid) this.getControl("entries");
        int[] rows = grid.getSelectRows();
        // Row edit buttons work on a single row, so they are disabled while more than one row is
        // selected.
        if (rows.length > 1) {
            getView().setEnable(Boolean.valueOf(false),
                    new String[] {"entrydel", "entryin", "entryup", "entrydown", "fillentry"});
        } else {
            getView().setEnable(Boolean.valueOf(true),
                    new String[] {"entrydel", "entryin", "entryup", "entrydown", "fillentry"});
        }
        // 重复点击，直接返回，不需要进行后续行为
        String rowStr = String.valueOf(evt.getRow());
        if (rowStr.equals(getCacheManager().get("entryRowClick"))) {
            return;
        }
        getCacheManager().set("entryRowClick", rowStr);
        Control control = (Control) evt.getSource();
        String entryname = ((Control) control).getKey();
        IFormView view = this.getView();
        if ("entries".endsWith(entryname)) {
            int entryRowCount = model.getEntryRowCount("entries");
            // Clicks on a row index past the last entry row are ignored.
            if (evt.getRow() >= entryRowCount) {
                return;
            }

            // Cash-flow recalculation on a row click can mark the model dirty, so the flag is
            // reset afterwards, but only when it was clean before the click; an unsaved edit stays
            // flagged.
            boolean old = model.getDataChanged();
            // 点击行重新计算现金流量合计
            dealCFTotal();
            dealCashFlowPanel(evt.getRow());
            // 设置回点击行之前修改状态
            if (!old) {
                model.setDataChanged(false);
            }

            // Group fields are auto-filled only while billstatus is A or B.
            String status = (String) model.getValue("billstatus");
            if ("A".equals(status) || "B".equals(status)) {
                // 填充同组下的字段
                fieldAutoFill(evt.getRow());
            }

            VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(evt, getView(),
                    (Long) model.getValue(GLField.id_("org")), status);

            // 点击行的时候设置余额
            if (evt.getRow() != -1) {
                // The balance side is credit when the row has a non-zero creditlocal, and debit
                // otherwise. A row with credit 0 and debit 100 shows the debit total.
                String baldc = ((BigDecimal) model.getValue("creditlocal", evt.getRow())).compareTo(BigDecimal.ZERO) == 0
                        ? "debit"
                        : "credit";

                this.setBalance(evt.getRow(), baldc);

            }
            // 清空余额标签
            this.setLabelText("ballab", "");
            this.setLabelText("endbal", "");

            // 设置现金流量项目只读 BEGIN
            // 当前行isdap为真且非查看状态时，按缓存集合entry-field-key处理
            if (evt.getRow() != -1 && (boolean) model.getValue("isdap", evt.getRow())
                    && getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                String json = this.getPageCache().get("entry-field-key");
                if (null != json) {
                    List<String> entryField = (List<String>) SerializationUtils.fromJsonString(json, List.class);
                    // 且当前行科目不为空
                    if (null != model.getValue("account", evt.getRow())) {
                        // 如果存在现金流量项目
                        if (entryField.contains("maincfitem")) {
                            // 则设置只读
                            view.setEnable(Boolean.valueOf(false), new String[] {"maincf", "maincfamt"});
                        }
                        // 如果存在现金流量辅助核算项
                        if (entryField.contains("maincfassgrp")) {
                            view.setEnable(Boolean.valueOf(false), new String[] {"mcfassgrp"});
                        }
                        // 如果存在附表现金流量项目
                        if (entryField.contains("suppcfitem")) {
                            // 则设置只读
                            view.setEnable(Boolean.valueOf(false), new String[] {"suppcf", "suppcfamt"});
                        }
                    }
                }
            }
            // 设置现金流量项目只读 END
        }
    }

    // 返回当前tab页显示的字符
    private String getCurTabText(String baldc) {
        return baldc.equals("credit")
                ? ResManager.loadKDString("当前科目贷方合计：", "VoucherEdit_26", "fi-gl-formplugin", new Object[0])
                : ResManager.loadKDString("当前科目借方合计：", "VoucherEdit_27", "fi-gl-formplugin", new Object[0]);
    }

    private void setBalance(int index, String baldc) {
        IPageCache pc = getPageCache();
        IDataModel model = getModel();
        String balcache = (String) pc.get("local-bal-key");
        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        // 如果当前行没有科目
        if (null == acct) {
            this.setLabelText("curlab", "");
            this.setLabelText("curbal", "");
            return;
        }
        String tab = this.getCurTabText(baldc);
        this.setLabelText("curlab", tab);

        String accNum = acct.getString("number");
        DynamicObject loccur = (DynamicObject) model.getValue("localcur");
        int amtprecision = loccur.getInt("amtprecision");

        BigDecimal bal;
        // Account sums are fetched once and stored as JSON under "local-bal-key"; later calls read
        // that copy. After the JSON round trip the values are not typed as String, so toString is
        // used. Keys look like "<account number>:debit", and a missing key shows as zero.
        if (null == balcache) {
            Map<String, String> map = (Map<String, String>) this.getVoucherEditView().getVoucherEditSummry()
                    .getAccountSum();
            pc.put("local-bal-key", SerializationUtils.toJsonString(map));
            bal = map.get(accNum + ":" + baldc) == null ? BigDecimal.ZERO
                    : new BigDecimal((String) map.get(accNum + ":" + baldc));
            this.setLabelText("curbal", this.getUserFormatter().formatAmount(bal, "", amtprecision));
        } else {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(balcache, Map.class);
            bal = map.get(accNum + ":" + baldc) == null ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc).toString());
            this.setLabelText("curbal", this.getUserFormatter().formatAmount(bal, "", amtprecision));
        }
    }

    /**
     * Double-clicking a debit or credit amount moves the other side's amount onto it. This works
     * only while billstatus is A or B.
     */
    public void entryRowDoubleClick(RowClickEvent e) {
        String status = (String) getModel().getValue("billstatus");
        // 仅在单据状态为A或B时双击生效
        if (status.equals("A") || status.equals("B")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
            String nameField = entryGrid.getEntryState().getFocusField();
            // 判断是否为借贷方金额字段
            switch (nameField) {
                case "debitlocal":
                    this.exchangeAmt("debitlocal", "creditlocal", e.getRow());
                    break;
                case "creditlocal":
                    this.exchangeAmt("creditlocal", "debitlocal", e.getRow());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 在分录行中，当source上的金额为空或0且target上的金额不为0时，交换两个字段的值
     *
     * @param source
     * @param target
     * @param row
     */
    private void exchangeAmt(final String source, final String target, final int row) {
        // 分录行的公告检查状态为真时不处理
        if (getVoucherEditRightTabManager().getEntryRowNoticeCheckStatus(row)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
        BigDecimal sourceAmt = (BigDecimal) entryGrid.getModel().getValue(source, row);
        BigDecimal targetAmt = (BigDecimal) entryGrid.getModel().getValue(target, row);
        // Swaps only when source is null or zero and target is non-zero. Double-clicking debit on
        // a row with debit 0 and credit 100 gives debit 100 and credit 0.
        if ((sourceAmt == null || sourceAmt.signum() == 0) && targetAmt != null && targetAmt.signum() != 0) {
            entryGrid.getModel().setValue(target, sourceAmt, row);
            entryGrid.getModel().setValue(source, targetAmt, row);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String key = e.getProperty().getName();
        // entrydc changes are ignored. A bookeddate change goes to dealPeriod before the new value
        // is applied.
        if (null == key || "entrydc".equals(key)) {
            return;
        }
        // 记账日期改变
        if ("bookeddate".equals(key)) {
            dealPeriod(e);
        }
    }

    /**
     * Replaces each row account that is not usable in the period's account table with the matching
     * version. The assist group is remapped or cleared to suit. Returns true if any row was
     * changed.
     */
    private boolean updateAccountVersion(IDataModel model) {
        long orgId = getValueGetter().getOrgId();
        long bookTypeId = getValueGetter().getBookTypeId();
        long periodId = getValueGetter().getPeriodId();
        DynamicObject periodDyn = getValueGetter().getPeriodDynObj();
        // 获取当前期间的开启的科目表
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        int rowIndex;
        long curAccTableId;
        DynamicObjectCollection vchEntryColl = model.getEntryEntity("entries");
        // 收集凭证分录中的科目id，再找出在该期间可用的科目id
        Set<Long> accountIdSet = vchEntryColl.stream().map(x->x.getLong("account.id"))
                .collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", accountIdSet);
        Set<Long> accountAvailableIdSet = AccountUtils
                .getAccountIdSet(orgId, accountTableId, periodId, true, idFilter);
        // 分录是否有更新科目
        boolean isUpdateEntry = false;
        // 用于缓存查询过的替换科目
        Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey
                .getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT),Map.class);
        Map<String, Long> assgrpReplaceMap = (Map<String, Long>) LocalCacheHelper
                .get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE),Map.class);
        for (DynamicObject vchEntryDyn : vchEntryColl) {
            // seq starts at 1, so the model row index is seq - 1; rows with seq 0 are skipped.
            rowIndex = vchEntryDyn.getInt("seq") - 1;
            if (rowIndex < 0) {
                continue;
            }
            DynamicObject curAccDyn = vchEntryDyn.getDynamicObject("account");
            if (curAccDyn == null) {
                continue;
            }
            // 判断原有科目在该会计期间的版本是否可用
            boolean isAccAvailable = accountAvailableIdSet.contains(curAccDyn.getLong("id"));
            if (!isAccAvailable) {
                curAccTableId = curAccDyn.getLong("accounttable.id");
                long accMasterId = curAccDyn.getLong("masterid");
                // 查询替换科目
                AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, accMasterId, curAccTableId,
                    accountTableId, null, periodDyn, bookTypeId, curAccDyn, 0L);
                // Only accounts with ismanual set are accepted as replacements.
                param.getCustomAccountFilterList().add(new QFilter("ismanual", "=", Boolean.TRUE));
                // 替换科目的缓存键
                String accountKey = AccountRefUtils.getVersonKey(new Object[] {orgId, accMasterId, periodDyn.getLong(
                     "id")});
                DynamicObject accountInfo = null;
                if (accountReplaceMap != null){
                    accountInfo = accountReplaceMap.get(accountKey);
                } else {
                    accountReplaceMap = new HashMap(10);
                }
                // 科目表版本替换时的默认辅助核算
                AssGrpDefaultVal tableVersonDefaultAssgrp = null;
                if (accountInfo == null) {
                    // If the account belongs to another account table, the table-version lookup is
                    // used, which can also supply default assist values.
                    boolean isTableVersion = curAccDyn.getLong("accounttable.id") != accountTableId;
                    if (isTableVersion){
                        accountInfo = AccountRefUtils.getCurAccountContainTable(param);
                        tableVersonDefaultAssgrp = param.getAssgrpDefVal();
                    } else {
                        accountInfo = AccountRefUtils.getCurAccount(param);
                    }
                    accountReplaceMap.put(accountKey, accountInfo);
                    // No replacement exists, so the row's account is cleared and no assist
                    // handling is done for it.
                    if (accountInfo == null) {
                        this.getModel().setValue("account", null, rowIndex);
                        isUpdateEntry = true;
                        continue;
                    }
                }
                // 辅助核算组替换
                long newAssgrpId = 0;
                long oldAssgrpId = 0;
                String oldAssgrpJsonValue = null;
                // The assist group is mapped only when the new account uses assist accounting. A
                // result of 0 clears the row's assist group.
                if (accountInfo.getBoolean("isassist")) {
                    DynamicObject assgrpDynObj = vchEntryDyn.getDynamicObject("assgrp");
                    if (assgrpDynObj != null) {
                        oldAssgrpId = assgrpDynObj.getLong("id");
                        oldAssgrpJsonValue = assgrpDynObj.getString("value");
                    }
                    newAssgrpId = AccountRefUtils.getAssgrpReplaceId(oldAssgrpId, oldAssgrpJsonValue, accountInfo,
                            orgId, accMasterId, assgrpReplaceMap, tableVersonDefaultAssgrp, periodId);
                }
                model.setValue("account", accountInfo.getLong("id"), rowIndex);
                isUpdateEntry = true;

                // 设置辅助核算组赋值
                if (newAssgrpId == 0) {
                    model.setValue("assgrp", null, rowIndex);
                } else {
                    setAccountFlexValue(rowIndex, newAssgrpId);
                }
            }
        }
        // The replacement maps are written back to the local cache for later calls.
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE), assgrpReplaceMap);
        return isUpdateEntry;
    }

    private void dateChangedUpdateRate(boolean isBizDate) {
        // The prompt appears only when updateRate() is true. The answer returns through the
        // "changeRateByNewDate" callback.
        if (updateRate()) {
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("是否根据最新日期更新汇率？", "VoucherEdit_28", "fi-gl-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("changeRateByNewDate", this));
        }
    }
}
