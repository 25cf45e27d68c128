/*
 * Drives the cash flow opening-balance report for one accounting org and one book type at a time.
 * The filter setup fills the org and book type combos and puts the chosen ids in the page cache.
 * The search click and verifyQuery read those ids back, resolve the account book and rewrite the
 * query filter to exactly org.id and booktype.id, and setBookInfo then sets the end-init period
 * and the toolbar state. Toolbar clicks lead to end or reverse initialization, dimension entry,
 * soft deletion, import and export. The later steps read the org.id and booktype.id filter items
 * that verifyQuery leaves behind.
 */
package kd.fi.gl.report.init;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cashflow.CashFlowInitExecutor;
import kd.fi.gl.report.CashFlowFormRpt;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * Registered as F7 listener for the endinitperiod field and for the filter container, so both
 * beforeF7Select overloads and filterContainerBeforeF7Select shape lookup lists; row shaping
 * itself is delegated to CashFlowFormRpt.
 */
public class InitCashFlowItemFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener{

    //创建集合初始长度
    private final static int INIT_CAPACITY = 32;
    //现金流量初始化实体
    private final static String entityName = "gl_initcashflow";
    private final static String entityNameBalance="gl_initbalance";
    /**
     * Page-cache key under which init and filterContainerSearchClick keep the chosen book type id
     * as a decimal string, 0 meaning none; read by getValFromPageCache and by showForm(boolean).
     */
    private final static String PC_BOOKTYPE = "pc_booktype";
    /**
     * Page-cache key holding a single org id as a decimal string, 0 when no org could be chosen;
     * getValFromPageCache reads it back with Long.parseLong.
     */
    private final static String PC_ORG = "pc_orglist";
    /**
     * Book type entity queried once per export to put the book type number in every exported row.
     */
    private static final String ENTITY_BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    //新增按钮
    private final static String KEY_NEW = "new";
    //修改按钮
    private final static String KEY_EDIT = "edit";
    //删除按钮
    private final static String KEY_DELETE = "delete";
    //模板导出按钮
    private final static String KEY_EXPORT_EXCEL_BY_TEMPLATE = "exportexcelbytemplate";
    //批量录入期初值
    private final static String KEY_BATCH_INIT = "batchinit";
    //批量录入预留期初
    private final static String KEY_BATCH_RESERVE_INIT = "batchreserveinit";
    /**
     * Toolbar key for the delete-all button and also the confirm callback id; getCfitemAndAssgrp
     * returns an empty map for it, which widens deleteAssgrp to every row of the org and book
     * type.
     */
    private static final String DELETEALL = "deleteall";


    /**
     * 打印日志
     */
    public final static Log logger = LogFactory.getLog(InitCashFlowItemFormRpt.class);


