/*
 * Drives the list page for opening account balance initialization. The org and book type chosen in
 * the filter panel are kept in the page cache as id strings, and most handlers read them back
 * through getValFromPageCache to find the account book. filterContainerInit must fill that cache
 * before other handlers run, or they read 0. Search clicks force the book-type filter to the
 * cached value, and setFilter enables or disables the editing buttons from the book's isendinit
 * flag. Ending or reversing initialization runs an operation on the book's gl_endinit record,
 * either for the cached org or, in batch, for each org picked in an org list.
 */
package kd.fi.gl.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.ControlFilterUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 科目余额初始化
 */
public class InitBalanceList extends AbstractListPlugin {
    /**
     * Custom parameter key under which beforeShowBill passes the serialized AccountBookInfo to a
     * newly opened bill form.
     */
    protected static final String ACCOUNTBOOK_INFO = "accountBookInfo";
    /**
     * Model field showing the book's start period, written by setEndInitPeriod.
     */
    private static final String END_INIT_PERIOD = "endinitperiod";
    /**
     * Page cache keys: each value is a decimal id string, and an absent value or 0 means nothing
     * is chosen.
     */
    private static final String PC_BOOKTYPE = "pc_booktype";
    private static final String PC_ORG = "pc_orglist";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // Org lookups are limited to accounting orgs the user may view for gl_initbalance; this
        // branch adds to the base filter list, while the other branches add custom filters.
        if(field.startsWith("org.")){//组织
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_initbalance", false, PermissonType.VIEW);
            args.getQfilters().add(new QFilter("id", "in", pkSet));
        }else if(field.startsWith("booktype.")){//账簿类型
            // Book type lookups offer only the types that exist for the orgs currently selected in
            // the custom filter.
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            List<Long> bookTypeIdList =  AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        }else if(field.startsWith("account.")){//科目
            // Account lookups are limited by the org and book type in the list's control filters;
            // nothing is added when the helper returns null.
            QFilter qtalbe = ControlFilterUtil.getAccountFilterByOrgAndBookType(((IListView) this.getView()).getControlFilters());
            if(qtalbe!=null){
                args.addCustomQFilter(qtalbe);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        IFormView view = this.getView();
        // Existing filter values are read first so that a chosen org or book type is kept rather
        // than replaced by a default.
        Long customFilterOrgId = GLUtil.getCustomFilterId(view,"org.id");
        Long customFilterBookTypeId = GLUtil.getCustomFilterId(view,"booktype.id");
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName=commFilter.getFieldName();
            switch (fieldName) {
                // The org case only updates the local customFilterOrgId when it runs before the
                // booktype case; otherwise the booktype case finds its own default org.
                case "org.name" :
                    // 组织
                    List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_initbalance", false, PermissonType.VIEW);
                    commFilter.setComboItems(comboItems);
                    if(customFilterOrgId==null){
                        // Combo values are parsed as long ids and null values are skipped; a
                        // non-numeric value would throw NumberFormatException.
                        List<Long> orgList = new ArrayList<>(comboItems.size());
                        for (ComboItem comboItem : comboItems) {
                            if(comboItem.getValue()!=null){
                                orgList.add(Long.valueOf(Long.parseLong(comboItem.getValue())));
                            }
                        }
                        customFilterOrgId = GlFormUtil.getDefaultAcctOrg(orgList);
                        if(customFilterOrgId!=null){
                            commFilter.setDefaultValue(customFilterOrgId.toString());
                        }
                    }
                    // Stores 0 when no default org could be found, which later reads treat as
                    // none.
                    cacheCustomFilterValue(PC_ORG, customFilterOrgId != null ? customFilterOrgId.longValue() : 0);
                    break;
                case "booktype.name":
                    //账簿类型
                    if(customFilterOrgId==null){
                        // Used when the org column gave no id, so the book type options still
                        // follow a default org.
                        customFilterOrgId =GLUtil.getFilterInitDefOrgId(this.getPageCache(),"gl_initbalance");
                        cacheCustomFilterValue(PC_ORG, customFilterOrgId != null ? customFilterOrgId.longValue() : 0);
                    }
                    // Book type options depend on the org; 0 is passed when no org is known.
                    List<ComboItem> bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId != null ? customFilterOrgId.longValue() : 0);
                    commFilter.setComboItems(bookTypeCombos);
                    // 系统默认值根据账簿类型
                    long bookTypeId = 0L ;
                    if (bookTypeCombos.size() > 0) {
                        String value = bookTypeCombos.get(0).getValue();
                        commFilter.setDefaultValue(value);
                        bookTypeId = Long.parseLong(value);
                    }
                    List<Long> bkIds = bookTypeCombos.stream().map(x ->{return Long.valueOf(x.getValue());}).collect(Collectors.toList());
                    // A previously chosen type is kept only if the org still offers it, e.g.
                    // previous 12 with options [11, 12] keeps 12, while previous 13 falls back to
                    // 11.
                    cacheCustomFilterValue(PC_BOOKTYPE, customFilterBookTypeId != null && bkIds.contains(customFilterBookTypeId) ? customFilterBookTypeId.longValue() : bookTypeId);
                    // 获取账簿启用期间
                    DynamicObject book = getBook();
                    //设置初始化期间
                    setEndInitPeriod(book);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * The page cache holds strings, so ids are stored as text and parsed back by
     * getValFromPageCache.
     */
    private void cacheCustomFilterValue(String key, long  value) {
        getPageCache().put(key, String.valueOf(value));
    }
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        // Without custom filters the method returns before the period is refreshed.
        List<Map<String, List<Object>>> customFils = filterValues.get("customfilter");
        if (customFils == null) {
            return;
        }
        // 获取账簿类型
        for (Map<String, List<Object>> map : customFils) {
            // The submitted book type is replaced by the cached one, sent as an empty string when
            // the cache holds 0, so the query uses the type cached during filter setup.
            String fieldName = (String)map.get("FieldName").get(0);
            if (!"booktype.id".equals(fieldName)) {
                continue;
            }
            List<Object> val = map.get("Value");
            val.clear();
            long bkId = getValFromPageCache(PC_BOOKTYPE);
            val.add(bkId == 0L ? "" : String.valueOf(bkId));
            break;
        }
        // The period is then refreshed from the book that matches the list's control filters, and
        // left unchanged if no book matches.
        DynamicObject acctbook = ControlFilterUtil.getAcctBookByOrgAndBookType(((IListView) this.getView()).getControlFilters());
        if(acctbook!=null){
            setEndInitPeriod(acctbook);
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    /**
     * 查询列表数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Replaces any earlier custom filters with a single one that hides deleted rows.
        List<QFilter> customQFilters = new ArrayList<>();
        customQFilters.add(new QFilter("isdeleted", "=", false));
        e.setCustomQFilters(customQFilters);
        DynamicObject book = getBook();
        // 初始化结束，初始化期间只能查看。
        if (book != null) {
            // Editing buttons stay enabled only while the book has not ended initialization; with
            // no book the button states are left as they were.
            this.getView().setEnable(!book.getBoolean("isendinit"), "new", "import" , "delete", "btn_modify", "closeinit");
        }
    }

    /**
     * Loads only isendinit and startperiod for the cached org and book type; both ids are 0 when
     * the cache is empty.
     */
    private DynamicObject getBook() {
        long orgId = getValFromPageCache(PC_ORG);
        long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
        return AccSysUtil.loadSingleBook(orgId, booksTypeId, "isendinit,startperiod");
    }

    /**
     * 控制面板初始化期间
     *
     * @param book
     */
    private void setEndInitPeriod(DynamicObject book) {
        // A missing book clears the period field instead of leaving a stale value.
        if (book == null) {
            this.getModel().setValue(END_INIT_PERIOD, (Object) null);
        } else {
            // startperiod_id is the id of the start period reference, which is what the field
            // stores.
            long startPeriod = book.getLong("startperiod_id");
            this.getModel().setValue(END_INIT_PERIOD, startPeriod);
        }
    }

    /**
     * 修改 创建的科目余额表标题
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The caption is set for every bill opened from the list, while book info is attached only
        // when adding a new bill.
        e.getParameter().setCaption(ResManager.loadKDString("科目余额初始化", "InitBalanceList_0", "fi-gl-formplugin"));
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            long orgId = getValFromPageCache(PC_ORG);
            long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
            // Throwing here stops the new bill from opening when the org and book type have no
            // book.
            if (bookInfo == null) {
                throw new KDBizException(ResManager.loadKDString("请维护账簿信息", "InitBalanceList_1", "fi-gl-formplugin"));
            }
            // 获取账簿信息
            e.getParameter().setCustomParam(ACCOUNTBOOK_INFO, GLUtil.toSerializedString(bookInfo));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Assumes the event source is an AbstractOperate, since it is cast without a check.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
        // The empty check comes first so that no selection and several selections get different
        // messages; exactly one row passes.
        case "modify":
            ListSelectedRowCollection data = args.getListSelectedData();
            if (data.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择余额数据", "InitBalanceList_2", "fi-gl-formplugin"));
            }
            if (data.size() != 1) {
                throw new KDBizException(ResManager.loadKDString("请选择单条数据", "InitBalanceList_3", "fi-gl-formplugin"));
            }
            break;
        // Single operations run at once on the cached org, while batch operations open an org
        // picker and run later in closedCallBack.
        case "closeinit":
            closeinit();
            break;
        case "batchcloseinit":
            showForm(true);
            break;
        case "anticloseinit":
            anticloseinit();
            break;
        case "batchanitcloseinit":
            showForm(false);
            break;
        }
    }

    // 批量结束初始化/反初始化时选择组织
    private void showForm(boolean isForEndInit) {
        List<QFilter> qFilters = new ArrayList<>(3);
        List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_initbalance", false, PermissonType.VIEW);
        // The batch candidates are based on the cached book type only.
        QFilter qfbookstype = new QFilter("bookstype", "=", getValFromPageCache(PC_BOOKTYPE));
        DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[] { qfbookstype });
        Set<Long> ids = dynBookTypeColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        //具有此账簿类型的组织
        pkSet.retainAll(ids);
        QFilter qfisendinit = new QFilter("isendinit", "=", isForEndInit);
        //过滤控制面版账簿类型执行过（isForEndInit）操作的组织
        DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_endinit", "org.id", new QFilter[] { qfbookstype, qfisendinit });
        // Drops orgs whose gl_endinit record already has the target isendinit value, e.g. if org 3
        // has already ended initialization, only org 2 is offered for ending.
        pkSet.removeAll(dynColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet()));

        qFilters.add(new QFilter("id", "in", pkSet));
        ListShowParameter para = ShowFormHelper.createShowListForm("bos_org", true, 0);
        para.setCustomParam("islockfunc", true);
        para.setCustomParam("orgFuncId", "10");
        para.getListFilterParameter().setQFilters(qFilters);
        // "range" receives every org owning a book of this type, not only the filtered candidates.
        para.setCustomParam("range",ids);
        // The action id is the key that closedCallBack uses to choose between the batch end and
        // batch reverse paths.
        para.setCloseCallBack(new CloseCallBack(this, isForEndInit ? "batchcloseinit" : "batchanitcloseinit"));
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Null return data, as when the picker closes without a selection, leads to no operation.
        if (evt.getReturnData() != null) {
            if ("batchcloseinit".equals(evt.getActionId())) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                batchInitOp(rows);
            } else if ("batchanitcloseinit".equals(evt.getActionId())) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                batchAntiInitOp(rows);
            }
        }
    }

    /**
     * 结束初始化
     */
    private void closeinit() {
        initOp("closeinitbalance");
    }

    /**
     * 反初始化
     */
    private void anticloseinit() {
        initOp("anticloseinitbalance");
    }

    /**
     * Each selected org is processed on its own, and its result is kept in row order for the
     * summary; an exception thrown by initOp ends the loop before any summary.
     */
    private void batchInitOp(ListSelectedRowCollection rows) {
        long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
        List<OperationResult> batchOpResult = new ArrayList<>();
        boolean isContainsCurOrg = false;
        // curOrgId is boxed so equals can compare it with the row's primary key object, which is
        // cast to Long above.
        Long curOrgId = getValFromPageCache(PC_ORG);
        for (ListSelectedRow row : rows) {
            OperationResult initOpResult = initOp(((Long) row.getPrimaryKeyValue()).longValue(), booksTypeId, "closeinitbalance");
            batchOpResult.add(initOpResult);
            if (initOpResult.isSuccess() && curOrgId.equals(row.getPrimaryKeyValue())) {
                isContainsCurOrg = true;
            }
        }
        // The buttons are disabled only if the current org's own book ended initialization
        // successfully.
        if (isContainsCurOrg) {
            this.getView().setEnable(false, "new", "import", "delete", "btn_modify", "closeinit");
        }
        showOperationResult(batchOpResult, rows.stream().map(x -> {return x.getName();}).collect(Collectors.toList()), true);
    }

    private void batchAntiInitOp(ListSelectedRowCollection rows) {
        long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
        List<OperationResult> batchOpResult = new ArrayList<>();
        boolean isContainsCurOrg = false;
        Long curOrgId = getValFromPageCache(PC_ORG);
        for (ListSelectedRow row : rows) {
            OperationResult antiInitOpResult = initOp(((Long) row.getPrimaryKeyValue()).longValue(), booksTypeId, "anticloseinitbalance");
            batchOpResult.add(antiInitOpResult);
            if (antiInitOpResult.isSuccess() && curOrgId.equals(row.getPrimaryKeyValue())) {
                isContainsCurOrg = true;
            }
        }
        // Mirrors batchInitOp: the buttons are enabled again only when the current org was
        // reversed successfully.
        if (isContainsCurOrg) {
            this.getView().setEnable(true, "new", "import", "delete", "btn_modify", "closeinit");
        }
        showOperationResult(batchOpResult, rows.stream().map(x -> {return x.getName();}).collect(Collectors.toList()), false);
    }

    /**
     * 启禁操作
     * @param opKey 操作key：closeinitbalance 结束初始化，anticloseinitbalance 反初始化
     */
    private void initOp(String opKey) {
        // Runs on the org and book type cached from the filter panel.
        long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
        long orgId = getValFromPageCache(PC_ORG);
        OperationResult result = initOp(orgId, booksTypeId, opKey);
        if (result.isSuccess()) {
            // Buttons are enabled after a reversal and disabled after ending initialization.
            this.getView().setEnable("anticloseinitbalance".equals(opKey), "new", "import", "delete", "btn_modify", "closeinit");
            String info = "anticloseinitbalance".equals(opKey) ? ResManager.loadKDString("反初始化成功", "InitBalanceList_4", "fi-gl-formplugin") : ResManager.loadKDString("结束初始化成功", "InitBalanceList_5", "fi-gl-formplugin");
            this.getView().showSuccessNotification(info);
        } else {
            this.getView().showOperationResult(result);
        }
    }

    private OperationResult initOp(long orgId, long booksTypeId, String opKey) {
        // The tip is shown but execution still goes on to the book lookup.
        if (orgId == 0 || booksTypeId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("组织或账簿类型为空，", "InitBalanceList_6", "fi-gl-formplugin"));
        }
        // Only the id is loaded to find the book; the same id is then loaded as a gl_endinit
        // record, which is the record the operation runs on.
        DynamicObject book = AccSysUtil.loadSingleBook(orgId, booksTypeId, "id");
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息", "InitBalanceList_1", "fi-gl-formplugin"));
        }
        book = BusinessDataServiceHelper.loadSingle(book.getLong("id"), "gl_endinit");
        // The result is returned without being shown, and each caller decides how to report it.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, "gl_endinit", new DynamicObject[] { book }, OperateOption.create());
        return result;
    }

    /**
     * msgTitles is read by the same index as batchOpResults, because both are built from the same
     * rows in the same order.
     */
    private void showOperationResult(List<OperationResult> batchOpResults, List<String> msgTitles, boolean isEndInit) {
        // An empty result list also counts as all succeeded, since allMatch is true for an empty
        // stream.
        if (batchOpResults.stream().allMatch(x -> {return x.isSuccess();})) {
            String sucMsg = isEndInit ? ResManager.loadKDString("全部结束初始化成功。", "InitBalanceList_7", "fi-gl-formplugin") : ResManager.loadKDString("全部反初始化成功。", "InitBalanceList_8", "fi-gl-formplugin");
            this.getView().showSuccessNotification(sucMsg);
        } else {
            // Fills the three counts, e.g. five results with three successes read as operated 5,
            // succeeded 3, failed 2.
            String summary = ResManager.loadResFormat(ResManager.loadKDString("共操作%1项，成功%2项，失败%3项。", "InitBalanceList_9", "fi-gl-formplugin"), "InitBalanceList_9", "fi-gl-formplugin",batchOpResults.size(),batchOpResults.stream().filter(x -> {return x.isSuccess();}).count(),batchOpResults.stream().filter(x -> {return !x.isSuccess();}).count());
            StringBuilder details = new StringBuilder();
            for (int i = 0; i < batchOpResults.size(); i++) {
                details.append(msgTitles.get(i)).append("：");
                OperationResult curOpResult = batchOpResults.get(i);
                if (curOpResult.isSuccess()) {
                    details.append(ResManager.loadKDString("成功", "InitBalanceList_10", "fi-gl-formplugin"));
                } else if (!curOpResult.getAllErrorOrValidateInfo().isEmpty()){
                    // Only the first error or validation message is shown for each org.
                    String opOriginMsg = curOpResult.getAllErrorOrValidateInfo().get(0).getMessage();
                    String[] billNos = curOpResult.getBillNos().values().toArray(new String[curOpResult.getBillNos().size()]);
                    // Removes the "billNo: " prefix that the operation puts in front of messages,
                    // e.g. "B001: period open" with first bill number B001 becomes "period open".
                    if (Objects.nonNull(opOriginMsg) && ArrayUtils.isNotEmpty(billNos) && StringUtils.isNotEmpty(billNos[0]) && opOriginMsg.contains(billNos[0])) {
                        details.append(opOriginMsg.replace(billNos[0] + ": ", ""));
                    } else {
                        details.append(opOriginMsg);
                    }
                } else {
                    // Used when the operation failed but reported no error or validation entries.
                    details.append(curOpResult.getMessage());
                }
                details.append("\n");
            }
            // One detail line per org, shown in a confirm box under the summary.
            this.getView().showConfirm(summary, details.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

    /**
     * A missing key gives 0 and an unknown key returns 0; a non-numeric cached value would throw
     * NumberFormatException.
     */
    private long getValFromPageCache(String key) {
        switch (key) {
        case PC_ORG:
            String orgIdsJson = getPageCache().get(PC_ORG);
            return orgIdsJson == null ? 0 : Long.parseLong(orgIdsJson);
        case PC_BOOKTYPE:
            String booksTypeStr = getPageCache().get(PC_BOOKTYPE);
            return booksTypeStr == null ? 0 : Long.parseLong(booksTypeStr);
        default:
            return 0L;
        }
    }

    /**
     * The empty body does not call super, so nothing the base class does here runs.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {

    }
}
