/*
 * Backs a list of general-ledger vouchers used to find and adjust gaps in voucher numbering. On
 * new data, the plugin reads the org, book type and period entries passed as a JSON custom
 * parameter, picks the first checked entry, and stores its values in the page cache under curOrg,
 * curBooktype and curPeriod. Those three cache keys then drive the list filter, the period picker,
 * the org filter and both adjust actions. Automatic adjustment checks permission and the voucher
 * code rule, then runs the checkbreakpoint operation on gl_voucher. Manual adjustment opens the
 * gl_manualbreakpoint form with the selected voucher ids and refreshes the list when that form
 * returns its flag.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * List plugin whose shared state lives only in the page cache: curOrg, curBooktype and curPeriod,
 * plus per org and period keys of the form "org+period+result" and "org+period+isAdjust" written
 * after an automatic adjustment.
 */
public class VchBreakPointList extends AbstractListPlugin implements ClickListener {
    private static final Log LOG = LogFactory.getLog(VchBreakPointList.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the period field's picker so it only offers periods allowed by
        // setPeriodF7SelectFilter.
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(select -> this.setPeriodF7SelectFilter(select));
    }

    /**
     * Narrows the period picker to periods of the same period type as the current period of the
     * cached org and book type, whose id is at or above the current period's id, or which is in
     * the open-period list. Both curOrg and curBooktype must be in the cache, since a missing
     * value makes Long.parseLong throw. Example: current period id 100 of type T and open periods
     * [90] give periodtype = T and (id >= 100 or id in (90)).
     */
    private void setPeriodF7SelectFilter(BeforeF7SelectEvent select) {
        IPageCache pageCache = this.getPageCache();
        String curorg = pageCache.get("curOrg");
        String curBooktype = pageCache.get("curBooktype");
        ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        long curentPeriod = BreakPointCommonUtil.getCurentPeriod(Long.parseLong(curorg), Long.parseLong(curBooktype));
        if (curentPeriod == 0L) {
            // No current period (0) adds a condition that is never true, so the picker shows
            // nothing.
            filterParam.getQFilters().add(QFilter.of("1!=1"));
        } else {
            long start = curentPeriod;
            // The current period is loaded only to read its period type, which then limits the
            // picker.
            DynamicObject currPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(curentPeriod, "bd_period", "periodtype");
            long periodtype = currPeriodDyo.getLong("periodtype.id");
            QFilter qtype = new QFilter("periodtype", "=", periodtype);
            // Selection depends on id order: ids at or above the current period's id count as
            // later periods.
            QFilter qids = (new QFilter("id", ">=", start));
            List<Long> openPeriods = GLUtil.getOpenPeriod(Long.parseLong(curorg), Long.parseLong(curBooktype));
            if (!CollectionUtils.isEmpty(openPeriods)){
                //同时允许选择已开启的期间
                qids.or(new QFilter("id", "in", openPeriods));
            }
            filterParam.getQFilters().add(qtype);
            filterParam.getQFilters().add(qids);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the default org, book type and period before the list first loads.
        initOrgBookTypePeriod();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Fills the org.name common filter with the orgs from the passed list and defaults it to
        // the cached org, or "0" when there are no orgs or no cached org yet.
        List<FilterColumn> filteCol = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filteCol) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            if (filterColumn.getFieldName().equals("org.name")) {
                List<Long> orgIds = this.getOrgIdsChecked();
                List<ComboItem> comboItems = BreakPointCommonUtil.getOrgComboItems(orgIds);
                commFilter.setComboItems(comboItems);
                if (comboItems.isEmpty()) {
                    commFilter.setDefaultValue("0");
                } else {
                    String curOrg = this.getPageCache().get("curOrg");
                    if (StringUtils.isEmpty(curOrg)) {
                        commFilter.setDefaultValue("0");
                    } else {
                        commFilter.setDefaultValue(curOrg);
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Reacts only to custom filter entries on org.id, takes the first selected value and
        // switches the page to that org. Each entry must carry non-empty FieldName and Value
        // lists, since element 0 is read directly.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
        // A search with no custom filters leaves the cached org, book type and period unchanged.
        if (customfilterList == null){
            return;
        }
        for (Map<String, List<Object>> filed : customfilterList) {
            String filedName = filed.get("FieldName").get(0).toString();
            if ("org.id".equals(filedName)) {
                String selectedOrg = filed.get("Value").get(0).toString();
                this.selectOrg(selectedOrg);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Only vouchers in status B or C are listed.
        qFilters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        String booktype = this.getPageCache().get("curBooktype");
        String period = this.getPageCache().get("curPeriod");
        // An empty book type or period in the cache, for example after selectOrg switched to an
        // org with no entry, adds no condition on that field.
        if (!StringUtils.isEmpty(booktype)) {
            qFilters.add(new QFilter("booktype", "=", Long.parseLong(booktype)));
        }

        if (!StringUtils.isEmpty(period)) {
            qFilters.add(new QFilter("period", "=", Long.parseLong(period)));
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in a provider built on this page's cache in place of the default list data
        // provider.
        args.setListDataProvider(new VoucherListAndBreakPointLogProvider(this.getPageCache()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the org filter's picker to the orgs in the passed list; an empty list gives an
        // "in" condition with no ids.
        List<Long> orgIds = this.getOrgIdsChecked();
        args.addCustomQFilter(new QFilter("id", "in", orgIds));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The three automatic keys differ only in the booked-date order they pass on; btnmanual
        // opens the manual form, and any other key does nothing here.
        switch (evt.getItemKey()) {
            case "btnconfirm":
            case "dateconfirm":
            case "bizdateconfirm":
                this.doAutoAdjustOperation(evt.getItemKey());
                break;
            case "btnmanual":
                this.doManualAdjustOperation();
        }

    }

    /**
     * Runs the checks in order, and each one stops the flow with a message: automatic-adjust
     * permission for the cached org, the cached isAdjust flag, a non-empty current list, and
     * finally the code-rule check for number gaps. The checkbreakpoint operation runs only when
     * every step passes. The cached org, book type and period must all be set, because each is
     * parsed as a long.
     */
    private void doAutoAdjustOperation(String itemKey) {
        String curorg = this.getPageCache().get("curOrg");
        String curBooktype = this.getView().getPageCache().get("curBooktype");
        String curperiod = this.getView().getPageCache().get("curPeriod");
        int permission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(Long.parseLong(curorg)), "gl", "gl_voucherbreakpoint", "0KVV7K8G7=01");
        if (permission == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“断号调整”的”自动调整“权限，请联系管理员。", "VchBreakPointList_0", "fi-gl-formplugin", new Object[0]));
        } else {
            // The key holds org and period but not book type, so a successful run blocks repeats
            // for that org and period whatever the book type. Example: org "1001" and period "55"
            // give "1001+55+isAdjust".
            String isAdjust = this.getPageCache().get(String.format("%s+%s+isAdjust", curorg, curperiod));
            if (isAdjust != null && "success".equals(isAdjust)) {
                this.getView().showTipNotification(ResManager.loadKDString("该期间已经自动调整过断号。", "VchBreakPointList_1", "fi-gl-formplugin", new Object[0]));
            } else {
                BillList billList = this.getControl("billlistap");
                // Checks the rows of the list as currently loaded, so an empty filtered list is
                // reported as having nothing to adjust.
                if (billList.getCurrentListAllRowCollection().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当期无数据,无须调整", "VchBreakPointList_2", "fi-gl-formplugin", new Object[0]));
                } else {
                    // btnconfirm maps to 0, dateconfirm to 1 and any other key (bizdateconfirm) to
                    // 2. The value goes to the gap check and, as a string, to the operation option
                    // bookeddateorder.
                    int bookeddateorder = "btnconfirm".equals(itemKey) ? 0 : ("dateconfirm".equals(itemKey) ? 1 : 2);
                    String orgName = BreakPointCommonUtil.getOrgName(curorg);
                    boolean isInterno = this.isInterno(curorg, curBooktype, curperiod, bookeddateorder, orgName);
                    if (!isInterno) {
                        this.getView().showMessage(String.format(ResManager.loadKDString("%s当前期间不存在断号", "VchBreakPointList_3", "fi-gl-formplugin", new Object[0]), orgName));
                    } else {
                        // A new, unsaved voucher object that only carries org, book type and
                        // period as input to the operation.
                        DynamicObject voucherParam = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
                        voucherParam.set("org", Long.parseLong(curorg));
                        voucherParam.set("booktype", Long.parseLong(curBooktype));
                        voucherParam.set("period", Long.parseLong(curperiod));
                        OperateOption opt = OperateOption.create();
                        opt.setVariableValue("bookeddateorder", String.valueOf(bookeddateorder));
                        OperationResult result = OperationServiceHelper.executeOperate("checkbreakpoint", "gl_voucher", new DynamicObject[]{voucherParam}, opt);
                        this.checkOperationResult(result, curorg, curBooktype, curperiod);
                    }
                }
            }
        }
    }

    /**
     * Stores "success" or the operation's message under the "org+period+result" key, then reads
     * that key back to decide the outcome. On success it also sets the isAdjust flag so later
     * automatic clicks for the same org and period show a tip instead of running again, and it
     * refreshes the list. On failure the stored message is shown as the detail of the failure
     * dialog.
     */
    private void checkOperationResult(OperationResult result, String curorg, String curBooktype, String curperiod) {
        if (result.isSuccess()) {
            this.getPageCache().put(String.format("%s+%s+result", curorg, curperiod), "success");
        } else {
            this.getPageCache().put(String.format("%s+%s+result", curorg, curperiod), result.getMessage());
        }

        String opResult = this.getPageCache().get(String.format("%s+%s+result", curorg, curperiod));
        if ("success".equals(opResult)) {
            this.getPageCache().put(String.format("%s+%s+isAdjust", curorg, curperiod), "success");
            this.getView().showSuccessNotification(ResManager.loadKDString("调整成功。", "VchBreakPointList_4", "fi-gl-formplugin", new Object[0]));
            this.updateList();
        } else {
            this.getView().showMessage(ResManager.loadKDString("调整失败。", "VchBreakPointList_7", "fi-gl-formplugin", new Object[0]), opResult, MessageTypes.Default);
        }

    }

    /**
     * Requires the manual-adjust permission for the cached org and between 1 and 10000 selected
     * rows. It then passes the selected primary keys to the manual form.
     */
    private void doManualAdjustOperation() {
        String curorg = this.getPageCache().get("curOrg");
        String curBooktype = this.getPageCache().get("curBooktype");
        String curperiod = this.getPageCache().get("curPeriod");
        int permission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(Long.parseLong(curorg)), "gl", "gl_voucherbreakpoint", "0KWFI5FXP6GK");
        if (permission == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“断号调整”的”人工调整“权限，请联系管理员。", "VchBreakPointList_8", "fi-gl-formplugin", new Object[0]));
        } else {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection listSelect = billList.getSelectedRows();
            if (listSelect.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("请选择要人工调整的数据", "VchBreakPointList_6", "fi-gl-formplugin", new Object[0]));
            } else if (listSelect.size() > 10000) {
                this.getView().showMessage(ResManager.loadKDString("人工调整不支持超过10000条以上的数据", "VchBreakPointList_5", "fi-gl-formplugin", new Object[0]));
            } else if (!listSelect.isEmpty() && listSelect.size() <= 10000) {
                Object[] ids = listSelect.getPrimaryKeyValues();
                this.showManualForm(curorg, curBooktype, curperiod, ids);
            }
        }
    }

    /**
     * Opens gl_manualbreakpoint modally, with close action "btnmanual" so closedCallBack can
     * recognise its return. The voucher ids are put into this form's custom parameter map, and
     * every entry of that map is copied into the child's parameters. orgCol, booktype and
     * periodCol are added last, so they win over same-named keys from the parent.
     */
    private void showManualForm(String curorg, String curBooktype, String curperiod, Object[] ids) {
        FormShowParameter currFormShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = currFormShowParameter.getCustomParams();
        FormShowParameter show = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnmanual");
        show.setCloseCallBack(closeCallBack);
        show.setFormId("gl_manualbreakpoint");
        show.getOpenStyle().setShowType(ShowType.Modal);
        customParams.put("voucherids", ids);
        Map<String, Object> params = new HashMap<>();
        params.putAll(customParams);
        params.put("orgCol", curorg);
        params.put("booktype", curBooktype);
        params.put("periodCol", curperiod);
        show.setCustomParams(params);
        this.getView().showForm(show);
    }

    /**
     * Refreshes the list only when the manual form returns exactly the string "manualflag"; any
     * other return, including none, leaves the list as it is.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("btnmanual".equals(closedCallBackEvent.getActionId())) {
            String manualflag = String.valueOf(closedCallBackEvent.getReturnData());
            if (manualflag != null && "manualflag".equals(manualflag)) {
                this.updateList();
            }
        }

    }

    /**
     * Uses the first checked entry of the passed list as the default; with no entries or none
     * checked, the cache stays empty. After a default is set, the book type field is locked.
     */
    private void initOrgBookTypePeriod() {
        List<OrgBooktypePeriod> orgBookTypePeriodList = this.getCheckedOrgBooktypePeriods();
        if (!CollectionUtils.isEmpty(orgBookTypePeriodList)) {
            OrgBooktypePeriod defaultOrgBooktypePeriod = this.getDefaultOne(orgBookTypePeriodList);
            if (null != defaultOrgBooktypePeriod) {
                this.updatePageValue(defaultOrgBooktypePeriod);
                this.getView().setEnable(false, new String[]{"booktype"});
            }
        }
    }

    /**
     * Returns the first entry whose isChecked is true, or null when none is.
     */
    private OrgBooktypePeriod getDefaultOne(List<OrgBooktypePeriod> orgBookTypePeriodList) {
        for (OrgBooktypePeriod orgBooktypePeriod : orgBookTypePeriodList) {
            if (orgBooktypePeriod.isChecked()) {
                return orgBooktypePeriod;
            }
        }
        return null;
    }

    /**
     * Rebuilds the book type combo only when the book type differs from the cached one, then
     * caches org and book type. The period is chosen as the cached curPeriod, else the lastPeriod
     * custom parameter, else the entry's own period. The current period replaces it when a current
     * period exists, differs from it, has the same period type and the chosen period is not open.
     * Example: chosen 90, current 100, same type, 90 not open gives 100; if 90 were open it stays
     * 90.
     */
    private void updatePageValue(OrgBooktypePeriod orgBooktypePeriod) {
        IPageCache pageCache = this.getPageCache();
        if (!Objects.equals(String.valueOf(orgBooktypePeriod.getBooktypeId()), pageCache.get("curBooktype"))) {
            this.setBooktypeCombo(orgBooktypePeriod);
        }

        pageCache.put("curOrg", String.valueOf(orgBooktypePeriod.getOrgId()));
        pageCache.put("curBooktype", String.valueOf(orgBooktypePeriod.getBooktypeId()));
        String lastPeriod = (String) this.getView().getFormShowParameter().getCustomParam("lastPeriod");
        // On an org switch, this is the period cached for the previous org, which is then checked
        // against the new org's current period.
        String curPagePriod = pageCache.get("curPeriod");
        if (StringUtils.isNotEmpty(curPagePriod)) {
            lastPeriod = curPagePriod;
        }
        if (lastPeriod == null) {
            lastPeriod = String.valueOf(orgBooktypePeriod.getPeriodId());
        }
        long curentPeriod = BreakPointCommonUtil.getCurentPeriod(orgBooktypePeriod.getOrgId(), orgBooktypePeriod.getBooktypeId());
        // The chosen period must be a numeric string, or parsing throws.
        long periodid = Long.parseLong(lastPeriod);
        if (curentPeriod != 0L && Long.parseLong(lastPeriod) != curentPeriod && BreakPointCommonUtil.checkSamePeriodType(lastPeriod, String.valueOf(curentPeriod)) && !BreakPointCommonUtil.checkInOpenPeriod(Long.parseLong(lastPeriod), curentPeriod, orgBooktypePeriod.getOrgId(), orgBooktypePeriod.getBooktypeId())) {
            periodid = curentPeriod;
        }
        pageCache.put("curPeriod", String.valueOf(periodid));
        IDataModel model = this.getModel();
        model.setValue("booktype", String.valueOf(orgBooktypePeriod.getBooktypeId()));
        model.setValue("period", String.valueOf(periodid));
    }

    /**
     * Replaces the book type combo with a single item for this entry's book type. It uses the
     * entry's book name, or a lookup when that name is empty.
     */
    private void setBooktypeCombo(OrgBooktypePeriod defaultOrgBooktypePeriod) {
        ComboEdit bookTypeComboEdit = this.getControl("booktype");
        String bookName = defaultOrgBooktypePeriod.getBookName();
        if (StringUtils.isEmpty(bookName)) {
            bookName = this.getBookName(defaultOrgBooktypePeriod);
        }

        List<ComboItem> bookTypeComboList = new ArrayList<>(1);
        bookTypeComboList.add(new ComboItem(new LocaleString(bookName), String.valueOf(defaultOrgBooktypePeriod.getBooktypeId())));
        bookTypeComboEdit.setComboItems(bookTypeComboList);
    }

    /**
     * Returns the bookNm of the first matching book, or an empty string when none is found.
     */
    private String getBookName(OrgBooktypePeriod orgBooktypePeriod) {
        List<Map<String, String>> books = BreakPointCommonUtil.getBookByOrgBooktype(orgBooktypePeriod.getOrgId(), orgBooktypePeriod.getBooktypeId());
        if (CollectionUtils.isEmpty(books)) {
            return "";
        } else {
            return books.get(0).get("bookNm");
        }
    }

    /**
     * Collects the org id of every entry in the passed list, checked or not, keeping duplicates
     * and list order.
     */
    private List<Long> getOrgIdsChecked() {
        List<OrgBooktypePeriod> orgBookTypePeriodList = this.getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBookTypePeriodList)) {
            // Returns the raw immutable empty list when there are no entries.
            return Collections.EMPTY_LIST;
        } else {
            List<Long> checkOrgIds = orgBookTypePeriodList.stream().map(OrgBooktypePeriod::getOrgId).collect(Collectors.toList());
            return checkOrgIds;
        }
    }

    /**
     * Parses the JSON custom parameter again on every call; a missing or empty parameter yields an
     * empty list.
     */
    private List<OrgBooktypePeriod> getCheckedOrgBooktypePeriods() {
        String orgBookTypePeriodListStr = (String)this.getView().getFormShowParameter().getCustomParam("orgBookTypePeriodList");
        if (StringUtils.isEmpty(orgBookTypePeriodListStr)) {
            return Collections.EMPTY_LIST;
        } else {
            List<OrgBooktypePeriod> orgBookTypePeriodList = JSON.parseArray(orgBookTypePeriodListStr, OrgBooktypePeriod.class);
            return orgBookTypePeriodList;
        }
    }

    /**
     * Does nothing when the selected org is already current. An org with an entry goes through
     * updatePageValue. An org without one clears the cached book type and period to empty strings,
     * so setFilter adds no conditions on them.
     */
    private void selectOrg(String selectedOrg) {
        String curOrg = this.getPageCache().get("curOrg");
        if (!selectedOrg.equals(curOrg)) {
            OrgBooktypePeriod selectedOrgBooktypePeriod = this.getSelectedOrgBooktypePeriod(selectedOrg);
            if (null != selectedOrgBooktypePeriod) {
                this.updatePageValue(selectedOrgBooktypePeriod);
            } else {
                String booktypeId = "";
                String periodId = "";
                this.getPageCache().put("curOrg", selectedOrg);
                this.getPageCache().put("curBooktype", booktypeId);
                this.getPageCache().put("curPeriod", periodId);
            }

        }
    }

    /**
     * Matches on the string form of each entry's org id and returns the first match, or null.
     */
    private OrgBooktypePeriod getSelectedOrgBooktypePeriod(String org) {
        List<OrgBooktypePeriod> orgBooktypePeriodList = this.getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBooktypePeriodList)) {
            return null;
        } else {
            for (OrgBooktypePeriod orgBooktypePeriod : orgBooktypePeriodList) {
                if (Objects.equals(org, String.valueOf(orgBooktypePeriod.getOrgId()))) {
                    return orgBooktypePeriod;
                }
            }
            return null;
        }
    }

    // 按编码规则校验当前期间是否存在断号
    private boolean isInterno(String orgid, String booksTypeId, String periodId, int dateorder, String orgName) {
        // Returns true only when the first element of checkConsistent's result is "0";
        // doAutoAdjustOperation treats false as "no gaps in this period".
        boolean result = false;
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        // The template voucher gets status B and the org so that the code rule lookup resolves the
        // rule for that org and status.
        obj.set("billstatus", "B");
        obj.set("org", orgid);
        CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, orgid);
        DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
        List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgId", orgid);
        paramMap.put("booktype", booksTypeId);
        paramMap.put("period", periodId);
        paramMap.put("orgName", orgName);
        // Passes the rule id, the attributes of its entries, the org, book type, period and org
        // name, the booked-date order and the rule's non-break setting.
        String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, paramMap, dateorder, coderule.getIsNonBreak());
        if ("0".equals(consistent[0])) {
            result = true;
        }