    /**
     * 过滤器初始化事件
     * @param contInitEvent
     * @param queryParam
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        // Base setup runs first, then init adjusts the common filter columns it produced.
        super.filterContainerInit(contInitEvent, queryParam);
        //处理过滤器
        init(contInitEvent.getCommonFilterColumns());
    }

    /**
     * 过滤器之前控制事件，控制组织过滤范围（核算组织）
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only org lookups are narrowed, to the accounting orgs the user may view for this entity;
        // other filter F7s keep the base behaviour.
        if ((!fieldName.isEmpty()) && (fieldName.startsWith("org."))) {
            List<Long> orgPkList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false,PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", orgPkList));
        }
    }

    /**
     * 过滤器初始化方法
     * @param filters
     */
    private void init(List<FilterColumn> filters) {
        // Values already cached in the filter container are read first so that rebuilding the
        // filter keeps the user's previous org and book type instead of resetting to defaults.
        Long customFilterOrgId =getCustomFilterId("org.id");
        Long customFilterBookTypeId = getCustomFilterId("booktype.id");
        Long bookTypeId;
        for (FilterColumn filter : filters) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filter;
            String fieldName = commFilter.getFieldName();
            // Every column is forced to single select, because the rest of the plugin reads
            // exactly one org id and one book type id.
            commFilter.setMulti(false);
            // A column named "org" gets the org combo; every other common column is treated as the
            // book type column.
            if ("org".equals(fieldName)) {
                List<ComboItem> comboList = AccSysUtil.getAcctOrgComboItem("gl_initcashflowitem", false,PermissonType.VIEW);
                commFilter.setComboItems(comboList);
                // With no earlier choice, a default org is picked from the combo values; items
                // with a null value are skipped before parsing so the stream cannot fail on them.
                if (customFilterOrgId == null) {
                    List<Long> orgList = comboList.stream().filter(x -> x.getValue() != null)
                            .mapToLong(x -> Long.parseLong(x.getValue())).boxed().collect(Collectors.toList());
                    customFilterOrgId = GlFormUtil.getDefaultAcctOrg(orgList);
                    if (customFilterOrgId != null) {
                        commFilter.setDefaultValue(customFilterOrgId.toString());
                    }
                }
                // The cache always receives a value, 0 when neither an earlier choice nor a
                // default org exists, so later reads never see a missing key for this page.
                cacheCustomFilterValue(PC_ORG, customFilterOrgId != null ? customFilterOrgId : 0);
            }else{
                // Book types are listed for customFilterOrgId, which the org branch may have set
                // earlier in this same loop, so the defaulted org is only used when the org column
                // comes before this one in the list.
                List<ComboItem> bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId == null ? 0 : customFilterOrgId);
                commFilter.setComboItems(bookTypeCombos);
                long bookTypeid = 0;
                // The first combo item becomes the default; with an empty combo the cached value
                // falls back to 0.
                if (bookTypeCombos.size() > 0) {
                    bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
                    commFilter.setDefaultValue(String.valueOf(bookTypeId));
                    bookTypeid = bookTypeId;
                }
                List<Long> bkIds = bookTypeCombos.stream().map(x -> Long.valueOf(x.getValue())).collect(Collectors.toList());
                // The earlier book type is kept only if the current org still offers it. Example:
                // earlier choice 5, combos [3, 7] gives cached 3; earlier choice 7 gives cached 7.
                cacheCustomFilterValue(PC_BOOKTYPE, (customFilterBookTypeId == null || !bkIds.contains(customFilterBookTypeId)) ? bookTypeid : customFilterBookTypeId);
            }
        }
    }


    /**
     * 过滤器查询按钮事件，重新修改主列表过滤条件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Before the query runs, the booktype.id value of the search is overwritten with the
        // cached book type, so the query uses what init cached rather than what the event carried.
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customFils = filterValues.get("customfilter");
        // Without custom filter values there is nothing to rewrite and the query parameter is left
        // as it is.
        if (customFils == null) {
            return;
        }
        long bkId=0;
        for (Map<String, List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            if (!"booktype.id".equals(fieldName)) {
                continue;
            }
            List<Object> val = map.get("Value");
            // Clearing first leaves exactly one value; a cached 0 becomes an empty string, which
            // reads as no book type.
            val.clear();
            bkId=getValFromPageCache(PC_BOOKTYPE);
            val.add(bkId == 0 ? "" : String.valueOf(bkId));
            break;
        }
        FilterInfo filter = this.getQueryParam().getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("booktype.id");
        if (Objects.nonNull(filterItem)) {
            // The query parameter's filter item is kept in line with the rewritten search value;
            // bkId stays 0 when no booktype.id entry was found in the loop.
            filterItem.setValue(bkId);
        }
    }

    /**
     * The page cache stores strings, so the id is written in decimal form and parsed back in
     * getValFromPageCache.
     */
    private void cacheCustomFilterValue(String key, long value) {
        this.getPageCache().put(key, String.valueOf(value));
    }

    /**
     * 从页面缓存获取账簿类型或组织id
     * @param type
     * @return
     */
    private long getValFromPageCache(String type) {
        // A missing cache entry or an unknown key gives 0, which callers treat as no selection.
        switch (type) {
            case PC_BOOKTYPE:
                String booksTypeStr = this.getPageCache().get(PC_BOOKTYPE);
                return booksTypeStr == null ? 0L : Long.parseLong(booksTypeStr);
            case PC_ORG:
                String orgIdsJson = this.getPageCache().get("pc_orglist");
                return orgIdsJson == null ? 0 : Long.parseLong(orgIdsJson);
            default:
                return 0L;
        }
    }


    /**
     * 获取过滤字段账簿或者公司信息
     * @param fieldName
     * @return
     */
    private Long getCustomFilterId(String fieldName) {
        // Returns null when the container has no cached values, the filter key is not
        // customfilter, or the matching value is missing or blank; a non-numeric string would make
        // Long.valueOf throw.
        Long result = null;
        FilterContainerFilterValues filterValues = getFilterValue();
        if (filterValues == null) {
            return result;
        }
        FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
        if (otherFilterValues == null) {
            return result;
        }
        if (otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
            List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
            for (Map<String, List<Object>> map : filterValuesList) {
                List<Object> name = map.get("FieldName");
                // If several entries carry the same field name, the last one with a value wins
                // because result is overwritten on each match.
                if (name.get(0).equals(fieldName) ) {
                    List<Object> list = map.get("Value");
                    if (list == null || list.size() == 0) {
                        return null;
                    }
                    Object value = list.get(0);
                    if (StringUtils.isBlank(value)) {
                        return null;
                    }
                    result = Long.valueOf((String) value);
                }
            }
        }
        return result;
    }


    private FilterContainerFilterValues getFilterValue() {
        // The cached values belong to the filter container control with this key, the same control
        // whose F7 events are registered in registerListener.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        return filterContainer.getCachedFilterValues();
    }


    /**
     * 注册事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick only through this registration.
        this.addItemClickListeners("toolbarap");
        BasedataEdit endinitperiod = this.getControl("endinitperiod");
        // Lets beforeF7Select limit the period lookup to the book's period type.
        endinitperiod.addBeforeF7SelectListener(this);

        FilterContainer container = getControl("filtercontainerap");
        // The same plugin instance also handles F7 selection inside the filter container.
        container.addBeforeF7SelectListener(this);
    }

    /**
     * 处理按钮点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar keys are routed here; each branch does its own permission and row checks before
        // opening forms or running operations.
        switch (evt.getItemKey()) {
            case "template":// /模版下载
                template();
                break;
            case "import":// /引入
                importData();
                break;
            case "endinit":// 结束初始化
                endinit();
                break;
            case "reverseinit":// 反初始化
                reverseinit();
                break;
            case KEY_NEW:// /新增
                newAssgrp();
                break;
            case KEY_EDIT:// /调整
                editAssgrp();
                break;
            case KEY_DELETE:// /删除
                ReportList report = getView().getControl("reportlistap");
                // Deletion acts on the checked rows, not on the focus row that new and edit use.
                int[] selectedRows = report.getEntryState().getSelectedRows();
                if (selectedRows.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("没有选中行", "InitCashFlowItemFormRpt_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // validateDelete may already have shown its own Yes/No confirm with the same
                // "delete" callback id; it returns false then, so only one confirm is shown.
                if(validateDelete(evt.getItemKey())){
                    getView().showConfirm(ResManager.loadKDString("确认删除核算维度和本年累计", "InitCashFlowItemFormRpt_1", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("delete", this));
                }
                break;
            case KEY_EXPORT_EXCEL_BY_TEMPLATE:// 模板导出按钮
                export();
                break;
            case KEY_BATCH_INIT:// 批量录入期初值
               showForm(Boolean.TRUE);
                break;
            case KEY_BATCH_RESERVE_INIT:// 批量录入预留期初
                showForm(Boolean.FALSE);
                break;
            case DELETEALL:
                // The confirm uses DELETEALL as callback id, which confirmCallBack passes on to
                // deleteAssgrp unchanged.
                getView().showConfirm(
                        (ResManager.loadResFormat(ResManager.loadKDString("全部删除，会删除所有现金流量项目下所有核算维度的值，是否确认全部删除",
                                "InitCashFlowItemFormRpt_33", "fi-gl-formplugin", new Object[0]),
                                "ReciprocalInitListPlugin_21", "fi-gl-formplugin", new Object[0])),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEALL, this));
                break;
            default:
                break;
        }
    }

    /**
     * 确认回调返回事件
     * @param evt
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer to the delete or delete-all confirm leads to deletion; any other
        // callback or answer is ignored here.
        if (evt.getResult() == MessageBoxResult.Yes && ("delete".equals(callBackId) || DELETEALL.equals(callBackId))) {
            deleteAssgrp(callBackId);
        }

    }

    /**
     * 反初始化
     */
    private void reverseinit(){
        // Runs the operation that reopens cash flow initialization for the current book.
        initOp("anticloseinitcashflow");
    }

    /**
     * 结束初始化
     */
    private void endinit(){
        // Runs the operation that closes cash flow initialization for the current book.
        initOp("closeinitcashflow");
    }

    /**
     * 初始化处理提使
     * @param opKey
     */
    private void initOp(String opKey) {
        //当前过滤的账簿维度/组织维度信息
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        if (orgItem == null) {
            // Without an org in the query filter there is no book to act on, so the call ends
            // silently.
            return;
        }
        // Each of the two operations has its own permission id, checked against the filtered org.
        String permissionId = "closeinitcashflow".equals(opKey) ? "4730fc9f000005ae" : "4730fc9f000006ae";
        if(!GLUtil.hasPermission(permissionId, orgItem.getLong(), getView().getEntityId())){
            if("closeinitcashflow".equals(opKey)) {
                getView().showErrorNotification(ResManager.loadKDString("无[现金流量初始化]的操作[结束初始化]的功能权限，请联系管理员。", "InitCashFlowItemFormRpt_35", "fi-gl-formplugin", new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("无[现金流量初始化]的操作[反初始化]的功能权限，请联系管理员。", "InitCashFlowItemFormRpt_36", "fi-gl-formplugin", new Object[0]));
            }
            return;
        }
        
        // getBookInfo needs the org.id filter item, which the check above guarantees.
        DynamicObject book = this.getBookInfo();
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息", "InitCashFlowItemFormRpt_3", "fi-gl-formplugin", new Object[0]));
        }

        //现金及现金等价物净增加额存在两条，前一行和后一行相等
        if ("closeinitcashflow".equals(opKey)){
            ReportList control = getControl("reportlistap");
            IReportListModel reportModel = control.getReportModel();
            int rowCount = reportModel.getRowCount();
            Map<String, Object> signMap = new HashMap<>(16);
            for (int i = 0; i < rowCount; i++) {
                // Row numbers in the message are 1-based, matching what the user sees.
                int rowNum = i + 1;
                DynamicObject object = reportModel.getRowData(i);
                String name = (String)object.get("name");
                if (StringUtils.isNotBlank(name) &&
                        name.contains(ResManager.loadKDString("现金及现金等价物净增加额","InitCashFlowItemFormRpt_4","fi-gl-report",new Object[0]))){
                    String signMapStr = (String) signMap.get("yearamount");
                    BigDecimal firstYearAmount = BigDecimal.ZERO;
                    int oldRowNum = 0 ;
                    if (StringUtils.isNotBlank(signMapStr)) {
                        String[] signArr = signMapStr.split("_");
                        if (StringUtils.isNotBlank(signArr)) {
                            firstYearAmount = new BigDecimal(signArr[0]);
                            oldRowNum = Integer.parseInt(signArr[1]);
                        }
                    }
                    BigDecimal yearamount = (BigDecimal)object.get("yearamount");
                    if (StringUtils.isNotBlank(firstYearAmount) && oldRowNum != 0) {
                        if (firstYearAmount.compareTo(yearamount) != 0) {
                            logger.info("closeinitcashflow error amount : firstYearAmount :" + firstYearAmount +
                                    ",yearamount : " + yearamount);
                            String errorMsg = String.format(ResManager.loadKDString("第%1$s行与第%2$s行现金等价物净增加额不等。",
                                    "InitCashFlowItemFormRpt_5","fi-gl-formplugin",new Object[0]),oldRowNum,rowNum);
                            throw new KDBizException(errorMsg);
                        }
                    } else {
                        // Only the first matching row is stored, as "amount_rowNumber", and every
                        // later matching row is compared against it.
                        signMap.put("yearamount", yearamount + "_" + rowNum);
                    }
                }
            }
        }

        // getBookInfo loads only id, basecurrency and bookstype, so the book is reloaded as a full
        // gl_endinit object before the operation runs on it.
        book = BusinessDataServiceHelper.loadSingle(book.getLong("id"), "gl_endinit");
        OperationResult result = OperationServiceHelper.executeOperate(opKey, "gl_endinit", new DynamicObject[] { book },
                OperateOption.create());
        if (result.isSuccess()) {
            // 执行成功后更新按钮状态
            setBtnEnable(opKey.equals("anticloseinitcashflow") ? true : false);
            String info =
                    "anticloseinitcashflow".equals(opKey) ? ResManager.loadKDString("反初始化成功", "InitCashFlowItemFormRpt_6", "fi-gl-formplugin", new Object[0])
                    : ResManager.loadKDString("结束初始化成功", "InitCashFlowItemFormRpt_7", "fi-gl-formplugin", new Object[0]);
            this.getView().showSuccessNotification(info);
        } else {
            // On failure the framework's result view shows the operation's messages and the
            // buttons stay as they were.
            this.getView().showOperationResult(result);
        }
    }

    /**
     * 获取账簿对象(部分字段)
     * @return
     */
    private DynamicObject getBookInfo() {
        // Requires the org.id filter item; when no book type is filtered, the org's default book
        // from the accounting system supplies the book type.
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        Object booktype;
        FilterItemInfo filterItem = filterInfo.getFilterItem("booktype.id");
        if (filterItem == null) {
            AccountBookInfo defaultBookFromAccSys = AccSysUtil.getDefaultBookFromAccSys(orgItem.getLong());
            booktype = defaultBookFromAccSys.getBookTypeId();
        } else {
            booktype = filterItem.getValue();
        }
        // Loads only the listed fields; callers needing more, as initOp does, reload the object.
        return AccSysUtil.loadSingleBook(orgItem.getValue(), booktype,"id,basecurrency,bookstype");
    }

    /**
     * 模板下载
     */
    private void template() {
        // Opens the import-template form bound to the cash flow init entity, so the template
        // matches what importData imports.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_importtemplate");
        parameter.setCustomParam("bindEntityId", entityName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * 导入
     */
    private void importData() {
        //当前过滤的账簿维度/组织维度信息
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        if (orgItem == null) {
            return;
        }
        // Import has its own permission id, checked against the filtered org before the import
        // form opens.
        String permissionId = "4730fc9f000003ae";
        if(!GLUtil.hasPermission(permissionId, orgItem.getLong(), getView().getEntityId())){
            getView().showErrorNotification(ResManager.loadKDString("无[现金流量初始化]的操作[引入]的功能权限，请联系管理员。", "InitCashFlowItemFormRpt_34", "fi-gl-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", getView().getFormShowParameter().getFormName());
        showParameter.setCustomParam("RealPermissionEntityId", getView().getEntityId());
        // The import plugin is named by class name and is run by the import form.
        showParameter.setCustomParam("ImportPlugin", "kd.fi.gl.common.BanUpdateBatchImportPlugin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the import form comes back to closedCallBack as "closeimport", which refreshes
        // the report.
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
        getView().showForm(showParameter);
    }


    /**
     * 回调事件
     * @param closedCallBackEvent
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // After import or dimension entry the report is refreshed so it shows the new data.
        if ("closeimport".equals(actionId) || "editassgrp".equals(actionId)) {
            this.getView().refresh();
        } else if ("closeinitcashflow".equals(actionId) || "anticloseinitcashflow".equals(actionId)) {
            // The return data is the set of orgs picked in the list opened by showForm(boolean);
            // null means the list was closed without a choice, and nothing happens.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null != rows) {
                // Org primary keys are passed to the executor as one comma-separated string.
                String orgs = StringUtils.join(rows.getPrimaryKeyValues(), ",");
                CashFlowInitExecutor initExecutor = new CashFlowInitExecutor();
                // The batch runs for the current book's book type; the result map is read for
                // errormsg, successcount and faultcount.
                HashMap<String, Object> result = initExecutor.batchInit(actionId, orgs, this.getBookInfo().getLong("bookstype.id"));
                String errormsg = result.get("errormsg").toString();
                int successcount = (int) result.get("successcount");
                int faultcount = (int) result.get("faultcount");
                // Any error text shows the success and failure counts with the errors and skips
                // the refresh.
                if (errormsg.length() != 0) {
                    //批量期初失败返回结果
                    showMsg(successcount, faultcount ,errormsg);
                    return;
                }else if(errormsg.length() == 0) {
                    String info =
                            "anticloseinitcashflow".equals(actionId) ? ResManager.loadKDString("反初始化成功", "InitCashFlowItemFormRpt_6", "fi-gl-formplugin", new Object[0])
                                    : ResManager.loadKDString("结束初始化成功", "InitCashFlowItemFormRpt_7", "fi-gl-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(info);
                    this.getView().refresh();
                }else {
                    //批量期初结果
                    showMsg(successcount, faultcount ,errormsg);
                }
            }
        }
    }

    /**
     * 设置账簿数据
     * @param book
     */
    private void setBookInfo(DynamicObject book) {
        // The displayed period is cashinitperiod when set, else curperiod. Example: cashinitperiod
        // 0 and curperiod 42 show period 42.
        long endinitperiod=0;
        if(book.getLong("cashinitperiod") != 0){
            endinitperiod = book.getLong("cashinitperiod");
        }else {
            endinitperiod = book.getLong("curperiod");
        }
        //启用期间
        this.getModel().setValue("endinitperiod", endinitperiod);
        long initPeriodId = book.getLong("cashinitperiod");
        DynamicObject dynPeriod=null;
        if (endinitperiod > 0) {
            // The period is loaded from the id the field now holds, read back from the model after
            // setValue.
            dynPeriod = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("endinitperiod_id"), "bd_period");
           // Buttons are disabled when the period number is "1" or cash init has already been
           // closed (cashinitperiod non-zero); otherwise they are enabled.
           if("1".equals(dynPeriod.getString("periodnumber")) || initPeriodId != 0){
               setBtnEnable(false);
           }else {
               setBtnEnable(true);
           }
        }
        // With no period loaded (endinitperiod 0) the buttons stay enabled.
        if(Objects.isNull(dynPeriod)){
            setBtnEnable(true);
        }
        // The period is only displayed and cannot be edited.
        getView().setEnable(false, "endinitperiod");
        // The period type is cached for beforeF7Select, which filters the period lookup by it.
        this.getPageCache().put("periodtypeId", String.valueOf(book.getLong("periodtype")));
    }

    /**
     *验证查询参数
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Index 0 holds the book type condition and index 1 the org condition; a missing filter
        // item leaves its slot null.
        QFilter[] qFilters = new QFilter[2];
        List<FilterItemInfo> filter = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo item : filter) {
            switch (item.getPropName()) {
                case "booktype.id":
                case "booktype.name":
                    // The account book stores the book type in a field named bookstype, so the
                    // property name is rewritten from booktype.
                    qFilters[0] = new QFilter(item.getPropName().replace("booktype", "bookstype"), item.getCompareType(), item.getValue());
                    break;
                case "org.id":
                case "org.name":
                    qFilters[1] = new QFilter(item.getPropName(), item.getCompareType(), item.getValue());
                    break;
                default:
                    break;
            }
        }
        String select = "cashinitperiod,curperiod,curperiod.periodnumber periodnumber,periodtype,org,bookstype";
        // queryOne returns one book for these conditions; with none found the query is refused and
        // a tip is shown.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", select, qFilters);
        if (book == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和账簿类型对应的账簿找不到", "InitCashFlowItemFormRpt_8", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        FilterItemInfo orgInfo = new FilterItemInfo("org.id", book.getLong("org"), "=");
        FilterItemInfo btInfo = new FilterItemInfo("booktype.id", book.getLong("bookstype"), "=");
        // The filter is replaced by exactly two "=" items on the resolved book's ids, so later
        // getFilterItem("org.id") and ("booktype.id") calls find ids even when the user filtered
        // by name.
        filter.clear();
        filter.add(orgInfo);
        filter.add(btInfo);
        // Each accepted query also refreshes the period field and button state for the resolved
        // book.
        setBookInfo(book);
        return true;
    }


    /**
     * 处理行数据
     * @param qfs
     * @param rowColl
     * @param param
     */
    public void processRowData(String qfs, DynamicObjectCollection rowColl, ReportQueryParam param) {
        // Rows are shaped by CashFlowFormRpt, so this report shows that report's columns and
        // derived values.
        new CashFlowFormRpt().processRowData(qfs,rowColl,param);
    }

    /**
     * 期初时间选择过滤
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if ("endinitperiod".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            String periodtypeid = this.getPageCache().get("periodtypeId");
            // Only periods of the cached period type are offered; the value is null when
            // setBookInfo has not run yet.
            filterParam.getQFilters().add(new QFilter("periodtype", "=", periodtypeid));
        }
    }

    /**
     * 过滤器账簿类型选择前事件，按数据权限过滤
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String fieldName = evt.getFieldName();
        if (fieldName.startsWith("booktype")) {
            // A null id list means no book type restriction is added.
            List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
            if (null != ids) {
                evt.addCustomQFilter(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * 新增
     */
    private void newAssgrp() {
        // The user needs the add permission in at least one org, or in all orgs, for org function
        // "10" in the gl app before any row checks run.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_initcashflowitem", "47156aff000000ac");
        if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
            // Row checks may show a tip and stop; the per-org permission is checked again in
            // showForm.
            if (!checkSelectedRow()) {
                return;
            }
            showForm(KEY_NEW);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[现金流量项目列表]的操作[新增]的功能权限，请联系管理员。", "InitCashFlowItemFormRpt_9", "fi-gl-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 检查选中行
     * @return
     */
    private boolean checkSelectedRow(){
        ReportList report = getView().getControl("reportlistap");
        // Uses the focus row; with no row, an item id that is null or an item that no longer
        // exists, entry is allowed and the form opens.
        int rowIndex = report.getEntryState().getFocusRow();
        DynamicObject selectedRow = report.getReportModel().getRowData(rowIndex);
        if (selectedRow == null) {
            return true;
        }
        Long cashFlowItemId = selectedRow.getLong("cfitemid.id");
        if(cashFlowItemId == null){
            logger.info("现金流量项目number is blank!");
            return true;
        }
        DynamicObject cashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", null, new QFilter[]{new QFilter("id", "=", cashFlowItemId)});
        if (cashFlowItem == null) {
            logger.info(String.format("现金流量项目查询为null!id=%s", cashFlowItemId));
            return true;
        }
        // Only leaf items can take initial data.
        if (!cashFlowItem.getBoolean("isleaf")) {
            getView().showTipNotification(ResManager.loadKDString("非明细现金流量项目不支持录入初始化数据。", "InitCashFlowItemFormRpt_10", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // Items flagged isprefit are refused.
        if (cashFlowItem.getBoolean("isprefit")) {
            getView().showTipNotification(ResManager.loadKDString("净利润现金流量项目不支持录入初始化数据。", "InitCashFlowItemFormRpt_11", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // Direction "b" is refused unless the item type is "3".
        if (!"3".equals(cashFlowItem.getString("type")) &&
                "b".equals(cashFlowItem.getString("direction"))) {
            getView().showTipNotification(ResManager.loadKDString("现金流向为流入流出的现金流量项目不支持录入初始化数据。",
                    "InitCashFlowItemFormRpt_12", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 调整
     */
    private void editAssgrp() {
        // Same permission pattern as newAssgrp with the edit permission id; only the direction
        // rule is checked here, while the leaf rule is applied in showForm.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_initcashflowitem", "0A3J+YT5CUD4");
        if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
            ReportList report = getView().getControl("reportlistap");
            int rowIndex = report.getEntryState().getFocusRow();
            DynamicObject selectedRow = report.getReportModel().getRowData(rowIndex);
            if (selectedRow != null) {
                String cashFlowItemNumber = selectedRow.getString("number");
                if (!StringUtils.isBlank(cashFlowItemNumber)) {
                    // The item is looked up by number here, whereas checkSelectedRow uses the item
                    // id.
                    DynamicObject cashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", null, new QFilter[]{new QFilter("number", "=", cashFlowItemNumber)});
                    if (cashFlowItem != null) {
                        if (!"3".equals(cashFlowItem.getString("type")) &&
                                "b".equals(cashFlowItem.getString("direction"))) {
                            getView().showTipNotification(ResManager.loadKDString("现金流向为流入流出的现金流量项目不支持录入初始化数据。",
                                    "InitCashFlowItemFormRpt_12", "fi-gl-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }
            showForm(KEY_EDIT);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[现金流量项目列表]的操作[调整]的功能权限，请联系管理员。", "InitCashFlowItemFormRpt_14", "fi-gl-formplugin", new Object[0]));
        }
    }


    /**
     * 打开核算维度录入界面
     * @param opKey
     */
    private void showForm(String opKey) {
        // A second, per-org permission check follows the all-org check made by newAssgrp and
        // editAssgrp; a missing org filter ends silently.
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        FilterItemInfo orgItem = filterInfo.getFilterItem("org.id");
        if (orgItem == null) {
            return;
        }
        String permissionId = KEY_NEW.equals(opKey) ? "47156aff000000ac" : "0A3J+YT5CUD4";
        if(!GLUtil.hasPermission(permissionId, orgItem.getLong(), getView().getEntityId())){
            getView().showErrorNotification(ResManager.loadKDString("没有操作权限", "InitCashFlowItemFormRpt_2", "fi-gl-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formParams = new FormShowParameter();
        formParams.setFormId("gl_initcashflowassgrp");
        formParams.setParentPageId(getView().getPageId());
        formParams.getOpenStyle().setShowType(ShowType.Modal);
        formParams.setCustomParam("opkey", opKey);
        // Org, book type and base currency go to the entry form so it writes rows for the current
        // book.
        formParams.setCustomParam("org", getFilter("org.id"));
        formParams.setCustomParam("booktype", getFilter("booktype.id"));
        DynamicObject bookInfo = getBookInfo();
        formParams.setCustomParam("currency", bookInfo.getLong("basecurrency_id"));

        // Without a focus row the form opens with no item preset.
        DynamicObject rowData = getRptSelectRow();
        if (rowData != null) {
            DynamicObject cfItem = rowData.getDynamicObject("cfitemid");
            // A row without a cash flow item, or with a non-leaf item, cannot be entered or
            // edited.
            if(cfItem == null || !(Boolean)cfItem.get("isleaf")){
                getView().showTipNotification(ResManager.loadKDString("现金流量项目非明细节点不能编辑", "InitCashFlowItemFormRpt_15", "fi-gl-formplugin", new Object[0]));
                return ;
            }

            // For edits on items below level 3 the number must still resolve; otherwise a warning
            // is logged and the form does not open.
            if(KEY_EDIT.equals(opKey) && cfItem.getInt("level") < 3){
                String cashFlowItemNumber = rowData.getString("number");
                DynamicObject cashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", null, new QFilter[]{new QFilter("number", "=", cashFlowItemNumber)});
                if (cashFlowItem == null) {
                    logger.warn(String.format("现金流量项目查询为null!id=%s", cashFlowItemNumber));
                    return ;
                }
            }
            formParams.setCustomParam("cfitem", cfItem.getLong("id"));
            // Edit mode also passes the row's dimension id and year amount as a JSON string so the
            // form can fill them in.
            if("edit".equals(opKey)){
                Map<String,Object> mapData = new HashMap<>();
                mapData.put("assgrp",rowData.getString("assgrp.id"));
                mapData.put("yearamount",rowData.getBigDecimal("yearamount"));
                formParams.setCustomParam("rowData", SerializationUtils.toJsonString(mapData));
            }
        }
        // Closing the entry form refreshes the report through closedCallBack.
        formParams.setCloseCallBack(new CloseCallBack(this, "editassgrp"));
        getView().showForm(formParams);
    }

    /**
     * 获取过滤条件的值
     * @param filterFiled
     * @return
     */
    private Object getFilter(String filterFiled) {
        FilterInfo filter = this.getQueryParam().getFilter();
        FilterItemInfo filterItem = filter.getFilterItem(filterFiled);
        // A missing filter item yields the value of a freshly built FilterItemInfo instead of
        // throwing.
        return Optional.ofNullable(filterItem).orElseGet(FilterItemInfo::new).getValue();
    }


    /**
     * Deletion is done by condition. For each selected cash flow item (by master id) the condition
     * is "cfitem.masterid = id", narrowed by "assgrp in (...)" unless a row has dimension 0. These
     * are OR-ed together and scoped to the filtered org and book type. Example: item 101 with rows
     * for dimensions 54 and 55 gives "cfitem.masterid = 101 and assgrp in (54,55)".
     */
    private void deleteAssgrp(String callBackId) {
        // Same all-org permission pattern as new and edit, with the delete permission id.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_initcashflowitem", "4715e1f1000000ac");
        if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
            QFilter qfOrg = new QFilter("org", "=", getFilter("org.id"));
            QFilter qfbooktype = new QFilter("booktype", "=", getFilter("booktype.id"));
            // For delete-all the map is empty, so only the org and book type conditions narrow the
            // load.
            Map<Long, List<Long>> cfitem_Assgrp = getCfitemAndAssgrp(callBackId);
            //根据选中的行获取现金流量项目和核算维度的值存入Map<现金流量项目id,核算维度id集合>
            QFilter qfcfitem = null;
            for (Map.Entry<Long, List<Long>> entry : cfitem_Assgrp.entrySet()) {
                QFilter qFilter2 = new QFilter("cfitem.masterid", "=", entry.getKey());
                int size = entry.getValue().size();
                if (size > 0 && !entry.getValue().contains(0L)) {
                    qFilter2.and(new QFilter("assgrp", "in", entry.getValue()));
                }
                if (null == qfcfitem) {
                    qfcfitem = qFilter2;
                } else {
                    qfcfitem.or(qFilter2);
                }
            }
            // When selected rows carried no cash flow item, nothing is deleted and the report is
            // only refreshed.
            if (null == qfcfitem && !DELETEALL.equals(callBackId)) {
                this.getView().refresh();
                return;
            }
            DynamicObject[] initCashFlow = BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{qfOrg, qfbooktype, qfcfitem});
            if (initCashFlow.length == 0) {
                this.getView().refresh();
                return;
            }
            // Rows are soft-deleted by setting ftabdelete to '1'; export reads only tabdelete "0".
            // Example: loaded ids 1001 and 1002 give "fid in (1001,1002)".
            StringBuilder sql = new StringBuilder(" update t_gl_initcashflow set ftabdelete = '1' where  fid in (");
            for (int i = 0; i < initCashFlow.length; i++) {
                DynamicObject init = initCashFlow[i];
                if (i == 0) {
                    sql.append(init.getLong("id"));
                } else {
                    sql.append(",").append(init.getLong("id"));
                }
            }
            sql.append(")");
            if (sql.length() > 0) {
                // The statement runs on the "fi" database route.
                DB.execute(DBRoute.of("fi"), sql.toString());
            }
            this.getView().refresh();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[现金流量项目列表]的操作[删除]的功能权限，请联系管理员。", "InitCashFlowItemFormRpt_19", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * When any selected row has dimension 0 (a row for the whole item), a Yes/No confirm warns
     * that all of the item's dimension values go, and false stops itemClick's own confirm.
     */
    private boolean validateDelete(String callBackId) {
        Map<Long, List<Long>> cfitem_Assgrp = getCfitemAndAssgrp(callBackId);
        for (Map.Entry<Long, List<Long>> entry : cfitem_Assgrp.entrySet()) {
            List<Long> assgrp = entry.getValue();
            for (Long assgrpid : assgrp) {
                if(assgrpid == 0){
                    getView().showConfirm(ResManager.loadKDString("选中现金流量项目点击删除，会删除该现金流量项目下所有核算维度的值，是否删除", "InitCashFlowItemFormRpt_20", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete", this));
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Groups selected rows by cash flow item master id into their dimension ids, duplicates kept.
     * Example: rows (101, 54), (101, 55), (102, 0) give {101: [54, 55], 102: [0]}. Rows without an
     * item are skipped.
     */
    private Map<Long, List<Long>> getCfitemAndAssgrp(String callBackId) {
        Map<Long, List<Long>> cfitem_Assgrp = new HashMap<>();
        if (DELETEALL.equals(callBackId)) return cfitem_Assgrp;
        ReportList report = getView().getControl("reportlistap");
        int[] selectedRows = report.getEntryState().getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject rowData = report.getReportModel().getRowData(selectedRows[i]);
            DynamicObject cfitem = rowData.getDynamicObject("cfitemid");
            if (cfitem != null) {
                long cfitemid = cfitem.getLong("masterid");
                long assgrp_id = rowData.getLong("assgrp_id");
                if (cfitem_Assgrp.containsKey(cfitemid)) {
                    cfitem_Assgrp.get(cfitemid).add(assgrp_id);
                } else {
                    // An anonymous ArrayList subclass starts each item's list with its first
                    // dimension id.
                    cfitem_Assgrp.put(cfitemid, new ArrayList<Long>() {
                        {
                            add(assgrp_id);
                        }
                    });
                }
            }
        }
        return cfitem_Assgrp;
    }



    /**
     * One switch for import, end init, new, edit, delete and delete all; reverse init is not in
     * the list, so this call leaves it unchanged.
     */
    private void setBtnEnable(boolean isEnable) {
        getView().setEnable(isEnable, "import", "endinit", KEY_NEW, KEY_EDIT, KEY_DELETE, DELETEALL);
    }

    /**
     * Returns the focus row's data, which may be null when no row has focus.
     */
    private DynamicObject getRptSelectRow() {
        ReportList report = getView().getControl("reportlistap");
        int rowIndex = report.getEntryState().getFocusRow();
        return report.getReportModel().getRowData(rowIndex);
    }

    /**
     * 导出表格数据
     */
    private void export() {
        // Both filter items are read without null checks; they are present after verifyQuery,
        // which sets both.
        ReportQueryParam queryParam = getQueryParam();
        FilterItemInfo orgFilterItem = queryParam.getFilter().getFilterItem("org.id");
        FilterItemInfo booktypeFilterItem = queryParam.getFilter().getFilterItem("booktype.id");

        ORM orm = ORM.create();
        QFilter orgFilter = new QFilter("org", "=", orgFilterItem.getValue());
        QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeFilterItem.getValue());
        // Only rows not soft-deleted by deleteAssgrp are exported.
        QFilter deleteFilter = new QFilter("tabdelete", "=", "0");
        DynamicObjectCollection rowData = orm.query(entityName,new QFilter[]{orgFilter, bookTypeFilter,deleteFilter});
        exportExcelByTemplate(rowData);
    }

    /**
     * Columns are three codes, eight groups of dimension, number and name, then the amount: 28
     * columns. Each row is padded with empty groups; example: two dimensions leave six empty
     * groups, so 3 + 6 + 18 + 1 = 28 cells.
     */
    private void exportExcelByTemplate(DynamicObjectCollection data) {
        if (!CollectionUtils.isEmpty(data)) {
            List<String> header = new ArrayList<String>(INIT_CAPACITY);
            List<String> fieldHeader = new ArrayList<String>(INIT_CAPACITY);

            fieldHeader.add("org.number");
            fieldHeader.add("booktype.number");
            fieldHeader.add("cfitem.number");
            header.add(ResManager.loadKDString("核算组织.编码", "InitCashFlowItemFormRpt_21", "fi-gl-formplugin", new Object[0]));
            header.add(ResManager.loadKDString("账簿类型.编码", "InitCashFlowItemFormRpt_22", "fi-gl-formplugin", new Object[0]));
            header.add(ResManager.loadKDString("现金流量项目.编码", "InitCashFlowItemFormRpt_23", "fi-gl-formplugin", new Object[0]));

            int count = 8;
            for (int i = 0; i < count; i++) {
                header.add(ResManager.loadKDString("核算维度", "InitCashFlowItemFormRpt_24", "fi-gl-formplugin", new Object[0]));
                header.add(ResManager.loadKDString("编码", "InitCashFlowItemFormRpt_25", "fi-gl-formplugin", new Object[0]));
                header.add(ResManager.loadKDString("名称", "InitCashFlowItemFormRpt_26", "fi-gl-formplugin", new Object[0]));
                fieldHeader.add("assgrp");
                fieldHeader.add("assgrp.number");
                fieldHeader.add("assgrp.name");
            }
            header.add(ResManager.loadKDString("金额", "InitCashFlowItemFormRpt_27", "fi-gl-formplugin", new Object[0]));
            fieldHeader.add("yearamount");
            List<List<String>> rowDatas = new ArrayList();
            ReportQueryParam queryParam = getQueryParam();
            FilterItemInfo orgFilterItem = queryParam.getFilter().getFilterItem("org.id");
            FilterItemInfo booktypeFilterItem = queryParam.getFilter().getFilterItem("booktype.id");
            DynamicObject bookType = null;
            DynamicObject org = null;
            ORM orm = ORM.create();
            // Org and book type numbers are looked up once and written into every row.
            if (null != booktypeFilterItem) {
                bookType = orm.queryOne(ENTITY_BD_ACCOUNTBOOKSTYPE, "id, number", new QFilter[]{new QFilter("id", "=", booktypeFilterItem.getLong())});
            }
            if (null != orgFilterItem) {
                org = orm.queryOne("bos_org", "id, number", new QFilter[]{new QFilter("id", "=", orgFilterItem.getLong())});
            }
            for (DynamicObject datum : data) {
                // Resets the number of empty dimension groups still needed for this row.
                count = 8;
                List<String> rowData = new ArrayList<String>(INIT_CAPACITY);
                if (null != org) {
                    rowData.add(org.getString("number"));
                } else {
                    rowData.add("");
                }
                if (null != bookType) {
                    rowData.add(bookType.getString("number"));
                } else {
                    rowData.add("");
                }
                DynamicObject cfitem = (DynamicObject) datum.get("cfitem");
                if (null != cfitem) {
                    rowData.add(cfitem.getString("number"));
                } else {
                    rowData.add("");
                }

                DynamicObject assgrp = (DynamicObject) datum.get("assgrp");
                if (null != assgrp) {
                    String value = assgrp.getString("value");
                    // The dimension value is a JSON object keyed by flex field; its keys select
                    // the flex properties that label each group.
                    JSONObject jsonObject = JSONObject.parseObject(value);
                    Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
                    Set<String> flexFields = new HashSet<>(entries.size());
                    for (Map.Entry<String, Object> entry : entries) {
                        flexFields.add(entry.getKey());
                    }
                    // Flex properties are queried once per row for that row's keys and indexed by
                    // flexfield.
                    DynamicObjectCollection propertys = QueryServiceHelper.query("bos_flex_property", "id, name, number, flexfield, valuesource, valuetype", new QFilter[]{new QFilter("flexfield", "in", flexFields)});
                    Map<String, DynamicObject> assgrpMap = new HashMap<>();
                    for (DynamicObject ass : propertys) {
                        assgrpMap.put(ass.getString("flexfield"), ass);
                    }
                    for (Map.Entry<String, Object> entry : entries) {
                        // count drops only for JSON entries that have a flex property and so
                        // fill a dimension group.
                        DynamicObject basFlexProperty = assgrpMap.get(entry.getKey());
                        if (null == basFlexProperty) {
                            continue;
                        }
                        --count;
                        rowData.add(basFlexProperty.getString("name"));
                        String valuetype = basFlexProperty.getString("valuetype");
                        // For value type "3" the raw value goes into the name column and the
                        // number column stays empty.
                        if ("3".equals(valuetype)) {
                            rowData.add("");
                            rowData.add(entry.getValue().toString());
                            continue;
                        } else {
                            String valuesource = basFlexProperty.getString("valuesource");
                            // Otherwise the value is an id in the entity named by valuesource;
                            // when that entity or record is missing, both cells stay empty.
                            if (StringUtils.isNotBlank(valuesource)) {
                                DynamicObject valueDynamicObject = queryValueSourceData(orm, entry, valuesource);
                                if (null != valueDynamicObject) {
                                    rowData.add(valueDynamicObject.getString("number"));
                                    rowData.add(valueDynamicObject.getString("name"));
                                } else {
                                    rowData.add("");
                                    rowData.add("");
                                }
                            } else {
                                rowData.add("");
                                rowData.add("");
                            }
                        }
                    }
                }
                // Pads the row with the empty groups still owed so the amount lines up under its
                // header.
                for (int i = 0; i < count; i++) {
                    rowData.add("");
                    rowData.add("");
                    rowData.add("");
                }
                BigDecimal yearamount = (BigDecimal) datum.get("yearamount");
                if (null != yearamount) {
                    // Amounts are written with four decimals, half-even. Example: 12.34565 becomes
                    // 12.3456.
                    rowData.add(String.valueOf(yearamount.setScale(4, RoundingMode.HALF_EVEN)));
                } else {
                    rowData.add("");
                }
                rowDatas.add(rowData);

            }
            FormExportUtil formExportUtil = new FormExportUtil();
            IReportView view = getView();
            // The file is titled with the form caption and opened in the current view.
            String url = formExportUtil.export(header, fieldHeader, rowDatas, view.getFormShowParameter().getCaption());
            formExportUtil.openUrl(url, view);

        } else {
            // An empty or null result gives a message instead of a file.
            this.getView().showMessage(ResManager.loadKDString("没有任何数据可导出", "InitCashFlowItemFormRpt_28", "fi-gl-formplugin", new Object[0]));
        }
    }

    private DynamicObject queryValueSourceData(ORM orm, Map.Entry<String, Object> entry, String valuesource) {
        // The record is matched by id against the dimension value as stored in the JSON.
        DynamicObject valueDynamicObject = orm.queryOne(valuesource, "id, name, number", new QFilter[]{new QFilter("id", "=", entry.getValue())});
        return valueDynamicObject;
    }

    /**
     * 展示表单
     * @param isForEndInit
     */
    private void showForm(boolean isForEndInit) {
        // Lists the orgs a batch can act on: viewable accounting orgs that have a business-unit
        // book of the cached book type and whose book is in the right state. Example: viewable {1,
        // 2, 3}, only org 2 has cashinitperiod 0, so end init lists only org 2.
        List<QFilter> qFilters = new ArrayList<>(3);
        List<Long> pkSet = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), Boolean.TRUE,PermissonType.VIEW);
        QFilter qfbookstype = new QFilter("bookstype", "=", getValFromPageCache(PC_BOOKTYPE));
        QFilter isbizunit = new QFilter("isbizunit", "=", "1");
        DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{qfbookstype, isbizunit});
        Set<Long> ids = dynBookTypeColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        // This first intersection applies the isbizunit condition, which the second query lacks.
        pkSet.retainAll(ids);
        if (isForEndInit) {
            // qfbookstype is only extended after the first query, so that query filters by book
            // type alone. End init takes books not yet closed.
            qfbookstype.and(new QFilter("cashinitperiod", "=", 0));
        } else {
            // Reverse init takes books closed in their current period.
            qfbookstype.and(QFilter.of("cashinitperiod = curperiod"));
            qfbookstype.and(new QFilter("cashinitperiod", "!=", 0));
        }
        DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{qfbookstype});
        Set<Long> collectIds = dynColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        pkSet.retainAll(collectIds);
        qFilters.add(new QFilter("id", "in", pkSet));

        ListShowParameter para = ShowFormHelper.createShowListForm("bos_org", true, 0);
        para.setCustomParam("islockfunc", true);
        para.setCustomParam("orgFuncId", "10");
        para.getListFilterParameter().setQFilters(qFilters);
        // The range parameter receives all orgs with a business-unit book of this type, wider than
        // the listed orgs.
        para.setCustomParam("range", ids);
        // The callback id chooses the batch operation that closedCallBack runs on the picked orgs.
        para.setCloseCallBack(new CloseCallBack(this, isForEndInit ? "closeinitcashflow" : "anticloseinitcashflow"));
        getView().showForm(para);
    }

    /**
     * Shows success and failure counts with the error text as detail.
     */
    private void showMsg(int success, int error, String errorMsg) {
        this.getView().showMessage(String.format(ResManager.loadKDString("成功：%1$s条，失败：%2$s条",
                                                                         "InitCashFlowItemFormRpt_30", "fi-gl-formplugin", new Object[0]), new Object[] { success, error }), errorMsg,
                                   MessageTypes.Default);
    }

}
