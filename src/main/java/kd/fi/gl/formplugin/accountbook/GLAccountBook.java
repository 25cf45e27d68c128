/*
 * Drives the general-ledger account book form: it narrows every lookup (F7) field, locks or frees
 * fields by form status, fills and clears dependent fields as values change, and checks the book
 * before a save. Lookups are filtered by the chosen accounting system, the selected accounting
 * orgs, their superiors and the user's org permissions. The page-cache key "mainView" carries the
 * accounting system's main view id between calls; getOrgInfo and afterBindData write it, and
 * judgeIsLeaf and the multi-org change handler read it. When it has not been cached yet, the org
 * is treated as a leaf and the start period is not made mandatory. After a successful operation
 * the book and accounting-system caches are cleared, and a successful save closes the form.
 */
package kd.fi.gl.formplugin.accountbook;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AccountBookHelper;

/**
 *@Description 账簿基础信息配置
 */
public class GLAccountBook extends AbstractFormPlugin {

    /**
     * Key of the multi-select org field. New and copied books use this field; edit mode hides it
     * and shows the single "org" field instead.
     */
    private static final String MULTIPLECHOICEORG = "multiplechoiceorg";

    /**
     * Field keys and form ids that the listeners, validation and clearing code below share.
     */
    public static final String ACCOUNTING_SYS = "accountingsys";
    public static final String ACCOUNTINGSYS_FORMID = "bd_accountingsys";
    public static final String FA_ASSETBOOK = "assetbook";
    public static final String CAL_ASSETBOOK = "costaccount";
    public static final String AR_ASSETBOOK = "policybook";
    /**
     * Entity whose org-based base-data filter is used to narrow the default voucher type lookup.
     */
    private static final String GL_VOUCHER_TYPE = "gl_vouchertype";

    /**
     * Business fields that afterBindData disables when the bound org is not a business unit.
     */
    private static final String[] BIZSTR = {
            "startperiod"
            , "assetbook"
            , "policybook"
            , "costaccount"
    };


    /**
     * Fields that afterBindData locks once initialization has ended or initial balance data exists
     * for the book.
     */
    private static final String[] REFSTR = {
            "org"
            , "multiplechoiceorg"
            , "bookstype"
            , "accounttable"
            , "basecurrency"
            , "exratetable"
            , "periodtype"
            , "startperiod"
            , "curperiod"
            , "accountingsys"
    };