        return result;
    }

    /**
     * Only period changes are handled: a cleared period is put back to its previous value so the
     * page always keeps a period. A new period is cached and the list is refreshed.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String keyName = e.getProperty().getName();
        switch(keyName) {
            case "period":
                // Reads only the first change set entry, which is taken to be the edited period
                // value.
                DynamicObject period = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (null == period) {
                    DynamicObject periodOld = (DynamicObject)e.getChangeSet()[0].getOldValue();
                    if (periodOld != null) {
                        // When both the new and old values are null, the field stays empty and the
                        // cached period is not touched.
                        model.setValue("period", periodOld.getPkValue());
                    }
                } else {
                    this.getPageCache().put("curPeriod", String.valueOf(period.getPkValue()));
                    this.updateList();
                }
        }

    }

    private void updateList() {
        // Refreshes billlistap; called after a period change, a successful automatic adjustment
        // and a manual form that returned its flag.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default link handling and opens the voucher through VoucherUtil instead,
        // using the row's main org. The row's primary key must be a Long for the cast to succeed.
        args.setCancel(true);
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        BillList billList = (BillList) evt.getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object selectId = currentSelectedRowInfo.getPrimaryKeyValue();
        long mainOrgId = currentSelectedRowInfo.getMainOrgId();
        VoucherUtil.hyperVoucher(mainOrgId, (Long)selectId, this.getView());
    }
}
