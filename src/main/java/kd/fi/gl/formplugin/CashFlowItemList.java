/*
 * Lists vouchers with their cash flow item assignments, fetching rows through
 * VoucherListDataProvider. setFilter builds the query, and its steps run in a fixed order. First
 * come filters passed in by a caller form, then the status filters rewritten into
 * mainstatus/suppstatus conditions, then a booked date range turned into period ids, and last the
 * sourcetype exclusion. Caller parameters keep driving the filter only until the first search
 * click, which sets a page-cache flag. filterContainerInit seeds the filter panel and the F7
 * handlers narrow pickers by the chosen org and book type. A toolbar button locks the selected
 * voucher and opens a modal editor whose close can refresh the list, and an account link opens the
 * subledger report.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.CustomCompareFilterCheckPlugin;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;

public class CashFlowItemList extends AbstractListPlugin {

    /**
     * Item key of the toolbar button, also used as the close callback action id so closedCallBack
     * can recognise the modal editor's return.
     */
    public static final String BTN_SET_CASH_FLOW = "barsetcashflow"; //工具栏设置现金流量
    public static final String FORM_ID_CASH_FLOW = "gl_voucher_cashflowedit";

    /**
     * Status codes last chosen by changeCashFlowQF; its default branch filters with whatever array
     * this holds, so the result depends on earlier calls on the same plugin instance, starting
     * from {"0", "a"}.
     */
    private String[] value = new String[]{"0", "a"};

    /**
     * Page cache key that filterContainerSearchClick sets to "false"; while it is absent, caller
     * custom params still shape setFilter.
     */
    private static final String FLAG_FIRST_COUNT ="flag_first_count";

    private static final Log logger = LogFactory.getLog(CashFlowItemList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows for this list are produced by the voucher list data provider instead of the default
        // one.
        args.setListDataProvider(new VoucherListDataProvider());
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        // Org pickers in the filter panel offer only accounting orgs on which the user has voucher
        // view permission.
        filterContainer.addBeforeF7SelectListener((f7Event) -> {
            String field = f7Event.getFieldName();
            if (field.startsWith("org.")) {
                List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                f7Event.getQfilters().add(new QFilter("id", "in", pkSet));
            }
        });

        this.addItemClickListeners(BTN_SET_CASH_FLOW);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equalsIgnoreCase(evt.getItemKey(), BTN_SET_CASH_FLOW)) {

            // Each failed check has already shown its own tip, so the click simply ends.
            if (!canShowCashFlowModal()) {
                return;
            }

            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Only the first selected row's key is used; canShowCashFlowModal has ensured every
            // selected row belongs to one voucher.
            Object voucherId = selectedRows.get(0).getPrimaryKeyValue();
            StringBuilder msg = new StringBuilder(16);
            // Requests the voucher's modify mutex; when require returns false, msg holds the text
            // shown to the user and the editor is not opened.
            boolean release = MutexHelper.require("gl_voucher", voucherId, "modify", msg);
            if (release) {
                showCashFlowModal();
            } else {
                getView().showErrorNotification(msg.toString());
            }
        }
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Runs the shared check on custom compare filters after a search.
        CustomCompareFilterCheckPlugin.filterCheck(args);
    }

    public void setFilter(SetFilterEvent e) {
        //单据列表，使用报表显示。
        this.setFilterFromCashFlowFormRpt(e);

        // True only when opened from a designation source and before any search click; then the
        // caller's voucher ids replace all filters gathered so far.
        if (isCashHyperAndFirst()){ // 从分配现金流量或是[现金流量表]点击超链接过来
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            if (map != null && map.size() > 0) {
                e.getQFilters().clear();
                String num = (String) map.get("num");
                JSONArray voucherIds = (JSONArray) map.get("ids");
                String type = (String) map.get("type");

                // Restricts the list to the voucher ids the caller passed, as a JSONArray.
                e.getQFilters().add(new QFilter("id", "in", voucherIds));//分录需跟区间联动

                // With a num, type "main" matches it against entry main cash flow item numbers and
                // "supp" against supplementary ones; any other type adds nothing.
                if (StringUtils.isNotEmpty(num)) {//当维度不存在时，后台防止飞单带过来的维度会发生变化
                    if (type.equals("main")) {
                        e.getQFilters().add(new QFilter("entries.maincfitem.number", "=", num));
                    } else if (type.equals("supp")) {
                        e.getQFilters().add(new QFilter("entries.suppcfitem.number", "=", num));
                    }
                }
            }
        }else {
            // On the normal path only vouchers with billstatus B or C are listed.
            QFilter qFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
            e.getQFilters().add(qFilter);
        }

        //点击编辑现金流量的时候,过滤条件带上编辑的现金流量项目
        Object itemNumber = getView().getFormShowParameter().getCustomParam("cfitemnumber");
        // Added while either cache key is missing. After the first pass caniremovecustomparam is
        // "no", so the filter is still re-added on each refresh until a search click sets
        // FLAG_FIRST_COUNT, and it is dropped from then on.
        if (itemNumber != null && (getPageCache().get("caniremovecustomparam") == null || getPageCache().get(FLAG_FIRST_COUNT) == null)) {
            // An entry matches if the item is either its main or its supplementary cash flow item.
            QFilter cfFilter = new QFilter("entries.maincfitem.number", "=", itemNumber);
            //默认是or的关系
            cfFilter.or(new QFilter("entries.suppcfitem.number", "=", itemNumber));
            e.getQFilters().add(cfFilter);
            getPageCache().put("caniremovecustomparam","no");
        }

        // Must run after the filters above are in place, because it scans the same list, removes
        // the mainstatus/suppstatus panel filters and returns their replacement.
        QFilter cashQF = changeCashFlowQF(e);//辅助属性中，改变主表现金项目状态或者修改分录现金项目状态的qf，处理

        e.getQFilters().add(cashQF);

        //将年期不存在的日期范围查询条件 转化成登账期间在范围内的年期
        addPeriodIdFilterIfPossible(e);


        //过滤生成的分录
        QFilter sourcetypeQF = new QFilter("sourcetype","!=", "1");
        // Excludes sourcetype 1 whichever path was taken above.
        e.getQFilters().add(sourcetypeQF);

    }

    /**
     * 将年期不存在的日期范围查询条件 转化成登账期间在范围内的年期过滤条件
     *
     * @param e
     */
    private void addPeriodIdFilterIfPossible(SetFilterEvent e) {
        // Nothing to convert when no filters exist.
        if (CollectionUtils.isEmpty(e.getQFilters())) {
            return;
        }

        Date startDate = null;
        Date endDate = null;
        Long orgId = null;
        Long bookTypeId = null;

        // One pass over the filters. An explicit period filter stops the conversion outright;
        // otherwise it collects the bookeddate range, an org only when exactly one is given, and a
        // book type.
        for (QFilter qFilter : e.getQFilters()) {
            if (qFilter == null) {
                continue;
            }
            if ("period".equals(qFilter.getProperty())) {
                return;
            }
            if ("bookeddate".equals(qFilter.getProperty())) {
                // The date range is one filter. Its own value is the start and the value of its
                // first nested filter is the end; any further nests are only logged.
                startDate = (Date) qFilter.getValue();
                List<QFilter.QFilterNest> nestFilters = qFilter.getNests(false);
                if (!CollectionUtils.isEmpty(nestFilters)) {
                    if (nestFilters.size() > 1) {
                        logger.warn("非法的日期过滤条件!filter={}", qFilter);
                    }
                    endDate = (Date) nestFilters.get(0).getFilter().getValue();
                }
                continue;
            }
            // A list of several orgs leaves orgId null, so periods are later looked up without an
            // account book; a list with one id supplies that id.
            if (orgId == null  && "org".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof List) {
                    List<Long> orgIds = (List<Long>)qFilter.getValue();
                    if (orgIds.size() == 1) {
                        orgId = orgIds.get(0);
                    }
                    continue;
                }
                orgId = (Long) qFilter.getValue();
                continue;
            }
            // When book types come as a list, only the first one is used.
            if ("booktype.id".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof List) {
                    List<Long> bookTypeIds = (List<Long>)qFilter.getValue();
                    if (bookTypeIds.size() > 0) {
                        bookTypeId = bookTypeIds.get(0);
                    }
                    continue;
                }
                bookTypeId = (Long) qFilter.getValue();
            }
        }
        // Both a start date and a book type are needed; otherwise the filters stay unchanged and a
        // warning is logged.
        if (startDate != null && bookTypeId != null) {
            Set<Long> periodIds = getPeriodIdByDate(startDate, endDate, orgId, bookTypeId);
            // If no period covers the range, no period filter is added and the query runs on the
            // other filters only.
            if (CollectionUtils.isEmpty(periodIds)) {
                logger.warn("查询期间数据为空!startDate={},endDate={},orgId={},bookTypeId={}", startDate,endDate,orgId,bookTypeId);
                return;
            }
            QFilter periodIdFilter = new QFilter("period.id", "in", periodIds);
            e.getQFilters().add(periodIdFilter);

            return;
        }
        logger.warn("查询现金流量列表时,参数不能为null!date={},orgId={},bookTypeId={}", startDate, orgId, bookTypeId);
        return;
    }

    private Set<Long> getPeriodIdByDate(Date startDate, Date endDate, Long orgId, Long bookTypeId) {
        Set<Long> periodIds = null;
        // Without a single org (null or 0), periods come from the dates alone. With one, the
        // account book for that org and book type supplies the period type used in the lookup.
        if (orgId == null || orgId == 0) {
            if (endDate == null) {
                // A lone start date selects the periods containing that day; a start and an end go
                // through GLUtil's range lookup.
                periodIds = getPeriodByDate(startDate);
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate);
            }
        } else {
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (endDate == null) {
                // Collects the "id" column of the matching periods; an empty result becomes an
                // empty set.
                DynamicObjectCollection periodResult = GLUtil.getPeriodByDate(startDate, "id", bookInfo.getPeriodTypeId(), Boolean.TRUE);
                periodIds = CollectionUtils.isEmpty(periodResult) ?
                        Collections.emptySet() :
                        periodResult.stream()
                                .map(periodObj -> (Long) periodObj.get("id"))
                                .collect(Collectors.toSet());
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate, bookInfo.getPeriodTypeId(), Boolean.TRUE);
            }
        }
        return periodIds;
    }

    private static Set<Long> getPeriodByDate(Date date) {

        //查询包含该日期当天结束时刻的期间
        Date end = DateUtil.makeDateOnDayEnd(date);
        QFilter f = new QFilter("beginDate", "<=", end);
        QFilter g = new QFilter("enddate", ">=", end);
        // Looks in bd_period across all period types; every period whose begin date is at or
        // before the day's end and whose end date is at or after it contributes its id.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{f, g},
                "id desc");
        Set<Long> pdIdSet = new HashSet<>();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    private void setFilterFromCashFlowFormRpt(SetFilterEvent e) {
        FormShowParameter formShow = getView().getFormShowParameter();
        // Assist group id from the caller; entries are then matched on maincfassgrp equality.
        Long assgrp = (Long) formShow.getCustomParam("assgrp");
        if (assgrp != null)
            e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "=", assgrp));
    }


    /**
     * 根据是否分配现金流量配置主表现金项目或辅助属性中的分录现金项目的过滤条件
     *
     * @param e
     * @return
     */
    private QFilter changeCashFlowQF(SetFilterEvent e) {
        // A ListIterator lets matched filters be removed from the event's list during the scan.
        ListIterator<QFilter> iterator = e.getQFilters().listIterator();
        String mainQfValue = "";
        String suppQfValue = "";

        while (iterator.hasNext()) {
            QFilter qf = iterator.next();
            // Values are compared as strings, so a null value becomes "null" and matches no case.
            String value = qf.getValue() + "";

            // mainstatus filters other than 6 or 7 stay in the list untouched.
            if ("mainstatus".equals(qf.getProperty())) {
                if (!"6".equals(value) && !"7".equals(value))
                    continue;

                mainQfValue = value;
                iterator.remove();

            } else if ("suppstatus".equals(qf.getProperty()) && ("4".equals(value) || "5".equals(value))) {
                // A suppstatus of 4 or 5 is taken and removed; other suppstatus values stay in the
                // list.
                suppQfValue = value;
                iterator.remove();
            }

        }

//        4         已指定主表现金项目
//        5         未指定辅助属性现金项目  【已创建/已保存/已审核】
//        6         未指定主表且未指定辅助属性现金项目【已创建/已保存/已审核】
//        7         已指定主表且已指定辅助属性现金项目[6]

        switch (suppQfValue + mainQfValue) {
            // The switch key joins the supp value before the main one. For example, suppstatus 5
            // with mainstatus 6 gives "56", and with neither picked the key is "" and default
            // applies.
            case "46":// 已指定主表现金项目 and 未指定辅助属性现金项目
                // Stores {"1","2"} in the field and keeps rows whose mainstatus is one of them.
                this.value = new String[]{"1", "2"};
                return new QFilter("mainstatus", "in", this.value);

            case "47":// 已指定主表现金项目 and 已指定辅助属性现金项目
                // Needs mainstatus 3 and leaves the stored array unchanged.
                return new QFilter("mainstatus", "=", "3");

            case "56":// 未指定主表现金项目 and 未指定辅助属性现金项目【已创建/已保存/已审核】

                this.value = new String[]{"1", "2", "b"};
                return new QFilter("suppstatus", "in", this.value);

            case "57":// 未指定主表现金项目 and 已指定辅助属性现金项目【已创建/已保存】
                this.value = new String[]{"3", "c"};
                return new QFilter("suppstatus", "in", this.value);

            // Excludes mainstatus 0 and leaves the stored array unchanged.
            case "4":// 已指定主表现金项目
                return new QFilter("mainstatus", "!=", "0");

            case "5":// 未指定辅助属性现金项目 【已创建/已保存/已审核】
                // Stores {"0","a"} and excludes rows whose suppstatus is one of those codes.
                this.value = new String[]{"0", "a"};
                return new QFilter("suppstatus", "not in", this.value);

            case "6":// 未指定主表且未指定辅助属性现金项目【已创建/已保存/已审核】
                // Keeps a row if either status column holds one of the stored codes.
                this.value = new String[]{"1", "2", "b"};
                return new QFilter("mainstatus", "in", this.value)
                        .or(new QFilter("suppstatus","in",this.value));

            case "7":// 已指定主表且已指定辅助属性现金项目

                this.value = new String[]{"3", "c"};
                return new QFilter("mainstatus", "in", this.value)
                        .or(new QFilter("suppstatus","in",this.value));

            default:
                // A row is dropped only if both status columns hold codes from the field. With the
                // initial {"0","a"}, a row with mainstatus "0" and suppstatus "b" is kept.
                return new QFilter("mainstatus", "not in", value)
                                .or(new QFilter("suppstatus", "not in",value));
        }
    }


    /*
     目前在分配现金流量 & [现金流量表]点击超链接过来. 返回true
     */
    private boolean isCashHyperAndFirst() {
        // Needs source CashFlowDesignate or MainDesignate and no prior search click; an empty or
        // missing param map returns false.
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        if (map != null && map.size() > 0) {
            String source = (String) map.get("source");
            if (("CashFlowDesignate".equals(source) || "MainDesignate".equals(source))//[现金流量表]打开维度列表关联凭证的现金流量
                    && getPageCache().get(FLAG_FIRST_COUNT) == null) {
                return true;
            }
        }
        return false;
    }

    public void filterContainerInit(FilterContainerInitArgs args) {

        // Org picked in the custom filter, or null; the book type branch checks it first.
        Long customFilterOrgId = GLUtil.getCustomFilterId(getView(), "org.id");
        // Both are set in the org.name case, and the booktype.name case reads them, so they stay 0
        // unless the org column comes earlier in the list.
        Long loginorg = 0l;
        Long customOrg = 0l;

        IPageCache cache = this.getPageCache();

        FormShowParameter formShow = getView().getFormShowParameter();

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    // Org choices are the accounting orgs on which the user can view vouchers.
                    List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW);
                    commFilter.setComboItems(comboItems);
                    Object org = formShow.getCustomParam("org");

                    // A caller-supplied org wins. Otherwise GlFormUtil picks a default from the
                    // listed org ids, and no default is set when it returns null.
                    if (org != null) {
                        commFilter.setDefaultValue(org.toString());
                        customOrg = Long.valueOf(org + "");
                    } else if (comboItems.size() > 0) {
                        List<Long> orgList = comboItems.stream()
                                .mapToLong(x -> Long.parseLong(x.getValue()))
                                .boxed()
                                .collect(Collectors.toList());
                        Long defOrg = GlFormUtil.getDefaultAcctOrg(orgList);
                        if (defOrg != null) {
                            commFilter.setDefaultValue(defOrg.toString());
                            loginorg = defOrg;
                        }
                    }
                    break;
                case "bookeddate":
                    // The caller's booked date values become the column defaults as given.
                    List<Object> bookedDate = (List) formShow.getCustomParam("bookeddate");
                    if (bookedDate != null) {
                        commFilter.setDefaultValues(bookedDate);
                    }
                    break;
                case "booktype.name":
                    List<ComboItem> bookTypeCombos;
                    // Items come from the first source that applies: the custom filter org; the
                    // caller org, on first entry only; the default org, on first view only; and
                    // after that the book types of every viewable org.
                    if (customFilterOrgId != null) {
                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId);
                    } else if (customOrg > 0 && StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                        //得有个条件，用于二次进入的时后台取的问题
                        cache.put("firstQueryFormOther", "true");

                        // Marking firstView here too keeps the default-org branch from running on
                        // a later init.
                        cache.put("firstView", "true");

                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customOrg);
                    } else if (StringUtils.isEmpty(cache.get("firstView"))) {
                        //先搜一下，有数据就显示，它已经显示了多条，但第一次加载先要筛一下账簿
                        cache.put("firstView", "true");

                        bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(loginorg);
                    } else {
                        List<Long> orgs = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                        bookTypeCombos = AccSysUtil.getBookTypeCombo(orgs);
                    }
                    commFilter.setComboItems(bookTypeCombos);

                    if (!bookTypeCombos.isEmpty()) {

                        String defBookType = null;

                        List<String> values = bookTypeCombos.stream().map(ComboItem::getValue).collect(Collectors.toList());

                        // The caller's book type is the default only if it is among the items.
                        // Otherwise the first item is the default unless the caller-org branch has
                        // run, in which case the default is null.
                        String cusBookType = (String) formShow.getCustomParam("booktype");

                        if (cusBookType != null && values.contains(cusBookType)) {
                            defBookType = cusBookType;

                        } else if (StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                            defBookType = bookTypeCombos.get(0).getValue();
                        }

                        commFilter.setDefaultValue(defBookType);
                    } else {
                        //如果这里没有过滤出来
                        cache.put("nobooktype", "true");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        // Only the account_number link is handled here, and cancelling stops the default link
        // handling after the report has been opened.
        if (("account_number".equals(hyperClick.getFieldName()))) {
            this.viewSubledgerRpt(hyperClick);
            args.setCancel(true);
        }
    }

    private void viewSubledgerRpt(HyperLinkClickEvent hyperClick) {

        BillList billList = (BillList) this.getControl("BillListAp");
        AbstractGrid.GridState entryState = billList.getEntryState();
        // Finds the focus row's position among the selected rows; -1 falls back to the first
        // selected data row.
        int selIndex = this.selIndex(entryState.getSelectedRows(), entryState.getFocusRow());
        // Each selDatas row is read with the voucher id at index 0 and the entry id at index 1.
        ArrayList<Object> entryInfo = (ArrayList) ((List) entryState.get("selDatas")).get(selIndex == -1 ? 0 : selIndex);

        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(entryInfo.get(0), EntityMetadataCache.getDataEntityType("gl_voucher"));

        //加载分录信息
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        DynamicObject book = voucher.getDynamicObject("book");

        //查询明细账报表
        FilterInfo filter = new FilterInfo();
        //帐表执行账簿、核算组织、账簿类型  三者关系是 1账簿-(1~n)核算组织-(1~n)账簿类型
        filter.addFilterItem("book", book);
        filter.addFilterItem("booktype", voucher.getDynamicObject("booktype"));
        filter.addFilterItem("org", voucher.getDynamicObject("org"));
        // The period type comes from the voucher's book; start and end period are both the
        // voucher's period, so the report covers only that period.
        filter.addFilterItem("periodtype", book.getDynamicObject("periodtype"));
        filter.addFilterItem("startperiod", voucher.getDynamicObject("period"));
        filter.addFilterItem("endperiod", voucher.getDynamicObject("period"));

        filter.addFilterItem("searchtype", "1");//固定参数：期间

        // Only the entry whose id matches the clicked row adds currency and account filters; if
        // none matches, the report opens without them.
        for (DynamicObject dyo : entries) {
            if (dyo.getString("id").equals(entryInfo.get(1) + "")) {
                //查询出分录中的会计科目
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dyo.getLong("account.id")), EntityMetadataCache.getDataEntityType("bd_accountview"));
                filter.addFilterItem("currency", dyo.getString("currency.id"));//固定参数：币别 ,在分录明细时过滤
                filter.addFilterItem("accounttable", account.getDynamicObject("accounttable"));
                filter.addFilterItem("accountlevel", account.getString("level"));
                // Leaf accounts are shown only when the account's level is above 1.
                filter.addFilterItem("showleafaccount", account.getInt("level") > 1);
                filter.addFilterItem("account", account);
            }
        }

        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        this.getView().showForm(report);
    }

    /**
     * Returns the last index in rows whose value equals rowIndex, or -1 when none does.
     */
    private int selIndex(int[] rows, int rowIndex) {
        int selIndex = -1;
        for (int i = 0; i < rows.length; ++i) {
            if (rowIndex == rows[i]) {
                selIndex = i;
            }
        }
        return selIndex;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        BillList list = (BillList) getControl("billlistap");

        List<Long> orgIds = list.getSelectedMainOrgIds();

        // With more than one main org selected, the summary of the debitlocal, creditlocal,
        // maincfamount and suppcfamount columns is set to 0; with zero or one org, columns keep
        // their setting.
        if (orgIds != null && orgIds.size() > 1) {

            List<IListColumn> columns = list.getBeforeCreateListColumnsArgs().getListColumns();

            for (IListColumn column : columns) {

                if (column.getListFieldKey().equals("debitlocal")) {
                    DecimalListColumn c = (DecimalListColumn) column;

                    c.setSummary(0);
                }

                if (column.getListFieldKey().equals("creditlocal")) {
                    DecimalListColumn c = (DecimalListColumn) column;
                    c.setSummary(0);
                }

                if (column.getListFieldKey().equals("maincfamount")) {
                    DecimalListColumn c = (DecimalListColumn) column;
                    c.setSummary(0);
                }

                if (column.getListFieldKey().equals("suppcfamount")) {
                    DecimalListColumn c = (DecimalListColumn) column;
                    c.setSummary(0);
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();

        IListView view = (IListView) getView();
        ControlFilters cfs = view.getControlFilters();
        Map<String, ControlFilter> map = cfs.getFilters();
        // Two modes: with an org.name control filter present, account pickers are narrowed by that
        // org; otherwise book type and main cash flow item pickers get their own filters.
        if (map.containsKey("org.name")){

            if (field.startsWith("account.")) {

                ControlFilter cf = map.get("org.name");// 核算组织名称
                String type = cf.getCompareType();
                List<Object> vals = cf.getValue();

                //是核算组织的单据，才允许使用过滤
                if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) { //只有一个
                    QFilter filter = null;
                    if ("110".equals(type) || "111".equals(type)) { //是和
                        filter = new QFilter("name", "=", vals.get(0));
                    } else if ("59".equals(type)) {
                        filter = new QFilter("name", "like", vals.get(0));
                    }

                    DynamicObject org = filter == null ? null : QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});

                    if (null != org && field.startsWith("account.")) {
                        // Account choices are limited to the bd_accountview base data visible to
                        // that org.
                        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));

                        args.addCustomQFilter(acctFilter);

                        // booktype
                        ControlFilter booktype = map.get("booktype.name");// 账簿类型名称

                        // If a book type name is also set, its first value and the org select an
                        // account book, and accounts are further limited to that book's account
                        // table; no book found adds nothing.
                        if (null != booktype) {
                            List<Object> val = booktype.getValue();
                            QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
                            QFilter orgId = new QFilter("org", "=", org.getLong("id"));

                            DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                                    new QFilter[]{bf, orgId});
                            if (null != acctbook) {
                                QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
                                args.addCustomQFilter(faccttable);
                            }
                        }
                    }
                }
            }
        }else{
            if (field.startsWith("booktype")) {
                // The book type picker lists only book types of the orgs chosen in the custom
                // filter.
                List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
                QFilter qf = new QFilter("id","in",bookTypeIdList);
                args.addCustomQFilter(qf);
            }else if (field.startsWith("maincfitem")){
                // Adds a filter comparing masterid with id to the main cash flow item picker.
                args.addCustomQFilter(new QFilter("masterid","=","id",true));
            }

        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // From now on caller params stop shaping the filter, because setFilter and
        // isCashHyperAndFirst both check this key.
        this.getPageCache().put(FLAG_FIRST_COUNT,"false");
        Map<String, List<Map<String, List<Object>>>> filValues =  args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");

        if (customFils == null || customFils.size() == 0){
            return;
        }

        boolean isClear = true;//是清除账簿类型的条件
        //过滤条件清空了组织，但账簿没有清空，账簿最好也得清了
        Long orgId = GLUtil.getCustomFilterId(this.getView(),"org.id");

        // Without a single org in the custom filter, the book type value is left alone.
        if (null == orgId)
            return;

        List<ComboItem> comboItems = AccSysUtil.getBookTypeComboByOrg(orgId);

        // A booktype.id value missing from the current org's book types is replaced in place with
        // the first of them, or "" if there are none. For example, after switching org, an old
        // book type id becomes the new org's first book type. An empty value ends the loop.
        for (Map<String, List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            List<Object> val = map.get("Value");
            if ("booktype.id".equals(fieldName)) {

                if (val.isEmpty() || val.get(0).equals("")) {
                    break;
                }

                for (ComboItem ci : comboItems) {
                    if (ci.getValue().equals(val.get(0).toString())) {
                        isClear = false; //找到账簿，还能用
                        break;
                    }
                }
                if (isClear) {

                    // The list is part of args' filter values, so the search runs with the
                    // corrected book type.
                    val.clear();

                    //设置过滤条件为当前的账簿类型集合中的一个
                    if (comboItems.size() > 0) {
                        val.add(comboItems.get(0).getValue());
                    }else{
                        val.add("");
                    }
                }
            }
        }

    }

    /**
     * 判断是否可弹出对话框
     *
     * @return true ： 可弹出; false ： 错误信息提示，不可弹出
     */
    private boolean canShowCashFlowModal() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // An empty selection shows a tip instead of opening the editor.
        if (getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CashFlowItemList_1", "fi-gl-formplugin"));
            return false;
        }

        // The primary key is cast to Long; the voucher load and the sameness check below both use
        // this id.
        Long voucherId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // Several rows pass when the first and last selected rows share a voucher id, as when
        // entries of one voucher are selected together.
        if (selectedRows.size() > 1 && !isSameVoucher(voucherId, selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一张凭证进行操作。", "CashFlowItemList_2", "fi-gl-formplugin"));
            return false;
        }

        DynamicObject voucher = BusinessDataServiceHelper.loadSingleFromCache(voucherId, "gl_voucher");
        Long orgId = (Long) voucher.get("org.id");
        // A voucher outside the current period needs the org parameter mdifyhiscfitem set to true;
        // a null org blocks it.
        if (!isCurrentPeriod(voucher) && (orgId == null || !SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false))) {
            getView().showTipNotification(ResManager.loadKDString("非当前期间现金流量，请开启系统参数:修改结账期间现金流量。", "CashFlowItemList_5", "fi-gl-formplugin"));
            return false;

        }
        return true;
    }


    private boolean isCurrentPeriod(DynamicObject voucher) {
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
        Long periodId = voucher.getLong("period.id");
        // Period ids are compared numerically: an id at or above the book's current period id
        // counts as current.
        return periodId >= accountBookInfo.getCurPeriodId();
    }

    private boolean isSameVoucher(Long voucherId, ListSelectedRowCollection selectedRows) {
        // Compares the given id with the primary key of the last selected row.
        return voucherId.equals(selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue());
    }


    private void showCashFlowModal() {
        ListSelectedRow selectedRow = this.getSelectedRows().get(0);
        BillShowParameter param = new BillShowParameter();
        param.setFormId(FORM_ID_CASH_FLOW);
        param.setCaption(ResManager.loadKDString("设置现金流量", "CashFlowItemList_4", "fi-gl-formplugin"));
        // The editor opens modally on this voucher, with the button key as the close callback
        // action id.
        param.setPkId((selectedRow.getPrimaryKeyValue()));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, BTN_SET_CASH_FLOW));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (BTN_SET_CASH_FLOW.equals(closedCallBackEvent.getActionId())) {
            // Only Boolean.TRUE as return data refreshes the list; null or any other value leaves
            // it as it is.
            if (Boolean.TRUE.equals(closedCallBackEvent.getReturnData())){
                this.getView().invokeOperation("refresh");
            }
        }
    }


}
