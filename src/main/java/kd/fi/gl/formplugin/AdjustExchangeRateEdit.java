/*
 * Drives the edit form for a period-end exchange-rate adjustment scheme. It wires filtered lookups
 * for organization, book type, currency, accounts and voucher type, and keeps controls and
 * captions in step with the adjustment style and the separate gain/loss setting. It also maintains
 * each account row's accounting-dimension subentries through a popup whose result returns in
 * closedCallBack. Voucher generation runs in stages: beforeDoOperation may cancel "createvoucher"
 * so a period can be picked, afterDoOperation opens a progress form, and closedCallBack handles
 * both results. The page cache carries state between events, namely per-row rate precision under
 * "rate-scale-<row>" and book-switch state under "oldBookId", "newBookId" and "exchangeBook".
 * Import hooks turn imported numbers into ids before binding and rebuild dimension setups after
 * binding.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * Implements ClickListener so clicks on the dimension summary field and the like image reach
 * click(). The class has no instance fields besides constants, so all per-form state lives in the
 * data model or the page cache.
 */
public class AdjustExchangeRateEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Entity key under which like records are stored and counted in doFabulous and
     * setDefaultHeart.
     */
    private static final String ENTITY_KEY = "gl_adjustexchangerate";

    // 按到期日调汇面板控件key
    private static final String KEY_ASIGNEDDATERATEPANEL = "asigneddateratepanel";

    // 是否设置科目核算维度控件key
    private static final String KEY_ISSETACCOUNT = "setaccountgroup";

    // 是否设置外币控件key
    private static final String KEY_ISSETCURUENCY = "setcuruencygroup";

    // 外币分录标识
    private static final String KEY_LOCENTRY = "locentry";

    // 调汇方式
    private static final String KEY_ADJUSTSTYLE = "adjuststyle";

    // 汇率
    private static final String KEY_RATE = "rate";

    // 核算维度控件key
    private static final String KEY_ASSGRPDESC = "assgrpdesc";

    // 科目分录
    private static final String KEY_ACCOUNTENTRY = "accountentry";

    // 核算维度分录
    private static final String KEY_ASSGRPENTRY = "assgrpentry";

    // 科目
    private static final String KEY_ACCOUNT = "accountid";

    /** 损益汇兑科目  */
    private static final String KEY_PLACCOUNT = "placcountid";

    // 损益科目
    private static final String KEY_LOSSACCOUNT = "lossaccount";

    // 核算组织
    private static final String KEY_ORGID = "org_id";

    // 币别
    private static final String KEY_LOCCUR = "loccurrency";

    // 核算组织
    private static final String KEY_ORG = "org";

    // 账簿类型key
    private static final String KEY_BOOKSTYPE = "bookstype";

    // 账簿类型id
    private static final String KEY_BOOKSTYPE_ID = "bookstype_id";

    // 头像控件key
    private static final String KEY_USERAVATAR = "useravatarfield";

    // 创建人key
    private static final String KEY_CREATOR = "creator";

    // 核算维度类型
    private static final String KEY_ASSGRPTYPE = "fieldname";

    /**
     * Id form of the dimension type field; setSubEntryData writes it on every rebuilt subentry
     * row.
     */
    private static final String KEY_ASSGRPTYPE_ID = "fieldname_id";

    // 核算维度值entity
    private static final String KEY_BASEDATAVAL = "value";

    // 核算维度输入值key
    private static final String KEY_TXTVAL = "txtval";

    // 是否分别设置收益与损失科目
    private static final String KEY_BYPL = "bypl";

    /**
     * Flex control whose caption setPlAccountTitle switches with the bypl setting.
     */
    private static final String KEY_ASSGRP = "assgrp";

    // 查看汇率
    private static final String BTN_VIEWRATE = "viewrate";

    // 生成凭证
    private static final String BTN_GENVOUCHER = "generatevoucher";

    // 查询凭证
    private static final String BTN_QUERYVOUCHER = "queryvoucher";

    // 删除凭证
    private static final String BTN_DELETEVOUCHER = "deletevoucher";

    private static final String NUMBER = "number";

    /**
     * Primary-key field name used in the id filters built for lookups and queries.
     */
    private static final String ID = "id";

    /**
     * For "createvoucher", asks FPFormUtil which periods this scheme can generate into. If that
     * set is non-empty, the periods are shown for picking and the operation is cancelled, so
     * generation happens later from the "openedperiod-closecallback-asyc" callback with the chosen
     * period. With an empty set the operation runs normally and afterDoOperation opens the
     * progress form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if ("createvoucher".equals(operate.getOperateKey())) {
            IFormView view = this.getView();
            String billFormId = view.getEntityId();
            // Only this bill's primary key is passed, so the period check covers just the scheme
            // being edited.
            Object[] pkValues = new Object[] {this.getModel().getDataEntity().getPkValue()};
            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
            if (openedPeriods.size() > 0) {
                FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods,
                    new CloseCallBack(this, "openedperiod-closecallback-asyc"));
                // Cancelling here keeps afterDoOperation's createvoucher branch from running; the
                // voucher is then produced only through the period picker's callback.
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * Rebuilds the display text of every account row's dimension summary from its subentries,
     * because assgrpdesc is derived from assgrpentry. It then checks that the book for the chosen
     * organization and book type has an account table, fills the department, and binds the avatar
     * to the creator.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        // 编辑态赋值核算维度文本展示值
        DynamicObjectCollection coll = this.getModel().getEntryEntity("accountentry");

        // Each row's summary is built from that row's own assgrpentry collection only.
        for (DynamicObject row : coll) {
            DynamicObjectCollection assgrpEntry = row.getDynamicObjectCollection("assgrpentry");
            String desc = FPFormUtil.getDesc(assgrpEntry);
            row.set("assgrpdesc", desc);
        }

        // The toString results serve only as non-null tests; the ids are read from the same
        // objects further down.
        String org = model.getValue("org") == null ? null : ((DynamicObject)model.getValue("org")).toString();
        String bookstype = model.getValue("bookstype") == null ? null : ((DynamicObject)model.getValue("bookstype")).toString();
        if (org != null && bookstype != null) {
            long orgId = ((DynamicObject)model.getValue("org")).getLong("id");
            long bookstypeId = ((DynamicObject)model.getValue("bookstype")).getLong("id");
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
            if (book != null) {
                long accountTableId = book.getAccountTableId();
                // An account table id of 0 means the book has none. The early return after the
                // message also skips setDptName and the avatar binding for this load.
                if (accountTableId == 0L) {
                    this.getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善!", "AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
            }
        }
        this.setDptName();
        // 头像控件关联创建人
        UserAvatarEdit image = (UserAvatarEdit)this.getControl(KEY_USERAVATAR);
        // Makes the avatar control show the user referenced by the creator field.
        image.setRefBasedataProp(KEY_CREATOR);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Switching off the data-change check lets the form close without prompting about unsaved
        // edits.
        super.beforeClosed(e);
        // 关闭单据时不检查数据变更
        e.setCheckDataChange(Boolean.FALSE);
    }

    /**
     * Registers every lookup filter and click hook. Each lambda reads the model at the moment its
     * lookup opens, so the filters always reflect the organization and book type selected at that
     * time.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 核算维度注册点击事件
        this.addClickListeners(new String[] {KEY_ASSGRPDESC});
        // 核算组织监听
        BasedataEdit orgEdit = (BasedataEdit)this.getControl(KEY_ORG);
        if (orgEdit != null) {
            // Limits the organization lookup to accounting organizations the user may view for
            // this entity.
            orgEdit.addBeforeF7SelectListener(e -> {
                QFilter filter = AccSysUtil.getAcctOrgFilter(this.getView().getEntityId(), false, PermissonType.VIEW);
                ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                filterParam.getQFilters().add(filter);
            });
        }
        // 添加查看汇率点击监听
        this.addItemClickListeners(new String[] {BTN_VIEWRATE});
        // 币别控件过滤已选币别
        BasedataEdit loccurrency = (BasedataEdit)this.getControl(KEY_LOCCUR);
        // Excludes currencies already picked in any foreign-currency row. For example, rows
        // holding currencies A and B produce the filter id not in {A, B}, so the same currency
        // cannot be chosen twice through the lookup.
        loccurrency.addBeforeF7SelectListener(e -> {
            IDataModel model = this.getModel();
            int locentryrow = model.getEntryRowCount(KEY_LOCENTRY);
            Set<Object> currencyPks = new HashSet();

            for(int i = 0; i < locentryrow; ++i) {
                DynamicObject currency = (DynamicObject)model.getValue(KEY_LOCCUR, i);
                // Rows without a currency are skipped, so blank rows add nothing to the exclusion
                // set.
                if (currency != null) {
                    currencyPks.add(currency.getPkValue());
                }
            }

            QFilter filter = new QFilter(ID, "not in", currencyPks);
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(filter);
        });
        // 显示非汇兑科目
        BasedataEdit placcountid = (BasedataEdit)this.getControl(KEY_PLACCOUNT);
        BasedataEdit lossaccount = (BasedataEdit)this.getControl(KEY_LOSSACCOUNT);
        // Gain and loss account lookups list only accounts with ischangecurrency = 0, while the
        // adjusted-account lookup below lists only accounts with ischangecurrency = 1.
        placcountid.addBeforeF7SelectListener(e -> {
            this.addAccountFilter(e, Boolean.FALSE);
        });
        lossaccount.addBeforeF7SelectListener(e -> {
            this.addAccountFilter(e, Boolean.FALSE);
        });
        // 显示汇兑科目
        BasedataEdit accountid = (BasedataEdit)this.getControl(KEY_ACCOUNT);
        accountid.addBeforeF7SelectListener(e -> {
            this.addAccountFilter(e, Boolean.TRUE);
        });
        // 凭证类型过滤
        BasedataEdit vouchertypeid = (BasedataEdit)this.getControl("vouchertypeid");
        vouchertypeid.addBeforeF7SelectListener(e -> {
            // Restricts voucher types to those visible to the selected organization under
            // base-data sharing control.
            long orgId = (Long)this.getModel().getValue(KEY_ORGID);
            List<QFilter> qFilters = new ArrayList<>();
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            qFilters.add(qFilter);
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
        // 账簿类型添加监听
        BasedataEdit bookstype = (BasedataEdit)this.getControl(KEY_BOOKSTYPE);
        // Runs the organization and book checks first, then restricts book types to those that
        // have a gl_accountbook under the selected organization. It also registers the
        // "changeBook" callback so closedCallBack can confirm a switch to a different book.
        bookstype.addBeforeF7SelectListener(e -> {
            this.checkBookstype(e);
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            // 过滤核算组织下的账簿类型对应的账簿
            Object orgId = this.getModel().getValue(KEY_ORGID);
            DynamicObjectCollection books =
                QueryServiceHelper.query("gl_accountbook", "bookstype", (new QFilter("org", "=", orgId)).toArray());
            List<Object> booktypeIds = new ArrayList<>();

            for (DynamicObject b : books) {
                booktypeIds.add(b.get("bookstype"));
            }

            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
            showParam.setCloseCallBack(new CloseCallBack(this, "changeBook"));
        });
        // 核算维度值添加选择监听
        BasedataEdit ass = (BasedataEdit)this.getControl(KEY_BASEDATAVAL);
        // Dimension value lookups are filtered by the shared flexible base-data listener.
        ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
    }

    /**
     * 设置科目过滤
     * 
     * @param e
     * @param isChangeCurrency 是否为调汇科目
     */
    private void addAccountFilter(BeforeF7SelectEvent e, Boolean isChangeCurrency) {
        if (this.checkBookstype(e)) {
            long orgId = (Long)this.getModel().getValue(KEY_ORGID);
            long bookstype = (Long)this.getModel().getValue(KEY_BOOKSTYPE_ID);
            this.checkBook(bookstype);
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
            long accountTableId =
                AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
            QFBuilder accountFilter;
            String fieldChangeCurrency = "ischangecurrency";
            QFilter customeFilter;
            if (isChangeCurrency) {
                customeFilter = new QFilter(fieldChangeCurrency, "=", "1");
            } else {
                customeFilter = new QFilter(fieldChangeCurrency, "=", "0");
            }
            accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(), true,
                customeFilter);
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            // setQFilters replaces any filters already on the list, unlike the other listeners
            // here, which append to the existing list.
            filterParam.setQFilters(accountFilter.toList());
        }
    }

    /**
     * 校验账簿类型
     * 
     * @param bookstype
     */
    private void checkBook(long bookstype) {
        if (bookstype == 0L) {
            throw new KDBizException(
                ResManager.loadKDString("账簿类型为空，请先选择账簿类型", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
        }
    }

    // 选择账簿类型判断核算组织是否为空
    private boolean checkBookstype(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            e.setCancel(true);
            this.getView()
                .showTipNotification(ResManager.loadKDString("核算组织为空，请选择核算组织。", "AdjustExchangeRateEdit_1", "fi-gl-formplugin",
                    new Object[0]));
            return false;
        } else {
            long orgId = 0L;
            long curOrgId = org.getLong("id");
            if (org != null && AccSysUtil.isBizUnit(curOrgId)) {
                orgId = curOrgId;
            }
            HashMap booktype = this.getAllBookByOrg(orgId);
            // getAllBookByOrg stores Integer 0 when no book exists and a Long otherwise, so the
            // value is compared through its string form to handle both types.
            if (Long.parseLong(booktype.get("bookstype").toString()) == 0L) {
                e.setCancel(true);
                this.getView()
                    .showTipNotification(ResManager.loadKDString("该核算体系下没有账簿，请添加账簿后重试。",
                        "AdjustExchangeRateEdit_2", "fi-gl-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The "viewrate" toolbar item opens an external exchange-rate quotation page in the
        // browser.
        if ("viewrate".equals(key)) {
            String whpjUrl = "http://www.boc.cn/sourcedb/whpj/";
            this.getView().openUrl(whpjUrl); // 调用平台方法打开外部网页
        }
    }

    /**
     * A copied bill has not been saved yet, so the voucher buttons are hidden until
     * afterDoOperation shows them after a successful save.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[] {"generatevoucher", "queryvoucher", "deletevoucher"});
    }

    /**
     * Fills defaults for a new bill. setDefaultVouchertype must run before the permission check,
     * because that check reads the org_id it sets. Visibility is then aligned with the default
     * adjustment style.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[] {"generatevoucher", "queryvoucher", "deletevoucher"});
        this.getModel().setValue("voucherdesc",
            ResManager.loadKDString("期末调汇", "AdjustExchangeRateEdit_3", "fi-gl-formplugin", new Object[0]));
        this.getModel().setValue("voucherdatetype", "1");
        this.setDptName();
        this.setDefaultVouchertype();
        long orgId = (Long)this.getModel().getValue(KEY_ORGID);
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW);
        if (orgIds != null && !orgIds.isEmpty()) {
            // An organization outside the viewable list is cleared. When the user may view no
            // organization at all, the title and content panels are disabled instead.
            if (!orgIds.contains(orgId)) {
                this.getModel().setValue("org", null);
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"titlepanelflex", "contentpanelflex"});
        }

        this.adjustStyle();
        this.setVisibleWhileAdjustRateByAssignedDate();
    }

    /**
     * Refreshes the like count, then caches the bound book type id as "oldBookId" so the
     * changeBook callback can tell whether a different book was picked. It also applies the
     * gain/loss captions and the due-date panel visibility for the bound values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDefaultHeart();

        DynamicObject book = (DynamicObject)this.getModel().getValue("bookstype");
        // With no book type bound, no oldBookId is cached, so any later pick counts as a switch
        // and prompts.
        if (book != null) {
            String bookId = book.getString("id");
            this.getPageCache().put("oldBookId", bookId);
        }
        this.setPlAccountTitle((Boolean)this.getModel().getValue("bypl"));
        this.setVisibleWhileAdjustRateByAssignedDate();
    }

    /**
     * 设置损益科目
     * 
     * @param accountId
     */
    private void setLossAccount(Long accountId) {
        IDataModel model = this.getModel();
        Long lossAccountId = (Long)model.getValue("lossaccount_id");
        if (lossAccountId == null || lossAccountId.equals(0L)) {
            model.setValue("lossaccount", accountId);
        }
    }

    /**
     * Dispatches on the action id of the closed form. A null return, meaning closed without a
     * result, is ignored for every action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        if ("changeBook".equals(actionId)) {
            String oldId = this.getPageCache().get("oldBookId");
            // Only the first selected row is used; an empty selection changes nothing.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            if (rows.size() == 0) {
                return;
            }

            long newId = (Long)rows.get(0).getPrimaryKeyValue();
            this.getPageCache().put("newBookId", newId + "");
            // Ids are compared as strings against the cached old id. Only a different book
            // triggers the "submit" confirmation, which confirmCallBack handles.
            if (!(newId + "").equals(oldId)) {
                this.getView()
                    .showConfirm(ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？", "AdjustExchangeRateEdit_4",
                        "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
            }
        } else if ("assgrpdesc".equals(actionId)) {
            // The dimension popup returns the row index, the Base64-serialized subentries under
            // "json", and the summary text under "express".
            Map<String, Object> returnParams = (Map)returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }

            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");
            // A blank json leaves the row untouched, even when an index came back.
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns =
                    (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("accountentry", rowIndex);
                rowEntity.set("assgrpdesc", returnParams.get("express"));
                this.setSubEntryData(rowEntity, returnDyns);
                // The entry view is refreshed explicitly because the row entity was changed
                // directly rather than through model setValue.
                this.getView().updateView("accountentry");
            }
        } else if ("openedperiod-closecallback-asyc".equals(actionId)) {
            // The first selected period id is used; with no selection the period passed is 0.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)returnData;
                Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
                Object[] schemePkValues = new Object[] {this.getModel().getDataEntity().getPkValue()};
                Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
                FPFormUtil.doGenerateVoucherWithSpecifiedPeriodAsync(this, schemePkValues, openedPeriod);
            }
        } else if ("createvoucher".equals(actionId)) {
            // The progress form reports success as a string; Boolean.valueOf yields true only for
            // "true" in any case, so a missing value counts as failure.
            Map<String, String> data = (Map)returnData;
            Boolean success = Boolean.valueOf(data.get("success"));
            String message = data.get("message");
            if (success) {
                this.getView().showSuccessNotification(message);
                OperateOption operateOption = OperateOption.create();
                String finalProcessingVouchers = data.get("FinalProcessingVouchers");
                operateOption.setVariableValue("FinalProcessingVouchers", finalProcessingVouchers);
                FPFormUtil.queryVcouherAfterDoGenVchOp(this.getView(), operateOption);
            } else {
                if (StringUtils.isEmpty(message)) {
                    return;
                }
                // A failure message is deserialized and shown as an operation result or as plain
                // text; any other type shows nothing.
                Object object = GLUtil.fromSerializedString(message);
                if (object instanceof OperationResult) {
                    OperationResult operationResult = (OperationResult)object;
                    this.getView().showOperationResult(operationResult);
                } else if (object instanceof String) {
                    String errorMsg = (String)object;
                    this.getView().showErrorNotification(errorMsg);
                }
            }
        }

    }

    /**
     * 设置子集数据
     * 
     * @param rowEntity
     * @param returnDyns
     */
    private void setSubEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection(KEY_ASSGRPENTRY);
        subEntries.clear();

        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set(KEY_ASSGRPTYPE_ID, returnRow.getLong("fieldname_id"));
            String valuetype = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valuetype)) {
                newRow.set(KEY_TXTVAL, returnRow.getString(KEY_TXTVAL));
            } else {
                DynamicObjectCollection newBaseDataVals = newRow.getDynamicObjectCollection(KEY_BASEDATAVAL);
                newBaseDataVals.clear();
                DynamicObjectCollection baseDataVals = returnRow.getDynamicObjectCollection(KEY_BASEDATAVAL);
                if (baseDataVals != null && !baseDataVals.isEmpty()) {
                    for (DynamicObject baseDataVal : baseDataVals) {
                        DynamicObject newBaseDataVal = newBaseDataVals.addNew();
                        // Only the base-data id is copied, one new value row for each source value
                        // row.
                        newBaseDataVal.set("fbasedataid_id", baseDataVal.getLong("fbasedataid_id"));
                    }
                }

                newRow.set(KEY_BASEDATAVAL, newBaseDataVals);
            }
        }
    }

    /**
     * On Yes, switches the form to the book picked in the changeBook callback. The "exchangeBook"
     * flag is read and then removed by setDefaultVouchertype.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            IFormView formView = (IFormView)e.getSource();
            String bookid = this.getPageCache().get("newBookId");
            // The flag is cached before the exchange call runs, so it is already present while
            // that call executes.
            this.getPageCache().put("exchangeBook", "true");
            PeriodEndingSolveUtil.exchangeBook(formView, bookid, "bookstype");
        }
    }

    /**
     * Routes clicks from the like image and from the dimension summary field.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("thumbimg".equals(key)) {
            this.doFabulous();
        } else if ("assgrpdesc".equals(key)) {
            this.showAssgrpEdit();
        }

    }

    /**
     * 核算维度展示编辑框
     */
    private void showAssgrpEdit() {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("accountentry");
        // A negative index means no account row is selected, so nothing opens.
        if (rowIndex < 0) {
            return;
        }

        DynamicObject entryRowEntity = model.getEntryRowEntity("accountentry", rowIndex);
        if (entryRowEntity == null) {
            return;
        }

        DynamicObject accountDyn = entryRowEntity.getDynamicObject("accountid");
        if (accountDyn != null && accountDyn.getBoolean("isassist")) {
            String jsonVal = null;
            DynamicObjectCollection assgrpEntryVals = entryRowEntity.getDynamicObjectCollection(KEY_ASSGRPENTRY);
            if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
                jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
            }

            Map<String, Object> customParams = new HashMap();
            if (StringUtils.isNotBlank(jsonVal)) {
                customParams.put("json", jsonVal);
            }

            customParams.put("index", rowIndex);
            Object orgId = model.getValue(KEY_ORGID);
            Object bookstypeId = model.getValue(KEY_BOOKSTYPE_ID);
            customParams.put("orgId", orgId);
            customParams.put("accountId", accountDyn.getPkValue());
            customParams.put("donotquery", true);
            customParams.put("bookstypeId", bookstypeId);
            FPFormUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
        }
    }

    /**
     * Every branch runs only when the operation succeeded. A save reveals the voucher buttons
     * hidden on new or copied bills. "createvoucher" opens a modal progress form for this bill's
     * id.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 实际的操作Key
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("glcreatevoucher".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FPFormUtil.queryVcouherAfterDoGenVchOp(this.getView(), afterDoOperationEventArgs);
        } else if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"generatevoucher", "queryvoucher", "deletevoucher"});
        } else if ("queryvoucher".equalsIgnoreCase(operateKey)
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FPFormUtil.queryVcouher(this.getView());
        } else if ("createvoucher".equalsIgnoreCase(operateKey)
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormShowParameter parame = new FormShowParameter();
            parame.setFormId("gl_createvoucherprogress");
            parame.getOpenStyle().setShowType(ShowType.Modal);
            parame.setCustomParam("selectIds", new Long[] {this.getModel().getDataEntity().getLong("id")});
            parame.setCustomParam("fp_entity", this.getView().getEntityId());
            // Using the operate key as the callback action id routes the progress form's result to
            // closedCallBack's "createvoucher" branch.
            parame.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(parame);
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 实现点赞
     */
    public void doFabulous() {
        Long creator = ((DynamicObject)this.getModel().getValue("creator")).getLong("id");
        if (GLFabulousOperation.isCanThumbUp(creator, ENTITY_KEY)) {
            GLFabulousOperation.createFabulous(creator, ENTITY_KEY);
            this.setDefaultHeart();
        }
    }

    /**
     * 查询点赞总数和用户点赞状态
     */
    public void setDefaultHeart() {
        // Shows the creator's like count, or 0 when the creator id is 0. The icon switches to the
        // praised image when isThumbUp returns false.
        Long creator = ((DynamicObject)this.getModel().getValue("creator")).getLong("id");
        Label heart = (Label)this.getControl("heart");
        // 查询点赞数
        if (creator.longValue() != 0L) {
            int heartQu = GLFabulousOperation.getFabulousOne(creator, null, false, true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }

        if (!GLFabulousOperation.isThumbUp(creator, ENTITY_KEY)) {
            ((Image)this.getControl("thumbimg")).setUrl("/icons/pc/state/praised.png");
        }

    }

    /**
     * Handles field changes in three stages. A blanked dimension summary clears the dimension
     * entries. Next the book account-table check runs, and its early return skips all later
     * handling. Last, the change is dispatched by field key.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        String org = null;
        String bookstype = null;
        long orgId = 0L;
        long bookstypeId = 0L;
        // Only the first entry of the change set is examined, and its row index drives every
        // row-level branch below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // 核算维度描述清空时，同时清空核算维度分录
        if (key.equals("assgrpdesc") && changeData.getNewValue().equals("")) {
            this.getModel().deleteEntryData("assgrpentry");
        }

        // 判断核算组织和账簿类型对应的账簿是否已设置科目表
        if (key.equals("org")) {
            org = model.getValue("org") == null ? null : ((DynamicObject)model.getValue("org")).toString();
        } else {
            org = model.getValue("org") == null ? null : ((DynamicObject)model.getValue("org")).toString();
        }

        if (key.equals("bookstype")) {
            // Clearing the book type stops all handling of the change at this point.
            if (null == model.getValue("bookstype")) {
                return;
            }

            bookstype = ((DynamicObject)model.getValue("bookstype")).toString();
        } else {
            bookstype = model.getValue("bookstype") == null ? null : ((DynamicObject)model.getValue("bookstype")).toString();
        }

        if (org != null && bookstype != null) {
            orgId = ((DynamicObject)model.getValue("org")).getLong("id");
            bookstypeId = ((DynamicObject)model.getValue("bookstype")).getLong("id");
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
            if (book != null) {
                long accountTableId = book.getAccountTableId();
                // When the book has no account table, the return means this change also skips
                // entry clearing, rate filling and caption updates.
                if (accountTableId == 0L) {
                    this.getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善!", "AdjustExchangeRateEdit_0",
                        "fi-gl-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // Toggling whether accounts or currencies are set individually deletes that entry, so rows
        // from the old mode do not remain.
        if (key.equals(KEY_ISSETACCOUNT)) {
            this.clearAccountEntry();
        } else if (key.equals(KEY_ISSETCURUENCY)) {
            this.clearCuruencyEntry();
        } else if ("adjuststyle".equals(key)) { // 调汇方法变更，隐藏/显示部分控件
            this.adjustStyle();
            this.setVisibleWhileAdjustRateByAssignedDate();
        } else if ("loccurrency".equals(key)) {
            // Rates are filled only under adjustment style "2", the only style in which
            // adjustStyle shows the rate column.
            if ("2".equals(model.getValue("adjuststyle"))) {
                this.fillRate(rowIndex);
            }
        } else if ("rate".equals(key)) {
            Object newValue = changeData.getNewValue();
            // Rounds a typed rate to the row's cached precision, HALF_UP. For example, with scale
            // 4, 6.123456 becomes 6.1235. Rounding an already rounded value leaves it unchanged.
            if (newValue instanceof BigDecimal) {
                BigDecimal newDecimalVal = (BigDecimal)newValue;
                this.setScale(rowIndex, newDecimalVal, model);
            }
        } else if ("placcountid".equals(key)) {
            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            if (newValue != null) {
                this.setLossAccount(Long.valueOf(newValue.getLong("id")));
            }
        } else if ("bypl".equals(key)) {
            Boolean newValue = (Boolean)changeData.getNewValue();
            this.setPlAccountTitle(newValue);
        } else if ("accountid".equals(key)) {
            // Dimensions belong to the previous account, so they are cleared for the changed row.
            clearAssgrp(changeData.getRowIndex());
        }

    }

    /**
     * 调汇方式为按到期日调汇时显示相关面板，否则隐藏
     */
    private void setVisibleWhileAdjustRateByAssignedDate() {
        final String adjustRateByAssignedDate = "3"; // 值3表示按到期日调汇
        boolean visible = false;

        // 分析并设置控件可见性
        IFormView v = this.getView();
        IDataModel m = this.getModel();
        visible = m.getValue("adjuststyle").equals(adjustRateByAssignedDate) ? true : visible;
        v.setVisible(visible, KEY_ASIGNEDDATERATEPANEL);
    }

    /**
     * 清空指定行的核算维度
     * 
     * @param rowIndex
     */
    private void clearAssgrp(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        IDataModel model = this.getModel();
        // 清空核算维度汇总字段
        model.setValue(KEY_ASSGRPDESC, "", rowIndex);
        // 子分录数据删除
        model.getEntryRowEntity(KEY_ACCOUNTENTRY, rowIndex).getDynamicObjectCollection(KEY_ASSGRPENTRY).clear();
    }

    /**
     * 根据是否分别设置收益与损失科目，调整损失科目必录及科目标题
     * 
     * @param newValue
     */
    private void setPlAccountTitle(Boolean newValue) {
        BasedataEdit lossAccountEdit = (BasedataEdit)this.getControl(KEY_LOSSACCOUNT);
        lossAccountEdit.setMustInput(newValue);
        BasedataEdit plAccountEdit = (BasedataEdit)this.getControl(KEY_PLACCOUNT);
        FlexEdit assgrpEdit = (FlexEdit)this.getControl(KEY_ASSGRP);
        if (newValue) {
            plAccountEdit.setCaption(new LocaleString(
                ResManager.loadKDString("汇兑收益科目", "AdjustExchangeRateEdit_5", "fi-gl-formplugin", new Object[0])));
            assgrpEdit.setCaption(new LocaleString(
                ResManager.loadKDString("收益科目核算维度", "AdjustExchangeRateEdit_6", "fi-gl-formplugin", new Object[0])));
        } else {
            plAccountEdit.setCaption(new LocaleString(
                ResManager.loadKDString("汇兑损益科目", "AdjustExchangeRateEdit_7", "fi-gl-formplugin", new Object[0])));
            assgrpEdit.setCaption(new LocaleString(
                ResManager.loadKDString("损益科目核算维度", "AdjustExchangeRateEdit_8", "fi-gl-formplugin", new Object[0])));
        }
    }

    /**
     * 填充汇率
     * 
     * @param rowIndex
     */
    private void fillRate(int rowIndex) {
        if (rowIndex >= 0) {
            IDataModel model = this.getModel();
            long orgId = model.getValue("org") == null ? 0L : (Long)model.getValue("org_id");
            long bookTypeId = model.getValue("bookstype") == null ? 0L : (Long)model.getValue("bookstype_id");
            if (orgId != 0L && bookTypeId != 0L) {
                AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if (accountBookInfo != null) {
                    // Called from the loccurrency branch, so the row is expected to hold a
                    // currency at this point.
                    long currencyId = (Long)model.getValue("loccurrency_id", rowIndex);
                    DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        (new QFilter(ID, "=", accountBookInfo.getCurPeriodId())).toArray());
                    if (curPeriodDyn != null) {
                        BigDecimal exchangeRate = GLUtil.getExchangeRate(accountBookInfo.getExrateTableId(), currencyId,
                            accountBookInfo.getBaseCurrencyId(), curPeriodDyn.getDate("enddate"));
                        model.setValue("rate", exchangeRate, rowIndex);
                        String scale = exchangeRate == null ? "8" : String.valueOf(exchangeRate.scale());
                        // Written after setValue, so this scale is the one setScale applies to
                        // later manual edits of this row's rate.
                        this.getPageCache().put("rate-scale-" + rowIndex, scale);
                    }

                }
            }
        }
    }

    /**
     * 设置汇率精度
     * 
     * @param rowIndex
     * @param newDecimalVal
     */
    private void setScale(int rowIndex, BigDecimal newDecimalVal, IDataModel model) {
        // Negative row indexes are ignored, leaving the entered value unrounded.
        if (rowIndex > -1) {
            newDecimalVal = newDecimalVal.setScale(this.getScaleFromCache(rowIndex), RoundingMode.HALF_UP);
            model.setValue("rate", newDecimalVal, rowIndex);
        }
    }

    /**
     * 从缓存中取精度，没有精度则创建
     * 
     * @param rowIndex
     * @return
     */
    private int getScaleFromCache(int rowIndex) {
        IPageCache cache = this.getPageCache();
        String scale = cache.get("rate-scale-" + rowIndex);
        if (StringUtils.isNotBlank(scale)) {
            return Integer.parseInt(scale);
        } else {
            IDataModel model = this.getModel();
            long orgId = model.getValue("org") == null ? 0L : (Long)model.getValue("org_id");
            long bookTypeId = model.getValue("bookstype") == null ? 0L : (Long)model.getValue("bookstype_id");
            if (orgId != 0L && bookTypeId != 0L) {
                AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if (accountBookInfo != null) {
                    long currencyId = (Long)model.getValue("loccurrency_id", rowIndex);
                    DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        (new QFilter(ID, "=", accountBookInfo.getCurPeriodId())).toArray());
                    if (curPeriodDyn != null) {
                        int scaleIntVal = GLUtil.getRatePrecision(accountBookInfo.getExrateTableId(), currencyId,
                            accountBookInfo.getBaseCurrencyId(), curPeriodDyn.getDate("enddate"));
                        cache.put("rate-scale-" + rowIndex, String.valueOf(scaleIntVal));
                        return scaleIntVal;
                    }
                }
            }

            return 8;
        }
    }

    /**
     * 根据调汇方式显示/隐藏控件
     */
    private void adjustStyle() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String selVal = (String)model.getValue(KEY_ADJUSTSTYLE);
        boolean flag = "2".equals(selVal);

        // 调汇方式为2时，锁定全币种及外币设置并显示汇率列，反之则开放并隐藏汇率列
        view.setEnable(Boolean.valueOf(!flag), new String[] {"allcuruency", KEY_ISSETCURUENCY});
        view.setVisible(flag, new String[] {KEY_RATE});
        if (flag) {
            // If this changes the value, propertyChanged's set-currency branch clears the
            // foreign-currency entry.
            model.setValue(KEY_ISSETCURUENCY, "2");
        }
    }

    /**
     * 清空科目分录
     */
    private void clearAccountEntry() { // 分录数据删除
        // Returns early when the entry is empty, so deletion runs only when rows exist.
        if (this.getModel().getEntryRowCount(KEY_ACCOUNTENTRY) == 0) {
            return;
        }

        this.getModel().deleteEntryData(KEY_ACCOUNTENTRY);
    }

    /**
     * 清空外币分录
     */
    private void clearCuruencyEntry() {
        if (this.getModel().getEntryRowCount(KEY_LOCENTRY) == 0) {
            return;
        }

        this.getModel().deleteEntryData(KEY_LOCENTRY);
    }

    /**
     * 根据创建人设置所在部门
     */
    private void setDptName() {
        DynamicObject creator = (DynamicObject)this.getModel().getValue(KEY_CREATOR);
        if (creator != null) {
            Long creatorId = creator.getLong(ID);
            String selectField = "id,entryentity.dpt,entryentity.ispartjob,name";
            QFilter idFilter = new QFilter(ID, "=", creatorId);
            HashMap<String, Long> userDpt = new HashMap();
            DynamicObjectCollection collection = QueryServiceHelper.query(
                "gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField, new QFilter[] {idFilter}, "");
            // With no user rows the department field is left unchanged.
            if (collection.size() == 0) {
                return;
            }

            for (DynamicObject userObj : collection) {
                boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
                Long dpt = 0L;
                if (!ispartjob) {
                    dpt = (Long)userObj.get("entryentity.dpt");
                    userDpt.put("dpt", dpt);
                } else {
                    userDpt.put("dpt", dpt);
                }
            }

            this.getModel().setValue("dptnames", userDpt.get("dpt"));
        }
    }

    /**
     * 新建单据时设置默认核算组织、账簿类型、凭证类型及汇率表
     */
    private void setDefaultVouchertype() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId;
        if (org == null) {
            orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
        } else {
            orgId = org.getLong("id");
            if (!AccSysUtil.isBizUnit(orgId)) {
                orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
            }
        }

        model.setValue("org", orgId);
        String exchangeBook = this.getPageCache().get("exchangeBook");
        if (exchangeBook == null) {
            HashMap<String, Object> booktype = this.getAllBookByOrg(orgId);
            model.setValue("bookstype", booktype.get("bookstype"));
            model.setValue("ismultiplebook", booktype.get("ismultiplebook"));
            // When the book has no default voucher type, the map has no "vouchertype" key and null
            // is set.
            model.setValue("vouchertypeid", booktype.get("vouchertype"));
            model.setValue("exratetable", booktype.get("exratetable"));
        } else {
            DynamicObject curOrg = (DynamicObject)this.getModel().getContextVariable("org");
            model.setValue("org", curOrg);
            model.setValue("ismultiplebook", "1");
            this.getPageCache().remove("exchangeBook");
        }

    }

    /**
     * 获取核算组织下的主账簿信息
     * 
     * @param orgId
     * @return
     */
    private HashMap<String, Object> getAllBookByOrg(Long orgId) {
        HashMap<String, Object> bookInfoMap = new HashMap();
        List<Long> bookIdLIst = AccSysUtil.getAllBookFromAccSys(orgId);
        if (bookIdLIst.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("该核算体系下没有账簿，请添加账簿后重试。", "AdjustExchangeRateEdit_2",
                    "fi-gl-formplugin", new Object[0]));
            bookInfoMap.put("bookstype", 0);
            bookInfoMap.put("ismultiplebook", "0");
        } else {
            bookInfoMap.put("ismultiplebook", bookIdLIst.size() > 1 ? "1" : "0");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get("book");
            // All books are loaded in one cached call and keyed by id, so the loop below reads
            // them without further queries.
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdLIst.toArray(), "gl_accountbook");
            DynamicObject mainBook = null;
            if (booktypeId != null) {
                for (Long id : bookIdLIst) {
                    long btypeid = books.get(id).getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        mainBook = books.get(id);
                        break;
                    }
                }

                if (mainBook == null) {
                    mainBook = books.get(bookIdLIst.get(0));
                }
            } else {
                mainBook = books.get(bookIdLIst.get(0));
            }

            bookInfoMap.put("bookstype", mainBook.getLong("bookstype.id"));
            if (mainBook.getDynamicObject("defaultvouchertype") != null) {
                bookInfoMap.put("vouchertype", mainBook.getLong("defaultvouchertype.id"));
            }

            long exrateTableId = mainBook.getLong("exratetable.id");
            bookInfoMap.put("exratetable", exrateTableId);
        }

        return bookInfoMap;
    }

    /**
     * Turns imported account numbers into account ids valid for the organization's book, so the
     * right account is bound before the data loads. When the book type number matches nothing, the
     * data is left unchanged. The organization number is validated through
     * ValidateUtils.checkLegalOrg.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        if (data != null) {
            Boolean bypl = data.get("bypl") == null ? Boolean.FALSE : (Boolean)data.get("bypl");
            long orgId = ValidateUtils.checkLegalOrg((String)((Map)data.get("org")).get("number"));
            Long bookTypeId = this.getBookTypeIdByNumber((String)((Map)data.get("bookstype")).get("number"));
            if (bookTypeId == null) {
                return;
            }
            // The gain account map is read directly here, while the loss account below is handled
            // only when present.
            Map<String, Object> plAccount = (Map)data.get("placcountid");
            String placcountid = plAccount.get("number") == null ? "" : (String)plAccount.get("number");
            Long plAccountBookId = this.getAccountBookId(orgId, bookTypeId, placcountid);
            // When no account matches, the imported entry keeps its original contents.
            if (plAccountBookId != null) {
                plAccount.put("id", plAccountBookId);
            }

            Map<String, Object> lossAccount = (Map)data.get("lossaccount");
            if (lossAccount != null) {
                String lossAccountId = lossAccount.get("number") == null ? "" : (String)lossAccount.get("number");
                Long lossAccountBookId = this.getAccountBookId(orgId, bookTypeId, lossAccountId);
                if (lossAccountBookId != null) {
                    lossAccount.put("id", lossAccountBookId);
                }
            }

            List<Object> accountEntryList = (List)data.get("accountentry");
            if (accountEntryList != null && accountEntryList.size() > 0) {
                // Each account row's accountid map gets its id set when a match is found; rows
                // without a match keep their imported data.
                accountEntryList.forEach((accountEntry) -> {
                    Map<String, Object> accountBook = (Map)((Map)accountEntry).get("accountid");
                    String accountNumber = (String)accountBook.get("number");
                    Long accountBookId = this.getAccountBookId(orgId, bookTypeId, accountNumber);
                    if (accountBookId != null) {
                        accountBook.put("id", accountBookId);
                    }

                });
            }
        }

    }

    /**
     * Recomputes the multi-book flag from the imported organization's book count, where more than
     * one gives "1". It then rebuilds the dimension setup of every account row through FPFormUtil.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObjectCollection acctSetupEntries = this.getModel().getEntryEntity(KEY_ACCOUNTENTRY);
        String isMultipleBook =
            AccSysUtil.getAllBookFromAccSys((Long)this.getModel().getValue(KEY_ORGID)).size() > 1 ? "1" : "0";
        this.getModel().setValue("ismultiplebook", isMultipleBook);
        this.parseAssistSetup(acctSetupEntries);
    }

    private void parseAssistSetup(DynamicObjectCollection acctSetupEntries) {
        acctSetupEntries.forEach(FPFormUtil::createAssistSetupAfterImport);
    }

    /**
     * 获取账簿类型id
     * 
     * @param bookTypeNumber
     * @return
     */
    private Long getBookTypeIdByNumber(String bookTypeNumber) {
        QFilter orgFilter = new QFilter("number", "=", bookTypeNumber);
        DynamicObject accountBooksType =
            QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] {orgFilter});
        return accountBooksType == null ? null : accountBooksType.getLong("id");
    }

    /**
     * 获取账簿下的科目
     * 
     * @param orgId
     * @param bookTypeId
     * @param accountNumber
     * @return
     */
    private Long getAccountBookId(long orgId, long bookTypeId, String accountNumber) {
        List<QFilter> qFilters = new ArrayList();
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        qFilters.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
        qFilters.add(new QFilter("number", "=", accountNumber));
        QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qFilters.add(ctrlFilter);
        DynamicObject accountView =
            QueryServiceHelper.queryOne("bd_accountview", "id", qFilters.toArray(new QFilter[0]));
        return accountView == null ? null : accountView.getLong("id");
    }
}