    private static final String ID = "id";
    /**
     * Property on a multi-select row that holds the id of the selected base data record.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Each listener adds filters only at the moment its lookup opens, so most of them read the
     * current model values (system, selected orgs, account table) at that time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();

        // 核算组织F7过滤
        BasedataEdit multiSelect = (BasedataEdit)this.getControl(MULTIPLECHOICEORG);
        multiSelect.addBeforeF7SelectListener(evt -> {
            // The candidates are the orgs of the system's main view, and this call also caches
            // that view id. They are narrowed to permitted orgs unless the permission set is null,
            // which means the user has all orgs. With no system chosen the set is empty.
            Set<Object> orgInfos = getOrgInfo((DynamicObject)model.getValue(ACCOUNTING_SYS));

            // getPermissionOrg returns null when the user holds permission on all orgs, so only a
            // non-null set narrows the candidates.
            Set<Long> permissionOrgs = getPermissionOrg();
            if (permissionOrgs != null) {
                orgInfos.retainAll(permissionOrgs);
            }

            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter(ID, "in", orgInfos));
        });

        // 核算体系F7过滤
        BasedataEdit sysBase = (BasedataEdit)this.getControl(ACCOUNTING_SYS);
        // getMainViewId returns the ids of the accounting systems that own a main-view scheme, so
        // systems without a main view never appear in the lookup.
        sysBase.addBeforeF7SelectListener(evt -> {
            Set<Long> sys = getMainViewId();
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter(ID, "in", sys));
        });

        // 启用会计期间f7基础资料过滤
        Object periodType = model.getValue("periodtype_id");
        // periodType is read once, when the listeners are registered. Both period lookups below
        // filter by the period type held at that moment, not by one chosen later in the session.
        BasedataEdit startPerBase = (BasedataEdit)this.getControl("startperiod");
        startPerBase.addBeforeF7SelectListener(evt -> ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("periodtype", "=", periodType)));

        // 当前会计期间F7基础资料过滤
        BasedataEdit currPerBase = (BasedataEdit)this.getControl("curperiod");
        currPerBase.addBeforeF7SelectListener(evt -> ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("periodtype", "=", periodType)));

        //资产账簿过滤
        MulBasedataEdit assetbookBase = (MulBasedataEdit)this.getControl(FA_ASSETBOOK);
        // For asset books, any existing status filter is swapped for status B or C, and any enable
        // filter is widened to also accept "0". The approved-only switch is turned off, and the
        // list is limited to the org set from getMultBaseOrg.
        assetbookBase.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            ((ListShowParameter)evt.getFormShowParameter()).setShowApproved(false);
            // A ListIterator is used so the status filter can be removed and its replacement
            // inserted in place while the list is being walked.
            for (ListIterator<QFilter> iterator = qFilters.listIterator(); iterator.hasNext(); ) {
                QFilter next = iterator.next();
                if ("status".equals(next.getProperty())) {
                    iterator.remove();
                    iterator.add(new QFilter("status", "in", new String[]{"B", "C"}));
                } else if ("enable".equals(next.getProperty())) {
                    next.or(new QFilter("enable", "=", "0"));
                }
            }
            // getMultBaseOrg returns an empty set when two or more orgs are selected, so in that
            // case this filter compares against an empty set.
            qFilters.add(new QFilter("org", "in", getMultBaseOrg()));
        });

        //成本账簿过滤
        MulBasedataEdit costaccountBase = (MulBasedataEdit)this.getControl(CAL_ASSETBOOK);
        // Cost accounts are matched on their calorg field, using the same org set as the asset and
        // receivable book lookups.
        costaccountBase.addBeforeF7SelectListener(evt -> {
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("calorg", "in", getMultBaseOrg()));
        });

        // 应收账簿过滤
        MulBasedataEdit policybookBase = (MulBasedataEdit)this.getControl(AR_ASSETBOOK);
        // Receivable policy books are limited to the same org set: the single selected org plus
        // its mapped business orgs.
        policybookBase.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters1 = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters1.add(new QFilter("org", "in", getMultBaseOrg()));
        });

        // 会计科目表编辑控件
        BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
        // 会计科目表控件F7过滤
        accountTableEdit.addBeforeF7SelectListener(evt -> {
            // The selected rows are read straight from the data entity behind the control, and
            // each row's base-data id becomes one org id.
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getControl(MULTIPLECHOICEORG).getModel().getDataEntity().get(MULTIPLECHOICEORG);
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject org : orgs) orgIds.add((Long) org.get(FBASEDATAID_ID));
            // When no account table belongs to the selected orgs or their superiors, no filter is
            // added and the lookup keeps its default list.
            List<Long> ids = getAccountTableF7Filter(orgIds);
            if (!ids.isEmpty()) ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter(ID, "in", ids));
        });

        // 本年利润科目控件F7过滤
        AccountEdit profitAccount = (AccountEdit) this.getControl("yearprofitacct");
        // The year-profit account lookup is limited to the chosen account table, to base data
        // visible to the parent org of the selected orgs, to profit-and-loss accounts, and to
        // accounts not flagged for exchange adjustment.
        profitAccount.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

            // 会计科目表
            DynamicObject accountTable = (DynamicObject) this.getModel().getValue("accounttable");
            if (accountTable != null) {
                qFilters.add(new QFilter("accounttable", "=", accountTable.getPkValue()));
            }

            // 科目的组织过滤
            QFilter filter = this.getOrgFilter("bd_accountview");
            if (filter != null) {
                qFilters.add(filter);
            }
            // 科目类型是损益类
            qFilters.add(new QFilter("accounttype.accounttype", "=", "2"));
            // 排除调汇科目
            qFilters.add(new QFilter("ischangecurrency", "=", "0"));
        });

        // 凭证类型基础资料过滤
        BasedataEdit defaultVoucherType = (BasedataEdit)this.getControl("defaultvouchertype");
        // The default voucher type lookup gets only the org-based base-data filter, and only when
        // a parent org was resolved.
        defaultVoucherType.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            QFilter filter = this.getOrgFilter(GL_VOUCHER_TYPE);
            if (filter != null) {
                qFilters.add(filter);
            }
        });
    }

    /**
     * Returns the ids of account tables owned by the given orgs or any of their superiors. For
     * example, org 300 under 200 under 100 queries the tables of orgs 100, 200 and 300. An empty
     * org list returns an empty list without querying.
     */
    private List<Long> getAccountTableF7Filter(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>(32);
        List<Long> orgs = this.getAllSuperiorOrgIds(orgIds, true);
        if (!orgIds.isEmpty()) {
            // The DataSet is opened in try-with-resources so it is closed even if reading a row
            // fails.
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", ID, new QFilter("org", "in", orgs).toArray(), null);){
                for (Row row : dSet) ids.add(row.getLong(ID));
            }
        }
        return ids;
    }




    /**
     * A new book starts with the multi-select org field visible and the single org field hidden.
     * The listed fields stay disabled until an accounting system is chosen, and propertyChanged
     * re-enables them when that happens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //新增显示批量核算组织
        this.getView().setVisible(true, new String[]{"multiplechoiceorg"});
        //不允许修改字段
        this.getView().setEnable(false, new String[]{"accountbookinfo", "relevancebusiness", "org", "bookstype", "textfield3", MULTIPLECHOICEORG});
        this.getView().setVisible(false, "org");


    }

    /**
     * 账簿的复制功能
     * @param e
     */
    public void afterCopyData(EventObject e) {
        // Prepares a copied book: the multi-select org field and book type become mandatory, and
        // the org, the linked asset, policy and cost books, both init-ended flags and the cash
        // init period are cleared. This way the copy starts uninitialized and must be tied to new
        // orgs.
        IDataModel model = this.getModel();
        BasedataEdit multiplechoiceorg = (BasedataEdit)this.getControl(MULTIPLECHOICEORG);
        this.getView().setVisible(Boolean.TRUE, new String[]{MULTIPLECHOICEORG});
        this.getView().setVisible(Boolean.FALSE, new String[]{"org"});
        multiplechoiceorg.setMustInput(Boolean.TRUE);
        model.setValue("org", null);
        model.setValue("assetbook", null);
        model.setValue("policybook", null);
        model.setValue("costaccount", null);
        // Resetting isendinit matters because afterBindData and initBalanceHasData lock fields or
        // block saves when it is true.
        model.setValue("isendinit", false);
        model.setValue("isendinitcashflow", false);
        model.setValue("cashinitperiod", null);
        BasedataEdit bookstype = (BasedataEdit) getControl("bookstype");
        bookstype.setMustInput(true);
    }

    /**
     * Runs only in EDIT status. It swaps the multi-select field for the single org field and makes
     * number mandatory. For a saved book it then locks fields according to the book's state.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, new String[]{MULTIPLECHOICEORG});
            this.getView().setVisible(true, "org");
            TextEdit edit = (TextEdit) this.getView().getControl("number");
            edit.setMustInput(true);

            Object bookId = this.getModel().getValue("id");
            // An id of 0 means the record has not been saved, so none of the state queries below
            // apply to it.
            if(!Objects.equals(bookId, 0L)){
                DynamicObjectCollection orgs = new DynamicObjectCollection();
                orgs.add((DynamicObject) model.getValue("org"));

                // The bound org is copied into the multi-select field between beginInit and
                // endInit, so the platform treats it as initial data rather than a user edit.
                model.beginInit();
                model.setValue(MULTIPLECHOICEORG, orgs);
                model.endInit();

                // The main view of the book's accounting system is cached under "mainView" before
                // judgeIsLeaf runs, because judgeIsLeaf reads it. For a leaf org in EDIT status,
                // judgeIsLeaf returns without clearing any fields.
                QFilter[] qf = {new QFilter(ACCOUNTING_SYS, "=", model.getValue("accountingsys_id")), new QFilter("ismainview", "=", "1")};
                DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", ID, qf);
                if (mainSys != null) {
                    this.getPageCache().put("mainView", mainSys.getString(ID));
                    judgeIsLeaf(model, model.getValue("org_id"));
                }

                // The business fields are locked when the org is not a business unit, for example a
                // non-leaf org.
                boolean isNotBizUnit = !(Boolean) model.getValue("isbizunit");
                //如果账簿类型为非核算类不允许输出界面输入信息
                if (isNotBizUnit) {
                    this.getView().setEnable(false, BIZSTR);
                }
                // Checks whether non-deleted initial balances exist for this org and book type, or
                // whether ended reciprocal initialization rows exist. Either result locks the same
                // fields as an ended initialization.
                boolean isInitBalances = this.checkInitBalances(model);
                // The current period can never be edited directly on an existing book.
                this.getView().setEnable(false, new String[]{"curperiod"});
                //已经结束初始化不允许修改
                if ((Boolean) model.getValue("isendinit") || isInitBalances) {
                    this.getView().setEnable(false, REFSTR);
                }
                QFilter typeQF = new QFilter("booktype", "=", model.getValue("bookstype_id"));
                QFilter orgQF = new QFilter("org", "=", model.getValue("org_id"));
                // The account table is locked once the book has initial balances, a book version
                // record, or any voucher for the same book type and org.
                boolean isBookVersioned = QueryServiceHelper.exists("gl_book_version", new QFilter[] {typeQF, orgQF});
                if (isInitBalances || isBookVersioned || QueryServiceHelper.exists("gl_voucher", new QFilter[] {typeQF, orgQF})) {
                    this.getView().setEnable(false, "accounttable");
                }

                // The content panel is disabled unless enable holds exactly the string "1".
                if(!"1".equals(model.getValue("enable"))){
                    this.getView().setEnable(false,new String[]{"conentpanel"});
                }

                // The identity fields (book type, org and accounting system) are always locked for
                // an existing book.
                this.getView().setEnable(false, "bookstype", "org", MULTIPLECHOICEORG, "accountingsys");
            }
            // Marks the model as unchanged, so the values set while binding are not reported as
            // unsaved edits.
            model.setDataChanged(false);
        }
    }

    /**
     * Casts and unboxes the org id, so a null org_id would throw a NullPointerException.
     */
    private long getOrgId() {
        return (Long) getModel().getValue("org_id");
    }

    private long getBookTypeId() {
        return (Long) getModel().getValue("bookstype_id");
    }

    /**
     * Returns true when gl_initbalance holds non-deleted rows for this book type and org. It also
     * returns true when the reciprocal-init query for this book returns a row whose isendinit is
     * not null and whose booktype equals the book's type.
     */
    private boolean checkInitBalances(IDataModel model) {
        QFilter typeQF = new QFilter("booktype", "=", model.getValue("bookstype_id"));
        QFilter orgQF = new QFilter("org", "=", model.getValue("org_id"));
        QFilter delQF = new QFilter("isdeleted", "=", false);
        //已经结束初始化不允许修改
        //查询初始化表是否包含当前账簿的数据
        boolean isInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[]{typeQF, orgQF, delQF});

        // The book id is turned into a long through its string form; an id that does not parse
        // throws a NumberFormatException.
        AccountBookInfo bookInfo = new AccountBookInfo(Long.parseLong(model.getValue("id") + ""));
        DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getAccountTableId());

        Map<String, Object> booktypeIdMap = new HashMap<>(1);
        booktypeIdMap.put("var", bookInfo.getBookTypeId());
        // all is an alias of ds, so ds and the filtered view are both closed when the try block
        // ends. The "var" placeholder in the filter expression is bound from booktypeIdMap.
        try (DataSet all = ds; DataSet filtered = all.filter("isendinit != null and booktype = var", booktypeIdMap)) {
            return isInit || filtered.hasNext();
        }
    }

    /**
     * After any successful operation, the book cache entries for this org and book type are
     * evicted under both key forms. The cached main-view and statistics-view org/book-type lists
     * of the accounting system are cleared too. Later reads then reload from the database.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IDataModel model = this.getModel();
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 保存成功以后清除账簿及核算体系缓存
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
            DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
            // Id-based key: org 100 with book type 7 gives "100-7".
            cache.remove(this.getKey(model.getValue("org_id") + "", model.getValue("bookstype_id") + ""));
            cache.remove(this.getKeyByNumber(model.getValue("org"), model.getValue("bookstype")));
            cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
            cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
        }

        // Only a successful save shows a notification on the parent view and closes this form;
        // other successful operations leave it open.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GLAccountBook_10", "fi-gl-formplugin", new Object[0]));
            this.getView().close();
        }
    }


    /**
     * Joins the two ids with a hyphen; this must match the form the book cache uses for id-based
     * keys.
     */
    private String getKey(String orgId, String bookTypeId) {
        return orgId + "-" + bookTypeId;
    }

    /**
     * Number-based key. A missing org or book type contributes an empty string, so a null org with
     * book type number "01" gives "-01".
     */
    private String getKeyByNumber(Object org, Object book) {
        String orgNumber = org == null ? "" : ((DynamicObject) org).getString("number");
        String bookTypeNumber = book == null ? "" : ((DynamicObject) book).getString("number");
        return orgNumber + "-" + bookTypeNumber;
    }

    /**
     * The confirm box appears only when switching from one accounting system to another, not on
     * the first choice or when clearing it. The new value is still applied, and confirmCallBack
     * handles the answer under the callback id ACCOUNTING_SYS.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        if (ACCOUNTING_SYS.equals(propertyName) && changeData[0].getOldValue() != null && changeData[0].getNewValue() != null){
            //弹出确认框，确认否将清空当前页面已经填入的数据
            this.getView().showConfirm(ResManager.loadKDString("切换核算体系会清空数据！", "GLAccountBook_1", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(ACCOUNTING_SYS, this));
        };
    }

    /**
     * Keeps dependent fields consistent. Choosing an accounting system enables input and may
     * pre-fill the org. Selecting orgs fills currency, exchange-rate table and leaf state. Period
     * changes cascade, and any org or account table change clears the year-profit account.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // With a new accounting system, the listed fields are enabled and the org and book type
        // are made mandatory. When exactly one permitted org exists in the system's main view, it
        // is written to the single "org" field.
        if ("accountingsys".equals(propertyName)) {
            Object value = changeData[0].getNewValue();
            if (value != null) {
                this.getView().setEnable(true, new String[] {"accountbookinfo", "relevancebusiness", "number", "org", "bookstype",MULTIPLECHOICEORG});
                BasedataEdit multiplechoiceorg = (BasedataEdit)this.getControl(MULTIPLECHOICEORG);
                multiplechoiceorg.setMustInput(Boolean.TRUE);
                BasedataEdit bookstype = (BasedataEdit) getControl("bookstype");
                bookstype.setMustInput(true);
                Set<Object> orgInfo = getOrgInfo((DynamicObject)this.getModel().getValue(ACCOUNTING_SYS));

                Set<Long> permissionOrg = getPermissionOrg();
                if (permissionOrg != null) {
                    orgInfo.retainAll(permissionOrg);
                }

                if (orgInfo.size() == 1) {
                    // The set has exactly one element here, so the loop just reads that element
                    // and parses it to a long.
                    long orgId = 0L;
                    for (Object org : orgInfo) {
                        orgId = Long.parseLong(String.valueOf(org));
                    }
                    this.getModel().setValue("org", orgId);
                }
            }
        }
        // One selected org gets its currency, exchange-rate table and leaf state from orgChange
        // and setCurrencyANdExtrate. Several orgs clear currency, exchange-rate table and number,
        // and disable the fields that only make sense for a single org. An empty selection changes
        // nothing.
        if (MULTIPLECHOICEORG.equals(propertyName)) {
            //选择核算组织
            DynamicObjectCollection orgs = (DynamicObjectCollection) changeData[0].getNewValue();
            IDataModel model = getModel();
            if (!orgs.isEmpty()) {
                //如果只选则了一个核算组织，编码为单据编码
                if (orgs.size() == 1) {
                    //带出核算体系上的币别、汇率表
                    this.orgChange(orgs.get(0).getDynamicObject("fbasedataid"));
                    this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
                    long selectOrgId = orgs.get(0).getDynamicObject("fbasedataid").getLong("id");
                    // This runs after orgChange, so the accounting info read for the selected org
                    // overwrites any currency and exchange-rate table that orgChange set.
                    this.setCurrencyANdExtrate(selectOrgId);
                } else {
                    model.setValue("basecurrency", null);
                    model.setValue("exratetable", null);
                    model.setValue("number", " ");
                    this.getView().setEnable(Boolean.TRUE, new String[]{"startperiod", "curperiod", "relevancebusiness"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"assetbook", "policybook", "costaccount", "number","aporg", "casorg"});
                    BasedataEdit startperiod = (BasedataEdit) getControl("startperiod");
                    // With several orgs, the start period is mandatory when any selected org is a
                    // leaf in the cached main view. When no main view is cached, it is not
                    // mandatory.
                    startperiod.setMustInput(Optional.ofNullable(getPageCache().get("mainView")).map(viewIdStr -> orgs.stream().anyMatch(org -> OrgServiceHelper.isLeaf((Long) org.getDynamicObject(1).getPkValue(), Long.parseLong(viewIdStr)))).orElseGet(() -> (false)));
                }
            }
        }
        // Periods belong to a period type, so both periods are cleared when the type changes.
        if ("periodtype".equals(propertyName)) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("curperiod", null);
        }
        // Choosing a start period also sets the current period to the same period; clearing the
        // start period leaves the current period as it was.
        if ("startperiod".equals(propertyName)) {
            Object value = changeData[0].getNewValue();
            if (value != null) {
                DynamicObject period = (DynamicObject) value;
                this.getModel().setValue("curperiod", period.getPkValue());
            }
        }

        // The status name is compared as text below, and case is ignored.
        String viewStatus = this.getView().getFormShowParameter().getStatus().name();

        //核算组织改变时，清除本年利润科目
        if ("org".equals(propertyName) && "EDIT".equalsIgnoreCase(viewStatus)) {
            this.getModel().setValue("yearprofitacct", null);
        }
        // The year-profit account lookup depends on the orgs and the account table, so a stale
        // value is cleared whenever either of them changes.
        if (MULTIPLECHOICEORG.equals(propertyName) && "ADDNEW".equalsIgnoreCase(viewStatus)) {
            this.getModel().setValue("yearprofitacct", null);
        }

        if ("accounttable".equals(propertyName)) {
            this.getModel().setValue("yearprofitacct", null);
        }
    }

    /**
     *  获取核算体系上的默认币别、汇率表
     * @param selectOrgId
     */
    private void setCurrencyANdExtrate(long selectOrgId) {
        // Does nothing when no accounting system is chosen or the org id is 0. Otherwise it writes
        // the base currency and exchange-rate table ids that BaseDataServiceHelper returns for the
        // org under the keys baseCurrencyID and exchangeRateTableID.
        Object accountintSys = this.getModel().getValue(ACCOUNTING_SYS);
        if (null != accountintSys && 0 != selectOrgId) {
            // 获取会计核算体系下，所选核算组织的本位币
            Map<String, Long> baseMap = BaseDataServiceHelper.getBaseAccountingInfo(selectOrgId);
            this.getModel().setValue("basecurrency", baseMap.get("baseCurrencyID"));
            this.getModel().setValue("exratetable", baseMap.get("exchangeRateTableID"));
        }
    }

    /**
     * 获取有权限的核算组织
     * @return 有权限的核算组织
     */
    private Set<Long> getPermissionOrg() {
        // The user id is parsed from the request context, and the app id is looked up from the app
        // metadata cache for the "fibd" app.
        String userId = RequestContext.get().getUserId();
        String appId = AppMetadataCache.getAppInfo("fibd").getId();

        // The set is null when the user holds permission on all orgs. Callers treat null as no
        // restriction.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(userId)), appId, "gl_accountbook", "47156aff000000ac");
        // A fresh HashSet is returned so callers can use it with retainAll.
        Set<Long> permissionOrg = new HashSet();
        if (rs.hasAllOrgPerm()) {
            return null;
        }
        permissionOrg.addAll(rs.getHasPermOrgs());
        return permissionOrg;
    }

    /**
     * Finds the accounting-system base row whose base accounting org is the selected org. Currency
     * and exchange-rate table are copied only when the "iscopy" custom parameter is present and
     * not TRUE. judgeIsLeaf runs whether or not a row was found.
     */
    private void orgChange(Object value) {
        if (value != null) {
            String select = "basecurrrency,exratetable";
            Object org = ((DynamicObject) value).getPkValue();
            DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select, (new QFilter("baseacctorg", "=", org)).toArray());
            IDataModel model = getModel();
            if (base != null) {
                //复制的时候会走该方法，复制的时候是带有表单参数的，如果是复制核算组织的时候，不会带出币别和汇率表信息
                if (!Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("iscopy")) && null != this.getView().getFormShowParameter().getCustomParam("iscopy")) {
                    model.setValue("basecurrency", base.get("basecurrrency"));
                    model.setValue("exratetable", base.get("exratetable"));
                }
            }
            this.judgeIsLeaf(model, org);
        }
    }

    /**
     * Clears both periods and the three linked-book fields; judgeIsLeaf calls it when the current
     * values may no longer fit the org.
     */
    private void clearAtt(IDataModel model) {
        model.setValue("startperiod", null);
        model.setValue("curperiod", null);
        model.setValue(FA_ASSETBOOK, null);
        model.setValue(CAL_ASSETBOOK, null);
        model.setValue(AR_ASSETBOOK, null);
    }

    /**
     * 判断核算组织是否末级
     * @param model IDataModel
     * @param org
     */
    private void judgeIsLeaf(IDataModel model, Object org) {
        final String VIEW = "view";
        String viewId = this.getPageCache().get("mainView");
        boolean isLeaf = true;
        if (!StringUtils.isEmpty(viewId)) {
            QFilter[] qf = {new QFilter(VIEW, "=", Long.valueOf(viewId)), new QFilter("org", "=", org)};
            DynamicObject leaf = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", qf);
            isLeaf = leaf == null ? Boolean.TRUE.booleanValue() : leaf.getBoolean("isleaf");
        }
        model.setValue("isbizunit", isLeaf);
        this.getView().setEnable(isLeaf, new String[]{"startperiod", "curperiod", "relevancebusiness"});
        BasedataEdit startperiod = (BasedataEdit) getControl("startperiod");
        startperiod.setMustInput(isLeaf);
        FormShowParameter params = getView().getFormShowParameter();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object isCopy = customParams.get("iscopy");
        //核算组织非叶子节点清除时间；修改组织时也需要重新判断核算组织的叶子节点
        if (isLeaf && (isCopy != null && (Boolean) isCopy || OperationStatus.EDIT.equals(params.getStatus()))) {
            // In a copy with a leaf org, only the default voucher type is cleared; periods and
            // linked books are kept.
            if (isCopy != null && (Boolean) isCopy) {
                model.setValue("defaultvouchertype", null);
            }
            return;
        }
        this.clearAtt(model);
        return;
    }

    /**
     * 获取核算组织
     *
     * @param accountingsys 核算体系
     * @return Set
     */
    private Set<Object> getOrgInfo(DynamicObject accountingsys) {
        Set<Object> org = new HashSet();
        if(null==accountingsys){
            return org;
        }
        QFilter[] qf = {new QFilter(ACCOUNTING_SYS, "=", accountingsys.getPkValue()), new QFilter("ismainview", "=", "1")};
        DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", ID, qf);

        if (mainSys != null) {
            this.getPageCache().put("mainView", mainSys.getString(ID));
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org", (new QFilter("view", "=", mainSys.getLong(ID))).toArray());
            for (DynamicObject dyo : orgs) {
                org.add(dyo.get("org"));
            }
        }
        return org;
    }


    /**
     * Reads every main-view scheme and collects the accounting system id of each, so one id is
     * returned per system that has a main view.
     */
    private Set<Long> getMainViewId() {
        DynamicObjectCollection mainSys = QueryServiceHelper.query("bd_accountingsysviewsch", "id,accountingsys", (new QFilter("ismainview", "=", "1")).toArray());
        Set<Long> sys = new HashSet();
        for (DynamicObject main : mainSys) {
            sys.add(main.getLong("accountingsys"));
        }
        return sys;
    }

    /**
     * Only delegates to the base class; no toolbar item is handled here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Only Save is checked. The steps are a duplicate org and book type check for new books, the
     * linked-book validation, a number uniqueness check, and the initialization checks for saved
     * books. The later steps run only while the save has not been cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            IDataModel model = getModel();

            //保存时，验证同一账簿类型的账簿，同一核算主体是否只能创建一个
            Object id = model.getValue(ID);
            Object bookstype = model.getValue("bookstype_id");
            DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue(MULTIPLECHOICEORG);
            StringBuilder sb = new StringBuilder();
            // For each selected org, the query looks for another book (any id other than this one)
            // with the same org and book type. Matching org names are joined with "、".
            for (DynamicObject org : orgs) {
                QFilter[] qf = {new QFilter(ID, "!=", id), new QFilter("org", "=", ((DynamicObject) org.get("fbasedataid")).getPkValue()), new QFilter("bookstype", "=", bookstype)};
                if (QueryServiceHelper.exists("gl_accountbook", qf)) {
                    String orgName = ((DynamicObject) org.get("fbasedataid")).get("name.zh_CN").toString();
                    sb.append(orgName);
                    sb.append("、");
                }
            }
            // The duplicate message is shown and the save cancelled only for an unsaved book (id
            // 0). deleteCharAt removes the trailing separator before the text is wrapped in the
            // message.
            if (sb != null && sb.length() > 0 && "0".equals(model.getValue(ID).toString())) {
                sb.deleteCharAt(sb.length() - 1);
                sb.insert(0, ResManager.loadKDString("核算组织 ：", "GLAccountBook_2", "fi-gl-formplugin", new Object[0]));
                sb.append(ResManager.loadKDString(" 已创建过相同账簿类型的账簿，请重新选择。", "GLAccountBook_3", "fi-gl-formplugin", new Object[0]));
                this.getView().showConfirm(ResManager.loadKDString(sb.toString(), "GLAccountBook_2", "GLAccountBook_4", new Object[0]), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("gl_accountbook", this));
                args.setCancel(true);
            }

            //保存时验证同一资产分类的账簿不能维护在同一个账簿中
            String str = this.validate();
            if (StringUtils.isNotBlank(str)) {
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("关联账簿重复%s", "GLAccountBook_5", "fi-gl-formplugin", new Object[0]), str));
            }


            //初始化启用的账簿不允许编辑
            if (!args.cancel) {
                QFilter[] idFilter = new QFilter[]{new QFilter(ID, "=", id)};

                String number = (String) model.getValue("number");
                // The number is checked only when it is new or differs from the stored number of
                // this id. Any other book already using it cancels the save and returns at once.
                if (StringUtils.isNotBlank(number)) {
                    DynamicObject record = QueryServiceHelper.queryOne("gl_accountbook", "number", idFilter);
                    if (record == null || (! number.equals(record.getString("number")))) {
                        QFilter[] numberFilter = new QFilter[] {new QFilter("number", "=", number)};
                        DynamicObject accountBookRow = QueryServiceHelper.queryOne("gl_accountbook", ID, numberFilter);
                        if (accountBookRow != null) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在", "GLAccountBook_6", "fi-gl-formplugin", new Object[0]));
                            return;
                        }
                    }
                }

                // Only saved books go through the initialization and reference checks.
                if (!id.equals(0L)) {
                    initBalanceHasData(idFilter, model, args);
                }
            }
        }
    }

    /**
     * Compares the number and the key fields with the stored row. When any of them differs, the
     * save is blocked if initialization has ended or initial balances exist, and otherwise if
     * another record references the book. When nothing differs, the save goes on.
     */
    private void initBalanceHasData(QFilter[] idFilter, IDataModel model, BeforeDoOperationEventArgs args) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "isendinit, number, accountingsys, org, bookstype, accounttable, basecurrency, exratetable, periodtype, startperiod, curperiod", idFilter);
        DynamicObject obj = model.getDataEntity();
        // The model holds the _id values as Long, and equals matches only against the stored long
        // values, so one changed id counts as a modification.
        if (!(obj.get("number").equals(book.getString("number")) && model.getValue("accountingsys_id").equals(book.getLong("accountingsys")) && model.getValue("org_id").equals(book.getLong("org")) && model.getValue("bookstype_id").equals(book.getLong("bookstype")) && model.getValue("accounttable_id").equals(book.getLong("accounttable")) && model.getValue("basecurrency_id").equals(book.getLong("basecurrency")) && model.getValue("exratetable_id").equals(book.getLong("exratetable")) && model.getValue("periodtype_id").equals(book.getLong("periodtype")) && model.getValue("startperiod_id").equals(book.getLong("startperiod")) && model.getValue("curperiod_id").equals(book.getLong("curperiod")))) {
            if (book.getBoolean("isendinit") || this.checkInitBalances(model)) {
                this.getView().showTipNotification(ResManager.loadKDString("已经结束初始化或存在余额初始化数据，不允许修改。", "GLAccountBook_11", "fi-gl-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            } else if (AccountBookHelper.checkAccountBookIsRefered(model.getValue(ID))) {
                this.getView().showTipNotification(ResManager.loadKDString("该账簿已存在引用，不允许修改。", "GLAccountBook_12", "fi-gl-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
    }


    /**
     * 验证同一组织的资产分类不能存在在同一账簿中
     */

    private String validate() {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection assetbookList = (DynamicObjectCollection) this.getModel().getValue(FA_ASSETBOOK);
        Set<Long> ids = new HashSet();
        for (DynamicObject assetbook : assetbookList) {
            ids.add(assetbook.getLong(FBASEDATAID_ID));
        }
        DynamicObjectCollection querys = QueryServiceHelper.query("fa_assetbook", "org", new QFilter("id", "in", ids).toArray());
        List<Long> orgL = new ArrayList<>();
        for (DynamicObject query : querys) {
            // orgL remembers the orgs already seen. For example, asset books of orgs 100, 200 and
            // 100 report at the third row.
            if (orgL.contains(query.getLong("org"))) {
                sb.append(ResManager.loadKDString("资产账簿组织重复  ", "GLAccountBook_7", "fi-gl-formplugin", new Object[0]));
                break;

            } else {
                orgL.add(query.getLong("org"));
            }
        }

        DynamicObjectCollection policybookList = (DynamicObjectCollection) this.getModel().getValue(AR_ASSETBOOK);
        // ids is reused: it is cleared before being filled with the policy book ids.
        ids.clear();
        for (DynamicObject policybook : policybookList) {
            ids.add(policybook.getLong(FBASEDATAID_ID));
        }
        DynamicObjectCollection policyquerys = QueryServiceHelper.query("ar_policy", "org", new QFilter("id", "in", ids).toArray());
        orgL.clear();
        for (DynamicObject policyquery : policyquerys) {
            if (orgL.contains(policyquery.getLong("org"))) {
                sb.append(ResManager.loadKDString("应收账簿组织重复", "GLAccountBook_8", "fi-gl-formplugin", new Object[0]));
                break;

            } else {
                orgL.add(policyquery.getLong("org"));
            }
        }

        DynamicObjectCollection costaccountList = (DynamicObjectCollection) this.getModel().getValue(CAL_ASSETBOOK);
        // ids still holds the policy book ids from the step above; a cost account whose id is
        // already in ids has its name appended, followed by a tab and a line break.
        for (DynamicObject costaccount : costaccountList) {
            if (!ids.contains(costaccount.getLong(FBASEDATAID_ID))) {
                ids.add(costaccount.getLong(FBASEDATAID_ID));
            } else {
                sb.append(costaccount.getDynamicObject("fbasedataid").get("name"));
                sb.append("\t\n");
            }
        }
        return sb.toString();

    }

    /**
     * For a single selected org, returns that org plus every business org mapped to it as the
     * accounting org in any accounting system. With no org, or with two or more, it returns an
     * empty set.
     */
    private Set<Object> getMultBaseOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getControl(MULTIPLECHOICEORG).getModel().getDataEntity().get(MULTIPLECHOICEORG);
        Set<Object> set = new HashSet();
        if (orgs.size() < 2) {
            for (DynamicObject o : orgs) {
                Object orgId = o.get(FBASEDATAID_ID);
                DynamicObjectCollection bizorgs = QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg", (new QFilter("bizorgentry.bizacctorg", "=", orgId)).toArray());
                for (DynamicObject bizorg : bizorgs) {
                    set.add(bizorg.get("bizorgentry.bizorg"));
                }
                set.add(orgId);
            }
        }
        return set;
    }

    /**
     * On Yes, the chosen accounting system is kept while createNewData resets the whole form.
     * Setting the system again then fires propertyChanged, which re-enables the input fields. On
     * No nothing is undone, and the new system stays with the old data.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        IDataModel model = this.getModel();
        if ("accountingsys".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Object accSys = model.getValue(ACCOUNTING_SYS);
            model.createNewData();
            this.getView().updateView();
            //切换核算体系清空其它所有录入的数据
            model.setValue(ACCOUNTING_SYS, accSys);
        }
    }

    /**
     * 获取所有上级组织
     *
     * @param orgIds
     * @param isIncludeCurOrg
     * @return
     */
    public List<Long> getAllSuperiorOrgIds(List<Long> orgIds, boolean isIncludeCurOrg) {
        List<Long> ids = this.getAllSuperiorOrgIdsOrderByLevel(orgIds);
        for (Long o : orgIds) {
            if (isIncludeCurOrg) {
                if (!ids.contains(o))
                    ids.add(o);
            } else {
                if (ids.contains(o)) {
                    for (Iterator<Long> it = ids.iterator(); it.hasNext(); ) {
                        long id = it.next();
                        if (id == o.longValue()) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Reads the long number from the structure of the view numbered "10" and uses only the first
     * row returned. It drops the last segment (the org itself) and loads the remaining orgs
     * ordered by level.
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        List<Long> ids = new ArrayList<Long>();
        if (orgIds.isEmpty()) return ids;
        QFilter f2 = new QFilter("view.number", "=", "10");
        QFilter f3 = new QFilter("org", "in", orgIds);
        String longNumber = "";
        try (DataSet ds = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(), "bos_org_structure", "longnumber", new QFilter[]{f2, f3}, null);) {
            if (ds.hasNext()) {
                Row row = ds.next();
                longNumber = row.getString("longnumber");
            }
        }
        // A blank long number, or one that starts with "!", yields no superiors.
        if (StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == 0) {
            return ids;
        }
        // For a long number "A!B!C", substringBeforeLast gives "A!B", so the orgs numbered A and B
        // are loaded.
        String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");
        QFilter numberFilter = new QFilter("org.number", "in", numbers);
        try (DataSet ds = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(), "bos_org_structure", "org", new QFilter[]{f2, numberFilter}, "level");) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("org"));
            }
        }

        return ids;
    }

    /**
     * Takes the parent org of all selected orgs in view 10 and returns its base-data filter for
     * the entity. It returns null when the parent id is not positive.
     */
    private QFilter getOrgFilter(String entity) {
        // 取所选核算组织的上级组织
        List<Long> orgIds = this.getAllAccountOrgIds();
        Long viewId = Long.valueOf("10");
        Long parentOrgId = this.getParentOrgByChildren(orgIds, viewId);
        // 用上级组织获取过滤器
        return this.getBaseDataFilterBySingleOrg(parentOrgId, entity);
    }

    /**
     * Merges the ids from the multi-select field with the single org field and avoids a duplicate
     * when both hold the same org.
     */
    private List<Long> getAllAccountOrgIds() {
        // 取所有账簿的组织
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(MULTIPLECHOICEORG);
        List<Long> orgIds = this.getMultiAccountOrgIds(orgs);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (null != org) {
            Long id = (Long) org.getPkValue();
            if (!orgIds.contains(id)) {
                orgIds.add(id);
            }
        }
        return orgIds;
    }

    /**
     * A null or empty collection gives an empty list, and rows whose base-data id is not a Long
     * are skipped.
     */
    private List<Long> getMultiAccountOrgIds(DynamicObjectCollection orgs) {
        List<Long> orgIds;
        if (orgs != null && !orgs.isEmpty()) {
            orgIds = new ArrayList<Long>(orgs.size());
            Iterator<DynamicObject> it = orgs.iterator();

            while(it.hasNext()) {
                DynamicObject dyo = it.next();
                Object orgObj = dyo.get("fbasedataid_id");
                if (orgObj instanceof Long) {
                    orgIds.add((Long)orgObj);
                }
            }
        } else {
            orgIds = new ArrayList<Long>(0);
        }
        return orgIds;
    }

    /**
     * Returns 0 when the view id is null or not positive. getBaseDataFilterBySingleOrg then treats
     * 0 as meaning no filter.
     */
    private Long getParentOrgByChildren(List<Long> childrenOrgs, Long viewId) {
        if (viewId != null && viewId.compareTo(Long.valueOf(0L)) > 0) {
            return AccSysUtil.getParentOrgByChildre(childrenOrgs, viewId);
        }
        return 0L;

    }

    /**
     * Returns null for a null or non-positive org id, and every caller checks for null before
     * adding the filter.
     */
    private QFilter getBaseDataFilterBySingleOrg(Long orgId,String entity) {
        if (orgId != null && orgId.compareTo(Long.valueOf(0L)) > 0) {
            return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        }
        return null;
    }

}
